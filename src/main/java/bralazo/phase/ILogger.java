/*
 * Receives plain output messages and error messages as strings.
 */
package bralazo.phase;

public interface ILogger {

	public void output(final String msg);

	public void error(final String msg);

}
