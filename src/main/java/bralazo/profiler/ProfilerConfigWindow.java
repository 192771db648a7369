/*
 * Builds an SWT window for editing a profiler launch configuration, loading it from or saving it
 * to an .ini file, and running the command line it generates. Text fields on the Program and
 * Profiler tabs mirror one shared ProfilerConfig. fireConfigLoaded copies the config into the
 * fields, and updateConfig copies the fields back; both then refresh the generated command on the
 * Execution tab. updateConfig runs on every tab switch and before every save, so the shown command
 * and the saved file reflect the latest edits. Rows sit in three-column grids of label, text and
 * an optional button, with empty placeholders keeping the columns aligned. The Execution tab runs
 * the command as a process, or writes it to a batch file and starts that, logging results to a
 * text area.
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

/**
 * A program to visualize ProfilerConfig
 */
public class ProfilerConfigWindow {
	/**
	 * The window's own shell: a top-level shell when started from main, or an application-modal
	 * child when opened from another shell.
	 */
	private Shell shell;
	
	/**
	 * The configuration being edited. It is replaced at start-up and on each successful load, and
	 * field edits reach it only through updateConfig.
	 */
	private ProfilerConfig configuration;

	/**
	 * Holds the generated command. The execution buttons run this text as it stands, so any hand
	 * edits made here are used as typed.
	 */
	private Text execCommandText;

	/**
	 * Log area for save, execution and error messages.
	 */
	private Text execLogText;

	private Text profilerPathText;

	private Text jvmArgsText;

	private Text programArgsText;

	private Text javaCommandText;

	private Text mainClassText;

	private Text classPathText;

	private Text logfileDirectoryText;

	private Text triggerMethodText;

	private Text packageFilterText;

	private Text classFilterText;

	private Text methodFilterText;
	
	/**
	 * Sentinel label text meaning no file is current yet. The Load and Save handlers compare the
	 * label's text with it to decide whether a current file exists.
	 */
	private static final String DEFAULT_FILENAME_LABEL = "(save the configuration to generate a command)";
	
	/**
	 * Standalone entry point: creates its own Display, runs the event loop until the window is
	 * closed, then disposes the display.
	 */
	public static void main(String[] args) {
		Display display = new Display();
		ProfilerConfigWindow window = new ProfilerConfigWindow(display);
		
		window.shell.open();

		while (!window.shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		display.dispose();
	}
	
	/**
	 * Opens the window as a modal child of the given shell without running a loop of its own, so
	 * the caller's event loop must keep dispatching events.
	 */
	public static void open(Shell parent) {
		ProfilerConfigWindow window = new ProfilerConfigWindow(parent);
		window.shell.open();
	}

	
	/**
	 * Filter names and extensions are parallel arrays: entry i of the names labels entry i of the
	 * extensions in the file dialogs.
	 */
	private static final String[] PROFILER_FILE_FILTERS_NAME = {
		"Profiler Config Files (*.ini)",
		"All Files (*.*)",
	};
	private static final String[] PROFILER_FILE_FILTERS_EXTENSION = {
		"*.ini",
		"*",
	};

	
	private ProfilerConfigWindow(Display display) {
		shell = new Shell(display);
		constructWindow();
	}

	private ProfilerConfigWindow(Shell parent) {
		shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE | SWT.MAX | SWT.RESIZE);
		constructWindow();
	}
	
	/**
	 * Builds the file bar and tab folder, sizes the shell, then loads a default configuration.
	 * initializeConfig must run last, because fireConfigLoaded writes into the text fields that
	 * the tab construction creates.
	 */
	public void constructWindow() {
		shell.setText("Bralazo Profiler Laucnher");
		shell.setLayout(new GridLayout(1, false));

		Composite fileComposite = constructFileComposite(shell);
		GridData fileCompositeLayout = new GridData();
		fileCompositeLayout.grabExcessHorizontalSpace = true;
		fileCompositeLayout.horizontalAlignment = GridData.FILL;
		fileComposite.setLayoutData(fileCompositeLayout);
		
		// The tab folder grabs the spare vertical space, while the file bar above it keeps its
		// natural height.
		TabFolder tab = constructTab(shell);
		GridData tabLayout = new GridData();
		tabLayout.grabExcessVerticalSpace = true;
		tabLayout.horizontalAlignment = GridData.FILL;
		tabLayout.verticalAlignment = GridData.FILL;
		tab.setLayoutData(tabLayout);
		
		shell.pack();
		// pack first computes the preferred sizes, then this fixed size overrides the window size.
		shell.setSize(640, 480);
		
		initializeConfig();
	}
	

	/**
	 * Starts from a new configuration with only the Java command preset from the shared property,
	 * then shows it in the fields.
	 */
	private void initializeConfig() {
		configuration = new ProfilerConfig();

		// Set a default Java command
		configuration.setJavaCommand(BralazoProperty.getInstance().getJavaCommand());

		fireConfigLoaded();
	}
	
	/******************************************************************************/
	// GUI construction

	/**
	 * Construct a composite to load/save the configuration
	 * @param shell
	 * @return
	 */
	private Composite constructFileComposite(Shell shell) {
		Composite fileComposite = new Composite(shell, SWT.NONE);

		// Create file buttons
		final Button loadButton = new Button(fileComposite, SWT.PUSH);
		loadButton.setText("Load");
		final Button saveButton = new Button(fileComposite, SWT.PUSH);
		saveButton.setText("Save");
		// The label's text is both display and state: it holds the path of the current file, or
		// the sentinel text.
		final Label configFilenameLabel = new Label(fileComposite, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		configFilenameLabel.setText(DEFAULT_FILENAME_LABEL);
		
		// File button actions
		loadButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Pre-selects the current file in the dialog if there is one. A cancelled dialog
				// returns null and changes nothing.
				FileDialog dialog = new FileDialog(shell, SWT.OPEN);
				String filename = configFilenameLabel.getText();
				if (!filename.equals(DEFAULT_FILENAME_LABEL)) {
					File f = new File(filename);
					dialog.setFileName(f.getAbsolutePath());
				}
				dialog.setFilterNames(PROFILER_FILE_FILTERS_NAME);
				dialog.setFilterExtensions(PROFILER_FILE_FILTERS_EXTENSION);
				filename = dialog.open();
				if (filename != null) {
					try {
						// The configuration is replaced only if the file reads without error. On
						// an IOException the previous configuration and label are kept and an
						// error box is shown.
						configuration = new ProfilerConfig(new File(filename));
						configFilenameLabel.setText(filename);
						fireConfigLoaded();
					} catch (IOException exception) {
						MessageBox box = new MessageBox(shell, SWT.OK);
						box.setText("File load error");
						box.setMessage("Could not read the configuration file. " + exception.getMessage());
						box.open();
					}
				}
			}
		});
		
		saveButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Fields are copied into the configuration first, so the saved file holds the
				// current edits.
				updateConfig();

				// Dialog
				FileDialog dialog = new FileDialog(shell, SWT.SAVE);
				dialog.setFilterNames(PROFILER_FILE_FILTERS_NAME);
				dialog.setFilterExtensions(PROFILER_FILE_FILTERS_EXTENSION);
				// With a current file, the save goes straight to it without a dialog, and the
				// dialog is only preset so that a 'No' answer below reopens it at that file.
				// Without a current file the dialog opens at once, and a cancel leaves filename
				// null so the loop is skipped.
				String filename = configFilenameLabel.getText();
				if (filename.equals(DEFAULT_FILENAME_LABEL)) {
					filename = dialog.open();
				} else {
					dialog.setFileName(filename);
				}

				// Save the file, asking before overwriting an existing one
				for (; filename != null; filename = dialog.open()) {
					File f = new File(filename);
					if (!f.exists()) {
						boolean success = configuration.saveAs(f);
						notifySaveResult(filename, success);
						break;
					}
					
					// Show warning message box
					MessageBox box = new MessageBox(shell, SWT.YES | SWT.NO | SWT.CANCEL);
					box.setText("File already exists");
					box.setMessage("Do you overwrite the file?\n'No' shows a dialog to choose a new file.");
					int ret = box.open();
					if (ret == SWT.YES) {
						boolean success = configuration.saveAs(f);
						notifySaveResult(filename, success);
						break;
					}
					if (ret == SWT.CANCEL) {
						break;
					}
					// If ret == SWT.NO, retry with another file
				}
			}

			/**
			 * Notify the result of a save operation
			 * @param filename
			 * @param success
			 */
			private void notifySaveResult(String filename, boolean success) {
				if (success) {
					configFilenameLabel.setText(filename);
					execCommandText.setText(configuration.toCommandLine());
				} else {
					MessageBox box = new MessageBox(shell, SWT.OK);
					box.setText("Save Failure");
					box.setMessage("Failed to update the file: " + filename);
					box.open();
				}
			}
		});
		

		// Three columns: Load, Save, then the filename label, which stretches to fill the
		// remaining width.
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
	 * Construct a tab for configuration setting
	 * @param shell
	 * @return
	 */
	private TabFolder constructTab(Shell shell) {
		TabFolder tab = new TabFolder(shell, SWT.NONE);
		TabItem programTab = new TabItem(tab, SWT.NONE);
		TabItem profilerTab = new TabItem(tab, SWT.NONE);
		TabItem execTab = new TabItem(tab, SWT.NONE);
		
		programTab.setText("Program");
		profilerTab.setText("Profiler");
		execTab.setText("Execution");
		
		// Switching tabs copies the fields into the configuration and regenerates the command, so
		// the Execution tab shows up-to-date text.
		tab.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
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

		tab.setSize(tab.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		return tab;
	}


	private void constructProgramTab(Composite programComposite) {
		// Each row fills all three columns with a label, a text field, and a button or
		// placeholder, so the next row starts in the first column.
		programComposite.setLayout(new GridLayout(3, false));

		mainClassText = createSinglelineText(programComposite, "Main Class", null);
		
		programArgsText = createMultilineText(programComposite, "Program Args", null);
		
		javaCommandText = createSinglelineText(programComposite, "Java Command", new FileOpenButton("...", new String[] { "*.exe", "*.*" }));

		jvmArgsText = createMultilineText(programComposite, "VM Args", null);

		// MultilineItemAction supplies three cells: the JAR button beside the first row and the
		// DIR button beside the second.
		classPathText = createMultilineText(
				programComposite, 
				"Classpath \n(1 entry per line)", 
				new MultilineItemAction(
						new FileOpenButton("JAR", new String[] { "*.jar", "*.*" }),
						new DirOpenButton("DIR")));
		
		profilerPathText = createSinglelineText(programComposite, "Profiler Path", new FileOpenButton("...", new String[] { "*.dll", "*.*" }));
	}


	private void constructProfilerTab(Composite profilerComposite) {
		profilerComposite.setLayout(new GridLayout(3, false));

		logfileDirectoryText = createSinglelineText(profilerComposite, "Log Output Directory", new DirOpenButton("..."));
		triggerMethodText = createSinglelineText(profilerComposite, "Logging Start Trigger", null);
		packageFilterText = createMultilineText(profilerComposite, "Package Filter\n(1 entry per line)", null);
		classFilterText = createMultilineText(profilerComposite, "Class Filter\n(1 entry per line)", null);
		methodFilterText = createMultilineText(profilerComposite, "Method Filter\n(1 entry per line)", null);
	}


	/**
	 * Builds one grid row: a label, a stretching text field, and one right-hand cell. That cell
	 * comes from the action, or is an empty placeholder when the action is null.
	 */
	private Text createSinglelineText(Composite parent, String label, AddItemAction action) {
		Label l = new Label(parent, SWT.NONE);
		Text text = new Text(parent, SWT.BORDER | SWT.SINGLE);

		l.setText(label);
		l.setLayoutData(new GridData());
		
		GridData textLayout = new GridData();
		textLayout.horizontalSpan = 1;
		textLayout.horizontalAlignment = GridData.FILL;
		textLayout.grabExcessHorizontalSpace = true;
		text.setLayoutData(textLayout);
		
		if (action != null) {
			action.createItem(parent, text);
		} else {
			new PlaceHolder().createItem(parent, text);
		}
		
		return text;
	}


	/**
	 * The text spans two rows, so two rows of three columns leave three cells besides the label
	 * and the text: right of row one, left of row two and right of row two. The action must fill
	 * all three, and the fallback adds three placeholders in that order.
	 */
	private Text createMultilineText(Composite parent, String label, MultilineItemAction action) {
		Label l = new Label(parent, SWT.NONE);
		Text text = new Text(parent, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);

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
		} else {
			PlaceHolder h = new PlaceHolder();
			h.createItem(parent, text);
			h.createItem(parent, text);
			h.createItem(parent, text);
		}
		
		return text;
	}


	/**
	 * Base for the controls placed beside a text field; createItem adds them to the parent grid.
	 * Buttons read the multiline flag when clicked, and it decides whether a chosen path is
	 * appended as a new line or replaces the text.
	 */
	private abstract static class AddItemAction {
		private boolean multiline = false;
		public abstract void createItem(Composite parent, Text text);
		public void setMultiline(boolean value) { multiline = true; }
		public boolean isMultiline() { return multiline; }
	}
	
	/**
	 * An empty label that fills exactly one grid cell.
	 */
	private static class PlaceHolder extends AddItemAction {
		@Override
		public void createItem(Composite parent, Text text) {
			Label l = new Label(parent, SWT.NONE);
			l.setLayoutData(new GridData());
		}
	}

	/**
	 * A button that opens a file dialog filtered by the given extension patterns and writes the
	 * chosen path into its text field.
	 */
	static class FileOpenButton extends AddItemAction {
		private String caption;
		String[] extensionFilter;
	
		/**
		 * Constructor
		 * @param caption Button caption
		 * @param extensionFilter Filter instance to set on FileDialog
		 */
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
						// The path is added as its own line: a separator is inserted first only if
						// the existing text does not already end with one. Example: "a.jar"
						// becomes "a.jar\n/x/b.jar\n", and empty text becomes "/x/b.jar\n".
						if (isMultiline()) {
							String s = text.getText();
							if (s.length() > 0 && !s.endsWith("\n")) {
								text.append("\n");
							}
							text.append(filename);
							text.append("\n");
						} else {
							text.setText(filename);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Works like FileOpenButton, but uses a directory dialog with no filter.
	 */
	static class DirOpenButton extends AddItemAction {
		private String caption;
	
		/**
		 * Constructor
		 * @param caption Button caption
		 */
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
						} else {
							text.setText(filename);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Fills the three spare cells of a two-row multiline field: item1 beside the first row, a
	 * placeholder under the label, and item2 beside the second row. It sets the multiline flag on
	 * both items, so their chosen paths are appended as lines.
	 */
	private static class MultilineItemAction extends AddItemAction {
		private AddItemAction item1;

		private AddItemAction item2;

		/**
		 * Constructor
		 * 
		 * @param item1
		 *            Item placed in the first row
		 * @param item2
		 *            Item placed in the third row
		 */
		public MultilineItemAction(AddItemAction item1, AddItemAction item2) {
			this.item1 = item1;
			this.item2 = item2;
			
			setMultiline(true);
			this.item1.setMultiline(true);
			this.item2.setMultiline(true);
		}

		@Override
		public void createItem(final Composite parent, final Text text) {
			item1.createItem(parent, text);
			new PlaceHolder().createItem(parent, text);
			item2.createItem(parent, text);
		}
	}
	
	/**
	 * A one-column stack of the label, command text, profile button, batch button and log area, in
	 * that order.
	 */
	private void constructExecTab(Composite execComposite) {
		execComposite.setLayout(new GridLayout(1, false));
		
		Label execCommandLabel = new Label(execComposite, SWT.LEFT);
		execCommandLabel.setText("A generated command to execute a Java program with the Bralazo Profiler:");

		GridData execCommandLabelLayout = new GridData();
		execCommandLabelLayout.grabExcessHorizontalSpace = true;
		execCommandLabelLayout.horizontalAlignment = GridData.FILL;
		execCommandLabel.setLayoutData(execCommandLabelLayout);

		execCommandText = new Text(execComposite, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		GridData execCommandTextLayout = new GridData();
		execCommandTextLayout.horizontalAlignment = GridData.FILL;
		execCommandTextLayout.grabExcessHorizontalSpace = true;
		execCommandTextLayout.verticalAlignment = GridData.FILL;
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

		saveBatchButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
		    	// Writes the command text plus a newline to the chosen file, closing the writer
		    	// even if a write throws, then logs the save and starts the file. An IOException
		    	// from writing or starting is logged, and the steps after it are skipped.
		    	FileSaveDialog dialog = new FileSaveDialog(shell);
		    	dialog.setFilterNames(new String[] { "Batch Files (*.bat)", "All Files (*.*)" });
		    	dialog.setFilterExtensions(new String[] { "*.bat", "*.*" });
		    	
		        String filename = dialog.open();
		        if (filename != null) {
		        	try {
			        	File f = new File(filename);
			        	String command = execCommandText.getText();
			        	FileWriter writer = new FileWriter(f);
			        	try {
			        		writer.append(command);
			        		writer.append('\n');
			        	} finally {
			        		writer.close();
			        	}

			        	execLogText.append("Saved: " + filename + "\n");

			        	// Execute
			            execLogText.append("Executed: " + filename + "\n");
			            // The saved batch file is run through cmd's start command, so it opens in
			            // its own console window. The file name is one argument; the empty one
			            // before it is start's window title, so a quoted name is not taken as one.
			            Runtime.getRuntime().exec(new String[] {"cmd", "/k", "start", "", filename});
			            
					} catch (IOException e) {
						execLogText.append(e.getMessage() + "\n");
					}
		        }
			}
		});

		// This is created after the batch listener is registered. The listener reads the field
		// only when clicked, and by then it is set.
		execLogText = new Text(execComposite, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		GridData execLogTextLayout = new GridData();
		execLogTextLayout.grabExcessVerticalSpace = true;
		execLogTextLayout.horizontalAlignment = GridData.FILL;
		execLogTextLayout.verticalAlignment = GridData.FILL;
		execLogText.setLayoutData(execLogTextLayout);

		execCommandButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Runs the command text as shown, including any hand edits, rather than
				// regenerating it from the configuration.
				String command = execCommandText.getText();
				try {
					// The command is split on whitespace, but a part in double quotes stays one
					// argument.
					Process p = Runtime.getRuntime().exec(CommandBuilder.split(command));

					execLogText.append("Executed: " + command + "\n");
					
					// The monitor runs on a separate thread, so this handler returns right after
					// starting it.
					Thread thread = new Thread(new ProfilerMonitor(shell.getDisplay(), execLogText, p));
					thread.start();
				} catch (IOException | IllegalArgumentException e) {
					// Errors from splitting the command or starting the process are written to the
					// log instead of a dialog.
					execLogText.append(e.getMessage() + "\n");
				}
			}
		});
	}

	/**
	 * A process monitor that adds a termination line to the log when the process finishes; it does
	 * nothing for each output line.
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

	/******************************************************************************/
	// Configuration management
	
	private String joinStrings(String[] strings) {
		// Every item is followed by a newline, so {"a","b"} gives "a\nb\n" and an empty array
		// gives "". splitItems reverses this.
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < strings.length; i++) {
			builder.append(strings[i]);
			builder.append("\n");
		}
		return builder.toString();
	}
	
	/**
	 * Copies every configuration value into its field, joining list values one per line, then
	 * regenerates the command. It runs at start-up and after each successful load.
	 */
	private void fireConfigLoaded() {
		profilerPathText.setText(configuration.getProfilerPath());
		jvmArgsText.setText(configuration.getJvmArgs());
		programArgsText.setText(configuration.getProgramArgs());
		javaCommandText.setText(configuration.getJavaCommand());
		mainClassText.setText(configuration.getMainClass());
		classPathText.setText(joinStrings(configuration.getClassPath()));
		logfileDirectoryText.setText(configuration.getLogfileDirectory());
		triggerMethodText.setText(configuration.getTriggerMethods());
		packageFilterText.setText(joinStrings(configuration.getPackageFilters()));
		classFilterText.setText(joinStrings(configuration.getClassFilters()));
		methodFilterText.setText(joinStrings(configuration.getMethodFilters()));

		execCommandText.setText(configuration.toCommandLine());
	}


	/**
	 * Joins the lines of a multiline argument field into one line for the configuration:
	 * "-Xmx1g\n-ea" becomes "-Xmx1g -ea".
	 */
	private String removeNewLine(String s) {
		return s.replaceAll("\n", " ");
	}
	
	/**
	 * @param s A multiline string separated by \n
	 * @return Separated items without empty lines.
	 */
	private String[] splitItems(String s) {
		ArrayList<String> strings = new ArrayList<String>();
		String[] lines = s.split("\n");
		for (int i = 0; i < lines.length; i++) {
			// Each line is trimmed, which drops surrounding spaces and a trailing '\r', and blank
			// lines are skipped. For example "a\n\n b \n" gives {"a","b"}, and an empty string
			// gives an empty array.
			String l = lines[i].trim();
			if (l.length() > 0) {
				strings.add(l);
			}
		}
		return strings.toArray(new String[0]);
	}
	
	/**
	 * Copies every field into the configuration, the inverse of fireConfigLoaded, then regenerates
	 * the command. The command text is overwritten, so hand edits made there are lost at each tab
	 * switch and save.
	 */
	private void updateConfig() {
		configuration.setProfilerPath(profilerPathText.getText());
		configuration.setJvmArgs(removeNewLine(jvmArgsText.getText()));
		configuration.setProgramArgs(removeNewLine(programArgsText.getText()));
		configuration.setJavaCommand(javaCommandText.getText());
		configuration.setMainClass(mainClassText.getText());
		configuration.setClassPath(splitItems(classPathText.getText()));
		configuration.setLogfileDirectory(logfileDirectoryText.getText());
		configuration.setTriggerMethods(triggerMethodText.getText());
		configuration.setPackageFilters(splitItems(packageFilterText.getText()));
		configuration.setClassFilters(splitItems(classFilterText.getText()));
		configuration.setMethodFilters(splitItems(methodFilterText.getText()));
		
		execCommandText.setText(configuration.toCommandLine());
	}
}
