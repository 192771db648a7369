/*
 * Runs the phase detection script as a separate process on a log file and reports how it went.
 * executePhaseDetection clears any leftover temporary directory once the user agrees, then builds
 * the command: script command, script path, the table's options, -b with the script directory, and
 * the log path. It echoes that command to the exec log, starts the process and runs a task for it
 * on a new thread. The task marks success when an output line starts with "finished.". When it
 * finishes, it resets the button text and passes the shell, the success flag and the log path to
 * the listener.
 */
package bralazo.logmanager;

import bralazo.gui.ProcessMonitorTask;
import bralazo.phase.IPhaseDetectionTask;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * For the phase detection process
 * 
 */
public class ExternalPhaseDetection extends ProcessMonitorTask implements IPhaseDetectionTask {
	private Shell shell;
	private PhaseDetectionListener listener;
	private File targetFile;
	private Button execButton;
	/**
	 * Set only by onReadLine and never reset, so one matching line makes the whole run count as
	 * successful.
	 */
	private boolean success;
	
	private ExternalPhaseDetection(Shell shell, Process process, File targetFile, Text execLog, Button execButton)
	{
		super(shell.getDisplay(), execLog, process);
		this.shell = shell;
		this.targetFile = targetFile;
		this.execButton = execButton;
		this.listener = null;
		this.success = false;
	}
	public void setPhaseDetectionListener(PhaseDetectionListener listener) {
		this.listener = listener;
	}
	@Override
	protected void onReadLine(String line) {
		if (line.startsWith("finished.")) {
			success = true;
		}
	}
	@Override
	protected void onFinished() {
		// The widget and listener calls sit inside the Runnable handed to checkAsyncExec. The
		// isDisposed check skips the text reset if the button is already gone.
		checkAsyncExec(new Runnable() {
			public void run() {
				if (! execButton.isDisposed()) {
					execButton.setText("Execute!");
				}
				if (listener != null) {
					listener.onFinished(shell, success, targetFile.getAbsolutePath());
				}
			}
		});
	}
	/**
	 * Deletes depth-first, because File.delete does not remove a directory that still has entries.
	 * listFiles gives null for a non-directory or on error, and then only dir.delete is tried.
	 * Failed deletes are ignored.
	 */
	private static void deleteDirRecursive(File dir) {
		File[] entries = dir.listFiles();
		if (entries != null) {
			for (int i = 0; i < entries.length; i++) {
				if (entries[i].isDirectory()) {
					deleteDirRecursive(entries[i]);
				}
				else {
					entries[i].delete();
				}
			}
		}
		dir.delete();
	}
	
	public static IPhaseDetectionTask executePhaseDetection(Shell shell, PhaseDetectionListener listener, String logfile, ParameterTable parameters, Text execLog, Button execButton)
	{
		// For example, the log "trace.log" uses the directory "trace.log.tmp".
		File dir = new File(logfile + ".tmp");
		if (dir.exists()) {
			final MessageBox box = new MessageBox(shell, SWT.OK | SWT.CANCEL);
			box.setText("A temporary directory already exists");
			box.setMessage("Phase detection process is using a directory '" + dir.getAbsolutePath() + "' to store intermediate data.  Are you sure to delete the contents of the directory?");
			if (box.open() == SWT.OK) {
				deleteDirRecursive(dir);
			}
			else {
				// Cancelling starts nothing and leaves the button text unchanged.
				return null;
			}
		}
		try {
			File f = new File(logfile);
			if (f.canRead()) {
				File scriptDir = new File(BralazoProperty.getInstance().getScriptDir());
				File script = new File(scriptDir, BralazoProperty.getInstance().getPhaseDetectionScriptName());
				
				// execute perl script to detect phases from the log file
				CommandBuilder cmd = new CommandBuilder();
				cmd.append(BralazoProperty.getInstance().getScriptCommand());
				cmd.append(script.getAbsolutePath());
				for (String option : parameters.getParameterOption()) {
					cmd.append(option);
				}
				cmd.append("-b");
				cmd.append(scriptDir.getAbsolutePath());
				cmd.append(f.getAbsolutePath());
				String command = cmd.toString();
				execLog.append("Execute: ");
				execLog.append(command);
				execLog.append("\n");
				
				// Set before exec; the IOException branch puts "Execute!" back if the launch
				// fails.
				execButton.setText("CANCEL");

				// The array form keeps each path as one argument even when it holds spaces.
				Process process = Runtime.getRuntime().exec(cmd.toArray());
                ExternalPhaseDetection task = new ExternalPhaseDetection(shell, process, f, execLog, execButton);
                // Attached before the thread starts, so onFinished can see the listener.
                if (listener != null) {
                    task.setPhaseDetectionListener(listener);
                }
				Thread thread = new Thread(task);
				thread.start();
				return task;
			}
			else {
				execLog.append("File is not readable: " + f.getAbsolutePath() + "\n");
			}
		} catch (IOException e) {
			execLog.append("Failed.");
			execButton.setText("Execute!");
		}
		return null;
	}
}
