package bralazo.viewer;

import bralazo.util.SelectionChangeListener;

/**
 * Redraws the canvases of one diagram tab. It also listens to the selection of its drawer.
 */
public interface ViewUpdater extends SelectionChangeListener {
	/**
	 * Called after a slider moves or the selection changes.
	 */
	public void fireRedraw();
}
