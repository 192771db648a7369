/*
 * Defines a content renderer for one table cell: it draws into the given rectangle and reacts to
 * mouse moves and clicks, receiving the cell bounds and the cursor position in host-control
 * coordinates.
 */
package bralazo.gui;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public interface ContentPainter {
	void draw(Display display, GC gc, int x, int y, int width, int height);
	void onMouseMove(Control hostControl, int x, int y, int width, int height, int cursorX, int cursorY);
	void onDoubleClicked(Control hostControl, int x, int y, int width, int height, int cursorX, int cursorY);
	void onClicked(Control hostControl, int x, int y, int width, int height, int cursorX, int cursorY);
}
