/*
 * Wires a TableModel to an SWT Table. associate creates one column per model column and gives the
 * last one a fixed width for painted content. It then installs a header-click sorter, a model
 * listener that rebuilds the rows, and mouse and paint listeners. The last column holds an integer
 * index into the model's content painters. Sorting uses only the other columns, while the mouse
 * and paint handlers look up the painter by that index.
 */
package bralazo.gui;

import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class TableManager {
	/**
	 * Lower bound applied after packing each column except the last.
	 */
	private static final int COL_MIN_WIDTH = 60;
	/**
	 * Fixed width of the last, painted column.
	 */
	private static final int BAR_COL_WIDTH = 300;

	/**
	 * Keeps sortKeys as a priority list over the sortable columns. A value k below sortKeys.length
	 * means column k ascending, and k plus sortKeys.length means column k descending.
	 */
	private static class TableSorter implements SelectionListener {
		private Table table;
		private TableModel model;
		private int[] sortKeys;

		private class ItemComparator implements Comparator<TableItem> {
			public int compare(TableItem item1, TableItem item2) {
				// Compares by each key in priority order and returns the first nonzero result. For
				// example, with three sortable columns, key 4 means column 1 descending.
				for (int i = 0; i < sortKeys.length; i++){
					int sortColumn = sortKeys[i];
					int direction = 1;
					if (sortKeys[i] >= sortKeys.length){
						sortColumn -= sortKeys.length;
						direction = -1;
					}
					int result = compareContent(item1.getText(sortColumn), item2.getText(sortColumn), model.getColumnType(sortColumn), direction);
					if (result != 0){
						return result;
					}
				}
				return 0;
			}

			private int compareContent(String item1, String item2, int columnType, int direction){
				if (columnType == TableModel.COLUMN_TYPE_INT){
					return direction * (Integer.parseInt(item1) - Integer.parseInt(item2));
				} else if (columnType == TableModel.COLUMN_TYPE_DOUBLE){
					// Signum reduces the double difference to -1, 0 or 1 before the cast, so a
					// difference such as 0.3 is not truncated to zero.
					return direction * (int)Math.signum(Double.parseDouble(item1) - Double.parseDouble(item2));
				} else {
					return direction * item1.compareTo(item2);
				}
			}
		}

		public TableSorter(Table table, TableModel model) {
			this.table = table;
			this.model = model;
			// The last column is excluded from sorting, and the keys start as columns 0 to n-1
			// ascending.
			sortKeys = new int[table.getColumnCount() - 1];
			for (int i = 0; i < sortKeys.length; i++){
				sortKeys[i] = i;
			}
		}

		private int getColumnIndex(SelectionEvent e){
			for (int i = 0; i < table.getColumnCount(); i++){
				if (table.getColumn(i) == e.getSource()){
					return i;
				}
			}

			return -1;
		}

		/**
		 * Clicking the current primary column toggles its direction. Any other column is inserted
		 * at the front, and keys shift down until the slot that held that column in either
		 * direction is overwritten, so each column appears once. For example, [0,1,2] with a click
		 * on 2 becomes [2,0,1], and [3,1,2] with a click on 0 becomes [0,1,2].
		 */
		private void updateSortKeys(int index){
			if (index != sortKeys[0]){
				int newKey = index;

				for (int i = 0; i < sortKeys.length; i++){
					int tempKey = sortKeys[i];
					sortKeys[i] = newKey;
					newKey = tempKey;
					if (newKey == index || newKey == reverseKey(index)){
						break;
					}
				}
			} else {
				sortKeys[0] = reverseKey(sortKeys[0]);
			}
		}

		private int reverseKey(int index){
			if (index < sortKeys.length){
				return index + sortKeys.length;
			}
			return index - sortKeys.length;
		}

		public void widgetDefaultSelected(SelectionEvent e) {
		}

		public void widgetSelected(SelectionEvent e) {
			int index = getColumnIndex(e);
			// Ignores clicks on unknown sources and on the last column.
			if (index < 0 || index >= sortKeys.length) return;

			updateSortKeys(index);

			// Sorting the array does not reorder the widget, so the texts of all sorted rows are
			// copied first and then written back into the items in order. Writing while reading
			// could overwrite rows not yet copied.
			TableItem[] items = table.getItems();
			Arrays.sort(items, new ItemComparator());

			table.setRedraw(false);
			String[][] copy = new String[table.getItemCount()][table.getColumnCount()];
			for (int i = 0; i < items.length; i++){
				for (int col = 0; col < table.getColumnCount(); col++){
					copy[i][col] = items[i].getText(col);
				}
			}

			for (int i = 0; i < items.length; i++){
				table.getItem(i).setText(copy[i]);
			}
			table.setRedraw(true);
			table.redraw();
		}
	}

	/**
	 * Assumes the table starts without columns, because the table's and the model's column indexes
	 * are used interchangeably afterwards.
	 */
	public static void associate(Table table, TableModel model){
		table.setHeaderVisible(true);

		for (int i = 0; i < model.getColumnCount(); i++){
			TableColumn col = new TableColumn(table, SWT.LEFT);
			col.setText(model.getColumnName(i));
			// Each column except the last is packed to its current contents and then widened to at
			// least 60.
			if (i < model.getColumnCount() - 1){
				col.pack();
				if (col.getWidth() < COL_MIN_WIDTH){
					col.setWidth(COL_MIN_WIDTH);
				}
			} else {
				col.setWidth(BAR_COL_WIDTH);
			}
		}

		TableSorter sorter = new TableSorter(table, model);
		for (int i = 0; i < model.getColumnCount(); i++){
			table.getColumn(i).addSelectionListener(sorter);
		}

		model.addListener(new UpdateListener(table, model));
		table.addListener(SWT.MouseDoubleClick, new DblClickHandler(table, model));
		table.addListener(SWT.PaintItem, new BarPainter(table, model));
		table.addListener(SWT.MouseMove, new MouseMoveHandler(table, model));
		table.addListener(SWT.MouseDown, new SingleClickHandler(table, model));
	}

	private static class UpdateListener implements TableModelListener {
		private Table table;
		private TableModel model;

		public UpdateListener(Table table, TableModel model) {
			this.table = table;
			this.model = model;
		}

		/**
		 * Discards all items and recreates them in model order, so selection and any header sort
		 * order are lost until a header is clicked again.
		 */
		public void update() {
			table.removeAll();
			for (int row = 0; row < model.getRowCount(); row++){
				TableItem item = new TableItem(table, SWT.NONE);
				for (int col = 0; col < model.getColumnCount(); col++){
					item.setText(col, model.getCell(col, row));
				}
			}
		}

		public void hideHint() {
			table.setToolTipText(null);
		}
	}

	/**
	 * Forwards moves over a last-column cell to its painter, and tells the model when the pointer
	 * is over no such cell.
	 */
	private static class MouseMoveHandler extends MouseHandler {
		public MouseMoveHandler(Table table, TableModel model) {
			super(table, model);
		}

		@Override
		protected void triggerEvent(Event event, int idx, int xOffset, int yOffset, int columnWidth, int rowHeight, int x, int y) {
			getModel().getContent(idx).onMouseMove(getTable(), xOffset, yOffset, columnWidth, rowHeight, x, y);
		}

		@Override
		protected void triggerNoHit(Event event) {
			getModel().onMouseLeave();
		}
	}

	private static class SingleClickHandler extends MouseHandler {
		public SingleClickHandler(Table table, TableModel model) {
			super(table, model);
		}

		@Override
		protected void triggerEvent(Event event, int idx, int xOffset, int yOffset, int columnWidth, int rowHeight, int x, int y) {
			// Forwards only single presses of a button other than 1; button-1 double-clicks go to
			// DblClickHandler instead.
			if (event.count == 1 && event.button != 1){
				getModel().getContent(idx).onClicked(getTable(), xOffset, yOffset, columnWidth, rowHeight, x, y);
			}
		}

		@Override
		protected void triggerNoHit(Event event) {
		}
	}

	private static class DblClickHandler extends MouseHandler {
		public DblClickHandler(Table table, TableModel model) {
			super(table, model);
		}

		@Override
		protected void triggerEvent(Event event, int idx, int xOffset, int yOffset, int columnWidth, int rowHeight, int x, int y) {
			// Only button-1 double-clicks reach the painter.
			if (event.button == 1){
				getModel().getContent(idx).onDoubleClicked(getTable(), xOffset, yOffset, columnWidth, rowHeight, x, y);
			}
		}

		@Override
		protected void triggerNoHit(Event event) {
		}
	}

	private static class BarPainter implements Listener {
		private Table table;
		private TableModel model;

		public BarPainter(Table table, TableModel model) {
			this.table = table;
			this.model = model;
		}

		public void handleEvent(Event event) {
			// Paints only the last column, whose text is the content index.
			if (event.index == table.getColumnCount() - 1){
				GC gc = event.gc;
				Table table = (Table)event.widget;
				TableColumn column = table.getColumn(event.index);
				TableItem item = (TableItem)event.item;
				String text = item.getText(table.getColumnCount() - 1);
				int idx = Integer.parseInt(text);

				// The painter receives the full column width rather than the event's width.
				model.getContent(idx).draw(table.getDisplay(), gc, event.x, event.y, column.getWidth(), event.height);
			}
		}
	}
}
