/*
 * Pairs a drawn diagram element with its on-screen rectangle and a priority, so a mouse point can
 * be matched against it. Ordering and equality use only the rectangle: smaller width plus height
 * first, then x, then y. The element and the priority take no part in either.
 */
package bralazo.viewer.elements;

import java.awt.Point;
import java.awt.Rectangle;

public class SelectableElement implements Comparable<SelectableElement> {

	/**
	 * Priority values; the two-argument constructor uses CALLED, and PRIORITY_NUM is the count of
	 * the five values.
	 */
	public static final int SEQUENCE_LINE = 0;
	public static final int SEQUENCE_STRING = 1;
	public static final int CALLED = 2;
	public static final int LOOP = 3;
	public static final int BLOCK = 4;
	public static final int PRIORITY_NUM = 5;
	
	private Rectangle range;
	private ISequenceElement element;
	private int priority;
	
    public SelectableElement( Rectangle range, ISequenceElement element, int priority )
    {
    	this.range = range;
    	this.element = element;
    	this.priority = priority;
    }

    public SelectableElement( Rectangle range, ISequenceElement element )
    {
    	this.range = range;
    	this.element = element;
    	this.priority = CALLED;
    }

    public boolean isInRange( Point p )
    {
		// Edges are inclusive, so a point at x equal to range x plus width still counts as inside.
		if( range.getX() <= p.x && range.getX() + range.getWidth() >= p.x &&
		    range.getY() <= p.y && range.getY() + range.getHeight() >= p.y )
		{
		    return true;
		}
		else
		{
		    return false;
		}
    }


    public boolean isInRange( int x, int y )
    {
		if( range.getX() <= x && range.getX() + range.getWidth() >= x &&
		    range.getY() <= y && range.getY() + range.getHeight() >= y )
		{
		    return true;
		}
		else
		{
		    return false;
		}
    }


    public Rectangle getRange()
    {
		return range;
    }


    public ISequenceElement getElement()
    {
		return element;
    }

    public int getPriority() {
    	return priority;
    }
    
	public int compareTo(SelectableElement o ) 
	{
		if( ! (o instanceof SelectableElement) ) 
			return 1;
			
		// Compares width plus height, not area: 10x30 and 20x20 both give 40 and fall through to
		// the x test. The int cast truncates fractional differences.
		int large = (int)(getRange().getWidth() + getRange().getHeight() - o.getRange().getWidth() - o.getRange().getHeight() );
		if( large != 0 )
			return large;
		
		int pointX = (int)(getRange().getX() - o.getRange().getX() );
		if( pointX != 0 )
			return pointX;

		return (int)(getRange().getY() - o.getRange().getY() );
	}

	public boolean equals( Object o )
	{
		if( o == null || !(o instanceof SelectableElement) )
			return false;

	    SelectableElement element = (SelectableElement)o;
	
	    // Equal whenever the size sum, x and y all match, even if the elements differ.
	    if( compareTo( element ) == 0 )
			return true;
	    else
    		return false;
	}
	
}
