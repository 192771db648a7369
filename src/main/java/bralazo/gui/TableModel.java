/*
 * Supplies column metadata, string cells and content painters indexed by number. The type
 * constants choose numeric or text comparison when sorting.
 */
package bralazo.gui;

public interface TableModel {
	public static final int COLUMN_TYPE_INT = 0;
	public static final int COLUMN_TYPE_DOUBLE = 1;
	public static final int COLUMN_TYPE_STRING = 2;

	int getColumnCount();
	String getColumnName(int column);
	int getColumnType(int column);
	void addListener(TableModelListener listener);
	int getRowCount();
	String getCell(int column, int row);
	ContentPainter getContent(int idx);
	void onMouseLeave();
}
