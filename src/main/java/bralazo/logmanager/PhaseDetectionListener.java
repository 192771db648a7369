package bralazo.logmanager;

import org.eclipse.swt.widgets.Shell;

/**
 * Called on the UI thread when a phase detection run ends.
 */
public interface PhaseDetectionListener {
	/**
	 * @param sender the launcher shell that started the run
	 * @param success true if the detection reported that it finished
	 * @param logFilename the path of the analysed log; its results are in that path plus ".amd"
	 */
	public void onFinished(Shell sender, boolean success, String logFilename);
}
