/*
 * Builds an SWT window that shows phase detection results in a table, with a text pane underneath
 * that receives the program's log messages. One PhaseTableModel backs the table, and the menu
 * actions share it: opening a phase file, or a phase detection run that finishes successfully,
 * calls load on it, and the Scale menu changes its scale option. The remaining File items open a
 * profiler setup window or a log viewer, and main dispatches events until the shell is disposed.
 */
package bralazo.logmanager;

import bralazo.gui.TableManager;
import bralazo.log.LogFileName;
import bralazo.profiler.AgentConfigWindow;
import bralazo.viewer.ViewerWindow;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

/**
 * Shows results of phase detection.
 */
public class PhaseWindow {
	
	/**
	 * Phase detection finished listener
	 */
	private static class PhaseDetectionFinishedAction implements PhaseDetectionListener {
		/**
		 * Shared with the window's table, so each load replaces what the table shows.
		 */
		private PhaseTableModel model;
		public PhaseDetectionFinishedAction(PhaseTableModel model) {
			this.model = model;
		}
		
		
		@Override
		public void onFinished(Shell sender, boolean success, String logFilename) {
			if(success) {
				// A successful run is expected to leave its results next to the log with ".amd"
				// appended, e.g. "run.log" becomes "run.log.amd"; if that file cannot be read,
				// nothing happens and the launcher stays open.
				File f = new File(logFilename + ".amd");
				if(f.canRead()) {
					// Closing a disposed shell would raise an SWTException, so the launcher is
					// closed only if it is still alive, and before the results are loaded.
					if(!sender.isDisposed()) {
						sender.close();
					}
					model.load(f);
				}
			}
		}
	}
	
	/**
	 * Phase Scale action listener
	 */
	private static class ScaleChangeAction implements SelectionListener {
		private PhaseTableModel model;
		/**
		 * The option this radio item selects; setPhaseScaleOption only notifies the listener when
		 * the option changes, so picking the current scale again does nothing.
		 */
		private PhaseScale.PHASE_SCALE_OPTION option;
		
		public ScaleChangeAction(PhaseTableModel model, PhaseScale.PHASE_SCALE_OPTION option) {
			this.model = model;
			this.option = option;
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent event) {
		}

		@Override
		public void widgetSelected(SelectionEvent event) {
			model.setPhaseScaleOption(this.option);
		}
		
	}

	public static void main(String[] args) {
		Display display = new Display();
		final Shell shell = new Shell(display);
		shell.setText("Bralazo Phase View");
		shell.setLayout(new FillLayout());
		
		SashForm sash = new SashForm(shell, SWT.VERTICAL);
		Table table = new Table(sash, SWT.BORDER | SWT.MULTI);
		/* fixed row height for drawing phase cells */
		table.addListener(SWT.MeasureItem, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Every row gets a fixed 24 pixel height so phase cells are drawn in equal bands.
				event.height = 24;
			}
		});
		Text text = new Text(sash, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.WRAP);
		// Splits the height 4:1, giving the table four fifths and the log pane one fifth.
		sash.setWeights(new int[] { 4, 1 } );
		/* redirect logger to the text window */
		Logger.getInstance().setOutput(text);
		/* create Table */
		PhaseTableModel model = new PhaseTableModel();
		// The logger already writes to the text pane at this point, so messages from later model
		// loads appear below the table.
		TableManager.associate(table, model);
		/* create menu */
		createMenu(shell, model);

		shell.pack();
		// Overrides the size chosen by pack with a fixed 640 by 400 window.
		shell.setSize(640, 400);
		shell.open();
		
		/* notifies events until the main window is disposed. */
		while (!shell.isDisposed()) {
			// readAndDispatch returns false when no event is pending, and the thread then sleeps
			// until the next one arrives.
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		display.dispose();
	}
	
	/**
	 * Set up menu bar
	 */
	private static void createMenu(final Shell shell, final PhaseTableModel model) {
		Menu menubar = new Menu(shell, SWT.BAR);
		shell.setMenuBar(menubar);
		
		/* setup File menu */
		MenuItem mnuFile = new MenuItem(menubar, SWT.CASCADE);
		mnuFile.setText("File");
		Menu fileMenu = new Menu(mnuFile);
		mnuFile.setMenu(fileMenu);

		MenuItem mnuFileNew = new MenuItem(fileMenu, SWT.PUSH);
		mnuFileNew.setText("New Phase Detection (&N) ...");
		MenuItem mnuFileOpen = new MenuItem(fileMenu, SWT.PUSH);
		mnuFileOpen.setText("Open an Existing File (&O) ...\tCTRL+O");
		mnuFileOpen.setAccelerator(SWT.CTRL + 'O');
		new MenuItem(fileMenu, SWT.SEPARATOR);
		
		MenuItem mnuFileProfile = new MenuItem(fileMenu, SWT.PUSH);
		mnuFileProfile.setText("Profile a Java program (&P) ...");
		
		MenuItem mnuFileOpenLog = new MenuItem(fileMenu, SWT.PUSH);
		mnuFileOpenLog.setText("Open a log file without phase detection (&R) ...");
		new MenuItem(fileMenu, SWT.SEPARATOR);
		MenuItem mnuQuit = new MenuItem(fileMenu, SWT.PUSH);
		mnuQuit.setText("Quit (&X)");
				
		mnuFileNew.addSelectionListener(new SelectionAdapter() {
			// The launcher window is created on first use and reused afterwards, while each open
			// passes a new finished action bound to the same model.
			private PhaseDetectionLauncherWindow window = null;
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(this.window == null) {
					this.window = new PhaseDetectionLauncherWindow();
				}
				
				this.window.open(shell, new PhaseDetectionFinishedAction(model));
			}
		});
				
		mnuFileOpen.addSelectionListener(new SelectionAdapter() {
			private boolean isFirst = true;
			@Override
			public void widgetSelected(SelectionEvent event) {
				/* Show open file dialog */
				FileDialog dialog = new FileDialog(shell, SWT.OPEN);
				// Only the first dialog starts in the configured log directory; later dialogs are
				// new objects with no filter path set.
				if(isFirst) {
					dialog.setFilterPath(BralazoProperty.getInstance().getLogDir());
					isFirst = false;
				}
				dialog.setFilterNames(FileFilters.PHASEFILE_DESCRIPTION);
				dialog.setFilterExtensions(FileFilters.PHASEFILE_EXTENSION);
				
				/* get file name */
				String s = dialog.open();
				// FileDialog.open returns null when the user cancels, which leaves the model
				// unchanged.
				if(s != null) {
					File f = new File(s);
					/* open file */
					model.load(f);
				}
			}
		});
		
		mnuFileProfile.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				AgentConfigWindow.open(shell);
			}
		});
		
		mnuFileOpenLog.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				/* Show open file dialog */
				FileDialog dialog = new FileDialog(shell, SWT.OPEN);
				dialog.setFilterNames(FileFilters.LOGFILE_DESCRIPTION);
				dialog.setFilterExtensions(FileFilters.LOGFILE_EXTENSION);
			
				/* get file name */
				String s = dialog.open();
				if(s != null) {
					// The viewer gets only the log's path, with no thread file, unlike the names
					// built from a phase file header.
					File f = new File(s);
					/* open file */
					ViewerWindow.open(shell, new LogFileName(f.getAbsolutePath()));
				}
			}
		});

		mnuQuit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Closing the shell disposes it, which ends the event loop in main.
				shell.close();
			}
		});
		
		/* setup Scale menu */
		MenuItem mnuScale = new MenuItem(menubar, SWT.CASCADE);
		mnuScale.setText("Scale");
		Menu scaleMenu = new Menu(mnuScale);
		mnuScale.setMenu(scaleMenu);
		
		MenuItem mnuScaleNormal = new MenuItem(scaleMenu, SWT.RADIO);
		mnuScaleNormal.setText("Normal (&N)\tCTRL+1");
		mnuScaleNormal.setAccelerator(SWT.CTRL + '1');
		mnuScaleNormal.addSelectionListener(new ScaleChangeAction(model, PhaseScale.PHASE_SCALE_OPTION.NORMAL));
		// Starts with Normal checked to match the model's default NORMAL option; RADIO items in
		// one menu exclude each other, so selecting another scale clears this one.
		mnuScaleNormal.setSelection(true);
		
		MenuItem mnuScaleSqrt = new MenuItem(scaleMenu, SWT.RADIO);
		mnuScaleSqrt.setText("Square Root (&S)\tCTRL+2");
		mnuScaleSqrt.addSelectionListener(new ScaleChangeAction(model, PhaseScale.PHASE_SCALE_OPTION.SQRT));
		mnuScaleSqrt.setAccelerator(SWT.CTRL + '2');
		
		MenuItem mnuScaleLogscale = new MenuItem(scaleMenu, SWT.RADIO);
		mnuScaleLogscale.setText("Logscale (&L)\tCTRL+3");
		mnuScaleLogscale.addSelectionListener(new ScaleChangeAction(model, PhaseScale.PHASE_SCALE_OPTION.LOGSCALE));
		mnuScaleLogscale.setAccelerator(SWT.CTRL + '3');
	}
}
