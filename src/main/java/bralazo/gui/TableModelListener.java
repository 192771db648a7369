/*
 * Model callbacks: update rebuilds table rows, and hideHint clears the tooltip.
 */
package bralazo.gui;

public interface TableModelListener {
	public void update();
	public void hideHint();
}
