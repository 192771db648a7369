/*
 * Callback interface with a single argument-less method, selectionChanged.
 */
package bralazo.util;

public interface SelectionChangeListener {
	void selectionChanged();
}
