/*
 * Base for an SWT table editor in which each row describes one filter. It adds rows, removes them
 * after a yes/no dialog, reorders them, opens an in-place combo or text editor under a
 * TableCursor, and converts rows to and from AbstractFilter objects. Subclasses supply the type
 * names, the default row and saveFilters. setTable and setCursor must be called before add,
 * remove, up, down or setFilters, since those methods use the fields directly. Row edits and moves
 * notify the FilterChangeListener, but setFilters does not.
 */
package bralazo.viewer.filter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ControlEditor;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public abstract class FilterTableEditHandler {
	/**
	 * Column 0 is edited with the type combo and the last column with the Yes/No combo, and
	 * getUseRegexValue reads the last column, so the regex column has to stay last; subclasses
	 * with other layouts override getColumnCount and getColumnHead.
	 */
	private static final String[] COLUMN_HEAD = new String[]{
		"Filter Type",
		"Package Name Pattern",
		"Class Name Pattern",
		"Object IDs",
		"Use Regex",
	};

	/**
	 * Only the exact text at index 1 is read back as true; any other cell text, including an empty
	 * cell, means no regex.
	 */
	private static final String[] USE_REGEX = new String[] {
		"No",
		"Yes"
	};

	private Table table;
	private TableCursor cursor;
	private FilterChangeListener changeListener;
	
	public FilterTableEditHandler(FilterChangeListener listener) {
		changeListener = listener;
	}

	public void setTable(Table table) {
		this.table = table;
	}

	/**
	 * Get the number of columns (must be unchanged)
	 * 
	 * @return column count
	 */
	public int getColumnCount() {
		return COLUMN_HEAD.length;
	}

	/**
	 * Get the title for the column/ accessed by idx-th
	 * 
	 * @param idx column number
	 * @return title for the column
	 */
	public String getColumnHead(int idx) {
		return COLUMN_HEAD[idx];
	}

	public void setCursor(TableCursor cursor) {
		this.cursor = cursor;
	}

	/**
	 * Add a row with the default values to the filter table.
	 * 
	 */
	public void add() {
		TableItem item = new TableItem(table, SWT.NONE);
		item.setText(getDefaultItem());
		// Using the item count as the top index scrolls the newly appended last row into view.
		table.setTopIndex(table.getItemCount());
		cursor.setSelection(item, 0);
		changeListener.changed();
	}

	/**
	 * Remove the selected row from the filter table.
	 * 
	 */
	public void remove() {
		int idx = this.table.getSelectionIndex();
		// -1 means no row is selected, so there is nothing to remove.
		if (idx == -1) return;
		
		// Confirm removal of the data
		TableItem item = table.getItem(idx);
		MessageBox msg = new MessageBox(table.getShell(), SWT.YES | SWT.NO);
		StringBuilder buf = new StringBuilder();
		buf.append("Are you sure to remove an item [");
		for (int i = 0; i < getColumnCount(); ++i) {
			if (i != 0) buf.append(", ");
			
			// Blank cells are shown as "_" so empty fields stay visible in the prompt; a fresh
			// method-filter row reads "[Hide, _, _, _, _, _, _]".
			if (item.getText(i).trim().equals("")) {
				buf.append("_");
			} else {
				buf.append(item.getText(i));
			}
		}
		buf.append("] ?");
		msg.setMessage(buf.toString());
		msg.setText("Remove a filter");
		if (msg.open() != SWT.YES) return;
		
		// Remove the selected row
		table.remove(idx);
		changeListener.changed();
	}
	
	/**
	 * Get the comparison criteria list.
	 * 
	 * @return list of comparison criteria
	 */
	abstract protected String[] getTypeItems();
	
	/**
	 * Get the default row, when a new row is added.
	 * 
	 * @return default row for a newly added row
	 */
	abstract protected String[] getDefaultItem();
	
	/**
	 * Move the selected row one item up
	 */
	public void up() {
		int idx = this.table.getSelectionIndex();
		// Skips both the top row (0) and no selection (-1).
		if (idx > 0) {
			swapItems(idx, idx - 1);
		}
	}

	/**
	 * Move the selected row one item down
	 */
	public void down() {
		int idx = this.table.getSelectionIndex();
		// Skips the bottom row and no selection; with 3 rows, only indexes 0 and 1 can move down.
		if (idx >= 0 && idx < table.getItemCount() - 1) {
			swapItems(idx, idx + 1);
		}
	}
	
	/**
	 * Swaps cell texts rather than TableItem objects, so each item keeps its index. Redraw is
	 * suspended during the swap, and then the selection and the cursor follow the moved row to
	 * idx2 while keeping the cursor's column.
	 */
	private void swapItems(int idx, int idx2) {
		this.table.setRedraw(false);
		TableItem item= table.getItem(idx);
		TableItem itemNext = table.getItem(idx2);
		
		for (int i = 0; i < table.getColumnCount(); ++i) {
			String text = item.getText(i);
			item.setText(i, itemNext.getText(i));
			itemNext.setText(i, text);
		}
		
		this.table.setRedraw(true);

		this.table.setSelection(idx2);
		this.cursor.setSelection(itemNext, cursor.getColumn());
		changeListener.changed();
	}
	
	/**
	 * Opens an editor on the cursor's current cell and returns if there is no row. The control is
	 * created as a child of the cursor and handed to the ControlEditor; losing focus or pressing
	 * Enter writes the value back through updateText and disposes the control, while Escape
	 * disposes it from the key handler without calling updateText.
	 */
	public void edit(ControlEditor editor, final TableCursor cursor) {
		final TableItem item = cursor.getRow();
		final int col = cursor.getColumn();
	
		if (item == null) {
			return;
		}
		
		// The type column and the regex column hold fixed choices, so they get read-only combos;
		// every other column is free text.
		if (col == 0 || col == getColumnCount() - 1) {
			final Combo combo = new Combo(cursor, SWT.DROP_DOWN | SWT.READ_ONLY);
			if (col == 0) {
				combo.setItems(getTypeItems());
			} else {
				combo.setItems(USE_REGEX);
			}
			combo.setText(item.getText(col));
			combo.setFocus();

			combo.addFocusListener(new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent e) {
					updateText(item, col, combo.getText());
					combo.dispose();
				}
			});
			combo.addKeyListener(new KeyAdapter() {
				@Override
				public void keyReleased(KeyEvent e) {
					if (e.character == SWT.CR) {
						updateText(item, col, combo.getText());
						combo.dispose();
					} else if (e.keyCode == SWT.ESC) {
						combo.dispose();
					}
				}
			});
			editor.setEditor(combo);
		} else {
			final Text text = new Text(cursor, SWT.NONE);
			text.setText(item.getText(col));
			text.setFocus();
			text.selectAll();
	
			text.addFocusListener(new FocusAdapter() {
	            @Override
				public void focusLost(FocusEvent e) {
					updateText(item, col, text.getText());
					text.dispose();
	            }	
			});
			text.addKeyListener(new KeyAdapter() {
	            @Override
				public void keyPressed(KeyEvent e) {
					if (e.character == SWT.CR) {
						updateText(item, col, text.getText());
						text.dispose();
					} else if (e.keyCode == SWT.ESC) {
						text.dispose();
					}
				}
			});
			editor.setEditor(text);
		}
	}
	
	/**
	 * Notifies only when the text really differs, so leaving a cell unchanged fires no change
	 * event.
	 */
	private void updateText(TableItem item, int col, String newText) {
	    if (!item.getText(col).equals(newText)) {
	        item.setText(col, newText);
	        changeListener.changed();
	    }
	}
	
	protected Table getTable() {
		return table;
	}
	
	protected boolean getUseRegexValue(TableItem item) {
		return item.getText(getColumnCount() - 1).equals(USE_REGEX[1]);
	}
	
	protected String getUseRegexString(boolean useRegex) {
		if (useRegex) {
			return USE_REGEX[1];
		} else {
			return USE_REGEX[0];
		}
	}
	
	/**
	 * Maps the type cell's text to its index in getTypeItems; text not in that list falls through
	 * to -1, and the assert fails only when assertions are enabled.
	 */
	protected int getTypeIndex(TableItem item) {
		String[] items = getTypeItems();
		for (int i = 0; i < items.length; ++i) {
			if (item.getText(0).equals(items[i])) return i;
		}
		assert(false);
		return -1;
	}
	
	/**
	 * Uses the base five-column layout: type, package, class, object IDs, regex.
	 */
	protected void setItemAttribute(int index, AbstractFilter f) {
		TableItem item = table.getItem(index);
		f.setTypeIndex(getTypeIndex(item));
		f.setPackageCondition(item.getText(1));
		f.setClassCondition(item.getText(2));
		f.setObjectCondition(item.getText(3));
		f.setUseRegex(getUseRegexValue(item));
	}

	protected void copyFilterAttributeToItem(TableItem item, AbstractFilter f) {
		item.setText(0, getTypeItems()[f.getTypeIndex()]);
		item.setText(1, f.getPackageCondition());
		item.setText(2, f.getClassCondition());
		item.setText(3, f.getObjectCondition());
		item.setText(4, getUseRegexString(f.getUseRegex()));
	}

	/**
	 * Replaces every row with one per filter, in iteration order, and does not call the change
	 * listener.
	 */
	public void setFilters(Iterable<? extends AbstractFilter> filters) {
		Table table = getTable();
		
		table.setRedraw(false);
		table.removeAll();
		for (AbstractFilter f : filters) {
			TableItem item = new TableItem(table, SWT.NONE);
			copyFilterAttributeToItem(item, f);
		}
		
		table.setRedraw(true);
	}
	
	
	/**
	 * Implementations build one filter per row and add it to the given set.
	 */
	abstract protected void saveFilters(FilterSet filters);
}
