/*
 * Method-filter table editor with seven columns: type, timestamps, package, class, method, object
 * IDs and regex. It overrides the column layout and the row conversions so the timestamp and
 * method columns map onto MethodFilter. saveFilters appends one new MethodFilter per row in table
 * order, so row order becomes match priority in FilterSet.
 */
package bralazo.viewer.filter;

import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class MethodFilterTableEditHandler extends FilterTableEditHandler {
	/**
	 * The order must follow MethodFilter's TYPE_ constants, because the combo index is stored as
	 * the visible state.
	 */
	private static final String[] METHOD_FILTER_TYPE = new String[]{
		"Show",
		"Fold",
		"Hide",
	    "Delete",
	};

	private static final String[] COLUMN_HEAD = new String[]{
		"Filter Type",
		"Timestamps",
		"Package Name",
		"Class Name",
		"Method Name",
		"Object IDs",
		"Use Regex",
	};
	
	public MethodFilterTableEditHandler(FilterChangeListener changeListener) {
		super(changeListener);
	}

	@Override
	protected String[] getTypeItems() {
		return METHOD_FILTER_TYPE;
	}

	@Override
	protected String[] getDefaultItem() {
		// New rows default to Hide with every condition empty, and such a row matches nothing
		// until edited; the empty last cell reads as no regex.
		return new String[] {
				METHOD_FILTER_TYPE[MethodFilter.TYPE_HIDE], "", "", "", "", "",
				""
		};
	}

	/**
	 * Returns 7, so index 6 is the regex column that the base edit and getUseRegexValue use.
	 */
	public int getColumnCount() {
		return COLUMN_HEAD.length;
	}

	public String getColumnHead(int idx) {
		return COLUMN_HEAD[idx];
	}

	@Override
	protected void setItemAttribute(int index, AbstractFilter f) {
		assert(f instanceof MethodFilter);
		MethodFilter m = (MethodFilter)f;
		TableItem item = getTable().getItem(index);
		m.setTypeIndex(getTypeIndex(item));
		m.setTimestampCondition(item.getText(1));
		m.setPackageCondition(item.getText(2));
		m.setClassCondition(item.getText(3));
		m.setMethodCondition(item.getText(4));
		m.setObjectCondition(item.getText(5));
		m.setUseRegex(getUseRegexValue(item));
	}
	
	@Override
	protected void copyFilterAttributeToItem(TableItem item, AbstractFilter f) {
		assert(f instanceof MethodFilter);
		MethodFilter m = (MethodFilter)f;
		item.setText(0, getTypeItems()[m.getTypeIndex()]);
        item.setText(1, m.getTimestampCondition());
		item.setText(2, m.getPackageCondition());
		item.setText(3, m.getClassCondition());
		item.setText(4, m.getMethodCondition());
		item.setText(5, m.getObjectCondition());
		item.setText(6, getUseRegexString(f.getUseRegex()));
	}

	@Override
	protected void saveFilters(FilterSet filters) {
		Table table = getTable();

		// Appends to the set rather than replacing its method filters; the caller must clear them
		// first if a replacement is wanted.
		for (int i = 0; i < table.getItemCount(); ++i) {
			MethodFilter f = new MethodFilter();
			setItemAttribute(i, f);
			filters.addMethodFilter(f);
		}
	}
}
