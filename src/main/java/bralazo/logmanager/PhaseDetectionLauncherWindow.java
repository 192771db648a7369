/*
 * Builds a window that takes a log path and detection parameters, runs phase detection on them,
 * and streams the messages into a read-only log area. open() builds the shell lazily and reuses it
 * until it is disposed. The execute button doubles as a cancel button while the task field holds
 * an unfinished run. execute() either hands off to ExternalPhaseDetection or starts PhaseDetection
 * on a new thread, whose logger and finish callbacks are posted back to the UI thread through
 * asyncExec.
 */
package bralazo.logmanager;

import bralazo.phase.ILogger;
import bralazo.phase.IPhaseDetectionTask;
import bralazo.phase.IPhaseDetectionTaskListener;
import bralazo.phase.Parameter;
import bralazo.phase.PhaseDetection;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

/**
 * Window to choose a log file and parameters and run phase detection on it.
 */
public class PhaseDetectionLauncherWindow {
	private static final String EXECUTE = "Execute!";
	private static final String CANCEL = "CANCEL";

	private Shell shell;
	private Text logFileText;
	private ParameterTable parameterTable;
	private Button execButton;
	private Text execLog;
	private PhaseDetectionListener listener;
	/* the running (or last) detection; null if none was started */
	private IPhaseDetectionTask task;

	public PhaseDetectionLauncherWindow() {
	}

	/**
	 * Shows the window, building it again if it was closed.
	 * @param parent the parent shell
	 * @param listener notified when a detection ends
	 */
	public void open(Shell parent, PhaseDetectionListener listener) {
		// The field is replaced on every open, but an in-process run that is already going keeps
		// the listener it captured when it started.
		this.listener = listener;
		// After the user closes the window, every widget is rebuilt here; the task field survives,
		// so a run that is still going is reflected in the new button label.
		if (shell == null || shell.isDisposed()) {
			constructWindow(parent);
		}
		shell.open();
	}

	private boolean isRunning() {
		return task != null && !task.isFinished();
	}

	private void constructWindow(Shell parent) {
		shell = new Shell(parent, SWT.TITLE | SWT.CLOSE | SWT.MAX | SWT.RESIZE);
		shell.setText("Bralazo Phase Detection");
		shell.setLayout(new GridLayout(3, false));

		/* log file */
		Label logFileLabel = new Label(shell, SWT.NONE);
		logFileLabel.setText("Log File");
		logFileText = new Text(shell, SWT.SINGLE | SWT.BORDER);
		File defaultLog = new File(BralazoProperty.getInstance().getLogDir(), BralazoProperty.getInstance().getDefaultLogFilename());
		logFileText.setText(defaultLog.getAbsolutePath());
		GridData logFileTextLayout = new GridData();
		logFileTextLayout.horizontalAlignment = GridData.FILL;
		logFileTextLayout.grabExcessHorizontalSpace = true;
		logFileText.setLayoutData(logFileTextLayout);
		Button browseButton = new Button(shell, SWT.PUSH);
		browseButton.setText("Browse...");
		browseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(shell, SWT.OPEN);
				File f = new File(logFileText.getText());
				dialog.setFilterPath(f.getParent());
				dialog.setFileName(f.getName());
				dialog.setFilterNames(FileFilters.LOGFILE_DESCRIPTION);
				dialog.setFilterExtensions(FileFilters.LOGFILE_EXTENSION);
				String filename = dialog.open();
				if (filename != null) {
					logFileText.setText(filename);
				}
			}
		});

		/* execute button; ParameterTable needs it, so it is created before the table */
		execButton = new Button(shell, SWT.PUSH);
		// A run started before the window was closed may still be going, so the rebuilt button
		// shows CANCEL in that case.
		execButton.setText(isRunning() ? CANCEL : EXECUTE);
		GridData execButtonLayout = new GridData();
		execButtonLayout.horizontalSpan = 3;
		execButtonLayout.horizontalAlignment = GridData.CENTER;
		execButton.setLayoutData(execButtonLayout);
		execButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Cancelling only asks the task to terminate; for an in-process run, the label
				// returns to EXECUTE in its finished callback, not here.
				if (isRunning()) {
					task.terminate();
				} else {
					execute();
				}
			}
		});

		/* parameters, shown above the button */
		String[][] param = new String[ParameterTable.OPTIONS.length][];
		// One row of default values per option, read from BralazoProperty by the option's index.
		for (int i = 0; i < param.length; i++) {
			param[i] = BralazoProperty.getInstance().getPhaseDetectionParam(i);
		}
		parameterTable = new ParameterTable(shell, execButton, param);
		Table table = parameterTable.getTableWidget();
		// The table is created after the button, so it is moved above it to come first in the
		// grid.
		table.moveAbove(execButton);
		GridData tableLayout = new GridData();
		tableLayout.horizontalSpan = 3;
		tableLayout.horizontalAlignment = GridData.FILL;
		table.setLayoutData(tableLayout);

		/* execution log */
		Label execLogLabel = new Label(shell, SWT.NONE);
		execLogLabel.setText("Execution Log");
		GridData execLogLabelLayout = new GridData();
		execLogLabelLayout.horizontalSpan = 3;
		execLogLabel.setLayoutData(execLogLabelLayout);
		execLog = new Text(shell, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		execLog.setEditable(false);
		GridData execLogLayout = new GridData();
		execLogLayout.horizontalSpan = 3;
		execLogLayout.horizontalAlignment = GridData.FILL;
		execLogLayout.verticalAlignment = GridData.FILL;
		execLogLayout.grabExcessHorizontalSpace = true;
		execLogLayout.grabExcessVerticalSpace = true;
		execLog.setLayoutData(execLogLayout);

		shell.pack();
		// The width is at least 560 pixels, or the packed width if that is wider; the height is
		// always 480.
		shell.setSize(Math.max(shell.getSize().x, 560), 480);
	}

	/**
	 * Starts phase detection on the chosen log: the external script if configured, else
	 * bralazo.phase.PhaseDetection on a thread of its own.
	 */
	private void execute() {
		// The trimmed path goes unchecked to either backend; PhaseDetection.run reports an
		// unreadable file through the logger.
		String logfile = logFileText.getText().trim();
		if (BralazoProperty.getInstance().useExternalPhaseDetection()) {
			// The external backend receives the widgets and the listener and drives them itself;
			// the task it returns is what isRunning() then checks.
			task = ExternalPhaseDetection.executePhaseDetection(shell, listener, logfile, parameterTable, execLog, execButton);
			return;
		}

		String[] optionArray = parameterTable.getParameterOption();
		String options = String.join(" ", optionArray);
		// The log path becomes the last argument after the options, in the same order that
		// PhaseDetection.main accepts on the command line.
		String[] args = new String[optionArray.length + 1];
		System.arraycopy(optionArray, 0, args, 0, optionArray.length);
		args[optionArray.length] = logfile;
		Parameter parameter;
		try {
			// A RuntimeException from Parameter is treated as bad options: it is logged, nothing
			// starts, and the button keeps EXECUTE.
			parameter = new Parameter(args);
		} catch (RuntimeException e) {
			execLog.append("Invalid parameters: " + options + " (" + e + ")\n");
			return;
		}

		execLog.append("Execute: phase detection " + options + " " + logfile + "\n");
		execButton.setText(CANCEL);
		// These finals pin this run's shell and listener for the callbacks on the detection
		// thread, even if open() later swaps the listener field.
		final Display display = shell.getDisplay();
		final Shell sender = shell;
		final PhaseDetectionListener finishedListener = listener;
		PhaseDetection detection = new PhaseDetection(parameter, new ILogger() {
			@Override
			public void output(String msg) {
				appendLog(display, msg);
			}

			@Override
			public void error(String msg) {
				appendLog(display, msg);
			}
		}, new IPhaseDetectionTaskListener() {
			@Override
			public void finished(final boolean isError) {
				asyncExec(display, new Runnable() {
					public void run() {
						// The window may have been closed during the run; the disposed button is
						// skipped, but the listener is still told the result.
						if (!execButton.isDisposed()) {
							execButton.setText(EXECUTE);
						}
						if (finishedListener != null) {
							// Success is the inverse of isError, so a cancelled or failed run
							// reports false.
							finishedListener.onFinished(sender, !isError, logfile);
						}
					}
				});
			}
		});
		// The task is assigned before the thread starts, so a click straight away already sees
		// isRunning() as true and cancels.
		task = detection;
		new Thread(detection).start();
	}

	/**
	 * Appends a line to the execution log on the UI thread; dropped if the window is closed.
	 */
	private void appendLog(Display display, final String msg) {
		asyncExec(display, new Runnable() {
			public void run() {
				// The detection thread can outlive the window, so text arriving after it closes is
				// dropped.
				if (!execLog.isDisposed()) {
					execLog.append(msg + "\n");
				}
			}
		});
	}

	private static void asyncExec(Display display, Runnable runnable) {
		// Once the display is disposed, log lines and the finished callback are silently
		// discarded.
		if (!display.isDisposed()) {
			display.asyncExec(runnable);
		}
	}
}
