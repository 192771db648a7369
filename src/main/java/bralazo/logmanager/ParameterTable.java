/*
 * Builds an editable SWT table of phase detection parameters and turns its cells into command-line
 * options. There is one row per parameter, with from, to and step columns. The constructor fills
 * the rows from param, in OPTIONS order. A TableCursor moves over the cells. A click, a default
 * selection or a Tab chain opens a Text editor over a value cell, and the edited text is written
 * back on Tab, Enter or loss of focus. getParameterOption reads the current cell text, so edits
 * count as soon as the command is built.
 */
package bralazo.logmanager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ControlEditor;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Parameter table for phase detection process 
 *
 */
public class ParameterTable {
	/**
	 * Each row holds a caption, then the option flags for the from, to and step columns. Table
	 * column index 1 to 3 indexes a row directly. Row order must match BralazoProperty's parameter
	 * order.
	 */
	public static final String OPTIONS[][] = {
		{ "Cache Size", "-c", "-C", "-d" },
		{ "Window Size", "-w", "-W", "-v" },
		{ "Threshold", "-t", "-T", "-u" },
		{ "Scope Size", "-s", "-S", "-r" },
	};
	private Shell shell;
	private Button execButton;
	private Table table;
	private TableCursor cursor;
	private ControlEditor editor;
	/**
	 * Needs at least OPTIONS.length rows; each row gives the text for the caption, from, to and
	 * step columns.
	 */
	private String[][] param;
	/**
	 * Stops the MeasureItem handler from re-entering while it resizes the table.
	 */
	private boolean measuring;
	
	public ParameterTable(Shell shell, Button execButton, String[][] param) {
		this.shell = shell;
		this.execButton = execButton;
		this.param = param;
		createTableWidget();		
	}
	
	public Table getTableWidget() {
		return table;
	}
	
	private void createTableWidget() {
		TableItem item;
		table = new Table(shell, SWT.BORDER | SWT.HIDE_SELECTION);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		// make rows high enough to accommodate the contents
		table.addListener(SWT.MeasureItem, new Listener() {
			public void handleEvent(Event event) {
				// Rows are twice the font height; for example, a 15-pixel font gives 30-pixel
				// rows.
				event.height = event.gc.getFontMetrics().getHeight() * 2;
				// computeSize below sends MeasureItem again on GTK
				if (measuring) {
					return;
				}
				// The handler resizes the table to its preferred height, lays out the shell again
				// and puts the cursor on row 0, column 1.
				measuring = true;
				// resize the table to fit the new row height
				int height = table.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
				Point currentSize = table.getSize();
				if (height != currentSize.y) {
					table.setSize(currentSize.x, height);
					shell.layout();
					cursor.setSelection(0, 1);
				}
				measuring = false;
			}
		});
		cursor = new TableCursor(table, SWT.NONE);
		// Create an editor object to use for text editing
		editor = new ControlEditor(cursor);
		editor.grabHorizontal = true;
		editor.grabVertical = true;
		cursor.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				// Column 0 holds the captions and is never edited.
				if (cursor.getColumn() != 0) {
					openTextForTableEdit();
				}
			}
		});
		cursor.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				// Tab leaves the table for the execute button instead of moving between cells.
				if (e.keyCode == SWT.TAB) {
					e.doit = false;
					execButton.setFocus();
				}
			}
		});
		cursor.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// Keeps the table's highlighted row in step with the cursor's row.
				table.setSelection(new TableItem[] {cursor.getRow()});
			}
			public void widgetDefaultSelected(SelectionEvent event) {
				if (cursor.getColumn() != 0) {
					openTextForTableEdit();
				}
			}
		});

		TableColumn col1 = new TableColumn(table, SWT.LEFT);
		col1.setText("Parameter");
		col1.setWidth(100);
		TableColumn col2 = new TableColumn(table, SWT.RIGHT);
		col2.setText("from");
		col2.setWidth(60);
		TableColumn col3 = new TableColumn(table, SWT.RIGHT);
		col3.setText("to");
		col3.setWidth(60);
		TableColumn col4 = new TableColumn(table, SWT.RIGHT);
		col4.setText("step");
		col4.setWidth(60);
		for (int i = 0; i < OPTIONS.length; i++) {
			item = new TableItem(table, SWT.NONE);
			item.setText(param[i]);
		}
	}
	private void openTextForTableEdit() {
		// The Text is a child of the cursor, and the editor stretches it over the whole cell.
		Text text = new Text(cursor, SWT.NONE);
		text.setText(cursor.getRow().getText(cursor.getColumn()));
		text.setFocus();
		text.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				if (e.keyCode == SWT.TAB) {
					// Tab first commits the value and disposes the editor, then moves on. Forward
					// it goes to the next column, or to column 1 of the next row (row 0, column 3
					// goes to row 1, column 1); after the last cell it goes to the execute button.
					// Shift+Tab runs backward and never enters column 0.
					cursor.getRow().setText(cursor.getColumn(), text.getText());
					text.dispose();
					e.doit = false;
					int col = cursor.getColumn();
					int row = table.indexOf(cursor.getRow());
					if ((e.stateMask & SWT.SHIFT) == 0) {
						if (col < table.getColumnCount() - 1) {
							cursor.setSelection(row, cursor.getColumn() + 1);
							openTextForTableEdit();
						}
						else {
							if (row < table.getItemCount() - 1) {
								cursor.setSelection(row + 1, 1);
								openTextForTableEdit();
							}
							else {
								execButton.setFocus();
							}
						}
					}
					else {
						if (col > 1) {
							cursor.setSelection(row, cursor.getColumn() - 1);
							openTextForTableEdit();
						}
						else {
							if (row > 0) {
								cursor.setSelection(row - 1, table.getColumnCount() - 1);
								openTextForTableEdit();
							}
							else {
								execButton.setFocus();
							}
						}
					}
				}
			}
		});
		text.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent event) {
				switch (event.keyCode) {
				// Enter writes the text and falls through to the dispose; Escape skips that
				// explicit write.
				case SWT.CR:
					cursor.getRow().setText(cursor.getColumn(), text.getText());
				case SWT.ESC:
					text.dispose();
					break;
				}
			}
		});
		text.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				// Clicking elsewhere commits the edit as well.
				cursor.getRow().setText(cursor.getColumn(), text.getText());
				text.dispose();
			}
		});
		// Places the new Text over the cell the cursor is on now.
		editor.setEditor(text);
	}
	/**
	 * With the default first row this gives the arguments -c 50 -C 200 -d 50 and so on for each
	 * row, one argument a cell. Cell text is passed on unvalidated.
	 */
	public String[] getParameterOption() {
		CommandBuilder cmd = new CommandBuilder();
		for (int row = 0; row < table.getItemCount(); row++) {
			TableItem item = table.getItem(row);
			// Column 0 is a caption and is skipped. Each value column's index picks its flag
			// straight from OPTIONS, so the table's rows and columns must fit within OPTIONS.
			for (int col = 1; col < table.getColumnCount(); col++) {
				cmd.append(OPTIONS[row][col]);
				cmd.append(item.getText(col));
			}
		}
		return cmd.toArray();
	}
}
