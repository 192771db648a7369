/*
 * Command that also reports a boolean state through getMenuState.
 */
package bralazo.viewer;

public interface IStatefulBralazoCommand extends IBralazoCommand {
	public boolean getMenuState();
}
