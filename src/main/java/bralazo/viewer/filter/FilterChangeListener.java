/*
 * Callback with no arguments, fired when filter settings change.
 */
package bralazo.viewer.filter;

public interface FilterChangeListener {
    public void changed();
}
