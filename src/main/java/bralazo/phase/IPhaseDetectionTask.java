/*
 * Lets a caller ask whether a running detection task has finished, and ask it to stop.
 */
package bralazo.phase;

public interface IPhaseDetectionTask {
	public boolean isFinished();
	public void terminate();
}
