/*
 * Builds an SWT window for editing a profiler launch configuration, loading and saving it as a
 * file, and running the command it produces. An AgentConfig held in configuration is the model:
 * fireConfigLoaded copies it into the text fields, and updateConfig copies the fields back and
 * regenerates the command shown on the Execution tab, on every tab switch and before each save.
 * The window runs either standalone through main with its own event loop, or as a modal child of
 * another shell through open. The Execution tab either runs the command text directly or writes it
 * to a batch file and starts that through cmd, reporting to a log pane.
 */
package bralazo.profiler;

import bralazo.gui.FileSaveDialog;
import bralazo.gui.ProcessMonitorTask;
import bralazo.logmanager.BralazoProperty;
import bralazo.logmanager.CommandBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

public class AgentConfigWindow {
	private Shell shell;
	/**
	 * Replaced by a new instance on each successful load; listeners read it through this field, so
	 * they always act on the current instance.
	 */
	private AgentConfig configuration;
	/**
	 * Holds the generated command but stays editable; the run and batch buttons use its text as it
	 * stands rather than calling toCommandLine again.
	 */
	private Text execCommandText;
	/**
	 * Log pane on the Execution tab that receives save, launch and error messages and is also
	 * handed to the process monitor.
	 */
	private Text execLogText;
	private Text profilerPathText;
	private Text jvmArgsText;
	private Text programArgsText;
	private Text javaCommandText;
	private Text mainClassText;
	private Text classPathText;
	private Text logfileDirectoryText;
	private Text packageFilterText;


	/**
	 * Standalone entry point: creates the display, opens the window and pumps events until the
	 * shell is closed, then releases the display.
	 */
	public static void main(String[] args) {
		Display display = new Display();
		AgentConfigWindow window = new AgentConfigWindow(display);

		window.shell.open();

		while (!window.shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}


	/**
	 * Create the main window.
	 *
	 * @param display the display
	 */
	private AgentConfigWindow(Display display) {
		/* Create the main shell */
		shell = new Shell(display);
		constructWindow();
	}


	private AgentConfigWindow(Shell parent) {
		// Application-modal, so input to the parent is blocked while this window is open; it also
		// gets a title bar, close and maximise buttons and a resizable border.
		shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE | SWT.MAX | SWT.RESIZE);
		constructWindow();
	}

	/**
	 * Opens the window as a modal child and returns at once without running an event loop; the
	 * caller's loop dispatches its events.
	 */
	public static void open(Shell parent) {
		AgentConfigWindow window = new AgentConfigWindow(parent);
		window.shell.open();
	}

	/**
	 * Widgets must exist before initializeConfig runs, because fireConfigLoaded writes into every
	 * text field, including execCommandText, which is built in the Execution tab.
	 */
	public void constructWindow() {
		shell.setText("Bralazo Profiler Laucnher");
		shell.setLayout(new GridLayout(1, false));

		Composite fileComposite = constructFileComposite(shell);
		GridData fileCompositeLayout = new GridData();
		fileCompositeLayout.grabExcessHorizontalSpace = true;
		fileCompositeLayout.horizontalAlignment = GridData.FILL;
		fileComposite.setLayoutData(fileCompositeLayout);

		TabFolder tab = constructTab(shell);
		GridData tabLayout = new GridData();
		tabLayout.grabExcessVerticalSpace = true;
		tabLayout.horizontalAlignment = GridData.FILL;
		tabLayout.verticalAlignment = GridData.FILL;
		tab.setLayoutData(tabLayout);
		// pack computes preferred sizes first; the fixed 640x480 size then overrides the packed
		// size.
		shell.pack();
		shell.setSize(640, 480);

		initializeConfig();
	}

	/**
	 * Starts from a new AgentConfig whose Java command comes from the shared BralazoProperty
	 * settings, then shows it in the fields.
	 */
	private void initializeConfig() {
		configuration = new AgentConfig();
		configuration.setJavaCommand(
				BralazoProperty.getInstance().getJavaCommand());
		fireConfigLoaded();
	}

	private Composite constructFileComposite(Shell shell) {
		Composite fileComposite = new Composite(shell, SWT.NONE);
		Button loadButton = new Button(fileComposite, SWT.PUSH);
		loadButton.setText("Load");
		Button saveButton = new Button(fileComposite, SWT.PUSH);
		saveButton.setText("Save");
		final Label configFilenameLabel = new Label(fileComposite,
				SWT.BORDER | SWT.SHADOW_IN | SWT.SHADOW_OUT);
		// The label text doubles as a sentinel: while it equals DEFAULT_FILENAME_LABEL, no file
		// has been loaded or saved, and the load and save handlers test for this by string
		// equality.
		configFilenameLabel.setText(DEFAULT_FILENAME_LABEL);

		loadButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(shell, SWT.OPEN);
				String filename = configFilenameLabel.getText();
				// Preselect the current file in the open dialog only when one has been chosen.
				if (!filename.equals(DEFAULT_FILENAME_LABEL)) {
					File f = new File(filename);
					dialog.setFileName(f.getAbsolutePath());
				}
				dialog.setFilterNames(PROFILER_FILE_FILTERS_NAME);
				dialog.setFilterExtensions(PROFILER_FILE_FILTERS_EXTENSION);
				// Null when the user cancels, which leaves the configuration and label unchanged.
				filename = dialog.open();
				if (filename != null) {
					try {
						// A failing read throws before the assignment, so the previous
						// configuration and label remain in place.
						configuration = new AgentConfig(new File(filename));
						configFilenameLabel.setText(filename);
						fireConfigLoaded();
					}
					catch (IOException exception) {
						MessageBox box = new MessageBox(shell, SWT.OK);
						box.setText("File load error");
						box.setMessage(
								new StringBuilder("Could not read the configuration file. ")
										.append(exception.getMessage()).toString());
						box.open();
					}
				}
			}
		});
		// Flushes the fields into configuration before anything is written, so the file matches
		// what is on screen.
		saveButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				/* Update the configuration */
				updateConfig();

				FileDialog dialog = new FileDialog(shell, SWT.SAVE);
				dialog.setFilterNames(PROFILER_FILE_FILTERS_NAME);
				dialog.setFilterExtensions(PROFILER_FILE_FILTERS_EXTENSION);

				String filename = configFilenameLabel.getText();
				// The first save asks for a file. Later saves reuse the label's path without a
				// dialog, but preload it into the dialog in case the user declines to overwrite.
				if (filename.equals(DEFAULT_FILENAME_LABEL)) {
					filename = dialog.open();
				}
				else {
					dialog.setFileName(filename);
				}

				// Loops until the configuration is written, the user cancels, or a file dialog is
				// dismissed (open returns null). Example: saving over an existing file and
				// answering No reopens the dialog; picking a name that does not exist then writes
				// it on the next pass.
				while (filename != null) {
					File f = new File(filename);
					if (f.exists()) {
						MessageBox box = new MessageBox(shell, SWT.YES | SWT.NO | SWT.CANCEL);
						box.setText("File already exists");
						box.setMessage("Do you overwrite the file?\n'No' shows a dialog to choose a new file.");
						int ret = box.open();
						if (ret == SWT.YES) {
							boolean success = configuration.saveAs(f);
							notifySaveResult(filename, success);
							break;
						}
						else if (ret == SWT.CANCEL) {
							/* CANCEL */
							break;
						}
						else {
							/* Continue */
							filename = dialog.open();
						}
					}
					else {
						boolean success = configuration.saveAs(f);
						notifySaveResult(filename, success);
						break;
					}
				}
			}
			// On success the file becomes current and the command text is refreshed from
			// configuration; on failure only a message box appears and the label keeps its old
			// value.
			private void notifySaveResult(String filename, boolean success) {
				if (success) {
					configFilenameLabel.setText(filename);
					execCommandText.setText(configuration.toCommandLine());
				}
				else {
					MessageBox box = new MessageBox(shell, SWT.OK);
					box.setText("Save Failure");
					box.setMessage(
							new StringBuilder("Failed to update the file: ")
									.append(filename).toString());
					box.open();
				}
			}
		});

		// Three columns: Load, Save, then the filename label, which takes the remaining width.
		fileComposite.setLayout(new GridLayout(3, false));
		GridData loadButtonLayout = new GridData();
		loadButton.setLayoutData(loadButtonLayout);
		GridData saveButtonLayout = new GridData();
		saveButton.setLayoutData(saveButtonLayout);
		GridData labelLayout = new GridData();
		labelLayout.grabExcessHorizontalSpace = true;
		labelLayout.horizontalAlignment = GridData.FILL;
		configFilenameLabel.setLayoutData(labelLayout);
		return fileComposite;
	}


	/**
	 * Each tab's composite is created as a child of the TabFolder and then attached to its item
	 * with setControl.
	 */
	private TabFolder constructTab(Shell shell) {
		TabFolder tab = new TabFolder(shell, SWT.NONE);
		final TabItem programTab = new TabItem(tab, SWT.NONE);
		final TabItem profilerTab = new TabItem(tab, SWT.NONE);
		final TabItem execTab = new TabItem(tab, SWT.NONE);

		programTab.setText("Program");
		profilerTab.setText("Profiler");
		execTab.setText("Execution");
		tab.addSelectionListener(new SelectionAdapter() {
			/* Update the configuration when switching a tab */
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Regenerates the command on every switch, which keeps the Execution tab current
				// when the user moves to it after editing.
				updateConfig();
			}
		});

		Composite programComposite = new Composite(tab, SWT.NONE);
		programTab.setControl(programComposite);
		constructProgramTab(programComposite);

		Composite profilerComposite = new Composite(tab, SWT.NONE);
		profilerTab.setControl(profilerComposite);
		constructProfilerTab(profilerComposite);

		Composite execComposite = new Composite(tab, SWT.NONE);
		execTab.setControl(execComposite);
		constructExecTab(execComposite);

		/* Adjust the tab size to the biggest of the contained children */
		tab.setSize(tab.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		return tab;
	}


	private void constructProgramTab(Composite programComposite) {
		// Three-column grid of label, field, and button or filler, so every row built below must
		// contribute exactly three cells.
		programComposite.setLayout(new GridLayout(3, false));

		mainClassText = createSinglelineText(programComposite,
				"Main Class", null);
		programArgsText = createMultilineText(programComposite,
				"Program Args", null);
		javaCommandText = createSinglelineText(programComposite,
				"Java Command", new FileOpenButton("...",
						new String[] {"*.exe", "*.*"}));
		jvmArgsText = createMultilineText(programComposite,
				"VM Args", null);
		// Classpath takes one entry per line; its JAR and DIR buttons append paths instead of
		// replacing the text.
		classPathText = createMultilineText(programComposite,
				"Classpath \n(1 entry per line)",
				new MultilineItemAction(
						new FileOpenButton("JAR",
								new String[] {"*.jar", "*.*"}),
						new DirOpenButton("DIR")));
		profilerPathText = createSinglelineText(programComposite,
				"Bralazo-Agent Path",
				new FileOpenButton("...",
						new String[] {"*.jar", "*.*"}));
	}


	private void constructProfilerTab(Composite profilerComposite) {
		profilerComposite.setLayout(new GridLayout(3, false));
		logfileDirectoryText = createSinglelineText(profilerComposite,
				"Log Output Directory", new DirOpenButton("..."));
		packageFilterText = createMultilineText(profilerComposite,
				"Class Filter\n(1 entry per line)", null);
	}


	/**
	 * Fills one grid row with the label, a stretching text, and then either the action's widget or
	 * an empty PlaceHolder, keeping the three columns aligned. The parent must use a three-column
	 * GridLayout.
	 */
	private Text createSinglelineText(Composite parent,
			String label, AddItemAction action) {
		Label l = new Label(parent, SWT.NONE);
		Text text = new Text(parent, SWT.SINGLE | SWT.BORDER);
		l.setText(label);
		l.setLayoutData(new GridData());
		GridData textLayout = new GridData();
		textLayout.horizontalSpan = 1;
		textLayout.horizontalAlignment = GridData.FILL;
		textLayout.grabExcessHorizontalSpace = true;
		text.setLayoutData(textLayout);
		if (action != null) {
			action.createItem(parent, text);
		}
		else {
			new PlaceHolder().createItem(parent, text);
		}
		return text;
	}


	/**
	 * The text spans two rows, so the other cells of both rows must be filled. With a null action,
	 * row one gets label, text and the first filler; the second and third fillers take row two's
	 * first and third columns, since the text's span holds the middle. MultilineItemAction fills
	 * the same three cells with button, filler and button.
	 */
	private Text createMultilineText(Composite parent, String label,
			MultilineItemAction action) {
		Label l = new Label(parent, SWT.NONE);
		Text text = new Text(parent, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		l.setText(label);
		l.setLayoutData(new GridData());
		GridData textLayout = new GridData();
		textLayout.horizontalSpan = 1;
		textLayout.verticalSpan = 2;
		textLayout.horizontalAlignment = GridData.FILL;
		textLayout.verticalAlignment = GridData.FILL;
		textLayout.grabExcessHorizontalSpace = true;
		textLayout.grabExcessVerticalSpace = true;
		text.setLayoutData(textLayout);
		if (action != null) {
			action.createItem(parent, text);
		}
		else {
			PlaceHolder h = new PlaceHolder();
			h.createItem(parent, text);
			h.createItem(parent, text);
			h.createItem(parent, text);
		}
		return text;
	}


	/**
	 * Single column stacking the caption, the editable command, the two buttons and the log.
	 */
	private void constructExecTab(Composite execComposite) {
		execComposite.setLayout(new GridLayout(1, false));

		Label execCommandLabel = new Label(execComposite, SWT.LEFT);
		execCommandLabel.setText(
				"A generated command to execute a Java program with the Bralazo Profiler:");
		GridData execCommandLabelLayout = new GridData();
		execCommandLabelLayout.grabExcessHorizontalSpace = true;
		execCommandLabelLayout.horizontalAlignment = SWT.FILL;
		execCommandLabel.setLayoutData(execCommandLabelLayout);

		execCommandText = new Text(execComposite,
				SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		GridData execCommandTextLayout = new GridData();
		execCommandTextLayout.horizontalAlignment = GridData.FILL;
		execCommandTextLayout.grabExcessHorizontalSpace = true;
		execCommandTextLayout.verticalAlignment = SWT.FILL;
		execCommandTextLayout.grabExcessVerticalSpace = true;
		execCommandText.setLayoutData(execCommandTextLayout);

		Button execCommandButton = new Button(execComposite, SWT.PUSH);
		execCommandButton.setText("Profile the Java Program");
		GridData execCommandButtonLayout = new GridData();
		execCommandButtonLayout.grabExcessHorizontalSpace = true;
		execCommandButtonLayout.horizontalAlignment = SWT.CENTER;
		execCommandButton.setLayoutData(execCommandButtonLayout);

		Button saveBatchButton = new Button(execComposite, SWT.PUSH);
		saveBatchButton.setText("Execute the command as a batch file for Windows");
		GridData saveBatchButtonLayout = new GridData();
		saveBatchButtonLayout.grabExcessHorizontalSpace = true;
		saveBatchButtonLayout.horizontalAlignment = SWT.CENTER;
		saveBatchButton.setLayoutData(saveBatchButtonLayout);
		// The listener uses execLogText, which is assigned further down; this works because it
		// runs only on a click, after construction finishes.
		saveBatchButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				FileSaveDialog dialog = new FileSaveDialog(shell);
				dialog.setFilterNames(new String[] {
						"Batch Files (*.bat)", "All Files (*.*)"
				});
				dialog.setFilterExtensions(new String[] {"*.bat", "*.*"});
				String filename = dialog.open();
				if (filename != null) {
					try {
						File f = new File(filename);
						String command = execCommandText.getText();
						// The command is written as one line with a trailing newline; the writer
						// is closed in finally even if an append fails.
						FileWriter writer = new FileWriter(f);
						try {
							writer.append(command);
							writer.append('\n');
						} finally {
							writer.close();
						}
						execLogText.append(new StringBuilder("Saved: ")
								.append(filename).append("\n").toString());

						/* Execute the batch file */
						execLogText.append(new StringBuilder("Executed: ")
								.append(filename).append("\n").toString());
						// Relies on the Windows cmd shell. /k keeps the console window open after
						// the batch file finishes. The file name is one argument; the empty one
						// before it is start's window title, so a quoted name is not taken as one.
						Runtime.getRuntime().exec(new String[] {
								"cmd", "/k", "start", "", filename});
					}
					catch (IOException e) {
						// Write and launch errors go to the log rather than to a dialog.
						execLogText.append(e.getMessage() + "\n");
					}
				}
			}
		});

		execLogText = new Text(execComposite,
				SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		GridData execLogTextLayout = new GridData();
		execLogTextLayout.grabExcessVerticalSpace = true;
		execLogTextLayout.horizontalAlignment = GridData.FILL;
		execLogTextLayout.verticalAlignment = SWT.FILL;
		execLogText.setLayoutData(execLogTextLayout);

		execCommandButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// The launch goes ahead only if saveAsXML reports success; the command text is run
				// as displayed, so direct edits to it are used.
				if (configuration.saveAsXML()) {
					String command = execCommandText.getText();
					try {
						// CommandBuilder.split turns the command text into an argument array; an
						// IllegalArgumentException from it or from exec is logged along with I/O
						// errors.
						Process p = Runtime.getRuntime().exec(CommandBuilder.split(command));
						execLogText.append(new StringBuilder("Executed: ")
								.append(command).append("\n").toString());

						/* Monitor the process */
						Thread thread = new Thread(new ProfilerMonitor(
								shell.getDisplay(), execLogText, p));
						// Watches the process on a separate thread so the UI thread stays
						// responsive; the monitor receives the display and the log widget.
						thread.start();
					}
					catch (IOException | IllegalArgumentException e) {
						execLogText.append(e.getMessage() + "\n");
					}
				}
				else {
					execLogText.append(
							"Could not create a configuration file for a profiler.\n");
				}
			}
		});
	}


	/**
	 * Process monitor that ignores individual output lines and only writes a termination notice to
	 * the log when the process finishes.
	 */
	private static class ProfilerMonitor extends ProcessMonitorTask {
		public ProfilerMonitor(Display display, Text execLog, Process p) {
			super(display, execLog, p);
		}

		@Override
		protected void onReadLine(String line) {
		}

		@Override
		protected void onFinished() {
			outputText("\n*** The process is termianted. ***\n");
		}
	}


	/**
	 * Puts each entry on its own line with a trailing newline, so {"a.jar","lib"} gives
	 * "a.jar\nlib\n"; an empty array gives the empty string.
	 */
	private String joinStrings(String[] strings) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < strings.length; i++) {
			builder.append(strings[i]).append("\n");
		}
		return builder.toString();
	}


	/**
	 * Model-to-view copy; list values are joined one per line so that splitItems can read them
	 * back.
	 */
	private void fireConfigLoaded() {
		profilerPathText.setText(configuration.getProfilerPath());
		jvmArgsText.setText(configuration.getJvmArgs());
		programArgsText.setText(configuration.getProgramArgs());
		javaCommandText.setText(configuration.getJavaCommand());
		mainClassText.setText(configuration.getMainClass());
		classPathText.setText(joinStrings(configuration.getClassPath()));
		logfileDirectoryText.setText(configuration.getLogfileDirectory());
		packageFilterText.setText(joinStrings(configuration.getPackageFilters()));

		execCommandText.setText(configuration.toCommandLine());
	}


	/**
	 * Multiline arguments are flattened for the command line: "-Xmx1g\n-ea" becomes "-Xmx1g -ea".
	 */
	private String removeNewLine(String s) {
		return s.replaceAll("\n", " ");
	}


	/**
	 * Reverses joinStrings for user input by trimming each line and dropping blank ones, so "
	 * a.jar\n\nlib \n" gives {"a.jar","lib"}. Trimming also strips a trailing carriage return.
	 */
	private String[] splitItems(String s) {
		ArrayList<String> strings = new ArrayList<String>();
		String[] lines = s.split("\n");
		for (int i = 0; i < lines.length; i++) {
			String l = lines[i].trim();
			if (l.length() > 0) {
				strings.add(l);
			}
		}
		return strings.toArray(new String[0]);
	}


	/**
	 * View-to-model copy ending with a regenerated command; each call overwrites any manual edit
	 * in execCommandText.
	 */
	private void updateConfig() {
		configuration.setProfilerPath(profilerPathText.getText());
		configuration.setJvmArgs(removeNewLine(jvmArgsText.getText()));
		configuration.setProgramArgs(removeNewLine(programArgsText.getText()));
		configuration.setJavaCommand(javaCommandText.getText());
		configuration.setMainClass(mainClassText.getText());
		configuration.setClassPath(splitItems(classPathText.getText()));
		configuration.setLogfileDirectory(logfileDirectoryText.getText());
		configuration.setPackageFilters(splitItems(packageFilterText.getText()));

		execCommandText.setText(configuration.toCommandLine());
	}


	private static final String DEFAULT_FILENAME_LABEL = "(save the configuration to generate a command)";
	private static final String[] PROFILER_FILE_FILTERS_NAME = new String[] {
		"Profiler Config Files (*.ini)", "All Files (*.*)"
	};
	private static final String[] PROFILER_FILE_FILTERS_EXTENSION = new String[] {
		"*.ini", "*"
	};


	/**
	 * Supplies the widget or widgets that follow a text field in its row; the multiline flag
	 * decides whether a chosen path is appended as a new line or replaces the text.
	 */
	private static abstract class AddItemAction {
		/**
		 * Starts false; MultilineItemAction turns it on for itself and both wrapped actions.
		 */
		private boolean multiline = false;
		public abstract void createItem(Composite parent, Text text);

		public void setMultiline(boolean value) {
			multiline = true;
		}

		public boolean isMultiline() {
			return multiline;
		}
	}


	/**
	 * Empty label used only to occupy a grid cell.
	 */
	private static class PlaceHolder extends AddItemAction {
		@Override
		public void createItem(Composite parent, Text text) {
			Label l = new Label(parent, SWT.NONE);
			l.setLayoutData(new GridData());
		}
	}


	/**
	 * Button that opens a file dialog filtered by extensionFilter and writes the chosen path into
	 * the text field.
	 */
	static class FileOpenButton extends AddItemAction {
		private String caption;
		String[] extensionFilter;

		public FileOpenButton(String caption, String[] extensionFilter) {
			this.caption = caption;
			this.extensionFilter = extensionFilter;
		}

		@Override
		public void createItem(final Composite parent, final Text text) {
			Button pushButton = new Button(parent, SWT.NONE);
			pushButton.setText(caption);
			pushButton.setLayoutData(new GridData());
			pushButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					FileDialog dialog = new FileDialog(parent.getShell(), SWT.OPEN);
					dialog.setFilterExtensions(extensionFilter);
					String filename = dialog.open();
					if (filename != null) {
						if (isMultiline()) {
							String s = text.getText();
							// Makes the new path start on its own line: with text "a.jar",
							// choosing b.jar gives "a.jar\nb.jar\n".
							if (s.length() > 0 && !s.endsWith("\n")) {
								text.append("\n");
							}
							text.append(filename);
							text.append("\n");
						}
						else {
							text.setText(filename);
						}
					}
				}
			});
		}
	}


	/**
	 * Works like FileOpenButton but picks a directory and applies no filter.
	 */
	static class DirOpenButton extends AddItemAction {
		private String caption;

		public DirOpenButton(String caption) {
			this.caption = caption;
		}

		@Override
		public void createItem(final Composite parent, final Text text) {
			Button pushButton = new Button(parent, SWT.NONE);
			pushButton.setText(caption);
			pushButton.setLayoutData(new GridData());
			pushButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					DirectoryDialog dialog = new DirectoryDialog(parent.getShell(), SWT.OPEN);
					String filename = dialog.open();
					if (filename != null) {
						if (isMultiline()) {
							String s = text.getText();
							if (s.length() > 0 && !s.endsWith("\n")) {
								text.append("\n");
							}
							text.append(filename);
							text.append("\n");
						}
						else {
							text.setText(filename);
						}
					}
				}
			});
		}
	}


	/**
	 * Combines two actions for a two-row multiline field: item1 takes the first row's button cell,
	 * a filler takes the second row's label cell, and item2 takes the second row's button cell.
	 */
	private static class MultilineItemAction extends AddItemAction {
		private AddItemAction item1;
		private AddItemAction item2;

		public MultilineItemAction(AddItemAction item1, AddItemAction item2) {
			this.item1 = item1;
			this.item2 = item2;
			// Marks both wrapped actions as multiline so their chosen paths are appended to the
			// list rather than replacing it.
			this.setMultiline(true);
			this.item1.setMultiline(true);
			this.item2.setMultiline(true);
		}

		@Override
		public void createItem(Composite parent, Text text) {
			item1.createItem(parent, text);
			new PlaceHolder().createItem(parent, text);
			item2.createItem(parent, text);
		}
	}
}
