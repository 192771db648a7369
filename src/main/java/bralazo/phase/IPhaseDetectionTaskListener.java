/*
 * Callback told when a task finishes and whether it ended with an error.
 */
package bralazo.phase;

public interface IPhaseDetectionTaskListener {
	public void finished(final boolean isError);
}
