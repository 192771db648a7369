/*
 * Configures the shared filter table editor for object filters, with the row types Show, Hide and
 * Delete. New rows start as Hide with three blank columns, and saving turns each table row, in
 * order, into an ObjectFilter added to the given set.
 */
package bralazo.viewer.filter;

import org.eclipse.swt.widgets.Table;

public class ObjectFilterTableEditHandler extends FilterTableEditHandler {

	public ObjectFilterTableEditHandler(FilterChangeListener listener) {
		super(listener);
	}

	private static final String[] OBJECT_FILTER_TYPE = { "Show", "Hide", "Delete" };

	@Override
	protected String[] getDefaultItem() {
		return new String[] { OBJECT_FILTER_TYPE[1], "", "", "" };
	}

	@Override
	protected String[] getTypeItems() {
		return OBJECT_FILTER_TYPE;
	}

	@Override
	protected void saveFilters(FilterSet filters) {
		Table table = getTable();
		for (int i = 0; i < table.getItemCount(); i++) {
			ObjectFilter f = new ObjectFilter();
			setItemAttribute(i, f);
			filters.addObjectFilter(f);
		}
	}
}
