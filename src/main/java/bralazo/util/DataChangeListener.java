/*
 * Callback interface with a single argument-less method, dataChanged, for change notification.
 */
package bralazo.util;

public interface DataChangeListener {
	void dataChanged();
}
