/*
 * Command abstraction with a single argument-less execute method.
 */
package bralazo.viewer;

public interface IBralazoCommand {
	public void execute();
}
