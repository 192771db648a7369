/*
 * Opens an SWT window whose tab folder holds one DiagramView for each call tree of every opened
 * log, and routes menu commands and search requests to the view of the selected tab. openLog reads
 * the log, registers a new FilterSet for each tab with one FilterManager shared by all tabs, and
 * builds a SequenceDiagramModel from it. Each DiagramView ties three canvases and four sliders to
 * a single SequenceDiagramDrawer: it redraws on slider moves, selection changes and model changes,
 * and recomputes the slider ranges on resize. Search positions are kept per view and are reset
 * whenever that view's model changes.
 */
package bralazo.viewer;

import bralazo.calltree.CallTree;
import bralazo.log.BralazoLog;
import bralazo.log.LogFileName;
import bralazo.log.TextLogFile;
import bralazo.logcompactor.CompactorThread;
import bralazo.logcompactor.LoopCompactorThread;
import bralazo.logcompactor.RecursiveCallCompactorThread;
import bralazo.logcompactor.foldrule.MethodMissingLoopRule;
import bralazo.logcompactor.foldrule.ObjectDifferenceLoopRule;
import bralazo.logcompactor.foldrule.SimpleLoopRule;
import bralazo.logmanager.FileFilters;
import bralazo.viewer.elements.Sequence;
import bralazo.viewer.filter.DominanceFilter;
import bralazo.viewer.filter.FilterChangeListener;
import bralazo.viewer.filter.FilterDialog;
import bralazo.viewer.filter.FilterManager;
import bralazo.viewer.filter.FilterSet;

import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Slider;

/**
 * The sequence diagram viewer: one tab per thread of a log.
 */
public class ViewerWindow implements SearchListener {

	/**
	 * The depth that the loop fold rules compare.
	 */
	private static final int COMPACTION_DEPTH = 3;

	/**
	 * Height hint in pixels for the header canvas; its GridData does not grab vertical space, so
	 * it keeps this height while the diagram canvas takes the rest.
	 */
	private static final int HEADER_HEIGHT = 90;

	private Display display;
	private Shell shell;
	private CTabFolder tabFolder;
	/**
	 * Shared by every tab, so the filter dialog offers the FilterSet of each open tab under its
	 * title.
	 */
	private FilterManager filterManager = new FilterManager();
	private SearchDialog searchDialog;

	/**
	 * Arguments: "-viewer" and "-inprocess" are skipped; the other one is a log name as
	 * LogFileName.toBralazoViewerString() writes it.
	 */
	public static void main(String[] args) {
		// "-viewer" is compared ignoring case and "-inprocess" exactly; with several other
		// arguments, only the last one is used as the log name.
		boolean inprocess = false;
		LogFileName name = null;
		for (String arg : args) {
			if (arg.equalsIgnoreCase("-viewer")) {
				continue;
			} else if (arg.equals("-inprocess")) {
				inprocess = true;
			} else {
				name = parseLogFileName(arg);
			}
		}
		// In-process mode runs on the default Display and returns without an event loop, so events
		// are dispatched by whatever loop already drives that Display.
		if (inprocess) {
			new ViewerWindow(Display.getDefault(), name);
			return;
		}
		// Standalone mode owns its Display, dispatches events until the shell is disposed, and
		// then disposes the Display.
		Display display = new Display();
		ViewerWindow window = new ViewerWindow(display, name);
		while (!window.shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}

	/**
	 * Opens a viewer window for the log on the caller's Display and returns at once.
	 */
	public static void open(Shell parent, LogFileName name) {
		new ViewerWindow(parent.getDisplay(), name);
	}

	/**
	 * "file", "file*threadfile", "file*begin*end" or "file*begin*end*threadfile".
	 */
	static LogFileName parseLogFileName(String arg) {
		// The asterisk is escaped because split takes a regular expression. For example
		// "trace.log*100*200" gives three parts, and 100 and 200 are passed as begin and end; a
		// part count of one, or five and more, uses only parts[0]. A begin or end that is not a
		// number throws NumberFormatException.
		String[] parts = arg.split("\\*");
		switch (parts.length) {
		case 2:
			return new LogFileName(parts[0], parts[1]);
		case 3:
			return new LogFileName(new LogFileName(parts[0]), Long.parseLong(parts[1]), Long.parseLong(parts[2]));
		case 4:
			return new LogFileName(new LogFileName(parts[0], parts[3]), Long.parseLong(parts[1]), Long.parseLong(parts[2]));
		default:
			return new LogFileName(parts[0]);
		}
	}

	ViewerWindow(Display display, LogFileName name) {
		this.display = display;
		// The search listener and the menu are set up, and the shell is opened, before any log is
		// read, so the busy cursor and any error box appear over a visible window.
		shell = new Shell(display);
		shell.setText("Bralazo Viewer");
		shell.setLayout(new FillLayout());
		tabFolder = new CTabFolder(shell, SWT.BORDER);
		searchDialog = new SearchDialog(shell);
		searchDialog.setSearchListener(this);
		createMenu();
		shell.setSize(1000, 700);
		shell.open();
		if (name != null) {
			openLog(name);
		}
	}

	Shell getShell() {
		return shell;
	}

	/**
	 * Reads the log and adds one tab per thread, in ascending order of the thread index; a log that
	 * cannot be read is told in a message box.
	 */
	void openLog(final LogFileName name) {
		// The title is set before reading and stays in place even when the read fails.
		shell.setText("Bralazo Viewer - " + name);
		BusyIndicator.showWhile(display, new Runnable() {
			public void run() {
				BralazoLog log;
				try {
					// Only UncheckedIOException is handled; its cause is always the wrapped
					// IOException, whose message is shown.
					log = new BralazoLog(new TextLogFile(name));
				} catch (UncheckedIOException e) {
					MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					box.setText("Bralazo Viewer");
					box.setMessage("Cannot read the log: " + e.getCause().getMessage());
					box.open();
					return;
				}
				// Sorting puts the tabs in ascending order of the thread key, whatever order
				// treeKeys returns.
				int[] keys = log.getCallTrees().treeKeys();
				Arrays.sort(keys);
				// Counts the tabs that exist before this log is added. With 2 tabs open and 3
				// threads read, addTab adds tabs 2 to 4 and leaves 4 selected; the check below
				// then selects 2, the first tab of this log. If the log has no threads, the
				// selection is left unchanged.
				int first = tabFolder.getItemCount();
				for (int key : keys) {
					CallTree tree = log.getCallTrees().getCallTree(key);
					// A tree without a name is titled by its key, for example "Thread 3".
					String title = (tree.getName() != null) ? tree.getName() : "Thread " + key;
					FilterSet filters = new FilterSet();
					filterManager.registerFilterSet(filters, title);
					addTab(title, new SequenceDiagramModel(log, tree, filters));
				}
				if (first < tabFolder.getItemCount()) {
					tabFolder.setSelection(first);
				}
			}
		});
	}

	private void addTab(String title, SequenceDiagramModel model) {
		// The DiagramView constructor creates and fills the CTabItem itself, so this method only
		// has to select it.
		DiagramView view = new DiagramView(title, model);
		tabFolder.setSelection(view.item);
	}

	/**
	 * The view of the selected tab, or null when there is no tab.
	 */
	DiagramView currentView() {
		// getSelectionIndex returns -1 when no item is selected, for example after the last tab is
		// closed.
		int index = tabFolder.getSelectionIndex();
		if (index < 0) {
			return null;
		}
		// The cast relies on the DiagramView constructor storing itself as the item's data.
		return (DiagramView) tabFolder.getItem(index).getData();
	}

	/**
	 * Each tab's model is rebuilt, because the filter dialog can change the FilterSet of any
	 * registered tab.
	 */
	private void renewAll() {
		for (CTabItem item : tabFolder.getItems()) {
			((DiagramView) item.getData()).model.renew();
		}
	}

	/* menus */

	private void createMenu() {
		Menu menubar = new Menu(shell, SWT.BAR);
		shell.setMenuBar(menubar);

		Menu fileMenu = addMenu(menubar, "File");
		// The text after the tab character only shows the shortcut; the accelerator, the modifier
		// mask plus the key character, is what triggers it.
		addItem(fileMenu, "Open (&O) ...\tCTRL+O", SWT.CTRL + 'O', new OpenCommand());
		addItem(fileMenu, "Close Tab (&C)\tCTRL+W", SWT.CTRL + 'W', new CloseTabCommand());
		new MenuItem(fileMenu, SWT.SEPARATOR);
		addItem(fileMenu, "Quit (&X)", 0, new IBralazoCommand() {
			public void execute() {
				// Closing disposes the shell unless the close is vetoed, which ends the standalone
				// event loop in main.
				shell.close();
			}
		});

		Menu compactionMenu = addMenu(menubar, "Compaction");
		addItem(compactionMenu, "Simple Loop (&S)", 0, new CompactionCommand(ICompactionCommand.SIMPLE_LOOP));
		addItem(compactionMenu, "Loop Allowing Object Difference (&O)", 0, new CompactionCommand(ICompactionCommand.ALLOW_OBJECT_DIFFERENCE));
		addItem(compactionMenu, "Loop Allowing Missing Methods (&M)", 0, new CompactionCommand(ICompactionCommand.ALLOW_MISSING_METHOD));
		addItem(compactionMenu, "Recursive Calls (&R)", 0, new CompactionCommand(ICompactionCommand.RECURSIVE_CALL));
		new MenuItem(compactionMenu, SWT.SEPARATOR);
		addItem(compactionMenu, "Clear Compaction (&C)", 0, new ViewCommand() {
			void execute(DiagramView view) {
				view.model.getCallTree().clearCompressedInformations();
			}
		});

		Menu filterMenu = addMenu(menubar, "Filter");
		addItem(filterMenu, "Filters (&F) ...", 0, new IBralazoCommand() {
			public void execute() {
				// After any change in the dialog, every tab's model is renewed, not only the
				// current one.
				FilterDialog.open(shell, filterManager, new FilterChangeListener() {
					public void changed() {
						renewAll();
					}
				});
			}
		});
		addItem(filterMenu, "Hide Selected Objects (&H)", 0, new ViewCommand() {
			void execute(DiagramView view) {
				// Both filter items act on the objects currently selected in that tab's drawer.
				view.drawer.createObjectHideFilter();
			}
		});
		addItem(filterMenu, "Delete Selected Objects (&D)", 0, new ViewCommand() {
			void execute(DiagramView view) {
				view.drawer.createObjectDeleteFilter();
			}
		});
		new MenuItem(filterMenu, SWT.SEPARATOR);
		addItem(filterMenu, "Hide Internal Calls (&I)", 0, new HideInternalCallCommand());
		addItem(filterMenu, "Dominator Unification (&U)", 0, new DominatorUnificationCommand());

		Menu searchMenu = addMenu(menubar, "Search");
		addItem(searchMenu, "Search (&S) ...\tCTRL+F", SWT.CTRL + 'F', new IBralazoCommand() {
			public void execute() {
				searchDialog.open();
			}
		});
		addItem(searchMenu, "Search Forward (&N)\tF3", SWT.F3, new IBralazoCommand() {
			public void execute() {
				// F3 and SHIFT+F3 run the dialog's search directly, without opening the dialog.
				searchDialog.search(true);
			}
		});
		addItem(searchMenu, "Search Backward (&P)\tSHIFT+F3", SWT.SHIFT + SWT.F3, new IBralazoCommand() {
			public void execute() {
				searchDialog.search(false);
			}
		});

		Menu extractMenu = addMenu(menubar, "Extract");
		addItem(extractMenu, "Extract Selected Call into a New Tab (&E)", 0, new ViewCommand() {
			void execute(DiagramView view) {
				// A null model means nothing was extracted, and then no tab is added.
				SequenceDiagramModel extracted = view.drawer.extractSelectedModel();
				if (extracted != null) {
					String title = view.item.getText() + " (extracted)";
					// The extracted model's FilterSet is registered under the new title so that
					// the filter dialog lists it as a tab of its own.
					filterManager.registerFilterSet(extracted.getFilters(), title);
					addTab(title, extracted);
				}
			}
		});
	}

	private Menu addMenu(Menu menubar, String text) {
		// A cascade item carries a drop-down Menu, which is returned for the items to be added to.
		MenuItem item = new MenuItem(menubar, SWT.CASCADE);
		item.setText(text);
		Menu menu = new Menu(item);
		item.setMenu(menu);
		return menu;
	}

	/**
	 * A stateful command becomes a check item whose state is read each time its menu shows.
	 */
	private void addItem(Menu menu, String text, int accelerator, final IBralazoCommand command) {
		// Only stateful commands get a check box; any other command becomes a plain push item.
		int style = (command instanceof IStatefulBralazoCommand) ? SWT.CHECK : SWT.PUSH;
		final MenuItem item = new MenuItem(menu, style);
		item.setText(text);
		if (accelerator != 0) {
			item.setAccelerator(accelerator);
		}
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				command.execute();
			}
		});
		if (command instanceof IStatefulBralazoCommand) {
			// The check mark is refreshed each time the menu opens, because the state belongs to
			// whichever tab is current at that moment and can change between openings.
			menu.addListener(SWT.Show, new Listener() {
				public void handleEvent(Event event) {
					item.setSelection(((IStatefulBralazoCommand) command).getMenuState());
				}
			});
		}
	}

	/**
	 * A command on the selected tab; it does nothing without a tab.
	 */
	private abstract class ViewCommand implements IBralazoCommand {
		public void execute() {
			// Commands built on this class do nothing when no tab is open, so they never see a
			// null view.
			DiagramView view = currentView();
			if (view != null) {
				execute(view);
			}
		}
		abstract void execute(DiagramView view);
	}

	private class OpenCommand implements IBralazoCommand {
		public void execute() {
			FileDialog dialog = new FileDialog(shell, SWT.OPEN);
			dialog.setFilterNames(FileFilters.LOGFILE_DESCRIPTION);
			dialog.setFilterExtensions(FileFilters.LOGFILE_EXTENSION);
			// open returns null when the dialog is cancelled, and then no log is read.
			String s = dialog.open();
			if (s != null) {
				openLog(new LogFileName(s));
			}
		}
	}

	private class CloseTabCommand extends ViewCommand {
		void execute(DiagramView view) {
			// The model is disposed and its FilterSet unregistered before the widgets go; the
			// tab's control, the sash, is disposed explicitly because disposing a CTabItem does
			// not dispose its control.
			view.model.dispose();
			filterManager.disposeFilter(view.model.getFilters());
			view.item.getControl().dispose();
			view.item.dispose();
		}
	}

	/**
	 * Compaction runs on the SWT thread, since the compactor fires the data change on the thread
	 * that runs it.
	 */
	private class CompactionCommand extends ViewCommand implements ICompactionCommand {
		/**
		 * One of the four ICompactionCommand constants; any value other than the three loop kinds
		 * selects the recursive-call compactor.
		 */
		private int kind;

		CompactionCommand(int kind) {
			this.kind = kind;
		}

		void execute(DiagramView view) {
			final CallTree tree = view.model.getCallTree();
			BusyIndicator.showWhile(display, new Runnable() {
				public void run() {
					CompactorThread compactor;
					switch (kind) {
					case SIMPLE_LOOP:
						compactor = new LoopCompactorThread(new SimpleLoopRule(COMPACTION_DEPTH), tree);
						break;
					case ALLOW_OBJECT_DIFFERENCE:
						compactor = new LoopCompactorThread(new ObjectDifferenceLoopRule(COMPACTION_DEPTH), tree);
						break;
					case ALLOW_MISSING_METHOD:
						compactor = new LoopCompactorThread(new MethodMissingLoopRule(COMPACTION_DEPTH), tree);
						break;
					default:
						compactor = new RecursiveCallCompactorThread(tree);
					}
					// run is called directly rather than start, so compaction finishes on the UI
					// thread inside the busy indicator before the command returns.
					compactor.run();
				}
			});
		}
	}

	private class HideInternalCallCommand extends ViewCommand implements IStatefulBralazoCommand {
		void execute(DiagramView view) {
			FilterSet filters = view.model.getFilters();
			// Toggles the flag and renews the model so the diagram is rebuilt with the new filter.
			filters.setHideInternalCall(!filters.getHideInternalCall());
			view.model.renew();
		}

		public boolean getMenuState() {
			DiagramView view = currentView();
			// Reads the state of whichever tab is current when the menu opens, and is unchecked
			// when no tab exists.
			return view != null && view.model.getFilters().getHideInternalCall();
		}
	}

	private class DominatorUnificationCommand extends ViewCommand implements IStatefulBralazoCommand {
		void execute(DiagramView view) {
			FilterSet filters = view.model.getFilters();
			if (filters.getDominanceFilter() == null) {
				// The filter is built from the dominance tree of the whole log's call trees, not
				// only from this tab's tree.
				filters.setDominanceFilter(new DominanceFilter(view.model.getLog().getCallTrees().getDominanceTree()));
			} else {
				filters.setDominanceFilter(null);
			}
			view.model.renew();
		}

		public boolean getMenuState() {
			DiagramView view = currentView();
			return view != null && view.model.getFilters().getDominanceFilter() != null;
		}
	}

	/* search */

	/**
	 * The search text as a pattern; plain text is matched literally.
	 */
	private Pattern searchPattern(String text, boolean useRegex) {
		// Pattern.quote makes plain text match literally; an invalid regular expression throws
		// PatternSyntaxException, which both search methods catch and answer with a beep.
		return Pattern.compile(useRegex ? text : Pattern.quote(text));
	}

	private boolean matches(String name, Pattern pattern) {
		// find matches anywhere in the name, so "Lis" matches "ArrayList"; a null name never
		// matches.
		return name != null && pattern.matcher(name).find();
	}

	/**
	 * Searches from the object after (or before) the current one.
	 */
	public void searchObject(String text, boolean useRegex, boolean searchForward) {
		DiagramView view = currentView();
		if (view == null) {
			return;
		}
		SequenceDiagramModel model = view.model;
		// Object indices are 1-based. With objectPosition 3, forward and at most 5 objects, only 4
		// and 5 are checked; there is no wrap-around. From the initial position 0, a forward
		// search starts at 1, and a backward search starts at -1, so the loop never runs and only
		// the beep follows.
		int step = searchForward ? 1 : -1;
		try {
			Pattern pattern = searchPattern(text, useRegex);
			for (int i = view.objectPosition + step; 1 <= i && i <= model.getMaxObjectIndex(); i += step) {
				if (matches(model.getObject(i).getClassName(), pattern)) {
					view.objectPosition = i;
					view.tab.selectAndShowObject(i);
					return;
				}
			}
		} catch (PatternSyntaxException e) {
		}
		// Reached when nothing matched or the pattern was invalid; the position is left unchanged.
		display.beep();
	}

	public void searchCall(String text, boolean useRegex, boolean searchForward) {
		searchSequence(text, useRegex, searchForward, false);
	}

	public void searchReturn(String text, boolean useRegex, boolean searchForward) {
		searchSequence(text, useRegex, searchForward, true);
	}

	/**
	 * Calls match their method name; returns match their return type, exceptions their exception
	 * name.
	 */
	private void searchSequence(String text, boolean useRegex, boolean searchForward, boolean returns) {
		DiagramView view = currentView();
		if (view == null) {
			return;
		}
		SequenceDiagramModel model = view.model;
		int step = searchForward ? 1 : -1;
		try {
			Pattern pattern = searchPattern(text, useRegex);
			// Sequence indices are 0-based, and the initial position -1 makes a forward search
			// start at 0.
			for (int i = view.sequencePosition + step; 0 <= i && i < model.getSequenceNum(); i += step) {
				Sequence sequence = model.getSequence(i);
				String name = null;
				// Sequences of any other type, or of the kind not being searched, keep a null name
				// and are skipped by matches.
				if (!returns && sequence.getType() == Sequence.CALL) {
					name = sequence.getNode().getMethodName();
				} else if (returns && sequence.getType() == Sequence.RETURN) {
					name = sequence.getNode().getReturnTypeName();
				} else if (returns && sequence.getType() == Sequence.RETURN_EXCEPTION) {
					name = sequence.getNode().getExceptionName();
				}
				if (matches(name, pattern)) {
					view.sequencePosition = i;
					view.tab.selectAndShowSequence(i);
					return;
				}
			}
		} catch (PatternSyntaxException e) {
		}
		display.beep();
	}

	/**
	 * The canvases, sliders and drawer of one tab.
	 */
	class DiagramView implements ViewUpdater, ModelChangeListener {
		SequenceDiagramModel model;
		SequenceDiagramDrawer drawer;
		SequenceDiagramTab tab;
		CTabItem item;
		private Canvas header;
		private Canvas diagram;
		private Canvas overview;
		private Slider hSlider;
		private Slider vSlider;
		private Slider hOverviewSlider;
		private Slider vOverviewSlider;
		/**
		 * Index of the last object found by a search, 0 before any search; changed() resets it
		 * because indices may then refer to other elements.
		 */
		int objectPosition = 0;
		/**
		 * Index of the last sequence found by a search, -1 before any search, so that a forward
		 * search starts at index 0.
		 */
		int sequencePosition = -1;

		DiagramView(String title, SequenceDiagramModel model) {
			this.model = model;
			drawer = new SequenceDiagramDrawer(model, this);
			item = new CTabItem(tabFolder, SWT.NONE);
			item.setText(title);
			item.setData(this);

			// The left pane takes three quarters of the width and the overview pane one quarter;
			// each pane is a two-column grid with the content first and the vertical slider beside
			// it.
			SashForm sash = new SashForm(tabFolder, SWT.HORIZONTAL);
			Composite left = createGrid(sash);
			header = createCanvas(left);
			header.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			((GridData) header.getLayoutData()).heightHint = HEADER_HEIGHT;
			// Fills the second column next to the header, so the diagram and its vertical slider
			// start together on a new row.
			new Label(left, SWT.NONE);
			diagram = createCanvas(left);
			vSlider = createSlider(left, SWT.VERTICAL);
			hSlider = createSlider(left, SWT.HORIZONTAL);
			Composite right = createGrid(sash);
			overview = createCanvas(right);
			vOverviewSlider = createSlider(right, SWT.VERTICAL);
			hOverviewSlider = createSlider(right, SWT.HORIZONTAL);
			sash.setWeights(new int[] { 3, 1 });

			header.addPaintListener(new PaintListener() {
				public void paintControl(PaintEvent e) {
					Rectangle area = header.getClientArea();
					// The header follows the horizontal scroll offset as its x origin and is also
					// given the vertical offset.
					drawer.drawTopObject(display, e.gc, new Rectangle(hSlider.getSelection(), 0, area.width, area.height), vSlider.getSelection());
				}
			});
			diagram.addPaintListener(new PaintListener() {
				public void paintControl(PaintEvent e) {
					Rectangle view = diagramView();
					// The source rectangle is the visible part in diagram coordinates, and it is
					// drawn at the canvas origin.
					drawer.drawDiagram(display, e.gc, view, new Rectangle(0, 0, view.width, view.height));
				}
			});
			overview.addPaintListener(new PaintListener() {
				public void paintControl(PaintEvent e) {
					Rectangle area = overview.getClientArea();
					// The overview scrolls by its own sliders and is also given the main diagram's
					// visible rectangle.
					drawer.drawSequenceOverview(display, e.gc, new Rectangle(hOverviewSlider.getSelection(), vOverviewSlider.getSelection(), area.width, area.height), diagramView());
				}
			});
			header.addMouseListener(new MouseAdapter() {
				public void mouseDown(MouseEvent e) {
					// The click's x is shifted into diagram coordinates by the scroll offset;
					// button 3, usually the right button, is passed as a flag, and shift and ctrl
					// come from the event's modifier mask.
					drawer.selectObject(e.x + hSlider.getSelection(), e.y, header.getClientArea().height,
							vSlider.getSelection(), diagram.getClientArea().height,
							(e.stateMask & SWT.SHIFT) != 0, (e.stateMask & SWT.CTRL) != 0, e.button == 3);
				}
			});
			OverviewCanvasMouseHandler overviewHandler = new OverviewCanvasMouseHandler(hSlider, vSlider, overview, hOverviewSlider, vOverviewSlider, drawer, this);
			overview.addMouseListener(overviewHandler);
			overview.addMouseMoveListener(overviewHandler);
			tab = new SequenceDiagramTab(model, diagram, header, overview, drawer, hSlider, vSlider, this);
			// Registered last, so model changes reach this view only once all its widgets exist.
			model.addModelChangeListener(this);

			item.setControl(sash);
			updateSliders();
		}

		private Composite createGrid(Composite parent) {
			Composite composite = new Composite(parent, SWT.NONE);
			GridLayout layout = new GridLayout(2, false);
			layout.marginWidth = 0;
			layout.marginHeight = 0;
			composite.setLayout(layout);
			return composite;
		}

		private Canvas createCanvas(Composite parent) {
			Canvas canvas = new Canvas(parent, SWT.BORDER | SWT.DOUBLE_BUFFERED);
			canvas.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
			canvas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			canvas.addControlListener(new ControlAdapter() {
				public void controlResized(ControlEvent e) {
					updateSliders();
				}
			});
			return canvas;
		}

		private Slider createSlider(Composite parent, int style) {
			Slider slider = new Slider(parent, style);
			slider.setLayoutData(new GridData(SWT.FILL, SWT.FILL, style == SWT.HORIZONTAL, style == SWT.VERTICAL));
			slider.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					fireRedraw();
				}
			});
			if (style == SWT.HORIZONTAL) {
				new Label(parent, SWT.NONE);
			}
			return slider;
		}

		/**
		 * The visible part of the diagram, in diagram coordinates.
		 */
		private Rectangle diagramView() {
			Rectangle area = diagram.getClientArea();
			return new Rectangle(hSlider.getSelection(), vSlider.getSelection(), area.width, area.height);
		}

		private void setSlider(Slider slider, int size, int visible, int increment) {
			// Range at least 1, thumb clamped to 1..range, page increment equal to the thumb, and
			// the current selection kept. Size 2000, visible 500, increment 20 give range 2000 and
			// thumb 500. Size 300 with visible 500 gives thumb 300, equal to the range, so there
			// is no scrolling. Size 0 gives range 1 and thumb 1.
			int maximum = Math.max(size, 1);
			int thumb = Math.max(1, Math.min(visible, maximum));
			slider.setValues(slider.getSelection(), 0, maximum, thumb, Math.max(increment, 1), thumb);
		}

		void updateSliders() {
			// The canvases' resize listeners exist before the sliders are created, so this returns
			// early until hOverviewSlider, the last one, is assigned.
			if (hSlider == null || hOverviewSlider == null) {
				return;
			}
			Point size = drawer.computeDiagramSize();
			Point scroll = drawer.computeDiagramScroll();
			Rectangle area = diagram.getClientArea();
			setSlider(hSlider, size.x, area.width, scroll.x);
			setSlider(vSlider, size.y, area.height, scroll.y);
			Point overviewSize = drawer.computeOverviewSize();
			Rectangle overviewArea = overview.getClientArea();
			// The overview sliders step by one unit per arrow click.
			setSlider(hOverviewSlider, overviewSize.x, overviewArea.width, 1);
			setSlider(vOverviewSlider, overviewSize.y, overviewArea.height, 1);
		}

		public void fireRedraw() {
			header.redraw();
			diagram.redraw();
			overview.redraw();
		}

		public void selectionChanged() {
			// Any selection change can alter what all three canvases draw, so all three are
			// repainted.
			fireRedraw();
		}

		public void changing(SequenceDiagramModel model) {
		}

		public void changed(SequenceDiagramModel model) {
			// Positions found before the change may point at other elements now, so searches start
			// again from the beginning.
			objectPosition = 0;
			sequencePosition = -1;
			updateSliders();
			fireRedraw();
		}
	}
}
