/*
 * Groups selectable elements into one sorted set per priority level and answers hit tests against
 * them. findElement scans the sets from index 0 upward, so a hit in a lower-index set wins over an
 * overlapping element in a higher one.
 */
package bralazo.viewer;

import bralazo.viewer.elements.ISequenceElement;
import bralazo.viewer.elements.SelectableElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class SelectableItems {
	private ArrayList<SortedSet<SelectableElement>> selectables = new ArrayList<SortedSet<SelectableElement>>(SelectableElement.PRIORITY_NUM);
	
	public SelectableItems(){
		for (int i = 0; i < SelectableElement.PRIORITY_NUM; ++i){
			selectables.add(new TreeSet<SelectableElement>());
		}
	}
	
	/**
	 * getPriority() must lie in 0..PRIORITY_NUM-1 or get throws; an element that compares equal to
	 * one already in its set is not added again.
	 */
	public void addItems(List<SelectableElement> elems){
		for (SelectableElement e : elems){
			selectables.get(e.getPriority()).add(e);
		}
	}
	
	public ISequenceElement findElement(int x, int y){
		for (Collection<SelectableElement> elements : selectables){
			for (SelectableElement element : elements){
				if (element.isInRange(x, y)){
					return element.getElement();
				}
			}
		}
		return null;
	}
}
