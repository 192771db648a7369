package bralazo.viewer;

import bralazo.calltree.BlockNode;
import bralazo.calltree.CallNode;
import bralazo.calltree.CallTreeIterator;
import bralazo.calltree.LoopNode;
import bralazo.calltree.MethodMissingLoopNode;
import bralazo.calltree.Node;
import bralazo.calltree.ObjectDifferenceLoopNode;
import bralazo.calltree.SimpleLoopNode;
import bralazo.viewer.elements.Called;
import bralazo.viewer.elements.ISequenceElement;
import bralazo.viewer.elements.SelectableElement;
import bralazo.viewer.elements.Sequence;
import bralazo.viewer.elements.SequenceBlock;
import bralazo.viewer.elements.SequenceDiagramAdjuster;
import bralazo.viewer.elements.SequenceLoop;
import bralazo.viewer.elements.SequenceObject;
import bralazo.viewer.filter.DominanceFilter;
import bralazo.viewer.filter.DominatorUnificationFilter;
import bralazo.viewer.filter.FilterFactory;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/**
 * Handles drawing of SequenceDiagram element.
 */
public class SequenceDiagramDrawer implements ModelChangeListener {

	// x and y rate of overview diagram
	private static final int xOverviewRate = 3;
	private static final int yOverviewRate = 2;

	/**
	 * This padding is used only to place line labels. The diagram margins come from the adjuster.
	 */
	private static final Insets MARGIN = new Insets(5, 5, 5, 5);

	private SequenceDiagramModel model;

	private SequenceDiagramAdjuster adjuster;

	private SequenceSelectionModel selectionModel;

	private SelectableItems selectables;

	private ViewUpdater updater;

	private static final int DOMINATOR_COLOR = SWT.COLOR_WIDGET_LIGHT_SHADOW;
	private static final int SELECTION_COLOR = SWT.COLOR_GRAY;

	private static final int BACKGROUND_COLOR = SWT.COLOR_WHITE;

	/**
	 * Constructor
	 *
	 * @param model
	 * @param updater
	 */
	public SequenceDiagramDrawer(SequenceDiagramModel model, ViewUpdater updater) {
		this.model = model;
		this.adjuster = new SequenceDiagramAdjuster();
		this.selectionModel = new SequenceSelectionModel(model);
		this.selectables = new SelectableItems();

		// A null model is allowed, and every public drawing method then returns without drawing.
		if (this.model != null) {
			this.model.addModelChangeListener(this);
		}
		this.updater = updater;
		this.selectionModel.addSelectionListener(updater);
		this.adjuster.setFontSize(9.0f);
	}

	/**
	 * Return size of diagram
	 *
	 * @return Point represents diagram's size.
	 */
	public Point computeDiagramSize() {
		// (-1, -1) signals that there is no model and so no size.
		if (model == null) {
			return new Point(-1, -1);
		}
		int x = adjuster.getXPosFromObjectIndex(model.getMaxObjectIndex() + 1)
				+ adjuster.getMargin().right;
		int y = adjuster.getYPosFromSequenceIndex(model.getSequenceNum())
				+ adjuster.getMargin().bottom;
		return new Point(x, y);

	}

	/**
	 * Returns size of overview diagram
	 *
	 * @return Point represents overview diagram's size.
	 */
	public Point computeOverviewSize() {
		if (model == null) {
			return new Point(-1, -1);
		}
		// Each object takes 3 px and each sequence 2 px, so 10 objects and 50 sequences give 30 x
		// 100.
		return new Point(SequenceDiagramDrawer.xOverviewRate
				* model.getMaxObjectIndex(),
				SequenceDiagramDrawer.yOverviewRate
						* model.getSequenceNum());
	}

	/**
	 * Returns scroll size of diagram
	 *
	 * @return Point represents 'unit' scroll amount of scholl bar.
	 */
	public Point computeDiagramScroll() {
		if (model == null) {
			return new Point(-1, -1);
		}

		// One scroll step moves one object column horizontally and one sequence row vertically.
		return new Point(this.adjuster.getObjectWidth()
				+ this.adjuster.getObjectSpace(), this.adjuster
				.getSequenceSpace());
	}

	/**
	 * Draws top objects.
	 *
	 * @param display
	 *            Display to which the diagram is going to be draw.
	 * @param gc
	 *            GC of Canvas to which the diagram is going to be draw.
	 * @param viewRange
	 *            Viewable rectangle of area on this diagram.
	 */
	public void drawTopObject(Display display, GC gc, Rectangle viewRange,
			int diagramAreaTop) {
		if (model == null || adjuster == null || gc == null || viewRange == null) {
			return;
		}
		Font defaultFont = gc.getFont();
		// Fonts hold system resources, so this one is disposed at the end of the method.
		Font topObjectFont = new Font(display, "", (int) this.adjuster
				.getFontSize(), SWT.NORMAL);
		gc.setFont(topObjectFont);

		gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
		// One extra object is taken on each side of the view so partly visible headers are drawn.
		// The range is then clamped to the 1-based indices.
		int startObjectIndex = this.adjuster
				.getObjectIndexFromCursorPos(viewRange.x) - 1;
		int endObjectIndex = this.adjuster
				.getObjectIndexFromCursorPos(viewRange.x + viewRange.width) + 1;
		if (startObjectIndex < 1) {
			startObjectIndex = 1;
		}
		if (endObjectIndex > model.getMaxObjectIndex()) {
			endObjectIndex = model.getMaxObjectIndex();
		}

		int fontHeight = gc.getFontMetrics().getHeight();
		// This is the first visible sequence row minus one, and it decides whether an object's
		// header is shown. selectObject uses the same formula.
		int topEventIndex = diagramAreaTop / adjuster.getSequenceSpace() - 1;
		// The header box stretches to fill the header area but is never shorter than the
		// adjuster's object height.
		int objectHeight = Math.max(viewRange.height - adjuster.getMargin().bottom - adjuster.getMargin().top,
				adjuster.getObjectHeight());
		// Text starts 3 px inside the box, so 6 px are taken off the width to leave 3 px padding
		// on each side.
		int textAreaWidth = adjuster.getObjectWidth() - 6;
		int textAreaHeight = objectHeight - adjuster.getMargin().top - adjuster.getMargin().bottom;
		int textY = adjuster.getMargin().top * 2;

		for (int i = startObjectIndex; i <= endObjectIndex; i++) {
			SequenceObject object = this.model.getObject(i);
			int x = adjuster.getXPosFromObjectIndex(i) - viewRange.x;
			Rectangle clipRect = new Rectangle(x, textY, textAreaWidth, textAreaHeight);
			if (object.isVisible(topEventIndex)) {
				if (this.selectionModel.isSelectedObject(i)) {
					gc.setBackground(display.getSystemColor(SELECTION_COLOR));
					gc.fillRectangle(x, adjuster.getMargin().top, this.adjuster.getObjectWidth(), objectHeight);
					gc.setBackground(display.getSystemColor(BACKGROUND_COLOR));
				} else { // not selected
					// The dominator highlight only applies to an object with exactly one ID that
					// equals the dominator of its filter.
					if (object.getIdList().length == 1) {
						DominanceFilter filter = this.model.getFilters().getDominanceFilter();
						if (filter != null) {
							DominatorUnificationFilter f = filter.getDominatorFilter(object);
							if (f != null
									&& f.getDominator() == object.getIdList()[0]) {
								gc.setBackground(display.getSystemColor(DOMINATOR_COLOR));
								gc.fillRectangle(x, adjuster.getMargin().top, this.adjuster.getObjectWidth(), objectHeight);
								gc.setBackground(display.getSystemColor(BACKGROUND_COLOR));
							}
						}
					}
				}
				gc.drawRectangle(x, adjuster.getMargin().top, this.adjuster.getObjectWidth(), objectHeight);
				// Clipping keeps wrapped names and IDs inside the box. It is cleared afterwards so
				// it does not restrict later drawing.
				gc.setClipping(clipRect);

				String packageName = object.getNameSpace();
				// Each call returns the number of lines it used, so the class name starts below
				// however many lines the namespace needed.
				int line = this.drawClassName(display, gc, packageName + ":", x + 3, textY, clipRect);
				String className = object.getClassName();
				line += this.drawClassName(display, gc, className, x + 3,
						textY + fontHeight * line, clipRect);

				// This is how many whole lines are left in the box for the ID list after the
				// namespace and class name.
				int lines = textAreaHeight / fontHeight - line;
				String countLabel = object.getObjectCountString();
				List<String> idLabels = object.getObjectIDLabels();

				drawObjectIdString(gc, countLabel, idLabels, x + 3, textY + fontHeight * line, clipRect, lines);

				// Clipping must be cleared before the next header or before the diagram is drawn.
				gc.setClipping((Rectangle) null);

			}
		}
		gc.setFont(defaultFont);
		topObjectFont.dispose();
	}

	/**
	 * Draws the text, wrapping it over several lines if it is wider than the
	 * text area.
	 *
	 * @return number of lines drawn
	 */
	private int drawClassName(	Display display,
								GC gc, String text,
								int x,
								int y,
								Rectangle textareaRect) {
		FontMetrics fm = gc.getFontMetrics();
		int textWidth = gc.textExtent(text).x;

		// no need to wrap text
		if (textWidth <= textareaRect.width) {
			gc.drawString(text, x, y, true);
			return 1;
		}

		// compute break positions
		// break before '.' or before an upper-case character preceded by a lower-case one
		List<Integer> cutIndex = new ArrayList<Integer>();
		for (int i = 1; i < text.length(); i++) {
			// Break points are taken before every '.' and before an upper-case letter that follows
			// a lower-case one. For "java.util.HashMap" the pieces are "java", ".util", ".Hash"
			// and "Map".
			if (((text.charAt(i) == '.') || (Character.isUpperCase(text.charAt(i)) && Character.isLowerCase(text.charAt(i - 1)))) ) {
				cutIndex.add(i);
			}
		}
		// The text length is appended as the last cut so that the final piece is drawn too.
		cutIndex.add(text.length());
		
		// draw each piece, wrapping when it does not fit
		int start = 0;
		int textX = x;
		int textY = y;
		int line = 1;
		for (int i = 0; i < cutIndex.size(); i++) {
			int index = cutIndex.get(i).intValue();
			String subText = text.substring(start, index);
			int subtextWidth = gc.textExtent(subText).x;
			
			// The first piece on a line is always drawn, even if it is wider than the area. A line
			// never stays empty, so the loop always moves forward.
			if ( (x != textX)
					&& (textX + subtextWidth > x + textareaRect.width)) {
				
				textX = x;
				textY += fm.getHeight();
				line++;
			}

			gc.drawString(subText, textX, textY, true);
			textX += subtextWidth;
			start = index;
		}
		return line;
	}

	private static final String OBJECTS_OMITTED = "... ";
	
	private void drawObjectIdString(GC gc, String objectCountLabel, List<String> objectIDLabels, int x, int y, Rectangle textareaRect, int maxLines) {
		int lineHeight = gc.getFontMetrics().getHeight();

		// draw IDs
		if (objectIDLabels.size() == 1) {
			// A single ID is drawn without a count label. With maxLines of 0 or less and more than
			// one ID, nothing is drawn.
			gc.drawString(objectIDLabels.get(0), x, y, true);
		} else if (maxLines == 1) {
			gc.drawString(OBJECTS_OMITTED + objectCountLabel, x, y, true);
		} else if (maxLines > 1) {
			int textX = x;
			int textY = y;
			int line = 0;
			boolean drawLast = true;
			// draw IDs to end of the object box or 1 line before the last one
			Iterator<String> it = objectIDLabels.iterator();
			while (it.hasNext()) {
				String id = it.next();
				if (it.hasNext()) {
					id += ", ";
				}
				int w = gc.textExtent(id).x;
				
				if ( (x != textX)
						&& (textX + w > x + textareaRect.width)) {
					textX = x;
					textY += lineHeight;
					
					line++;
					// When wrapping would reach the last allowed line, that line gets "...
					// <count>" instead of more IDs. With maxLines = 3, IDs fill lines 0 and 1, and
					// line 2 shows the omission marker.
					if (line == maxLines - 1) {
						gc.drawString(OBJECTS_OMITTED + objectCountLabel, textX, textY, true);
						drawLast = false;
						break;
					}
				}
				
				gc.drawString(id, textX, textY, true);
				textX += w;
			}
			// Every ID fitted, so the count label goes on its own line just below the IDs. The
			// assert states that this line is still inside maxLines.
			if (drawLast) {
				assert(line < maxLines - 1);
				textX = x;
				textY += lineHeight;
				++line;
				gc.drawString(objectCountLabel, textX, textY, true);
			}
		}
	}

	/**
	 * Draw diagram without top objects.
	 *
	 * @param display
	 *            Display to which the diagram is going to be draw.
	 * @param gc
	 *            GC of Canvas to which the diagram is going to be draw.
	 * @param viewRange
	 *            Viewable rectangle of area on this diagram.
	 */
	public void drawDiagram(Display display, GC gc, Rectangle viewRange,
			Rectangle drawRange) {
		// Hit areas are rebuilt on every paint, including a paint that returns early. Clicks
		// always test against what was last drawn.
		this.selectables = new SelectableItems();
		if (model == null || adjuster == null || viewRange == null
				|| drawRange == null || gc == null) {
			return;
		}

		Font defaultFont = gc.getFont();
		Font diagramFont = new Font(display, "", (int) this.adjuster
				.getFontSize(), SWT.NORMAL);

		gc.setFont(diagramFont);
		// Set range to be drawn
		int xStartIndex = this.adjuster
				.getObjectIndexFromCursorPos(viewRange.x
						- this.adjuster.getObjectSpace());
		// The start is probed one object space left of the view, so an object whose line or loop
		// frame reaches into the view is still drawn. The result is clamped to the 1-based object
		// range.
		if (xStartIndex < 1) {
			xStartIndex = 1;
		} else if (xStartIndex > this.model.getMaxObjectIndex()) {
			xStartIndex = this.model.getMaxObjectIndex();
		}
		int xEndIndex = this.adjuster
				.getObjectIndexFromCursorPos(viewRange.x + viewRange.width);
		if (xEndIndex > this.model.getMaxObjectIndex()) {
			xEndIndex = this.model.getMaxObjectIndex();
		}

		// The row range is clamped to valid sequence indices. One extra row below the view is
		// included so arrows on the bottom edge are not cut off.
		int yStartIndex = this.adjuster
				.getSequenceIndexFromCursorPos(viewRange.y);
		if (yStartIndex < 0) {
			yStartIndex = 0;
		} else if (yStartIndex >= this.model.getSequenceNum()) {
			yStartIndex = this.model.getSequenceNum();
		}
		int yEndIndex = 1 + this.adjuster.getSequenceIndexFromCursorPos(viewRange.y
				+ viewRange.height);
		if (yEndIndex >= this.model.getSequenceNum()) {
			yEndIndex = this.model.getSequenceNum() - 1;
		}
		// Range translated
		int xGap = drawRange.x - viewRange.x;
		// These gaps translate diagram coordinates into drawRange coordinates for every drawing
		// call below.
		int yGap = drawRange.y - viewRange.y;

		// The drawing order puts object lines and activation boxes first, then loop frames, then
		// arrows on top.
		this.selectables.addItems(this.drawObjectLine(display, gc, drawRange,
				xStartIndex, xEndIndex, yStartIndex, yEndIndex, xGap, yGap));
		this.selectables.addItems(this.drawLoop(display, gc, drawRange,
				xStartIndex, xEndIndex, yStartIndex, yEndIndex, xGap, yGap));
		this.selectables.addItems(this.drawSequence(display, gc, drawRange,
				yStartIndex, yEndIndex, xGap, yGap, drawRange.width));

		// The default font is restored before the temporary font is disposed, so the GC never
		// holds a disposed font.
		gc.setFont(defaultFont);

		diagramFont.dispose();
	}

	/**
	 * Draws line of object.
	 *
	 * @param display
	 *            Display to which the diagram is going to be draw.
	 * @param gc
	 *            GC of Canvas to which the diagram is going to be draw.
	 * @param drawRange
	 *            Viewable rectangle of area on this diagram.
	 * @param startObjectIndex
	 *            First object index of the drawn range.
	 * @param xGap
	 *            Horizontal offset between the view range and the draw range.
	 */
	private List<SelectableElement> drawObjectLine(Display display, GC gc,
			Rectangle drawRange, int startObjectIndex, int endObjectIndex,
			int startSequenceIndex, int endSequenceIndex, int xGap, int yGap) {
		List<SelectableElement> selectableObjects = new LinkedList<SelectableElement>();

		for (int i = startObjectIndex; i <= endObjectIndex; i++) {
			SequenceObject object = this.model.getObject(i);
			int objectLineX = this.adjuster.getObjectLineXPos(i) + xGap;
			int sequenceStartY = this.adjuster
					.getYPosFromSequenceIndex(startSequenceIndex) + yGap;
			int sequenceEndY = this.adjuster
					.getYPosFromSequenceIndex(endSequenceIndex) + yGap;
			int sequenceConstructionY = this.adjuster
					.getYPosFromSequenceIndex(object.getMadeIndex()) + yGap;
			int sequenceLastUseY = this.adjuster
					.getYPosFromSequenceIndex(object.getLastUsedIndex()) + yGap;
			int madeIndex = object.getMadeIndex();
			int lastUsedIndex = object.getLastUsedIndex();

			gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
			// Draw line for object before its construction
			if (startSequenceIndex < madeIndex) {
				// The dotted part runs from the top of the visible rows to the construction row,
				// or to the bottom if construction is below the view.
				int endY = (endSequenceIndex < madeIndex) ? sequenceEndY
						: sequenceConstructionY;
				this.drawDottedLine(display, gc, drawRange, objectLineX,
						sequenceStartY, objectLineX, endY);
			}
			// Draw line for object after its construction
			if (startSequenceIndex < lastUsedIndex
					&& endSequenceIndex > madeIndex) {
				// The solid part runs between the construction row and the last-use row, cut to
				// the visible rows.
				int startY = (startSequenceIndex >= madeIndex) ? sequenceStartY
						: sequenceConstructionY;
				int endY = (endSequenceIndex < lastUsedIndex) ? sequenceEndY
						: sequenceLastUseY;
				this.drawLineWithBounds(gc, drawRange, objectLineX,
						startY, objectLineX, endY);
			}
			// Draw calleds
			int calledWidth = this.adjuster.getCalledWidth();
			int calledStartX = objectLineX - calledWidth / 2;
			for (int j = object.getCalledNum() - 1; j >= 0; j--) {
				Called called = object.getCalled(j);
				if (called.getStart() <= endSequenceIndex
						&& called.getEnd() >= startSequenceIndex) {
					// Each nesting level shifts the activation box right by half its width. With
					// calledWidth 10 and level 2, the shift is 10 px.
					int x = calledStartX + calledWidth * called.getLevel() / 2;
					int y = this.adjuster.getYPosFromSequenceIndex(called
							.getStart()) + yGap;
					int height = this.adjuster.getYPosFromSequenceIndex(called
							.getEnd())
							+ yGap - y;
					this.setPenColor(display, gc, this.selectionModel
							.isSelectedCalled(called));
					// A node marked behind is drawn as a solid black box. Otherwise the box is
					// filled with the background colour and outlined.
					if (called.getCallSequence().getNode().isBehind()) {
						gc.setBackground(display.getSystemColor(SWT.COLOR_BLACK));
						gc.fillRectangle(x, y, calledWidth, height);
						gc.setBackground(display.getSystemColor(BACKGROUND_COLOR));
					} else {
						gc.fillRectangle(x, y, calledWidth, height);
						gc.drawRectangle(x, y, calledWidth, height);
					}
					// put in list
					selectableObjects.add(new SelectableElement(
							new java.awt.Rectangle(x, y, calledWidth, height),
							called, SelectableElement.CALLED));
				}
			}
		}
		return selectableObjects;
	}

	private void setPen(Display display, GC gc, Sequence sequence) {
		// Calls check their own selection. All other types follow their paired sequence, so a
		// return is coloured like its call.
		if (sequence.getType() == Sequence.CALL) {
			setPenColor(display, gc, this.selectionModel
					.isSelectedSequence(sequence.getIndex()));
		} else {
			setPenColor(display, gc, this.selectionModel
					.isSelectedSequence(sequence.getPairSequence().getIndex()));
		}
		// Indirect sequences are drawn 2 px wide with a dash-dot-dot style. Everything else is
		// reset to 1 px solid.
		if (sequence.isIndirect()) {
			gc.setLineWidth(2);
			gc.setLineStyle(SWT.LINE_DASHDOTDOT);
		} else {
			gc.setLineWidth(1);
			gc.setLineStyle(SWT.LINE_SOLID);
		}
	}

	private void resetPen(Display display, GC gc) {
		gc.setLineWidth(1);
		gc.setLineStyle(SWT.LINE_SOLID);

	}

	private void setPenColor(Display display, GC gc, boolean isSelected) {
		if (isSelected) {
			gc.setForeground(display.getSystemColor(SWT.COLOR_BLUE));
		} else {
			gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
		}
	}

	/**
	 * Draws line of sequence
	 *
	 * @param display
	 *            Display to which the diagram is going to be draw.
	 * @param gc
	 *            GC of Canvas to which the diagram is going to be draw.
	 * @param drawRange
	 *            Viewable rectangle of area on this diagram.
	 * @param startSequenceIndex
	 *            Start index of this diagram.
	 * @param endSequenceIndex
	 *            End index of this diagram.
	 * @param xGap
	 *            Horizontal offset between the view range and the draw range.
	 * @param yGap
	 *            Vertical offset between the view range and the draw range.
	 * @param windowWidth the width of the window displaying part(s) of the diagram, to keep labels visible
	 * @return List<SelectableElement> Selectable Elements drawn. These
	 *         elements are detected for mouse event.
	 */
	private List<SelectableElement> drawSequence(Display display, GC gc,
			Rectangle drawRange, int startSequenceIndex, int endSequenceIndex,
			int xGap, int yGap, int windowWidth) {
		int objectWidth = this.adjuster.getObjectWidth();
		int objectSpace = this.adjuster.getObjectSpace();
		int sequenceSpace = this.adjuster.getSequenceSpace();
		int calledWidth = this.adjuster.getCalledWidth();
		int fineAdjustment = this.adjuster.getArrowPointSize();
		int lineHeight = gc.getFontMetrics().getHeight();

		List<SelectableElement> selectables = new LinkedList<SelectableElement>();

		// for each sequences
		for (int i = startSequenceIndex; i <= endSequenceIndex; i++) {
			Sequence sequence = this.model.getSequence(i);
			int y = this.adjuster.getYPosFromSequenceIndex(i) + yGap;

			this.setPen(display, gc, sequence);

			// A call is drawn as an arrow with a filled head and a label. Returns are drawn as
			// dashed lines, labelled with the return type or the exception name.
			if (sequence.getType() == Sequence.CALL) {
				String text = sequence.getCallLabel();
				int textWidth = gc.textExtent(text).x;
				if (sequence.getStart() != sequence.getEnd()) {
					int x1 = this.adjuster.getObjectLineXPos(sequence.getStartIndex()) + xGap;
					int x2 = this.adjuster.getObjectLineXPos(sequence.getEndIndex()) + xGap;

					// Arrowhead and start x position of label
					int[] arrowhead;
					int labelPos;

					if (x1 > x2) { // Object on the left
						// Left-going calls end at the right edge of the target's activation box,
						// hence endLevel + 1. With calledWidth 10 and endLevel 1, the offset is 10
						// px here and 5 px for right-going calls.
						x1 += sequence.getStartLevel() * this.adjuster.getCalledWidth() / 2;
						x2 += (sequence.getEndLevel() + 1) * this.adjuster.getCalledWidth() / 2;
						arrowhead = new int[] { x2, y, x2 + fineAdjustment,
								y - fineAdjustment, x2 + fineAdjustment,
								y + fineAdjustment, x2, y };
						labelPos = this.drawLineLabel(gc, x2 + fineAdjustment,
								x1, y - fineAdjustment - lineHeight, text,
								textWidth, false, windowWidth);
					} else { // Object on the right or the same object
						x1 += sequence.getStartLevel() * calledWidth / 2;
						x2 += sequence.getEndLevel() * calledWidth / 2;
						arrowhead = new int[] { x2, y, x2 - fineAdjustment,
								y + fineAdjustment, x2 - fineAdjustment,
								y - fineAdjustment, x2, y };
						labelPos = this.drawLineLabel(gc, x1 + fineAdjustment,
								x2, y - fineAdjustment - lineHeight, text,
								textWidth, true, windowWidth);
					}

					this.drawLineWithBounds(gc, drawRange, x1, y, x2, y);
					gc.setBackground(gc.getForeground());
					gc.fillPolygon(arrowhead);
					gc.setBackground(display.getSystemColor(BACKGROUND_COLOR));

					// Put Elements to List
					selectables.add(new SelectableElement(new java.awt.Rectangle(
							Math.min(x1, x2), y - fineAdjustment, Math.abs(x2 - x1),
							fineAdjustment * 2), sequence, 1));
					selectables.add(new SelectableElement(new java.awt.Rectangle(
							labelPos, y - fineAdjustment - lineHeight,
							textWidth, lineHeight), sequence, SelectableElement.SEQUENCE_STRING));

					if (sequence.isBranch()) {
						int pairIndex = sequence.getPairSequence().getIndex();
						// The branch zigzag spans from this row to the paired sequence's row in
						// three equal vertical thirds. It bulges right by a third of the object
						// pitch.
						int branchSpace = (pairIndex - i)
								* this.adjuster.getSequenceSpace();
						int threeDivisionSpace = branchSpace / 3;
						int rightSpace = (objectWidth + objectSpace) / 3;
						this.drawLineWithBounds(gc, drawRange, x1, y, x1
								+ rightSpace, y + threeDivisionSpace);
						this.drawLineWithBounds(gc, drawRange, x1 + rightSpace,
								y + threeDivisionSpace, x1 + rightSpace, y
										+ threeDivisionSpace * 2);
						this.drawLineWithBounds(gc, drawRange, x1 + rightSpace,
								y + threeDivisionSpace * 2, x1, y
										+ branchSpace);
					}
				} else { // Own loop
					// A sequence whose start equals its end is drawn as a self-call loop beside
					// the activation box. Here fineAdjustment also serves as a width multiplier.
					int x = this.adjuster.getObjectLineXPos(sequence.getStartIndex()) + xGap;
					x += sequence.getStartLevel() * calledWidth / 2;
					this.drawLineWithBounds(gc, drawRange, x, y - sequenceSpace
							/ 3, x + fineAdjustment * calledWidth / 2, y
							- sequenceSpace / 3);
					this.drawLineWithBounds(gc, drawRange, x + fineAdjustment
							* calledWidth / 2, y - sequenceSpace / 3, x
							+ fineAdjustment * calledWidth / 2, y
							+ fineAdjustment);
					this.drawLineWithBounds(gc, drawRange, x + fineAdjustment
							* calledWidth / 2, y + fineAdjustment, x
							+ calledWidth / 2, y + fineAdjustment);
					this.drawLineWithBounds(gc, drawRange, x + calledWidth / 2
							+ fineAdjustment, y + fineAdjustment * 2, x
							+ calledWidth / 2, y + fineAdjustment);
					this.drawLineWithBounds(gc, drawRange, x + calledWidth / 2
							+ fineAdjustment, y, x + calledWidth / 2, y
							+ fineAdjustment);
					gc.drawString(text, x + fineAdjustment * 2, y - sequenceSpace / 3
							- fineAdjustment - lineHeight, true);

					// Put Elements to List
					selectables.add(new SelectableElement(new java.awt.Rectangle(
							x, y - sequenceSpace / 3, 3 * calledWidth / 2,
							sequenceSpace / 3 + fineAdjustment), sequence, 1));
					selectables.add(new SelectableElement(new java.awt.Rectangle(
							x + fineAdjustment * 2, y - sequenceSpace / 3
									- fineAdjustment - lineHeight, textWidth,
							lineHeight), sequence, SelectableElement.SEQUENCE_STRING));
				}
			} else if (sequence.getType() == Sequence.RETURN
					|| sequence.getType() == Sequence.RETURN_EXCEPTION) {
				// Returns and exceptions whose start equals their end are not drawn.
				if (sequence.getStart() != sequence.getEnd()) { // Not own loop
					int x1 = this.adjuster.getObjectLineXPos(sequence.getStartIndex()) + xGap;
					int x2 = this.adjuster.getObjectLineXPos(sequence.getEndIndex()) + xGap;
					String label;
					if (sequence.getType() == Sequence.RETURN) {
						label = sequence.getNode().getReturnTypeName();
					} else {
						label = sequence.getNode().getExceptionName();
					}
					int width = gc.textExtent(label).x;

					if (x1 > x2) { // Object on the left
						// Left-going returns start half a box further left than right-going ones.
						// With calledWidth 10 and startLevel 2 the offset is 5 px, against 10 px
						// below.
						x1 += (sequence.getStartLevel() - 1) * calledWidth / 2;
						x2 += sequence.getEndLevel() * calledWidth / 2;
						// Dotted line
						this.drawDottedLine(display, gc, drawRange, x1, y, x2,
								y);
						// Arrowhead
						this.drawLineWithBounds(gc, drawRange, x2 + fineAdjustment, y
								+ fineAdjustment, x2, y);
						this.drawLineWithBounds(gc, drawRange, x2 + fineAdjustment, y
								- fineAdjustment, x2, y);
						this.drawLineLabel(gc, x2 + fineAdjustment, x1, y
								- fineAdjustment - lineHeight, label, width,
								false, windowWidth);
					} else { // Object on the right or the same object
						// Dotted line
						x1 += sequence.getStartLevel() * calledWidth / 2;
						x2 += sequence.getEndLevel() * calledWidth / 2;
						this.drawDottedLine(display, gc, drawRange, x1, y, x2,
								y);
						// Arrowhead
						this.drawLineWithBounds(gc, drawRange, x2 - fineAdjustment, y
								+ fineAdjustment, x2, y);
						this.drawLineWithBounds(gc, drawRange, x2 - fineAdjustment, y
								- fineAdjustment, x2, y);
						this.drawLineLabel(gc, x1 + fineAdjustment, x2, y
								- fineAdjustment - lineHeight, label, width,
								true, windowWidth);
					}
				}
			} else if (sequence.getType() == Sequence.BLOCK) {
				int x = this.adjuster.getObjectLineXPos(sequence.getStartIndex()) + xGap
						+ sequence.getStartLevel() * calledWidth / 2;
				int interval = objectWidth + objectSpace;
				gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
				this.drawLineWithBounds(gc, drawRange, x, y, x + interval / 4, y);
				gc.fillPolygon(new int[] { x + interval / 4, y,
						x + interval / 4 - fineAdjustment,
						y + fineAdjustment,
						x + interval / 4 - fineAdjustment,
						y - fineAdjustment, x, y });
				gc.drawRectangle(x + interval / 4, y - sequenceSpace / 10, interval
						/ 2, (int) (sequenceSpace * 1.2));
				String text = sequence.getNode().getMethodName();
				int stringWidth = gc.textExtent(text).x;
				gc.drawString(text, x + interval / 4 + interval / 4 - stringWidth / 2,
						y + sequenceSpace / 2 - gc.getFontMetrics().getHeight()
								/ 2);
			} else if (sequence.getType() == Sequence.RETURN_BLOCK) {
				int interval = objectWidth + objectSpace;
				int x = this.adjuster.getObjectLineXPos(sequence.getStartIndex()) + xGap
						+ sequence.getEndLevel() * calledWidth / 2;
				gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
				this.drawLineWithBounds(gc, drawRange, x, y, x + interval / 4, y);
				this.drawLineWithBounds(gc, drawRange, x, y, x + fineAdjustment, y
						- fineAdjustment);
				this.drawLineWithBounds(gc, drawRange, x, y, x + fineAdjustment, y
						+ fineAdjustment);
			}
		}

		// The line width and style are reset so later drawing on this GC is not dashed or thick.
		this.resetPen(display, gc);
		return selectables;
	}

	/**
	 * draw the label of a call, return or throw line
	 *
	 * @param gc
	 * @param left
	 * @param right
	 * @param y
	 * @param label
	 * @param labelWidth
	 * @param alignRight
	 * @param windowWidth - the width of the window displaying part of a sequence diagram (to keep label visible)
	 * @return x position of drawn string
	 */
	private int drawLineLabel(GC gc, int left, int right, int y, String label,
			int labelWidth, boolean alignRight, int windowWidth) {
		int x;
		boolean canDrawLeft;
		boolean canDrawRight;

		// A segment shorter than its label puts the label at the segment's left end and lets it
		// overflow.
		if (right - left < labelWidth) {
			// Not enough space
			x = left;
		} else {
			// if window not scrolled far enough to miss left part of line
			canDrawLeft = (left > 0);
			// if window not scrolled far enough to miss right part of line
			canDrawRight = (right < windowWidth);

			if (alignRight) { // Object on the right or the same object
				if (canDrawRight) { // do not miss drawing right part
					x = right - labelWidth - MARGIN.right;
				} else {
					// The right end is scrolled out of the window, so the label is pinned to the
					// window's right edge but never starts left of the segment. With left 50,
					// windowWidth 300 and a label 80 px wide, x = 300 - 80 - 5 = 215.
					x = windowWidth - labelWidth - MARGIN.right;
					// avoid drawing text on the left from the segment
					if (x < left) {
						x = left;
					}
				}
			} else { // Object on the left
				if (canDrawLeft) {
					x = left + MARGIN.left;
				} else {
					// The left end is scrolled out, so the label is pinned to the window's left
					// margin but never placed right of the segment's end.
					x = MARGIN.left;
					// avoid drawing text on the right from the segment
					if (x > right) {
						x = right;
					}
				}
			}
		}
		// The returned x is used as the left edge of the label's hit rectangle for call lines.
		gc.drawString(label, x, y);
		return x;
	}

	/**
	 * draw a line (solid or dashed, must set the pen in the calling method)
	 * from	(x1, y1) to (x2, y2) 
	 * but trimmed so it doesn't exceed the bounds
	 * 
	 * @param gc
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 */
	private void drawLineWithBounds(GC gc, Rectangle drawRange, int x1, int y1, int x2, int y2) {
		int width = drawRange.width;
		int height = drawRange.height;
		// Coordinates are relative to drawRange's own origin and run from 0 to width and from 0 to
		// height. A line lying wholly beyond one edge is skipped, and otherwise each endpoint is
		// clamped on its own.
		if (x1 < 0) {
			if (x2 < 0) {
				return;
			} else {
				x1 = 0;
			}
		} else {
			if (x1 > width) {
				if (x2 > width) {
					return;
				} else {
					x1 = width;
				}
			}
		}

		if (x2 < 0) {
			x2 = 0;
		} else {
			if (x2 > width) {
				x2 = width;
			}
		}

		if (y1 < 0) {
			if (y2 < 0) {
				return;
			} else {
				y1 = 0;
			}
		} else {
			if (y1 > height) {
				if (y2 > height) {
					return;
				} else {
					y1 = height;
				}
			}
		}

		if (y2 < 0) {
			y2 = 0;
		} else {
			if (y2 > height) {
				y2 = height;
			}
		}
		gc.drawLine(x1, y1, x2, y2);
	}

	private void drawDottedLine(Display display, GC gc, Rectangle drawRange,
			int x1, int y1, int x2, int y2) {
		// The previous line style is saved and put back, so a dash-dot style set by setPen is kept
		// for the solid segments that follow.
		final int style = gc.getLineStyle();
		gc.setLineStyle(SWT.LINE_DASH);
		this.drawLineWithBounds(gc, drawRange, x1, y1, x2, y2);
		gc.setLineStyle(style);
	}

	/**
	 * Draws loop.
	 *
	 * @param display
	 *            Display to which the diagram is going to be draw.
	 * @param gc
	 *            GC of Canvas to which the diagram is going to be draw.
	 * @param drawRange
	 *            Viewable rectangle of area on this diagram.
	 * @param startObjectIndex
	 *            First object index of the drawn range.
	 * @param endObjectIndex
	 *            Last object index of the drawn range.
	 * @return List<SelectableElement> Selectable Elements drawn. These
	 *         elements are detected for mouse event.
	 */
	private List<SelectableElement> drawLoop(Display display, GC gc,
			Rectangle drawRange, int startObjectIndex, int endObjectIndex,
			int startSequenceIndex, int endSequenceIndex, int xGap, int yGap) {

		List<SelectableElement> selectables = new LinkedList<SelectableElement>();
		int fineAdjustment = this.adjuster.getArrowPointSize();
		int fontHeight = gc.getFontMetrics().getHeight();
		int maxLoopDepth = this.model.getMaxLoopDepth();
		int objectSpace = this.adjuster.getObjectSpace();

		// Only loops that overlap the visible rows and whose parent object is inside the visible
		// columns are drawn.
		for (int i = this.model.getLoopNum() - 1; i >= 0; i--) {
			SequenceLoop loop = this.model.getLoop(i);
			if (loop.getStart() <= endSequenceIndex
					&& loop.getEnd() >= startSequenceIndex) {
				SequenceObject object = loop.getParentObject();
				// A loop without a parent object is drawn at object index 0 and is never skipped
				// by the visible-range test.
				int oIndex = 0; // Index of object that surrounds left side of
				// the loop
				if (object == null) {

				} else {
					oIndex = object.getIndex();
					if (oIndex < startObjectIndex || oIndex > endObjectIndex) {
						continue;
					}
				}
				int x1 = this.adjuster.getXPosFromObjectIndex(oIndex)
						- objectSpace / 2 + xGap;
				int x2 = this.adjuster.getObjectLineXPos(oIndex)
						- this.adjuster.getCalledWidth() / 2 + xGap;
				// Nested loop frames step rightward in proportion to depth, so they stay between
				// the object space and the activation box. For x1 = 100, x2 = 160, maxLoopDepth 2
				// and depth 1, the frame starts at 100 + 60 / 3 = 120.
				x1 = x1 + (loop.getDepth() * (x2 - x1) / (maxLoopDepth + 1));
				int y1 = this.adjuster
						.getYPosFromSequenceIndex(loop.getStart())
						+ yGap - fineAdjustment;
				int y2 = this.adjuster.getYPosFromSequenceIndex(loop.getEnd())
						+ yGap + fineAdjustment;
				LoopNode loopNode = loop.getNode();
				
				// fill the background of a selected loop
				if (this.selectionModel.getSelectedLoops().contains(loop)) {
					gc.setBackground(display.getSystemColor(SWT.COLOR_CYAN));
					gc.fillRectangle(x1, y1, x2 - x1, y2 - y1);
					gc.setBackground(display.getSystemColor(BACKGROUND_COLOR));
				}

				// The frame colour shows the loop kind: ObjectDifferenceLoopNode is blue,
				// MethodMissingLoopNode is red, and the rest are black. Only the top, left and
				// bottom sides are drawn.
				if (loopNode instanceof SimpleLoopNode) {
					gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
				} else if (loopNode instanceof ObjectDifferenceLoopNode) {
					gc.setForeground(display.getSystemColor(SWT.COLOR_BLUE));
				} else if (loopNode instanceof MethodMissingLoopNode) {
					gc.setForeground(display.getSystemColor(SWT.COLOR_RED));
				} else {
					gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
				}
				this.drawLineWithBounds(gc, drawRange, x1, y1, x2, y1);
				this.drawLineWithBounds(gc, drawRange, x1, y1, x1, y2);
				this.drawLineWithBounds(gc, drawRange, x1, y2, x2, y2);
				int stringX = x1 + fineAdjustment / 2;
				int stringY = (y2 + y1 - fontHeight) / 2;
				// An unfolded loop shows "1". A folded loop shows "first-last" when it has several
				// counts, or else its single count.
				if (!loopNode.isFold()) {
					gc.drawString("1", stringX, stringY);
				} else if (loopNode.getLoopNums().size() > 1) {
					gc.drawString(loopNode.getLoopNum(0)
							+ "-"
							+ loopNode.getLoopNum(loopNode.getLoopNums().size() - 1),
							stringX, stringY);
				} else {
					gc.drawString("" + loopNode.getLoopNum(0), stringX, stringY);
				}
				// Put Elements to List
				selectables.add(new SelectableElement(
						new java.awt.Rectangle(x1, y1, x2 - x1, y2 - y1),
						loop, SelectableElement.LOOP));
			}
		}
		return selectables;
	}

	/**
	 * Draws overview of sequence.
	 *
	 * @param display
	 *            Display to which the overview is going to be draw.
	 * @param gc
	 *            GC of Canvas to which the overview is going to be draw.
	 * @param drawView
	 *            Viewable rectangle of area on sequence diagram.
	 * @param diagramView
	 *            Visible rectangle of sequence diagram. In sequence diagram's
	 *            coordinate system.
	 */
	public void drawSequenceOverview(Display display, GC gc,
			Rectangle drawView, Rectangle diagramView) {
		if (model == null) {
			return;
		}
		int xOffset = -drawView.x;
		int yOffset = -drawView.y;

		// Draw simple area of each blocks
		gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
		for (int i = 0; i < this.model.getBlockNum(); i++) {
			SequenceBlock block = this.model.getBlock(i);
			int start = block.getStartIndex();
			int end = block.getEndIndex();

			// Set Range
			int xMin = Integer.MAX_VALUE;
			int xMax = Integer.MIN_VALUE;
			// The last sequence of each block is left out of the horizontal extent, and NULL
			// sequences never count. Only the rectangle's height uses the block's start and end
			// indices.
			if (block.getSequenceList().size() != 0) {
				for (Sequence seq : block.getSequenceList().subList(0,
						block.getSequenceList().size() - 1)) {
					if (seq.getType() != Sequence.NULL) {
						xMin = Math.min(seq.getStartIndex(), xMin);
						xMin = Math.min(seq.getEndIndex(), xMin);

						xMax = Math.max(seq.getStartIndex(), xMax);
						xMax = Math.max(seq.getEndIndex(), xMax);
					}
				}
				gc.drawRectangle(
						xOffset + xMin * SequenceDiagramDrawer.xOverviewRate,
						yOffset + start * SequenceDiagramDrawer.yOverviewRate,
						(xMax - xMin + 1)
								* SequenceDiagramDrawer.xOverviewRate, (end
								- start + 1)
								* SequenceDiagramDrawer.yOverviewRate);
			}
		}

		// Draw line of each sequences
		int startY = drawView.y / SequenceDiagramDrawer.yOverviewRate;
		// These convert the visible overview band into sequence indices, with one extra row below.
		// The loop bound is exclusive and capped at getSequenceNum().
		int endY = 1 + (drawView.y + drawView.height)
				/ SequenceDiagramDrawer.yOverviewRate;
		if (endY > this.model.getSequenceNum()) {
			endY = this.model.getSequenceNum();
		}
		for (int i = startY; i < endY; i++) {
			Sequence sequence = this.model.getSequence(i);
			// A sequence is also shown as selected when its paired sequence is selected, so a call
			// and its return highlight together.
			boolean isSelected = this.selectionModel.isSelectedSequence(i)
					|| this.selectionModel.isSelectedSequence(sequence
							.getPairSequence().getIndex());
			if (sequence.getType() != Sequence.NULL) {
				int start = sequence.getStartIndex();
				int end = sequence.getEndIndex();
				if (start != end) {
					this.setPenColor(display, gc, isSelected);
					// Sequence i is drawn on overview row i + 1, at the same scale that
					// computeOverviewSize uses.
					gc.drawLine(xOffset + start
							* SequenceDiagramDrawer.xOverviewRate, yOffset
							+ (i + 1) * SequenceDiagramDrawer.yOverviewRate,
							xOffset + end
									* SequenceDiagramDrawer.xOverviewRate,
							yOffset + (i + 1)
									* SequenceDiagramDrawer.yOverviewRate);
				}
			}
		}

		// Draw loops
		for (int i = 0; i < this.model.getLoopNum(); i++) {
			SequenceLoop loop = this.model.getLoop(i);
			int start = loop.getStart();
			int end = loop.getEnd();

			int objectIndex;
			SequenceObject object = loop.getParentObject();
			if (object != null) {
				// Loop markers sit one overview column left of the parent object's column. Loops
				// without a parent object use column 0.
				objectIndex = object.getIndex() - 1;
			} else {
				objectIndex = 0;
			}

			LoopNode node = loop.getNode();
			if (node instanceof ObjectDifferenceLoopNode) {
				gc.setForeground(display.getSystemColor(SWT.COLOR_BLUE));
			} else if (node instanceof MethodMissingLoopNode) {
				gc.setForeground(display.getSystemColor(SWT.COLOR_RED));
			} else {
				gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
			}
			// Adding getDepth() - 1 shifts each nesting level one pixel right. Nested loops of the
			// same object then get separate vertical lines.
			gc.drawLine(xOffset + objectIndex * xOverviewRate
					+ loop.getDepth() - 1, yOffset
					+ start * SequenceDiagramDrawer.yOverviewRate, xOffset
					+ objectIndex * xOverviewRate + loop.getDepth() - 1,
					yOffset + end * SequenceDiagramDrawer.yOverviewRate);
		}
		if (this.adjuster != null) {
			gc.setForeground(display.getSystemColor(SWT.COLOR_RED));
			Rectangle overviewRange = this.translateDiagramCoordinatesToMap(diagramView);
			gc.drawRectangle(xOffset + overviewRange.x, yOffset + overviewRange.y, overviewRange.width,
							overviewRange.height);
		}
	}

	/**
	 * Translate given SequenceDiagramCanvas coordinates
	 * to MapCanvas coordinates
	 * @param sdcCoordinates - rectangle in SequenceDiagramCanvas coordinates
	 * @return rectangle in MapCanvas coordinates
	 */
	private Rectangle translateDiagramCoordinatesToMap(Rectangle sdcCoordinates) {
		// The divisors are the object pitch and row height used by the main diagram. Multiplying
		// before dividing keeps precision: with a pitch of 120 px, x = 240 maps to 3 * 240 / 120 =
		// 6.
		int x = xOverviewRate * sdcCoordinates.x / (this.adjuster.getObjectSpace() + this.adjuster.getObjectWidth());
		int y = yOverviewRate * sdcCoordinates.y / this.adjuster.getSequenceSpace();
		int width = xOverviewRate * sdcCoordinates.width / (this.adjuster.getObjectSpace() + this.adjuster.getObjectWidth());
		int height = yOverviewRate * sdcCoordinates.height / this.adjuster.getSequenceSpace();

		return new Rectangle(x, y, width, height);
	}
	
	/**
	 * Return position when user click on overview diagram
	 *
	 * @return Point represents Position to be reflecting to real diagram.
	 */
	public Point getPositionFromOverview(int x, int y) {
		// This is the inverse of the overview scaling. The integer division comes first, so a
		// click snaps to the start of a whole object column and sequence row. With a pitch of 120
		// px, x = 10 gives 10 / 3 = 3 columns, or 360 px.
		return new Point(x
				/ SequenceDiagramDrawer.xOverviewRate
				* (this.adjuster.getObjectSpace() + this.adjuster
						.getObjectWidth()), y
				/ SequenceDiagramDrawer.yOverviewRate
				* this.adjuster.getSequenceSpace());
	}

	@Override
	public void changing(SequenceDiagramModel model) {
		// A model change discards the selection, since its indices point into the old model. The
		// updater is registered again on the new selection model.
		this.selectionModel = new SequenceSelectionModel(model);
		this.selectionModel.addSelectionListener(this.updater);

	}

	@Override
	public void changed(SequenceDiagramModel model) {

	}

	/**
	 * Select or deselect object and sequence when the element is clicked by
	 * mouse.
	 *
	 * @param x
	 *            x of clicked point
	 * @param y
	 *            y of clicked point
	 * @param button
	 *            Button number received by MouseListener
	 */
	public void selectElement(int x, int y, int button) {

		// This hit-tests against the areas from the last drawDiagram call. A click on empty space
		// clears the selection.
		ISequenceElement e = this.selectables.findElement(x, y);
		if (e != null) {
			this.selectionModel.selectElement(e);
		} else {
			this.selectionModel.clearAllSelection();
		}
	}

	/**
	 * Select Sequence at specified seqIndex
	 *
	 * @param seqIndex
	 *            Index of Sequence to be selected
	 */
	public void selectSequenceByIndex(int seqIndex) {
		this.selectionModel.selectElement(this.model.getSequence(seqIndex));
	}

	/**
	 * Get selected object.
	 *
	 * @return selected object. If more than one object is selected, returns
	 *         null.
	 */
	public SequenceObject getSelectedObject() {
		int[] selected = this.selectionModel.getSelectedObjects();
		if (selected.length == 1) {
			return this.model.getObject(selected[0]);
		} else {
			return null;
		}
	}

	/**
	 * Processes when user clicks element twice.
	 *
	 * @param x
	 *            x of clicked point
	 * @param y
	 *            y of clicked point
	 * @param button
	 *            Button number received by MouseListener
	 */
	public void processDoubleClick(int x, int y, int button) {
		// Only button 1 toggles state. Activation boxes and blocks fire a data change on the call
		// tree after the toggle.
		if (button == 1) {
			ISequenceElement e = this.selectables.findElement(x, y);
			if (e instanceof SequenceLoop) { // when double clicked loop...
				SequenceLoop loop = (SequenceLoop) e;
				loop.getNode().setFold(!loop.getNode().isFold());
			} else if (e instanceof Called) { // When double clicked called...
				Called called = (Called) e;
				called.getCallSequence().getNode().setBehind(
						!called.getCallSequence().getNode().isBehind());
				called.getCallSequence().getNode().getCallTree()
						.fireDataChange();

			} else if (e instanceof SequenceBlock) {
				SequenceBlock block = (SequenceBlock) e;
				block.getBlockNode().setBehind(
						!block.getBlockNode().isBehind());
				block.getBlockNode().getCallTree().fireDataChange();
			}
		}
	}

	/**
	 * Select one object when its object area is clicked.
	 *
	 * @param cursorX
	 *            X position that corresponds top left corner of diagram and
	 *            current view.
	 * @param cursorY
	 *            Y position that corresponds top left corner of diagram and
	 *            current view.
	 * @param objectAreaHeight
	 *            Height of object area.
	 * @param diagramY Y position of the visible part of the diagram
	 * @param diagramHeight the height of the scrolled view into visible part of the diagram 
	 * @param shift
	 *            true if shift key is pressed. This enables simultaneous
	 *            selection of multiple objects.
	 * @param ctrl
	 *            true if ctrl key is pressed. This allows objects and
	 *            transition lines between objects to be cleared without using
	 *            mouse.
	 * @param rightClick
	 *            true if right button of mouse is clicked. This allows color of
	 *            clicked object not to be changed.
	 */
	public void selectObject(int cursorX, int cursorY, int objectAreaHeight,
			int diagramY, int diagramHeight, boolean shift, boolean ctrl,
			boolean rightClick) {

		// not on object header?
		int yStart = adjuster.getMargin().top;
		// The clickable header band is measured the same way as the header box drawn in
		// drawTopObject.
		int yEnd = Math.max( adjuster.getMargin().top + this.adjuster.getObjectHeight(), 
				objectAreaHeight - (adjuster.getMargin().top + adjuster.getMargin().bottom));
		if (!(yStart <= cursorY && cursorY <= yEnd)) {
			return;
		}

		// The two probes return the same index only when the point lies on an object box rather
		// than in the space between boxes.
		int index1 = this.adjuster.getObjectIndexFromCursorPos(cursorX);
		int index2 = this.adjuster.getObjectIndexFromCursorPos(cursorX
				+ this.adjuster.getObjectSpace());
		if (index1 == index2 && index1 > 0
				&& this.model.getMaxObjectIndex() >= index1) {
			// Object on right biased point(which means index1 == index2)
			SequenceObject selectedObject = this.model.getObject(index1);
			// Right-clicking an already selected object keeps the current selection unchanged.
			if (rightClick && this.selectionModel.isSelectedObject(index1)) {
				return;
			}
			// Clicking an object that is hidden at the current scroll position clears the
			// selection instead of selecting it.
			int visibleSequenceIndexStart = diagramY / this.adjuster.getSequenceSpace() - 1;
			if (selectedObject.isVisible(visibleSequenceIndexStart)) {
				this.selectionModel.selectObject(index1, shift, ctrl);
			} else {
				this.selectionModel.clearAllSelection();
			}
		} else {
			// Clicking between objects clears the selection only when no modifier is held and it
			// is not a right click.
			if (shift || ctrl || rightClick) {

			} else {
				this.selectionModel.clearAllSelection();
			}
		}
	}

	/**
	 * Select object of specified objectIndex
	 *
	 * @param objIndex
	 *            Index of object to be selected
	 */
	public void selectObjectByIndex(int objIndex) {
		this.selectionModel.selectObject(objIndex, false, false);
	}

	/**
	 * Create a hide filter from the selected objects and insert it at the
	 * head of the object filters.
	 */
	public void createObjectHideFilter() {
		createObjectFilter(SequenceObject.STATE_HIDDEN);
	}

	/**
	 * Create a delete filter from the selected objects and insert it at the
	 * head of the object filters.
	 */
	public void createObjectDeleteFilter() {
		createObjectFilter(SequenceObject.STATE_DELETED);
	}

	private void createObjectFilter(int state) {
		int[] selected = this.selectionModel.getSelectedObjects();
		for (int i = 0; i < selected.length; i++) {
			this.createObjectFilter(state, this.model.getObject(selected[i]));
		}
		// The model is renewed once, after all filters are inserted.
		this.model.renew();
	}

	private void createObjectFilter(int state, SequenceObject object) {
		// For a unified object, each static member gets its own static filter, and the group as a
		// whole is then filtered by its ID labels.
		if (object.isUnified()) {
			for (SequenceObject obj : object.getUnifiedObjects()) {
				if (obj.isStaticObject()) {
					this.createObjectFilter(state, obj);
				}
			}
			List<String> labels = object.getObjectIDLabels();
			this.model.getFilters().insertHeadObjectFilter(FilterFactory.createObjectFilter(state, labels));
		} else {
			if (object.isStaticObject()) {
				this.model.getFilters().insertHeadObjectFilter(FilterFactory.createStaticObjectFilter(state, object.getNameSpace(), object.getClassName()));
			} else {
				List<String> labels = object.getObjectIDLabels();
				this.model.getFilters().insertHeadObjectFilter(FilterFactory.createObjectFilter(state, labels));
			}
		}
	}

	public SequenceDiagramModel extractSelectedModel() {
		Set<Integer> selectedSequence = this.selectionModel
				.getSelectedSequenceIndex();
		Set<Called> selectedCalled = this.selectionModel.getSelectedCalled();
		BlockNode block = null;
		// A single selected sequence takes precedence over a selected activation box. Any other
		// combination returns null.
		if (selectedSequence.size() == 1) {
			Sequence sequence = model.getSequence(selectedSequence.iterator().next());
			Node node = sequence.getNode();
			Node parent = node.getParent();
			CallTreeIterator it;
			if (parent == null) {
				it = node.getCallTree().getTopNodeList().nodeIterator();
			} else {
				it = parent.nodeIterator();
			}
			// This advances the iterator to the node, so that set() replaces the node with the new
			// block in its parent's child list.
			while (it.hasNext()) {
				if (it.next() == node) {
					break;
				}
			}
			block = new BlockNode(node.getCallTree());
			if (node instanceof CallNode) {
				block.setBlockName(((CallNode) node).getMethodName());
			}
			it.set(block);
			block.addChild(node);
		} else if (selectedCalled.size() == 1) {
			Called called = selectedCalled.iterator().next();
			Node node = called.getCallSequence().getNode();
			// An activation box with no children has nothing to extract.
			if (node.hasChildren() == false) {
				return null;
			}
			CallTreeIterator it = node.nodeIterator();
			block = new BlockNode(node.getCallTree());
			// The first child is replaced by the block, and the block then takes in that child and
			// all later siblings.
			Node first = it.nextNode();
			it.set(block);
			block.addChild(first);
			if (first instanceof CallNode) {
				block.setBlockName(((CallNode) first).getMethodName());
			}
			while (it.hasNext()) {
				block.addChild(it.nextNode());
				it.remove();
			}
		} else {
			return null;
		}
		// The extracted model gets a copy of the filters, so later filter edits in either model do
		// not affect the other.
		SequenceDiagramModel newModel = new SequenceDiagramModel(model
				.getLog(), block.extractSubtree(), model.getFilters().copy());
		// This model is renewed because the call tree was just changed by inserting the block.
		this.model.renew();
		return newModel;
	}
	
	/**
	 * Get X position of designated object
	 * 
	 * @param objIndex - index of object
	 * @return - x position
	 */
	public int getObjectPosition(int objIndex) {
		return adjuster.getXPosFromObjectIndex(objIndex);
	}
	
	/**
	 * Get int of Y position of designated sequence
	 * @param seqIndex
	 * @return
	 */
	public int getSequenceY(int seqIndex) {
		return adjuster.getYPosFromSequenceIndex(seqIndex);
	} 

}
