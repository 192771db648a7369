/*
 * Configures the shared filter table editor for unification filters, whose only type is Unify. New
 * rows start as Unify with three blank columns, and saving turns each table row, in order, into an
 * ObjectUnificationFilter added to the given set.
 */
package bralazo.viewer.filter;

import org.eclipse.swt.widgets.Table;

public class ObjectUnificationFilterTableEditHandler extends FilterTableEditHandler {

	public ObjectUnificationFilterTableEditHandler(FilterChangeListener listener) {
		super(listener);
	}

	private static final String[] UNIFICATION_FILTER_TYPE = { "Unify" };

	@Override
	protected String[] getDefaultItem() {
		return new String[] { UNIFICATION_FILTER_TYPE[0], "", "", "" };
	}

	@Override
	protected String[] getTypeItems() {
		return UNIFICATION_FILTER_TYPE;
	}

	@Override
	protected void saveFilters(FilterSet filters) {
		Table table = getTable();
		for (int i = 0; i < table.getItemCount(); i++) {
			ObjectUnificationFilter f = new ObjectUnificationFilter();
			setItemAttribute(i, f);
			filters.addObjectUnificationFilter(f);
		}
	}
}
