/*
 * Holds the layout sizes for drawing a sequence diagram and converts between object or sequence
 * indices and pixel positions. Objects form columns from left to right, each objectWidth wide with
 * objectSpace between them, and sequences form rows sequenceSpace apart below the top margin. Each
 * size starts at its default constant and can be changed through a setter, and the conversion
 * methods always read the current values.
 */
package bralazo.viewer.elements;

import java.awt.Insets;

public class SequenceDiagramAdjuster {
	
    protected static final int    MINIMUM_OBJECTS_SPACE = 8;
    
	protected static final int    OBJECT_WIDTH = 120;
    protected static final int    OBJECT_HEIGHT = 80;
    protected static final int    SEQUENCE_SPACE = 30;
    protected static final int    CALLED_SIZE = 8;
    protected static final float  DEFAULT_FONT_SIZE = 12.0f;
    protected static final int    DOTTEDLINE_SIZE = 10;
    protected static final int    ARROW_POINT_SIZE = 5;

    public static final int BLOCK_TAG_WIDTH = 120;

    private int           objectWidth = OBJECT_WIDTH;
    private int           objectHeight = OBJECT_HEIGHT;
    private int           objectSpace = MINIMUM_OBJECTS_SPACE;
    private int           sequenceSpace = SEQUENCE_SPACE;
    private int           calledWidth = CALLED_SIZE;
    private int           dottedLineSize = DOTTEDLINE_SIZE;
    private float         fontSize = DEFAULT_FONT_SIZE;
    private int           arrowPointSize = ARROW_POINT_SIZE;
    /**
     * Insets are top, left, bottom and right, so the defaults are 5, 20, 10 and 10.
     */
    private Insets        margin = new Insets(5, 20, 10, 10);
	public Insets getMargin() {
		return margin;
	}
	public void setMargin(Insets margin) {
		this.margin = margin;
	}
	public int getCalledWidth() {
		return calledWidth;
	}
	public void setCalledWidth(int calledWidth) {
		this.calledWidth = calledWidth;
	}
	public int getObjectHeight() {
		return objectHeight;
	}
	public void setObjectHeight(int objectHeight) {
		this.objectHeight = objectHeight;
	}
	public int getObjectSpace() {
		return objectSpace;
	}
	public void setObjectSpace(int objectSpace) {
		this.objectSpace = objectSpace;
	}
	public int getObjectWidth() {
		return objectWidth;
	}
	public void setObjectWidth(int objectWidth) {
		this.objectWidth = objectWidth;
	}
	public int getSequenceSpace() {
		return sequenceSpace;
	}
	public void setSequenceSpace(int sequenceSpace) {
		this.sequenceSpace = sequenceSpace;
	}
	public float getFontSize() {
		return fontSize;
	}
	public void setFontSize(float fontSize) {
		this.fontSize = fontSize;
	}
	
	public int getDottedLineSize() {
		return this.dottedLineSize;
	}

	public void setDottedLineSize(int size) {
		this.dottedLineSize = size;
	}

	public int getArrowPointSize() {
		return this.arrowPointSize;
	}

	public void setArrowPointSize(int point) {
		this.arrowPointSize = point;
	}
	

	public int getXPosFromObjectIndex(int index) {
		// With the defaults, index 2 starts at 2 * (120 + 8) + 20 = 276.
		return index * (this.getObjectWidth() + this.getObjectSpace()) + this.getMargin().left;
	}

    public int getObjectLineXPos(int index) {
    	// Centre of the column: 276 + 60 = 336 for index 2.
    	return this.getXPosFromObjectIndex(index) + this.getObjectWidth() / 2;
    }
	
	public int getObjectIndexFromCursorPos(int x) {
		// Inverse of getXPosFromObjectIndex. Integer division makes x from 276 to 403 all give 2,
		// so a point in the gap after a column counts as that column. Java truncates toward zero,
		// so x slightly left of the margin still gives 0.
		return (x - this.getMargin().left) / (this.getObjectWidth() + this.getObjectSpace());
	}

	public int getYPosFromSequenceIndex(int index) {
		// Row 0 sits one spacing below the top margin, at (0 + 1) * 30 + 5 = 35, and row 3 sits at
		// 125.
		return (index + 1) * this.getSequenceSpace() + this.getMargin().top;
	}

	public int getSequenceIndexFromCursorPos(int y) {
		// Inverse of the above: y 125 gives (125 - 5) / 30 - 1 = 3, and y from 35 to 64 maps to
		// row 0.
		return (y - this.getMargin().top) / this.getSequenceSpace() - 1;
	}

}
