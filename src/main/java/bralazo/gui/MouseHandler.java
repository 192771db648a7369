/*
 * Maps a table mouse event to the visible row whose last column lies under the cursor. It then
 * hands the event to a subclass together with that cell's origin, size and the cursor position.
 * When no row matches, triggerNoHit is called instead.
 */
package bralazo.gui;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public abstract class MouseHandler implements Listener {
	private Table table;
	private TableModel model;

	public MouseHandler(Table table, TableModel model) {
		this.table = table;
		this.model = model;
	}

	protected TableModel getModel() {
		return model;
	}

	protected Table getTable() {
		return table;
	}

	protected abstract void triggerEvent(Event event, int idx, int xOffset, int yOffset, int columnWidth, int rowHeight, int x, int y);
	protected abstract void triggerNoHit(Event event);

	public void handleEvent(Event event) {
		int columnLeft = 0;
		for (int i = 0; i < table.getColumnCount() - 1; i++){
			columnLeft += table.getColumn(i).getWidth();
		}

		// Column positions ignore scrolling, so the horizontal scroll offset is added to event.x
		// before the bounds test. For example, with columnLeft 200, scroll 50 and event.x 160, the
		// test point is 210, which is a hit.
		int leftOffset = table.getHorizontalBar().getSelection();

		int columnWidth = table.getColumn(table.getColumnCount() - 1).getWidth();

		int clientMaxY = table.getClientArea().height;

		boolean hit = false;
		for (int row = table.getTopIndex(); row < table.getItemCount(); row++){
			TableItem item = table.getItem(row);
			int y = item.getBounds().y;
			int ymax = y + item.getBounds().height;

			if ((columnLeft <= event.x + leftOffset && event.x + leftOffset < columnLeft + columnWidth)
					&& (y <= event.y && event.y < ymax)){
				// The last column's text must parse as an integer, and that integer is the index
				// handed to the subclass.
				int idx = Integer.parseInt(item.getText(table.getColumnCount() - 1));
				triggerEvent(event, idx, columnLeft - leftOffset, item.getBounds().y, columnWidth, item.getBounds().height, event.x, event.y);
				hit = true;
			}

			// Stops at the first row that starts below the client area, after that row has been
			// tested.
			if (y > clientMaxY) break;
		}

		if (!hit){
			triggerNoHit(event);
		}
	}
}
