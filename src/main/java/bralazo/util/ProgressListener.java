/*
 * Callback interface reporting a finished count against a total, both as ints.
 */
package bralazo.util;

public interface ProgressListener{
	void progress(int finished, int total);
}
