/*
 * Builds a modal SWT window with a list of local filter sets, an empty separator row and then the
 * global sets. The selected set is edited in three tables: object and unification filters on one
 * tab, method filters on another. Each table handler gets a RecordChange listener that sets
 * filterChanged on edits. loadFilterToTable copies a set into the handlers and clears the flag;
 * saveTableToFilter empties the set, writes the handlers back and notifies the caller's listener.
 * Switching sets or closing with unsaved edits first asks Yes/No/Cancel through checkSave.
 * selectedIndex is a list row, and itemIndexToFilter converts it to a set.
 */
package bralazo.viewer.filter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ControlEditor;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class FilterDialog {
    private Shell shell;
    private FilterManager filterManager;

    private FilterChangeListener filterChangeListener;
    private ObjectFilterTableEditHandler objectFilterHandler;
    private ObjectUnificationFilterTableEditHandler unificationFilterHandler;
    private MethodFilterTableEditHandler methodFilterHandler;

    /**
     * Shell.open only shows the window and does not run an event loop, so this returns while the
     * dialog is still open; listener may be null.
     */
    public static void open(Shell parent, FilterManager filterManager, FilterChangeListener listener) {
        FilterDialog window = new FilterDialog(parent, filterManager, listener);
        window.shell.open();
    }

    /**
     * Set by RecordChange; cleared by loadFilterToTable and saveTableToFilter.
     */
    boolean filterChanged = false;
    /**
     * List row of the set on display, separator row included in the count; 0 matches the selection
     * made at the end of constructWindow.
     */
    int selectedIndex = 0;
    private static final String CAPTION_OBJECT_FILTER = "Filters to Hide/Delete Objects from a diagram";
    private static final String CAPTION_UNIFICATION_FILTER = "Filters to Replace Objects with an Representative Object";
    private static final String CAPTION_METHOD_FILTER = "Filters to Fold/Hide/Delete method calls in a diagram";

    private FilterDialog(Shell parent, FilterManager filterManager, FilterChangeListener listener) {
        shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE | SWT.MAX | SWT.RESIZE);
        this.filterManager = filterManager;
        this.filterChangeListener = listener;

        // The handlers are created inside constructWindow, which then loads row 0, so they exist
        // before any table is filled.
        constructWindow();
    }

    public void constructWindow() {
        shell.setText("Filter Configuration");

        ///// Layouts ///////////////////////////////////////////////////////

        // Window arrangement (filter list and filter configuration)
        shell.setLayout(new FillLayout());
        // Left pane holds the set list and right pane the tab folder; they are weighted 1:5 below.
        SashForm filtersListSplitter = new SashForm(shell, SWT.HORIZONTAL);
        Composite filtersListComposite = new Composite(filtersListSplitter, SWT.NONE);
        filtersListComposite.setLayout(new GridLayout(1, false));

        // List of filters
        Label labelList = new Label(filtersListComposite, SWT.NONE);
        labelList.setText("Filters");
        labelList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        List filtersList = new List(filtersListComposite, SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
        filtersList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        constructFiltersList(filtersList);


        // Filter editing for each selected filter
        TabFolder filtersTab = new TabFolder(filtersListSplitter, SWT.NONE);
        TabItem objectFilterTab = new TabItem(filtersTab, SWT.NONE);
        objectFilterTab.setText("Object Filters");
        Composite filterEditComposite = new Composite(filtersTab, SWT.NONE);
        filterEditComposite.setLayout(new GridLayout(1, false));
        objectFilterTab.setControl(filterEditComposite);
        TabItem methodFilterTab = new TabItem(filtersTab, SWT.NONE);
        methodFilterTab.setText("Method Filters");
        Composite methodFilterComposite = new Composite(filtersTab, SWT.NONE);
        methodFilterTab.setControl(methodFilterComposite);

        // Filter editing
        SashForm filterTypeSplitter = new SashForm(filterEditComposite, SWT.VERTICAL);
        filterTypeSplitter.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // Area for dialog buttons
        Composite filterButtonComposite = new Composite(filterEditComposite, SWT.NONE);
        filterButtonComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        // Object filter
        Composite objectFilterComposite = new Composite(filterTypeSplitter, SWT.NONE);
        Composite unificationFilterComposite = new Composite(filterTypeSplitter, SWT.NONE);

        objectFilterHandler = new ObjectFilterTableEditHandler(new RecordChange());
        // Only the object and method tables get Up/Down; the unification table is created with Add
        // and Remove only.
        createFilterEditTable(objectFilterComposite, CAPTION_OBJECT_FILTER, true, objectFilterHandler);

        // Unification filter
        unificationFilterHandler = new ObjectUnificationFilterTableEditHandler(new RecordChange());
        createFilterEditTable(unificationFilterComposite, CAPTION_UNIFICATION_FILTER, false, unificationFilterHandler);

        // Method filter
        methodFilterHandler = new MethodFilterTableEditHandler(new RecordChange());
        createFilterEditTable(methodFilterComposite, CAPTION_METHOD_FILTER, true, methodFilterHandler);




        // Dialog button
        filterButtonComposite.setLayout(new GridLayout(3, true));

        Button buttonApply = new Button(filterButtonComposite, SWT.PUSH);
        buttonApply.setText("Apply");
        buttonApply.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        buttonApply.addSelectionListener(new ApplyButtonHandler());

        Button buttonRevert = new Button(filterButtonComposite, SWT.PUSH);
        buttonRevert.setText("Revert");
        buttonRevert.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        buttonRevert.addSelectionListener(new RevertButtonHandler());

        addDummy(filterButtonComposite);


        shell.addShellListener(new ShellAdapter() {
            @Override public void shellClosed(ShellEvent e) {
                ((Shell)e.getSource()).setFocus();
                // Only unsaved edits prompt. Cancel sets doit false so the window stays open, Yes
                // saves then closes, and No closes and discards the edits.
                if (filterChanged && !checkSave()) {
                    e.doit = false;
                }
            }
        });

        ///// Operation //////////////////////////////////////////

        filtersListSplitter.setWeights(new int[] {1, 5});
        filterTypeSplitter.setWeights(new int[] {1, 1});
        shell.pack();
        filtersList.setSelection(0);
        // Row 0 is always a real set: the first local set, or otherwise the default global set,
        // since FilterManager always creates that one.
        loadFilterToTable(0);
    }

    private void constructFiltersList(final List list) {

        // The empty separator row is added only when local sets exist. With n locals, rows 0..n-1
        // are locals, row n is the separator and globals start at n+1.
        if (filterManager.getLocalFilterCount() > 0) {
            for(int i = 0; i < filterManager.getLocalFilterCount(); i++) {
                list.add(filterManager.getLocalFilterName(i));
            }
            list.add("");
        }
        for(int i = 0; i < filterManager.getGlobalFilterCount(); i++) {
            list.add(filterManager.getGlobalFilterName(i));
        }
        // Draws a line through the middle of the separator row relative to the first visible row;
        // e.g. 2 locals, topIndex 0 and 16 px rows give y = 2*16 + 8 = 40. Nothing is drawn once
        // the separator has scrolled above the view.
        list.addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                if (hasFilterSeparator()) {
                    int topIndex = list.getTopIndex();
                    int itemIndex = filterManager.getLocalFilterCount();
                    if (topIndex <= itemIndex) {
                        int y = (itemIndex - topIndex) * list.getItemHeight()
                                    + list.getItemHeight() / 2;
                        e.gc.drawLine(0, y, list.getClientArea().width, y);
                    }
                }
            }
        });
        list.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                int idx = list.getSelectionIndex();
                // Clicking the row already shown does nothing, so it never triggers a save prompt.
                if (selectedIndex == idx) {
                    return;
                }
                // checkSave saves to selectedIndex, which still names the old row here, so Yes
                // writes edits to the set being left. Cancel restores the old row and keeps the
                // edits.
                if (filterChanged && !checkSave()) {
                    list.select(selectedIndex);
                    return;
                }
                // The separator is skipped in the direction of travel. With 2 locals, moving down
                // from row 1 onto row 2 lands on row 3; moving up from 3 lands on 1. A global set
                // always follows, so idx + 1 exists.
                if (isFilterSeparatorIndex(idx)) {
                    // the separator cannot be selected; move to the neighbouring element
                    if (selectedIndex < idx) {
                        list.select(idx + 1);
                        selectedIndex = idx + 1;
                    }
                    else {
                        list.select(idx - 1);
                        selectedIndex = idx - 1;
                    }
                }
                else {
                    selectedIndex = idx;
                }
                loadFilterToTable(selectedIndex);
                // Repaints so the separator line is drawn again after the selection highlight
                // changes.
                list.redraw();
            }

            public void widgetDefaultSelected(SelectionEvent e) {
                list.redraw();
            }
        });
        // Scrolling repaints the list so the separator line follows its row.
        SelectionAdapter redrawer = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                list.redraw();
            }
        };
        list.getHorizontalBar().addSelectionListener(redrawer);
        list.getVerticalBar().addSelectionListener(redrawer);

        assert list.getItemCount() > 0;
    }

    /**
     * Maps a list row to its set. With 2 locals, rows 0 and 1 are locals and row 3 is global 3 - 2
     * - 1 = 0; with no locals, the row is the global index. The separator row itself would map to
     * global -1, so it must not be passed.
     */
    private FilterSet itemIndexToFilter(int itemIndex) {
        int localCount = filterManager.getLocalFilterCount();

        if (localCount == 0) {
            return filterManager.getGlobalFilterSet(itemIndex);
        }
        else if (localCount > itemIndex){
            return filterManager.getLocalFilter(itemIndex);
        }
        else {
            // -1 is for separator
            return filterManager.getGlobalFilterSet(itemIndex - localCount - 1);
        }
    }

    private boolean hasFilterSeparator() {
        if (filterManager.getLocalFilterCount() != 0) {
            return true;
        }
        else {
            return false;
        }
    }

    private boolean isFilterSeparatorIndex(int itemIndex) {
        if (hasFilterSeparator() &&
            filterManager.getLocalFilterCount() == itemIndex) {

            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Lays out a caption, a table with one column per handler column, a button column and a
     * TableCursor with a ControlEditor for in-place edits. The handler is given the table and
     * cursor before any event can reach it.
     */
    private void createFilterEditTable(Composite parent, String caption, boolean createUpDown, final FilterTableEditHandler handler) {

        parent.setLayout(new GridLayout(2, false));

        /***** Table Header *****/
        Label captionLabel = new Label(parent, SWT.NONE);
        captionLabel.setText(caption);
        captionLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        // Fills the second grid column beside the caption so the table starts on the next row,
        // next to the buttons.
        addDummy(parent);

        /***** Filter Table *****/
        final Table filterTable = new Table(parent, SWT.BORDER | SWT.HIDE_SELECTION);
        handler.setTable(filterTable);
        for(int i = 0; i < handler.getColumnCount(); i++) {
            TableColumn col = new TableColumn(filterTable, SWT.LEFT);
            col.setText(handler.getColumnHead(i));
            col.pack();
        }
        filterTable.setHeaderVisible(true);
        filterTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));


        /***** Table Button *****/
        Composite buttonComposite = new Composite(parent, SWT.NONE);
        buttonComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
        RowLayout layout = new RowLayout(SWT.VERTICAL);
        layout.fill = true;
        buttonComposite.setLayout(layout);
        Button buttonAdd = new Button(buttonComposite, SWT.PUSH);
        buttonAdd.setText("Add");
        buttonAdd.addSelectionListener(new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent e) {
                handler.add();
            }
        });
        final Button buttonRemove = new Button(buttonComposite, SWT.PUSH);
        buttonRemove.setText("Remove");
        buttonRemove.addSelectionListener(new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent e) {
                handler.remove();
            }
        });
        if (createUpDown) {
            final Button buttonUp = new Button(buttonComposite, SWT.PUSH);
            buttonUp.setText("Up");
            buttonUp.addSelectionListener(new SelectionAdapter() {
                @Override public void widgetSelected(SelectionEvent e) {
                    handler.up();
                }
            });
            final Button buttonDown = new Button(buttonComposite, SWT.PUSH);
            buttonDown.setText("Down");
            buttonDown.addSelectionListener(new SelectionAdapter() {
                @Override public void widgetSelected(SelectionEvent e) {
                    handler.down();
                }
            });
        }

        /***** Table Editor *****/
        final TableCursor cursor = new TableCursor(filterTable, SWT.NONE);
        handler.setCursor(cursor);
        // The editor sits on the cursor and stretches both ways, so the edit control covers the
        // whole cell.
        final ControlEditor editor = new ControlEditor(cursor);
        editor.grabHorizontal = true;
        editor.grabVertical = true;

        cursor.addMouseListener(new MouseAdapter() {
            @Override public void mouseUp(MouseEvent e) {
                handler.edit(editor, cursor);
            }
        });
        cursor.addSelectionListener(new SelectionAdapter() {

            // when the TableCursor is over the cell, select the corresponding row in the table
            @Override public void widgetSelected(SelectionEvent event) {
                // Keeps the table's row selection in step with the cursor's row.
                filterTable.setSelection(new TableItem[] {cursor.getRow()});
            }

            // when the user hits "ENTER" in the TableCursor, start editing the cell
            @Override public void widgetDefaultSelected(SelectionEvent event) {
                // Enter starts editing the same way mouse-up on the cursor does.
                handler.edit(editor, cursor);
            }
        });

        filterTable.addListener(SWT.MeasureItem, new Listener() {
            public void handleEvent(Event event) {
                // Rows are 1.5 times the font height in integer math, e.g. 14 * 3 / 2 = 21 px,
                // which gives the cell editor room.
                event.height = event.gc.getFontMetrics().getHeight() * 3 / 2;
            }
        });
    }

    /**
     * An empty label that takes one grid cell as a spacer.
     */
    private void addDummy(Composite parent) {
        Label dummy = new Label(parent, SWT.NONE);
        dummy.setLayoutData(new GridData());
    }

    /**
     * Returns false only on Cancel. Yes saves to the current selectedIndex first, and No leaves
     * the set untouched but still returns true, so the caller goes on and later reloads or closes.
     */
    public boolean checkSave() {
        MessageBox msg = new MessageBox(shell, SWT.YES | SWT.NO | SWT.CANCEL);
        msg.setMessage("Filters have been changed.  Do you save the change?");
        msg.setText("Save Filters");
        int ret = msg.open();
        if (ret == SWT.YES) {
            saveTableToFilter(selectedIndex);
        }
        else if (ret == SWT.CANCEL) {
            return false;
        }
        return true;
    }

    public void loadFilterToTable(int index) {
        FilterSet filter = itemIndexToFilter(index);

        objectFilterHandler.setFilters(filter.objectFilters());
        unificationFilterHandler.setFilters(filter.objectUnificationFilters());
        methodFilterHandler.setFilters(filter.methodFilters());

        // The flag is cleared only after all three handlers are filled, so a freshly loaded set
        // counts as unchanged.
        filterChanged = false;
    }

    public void saveTableToFilter(int index){
        FilterSet filter = itemIndexToFilter(index);

        // The set is emptied first so it ends up holding exactly what the three tables hold, each
        // handler adding its own part.
        filter.clear();

        objectFilterHandler.saveFilters(filter);
        unificationFilterHandler.saveFilters(filter);
        methodFilterHandler.saveFilters(filter);

        filterChanged = false;

        if (filterChangeListener != null) {
            filterChangeListener.changed();
        }
    }

    /**
     * Each table handler gets its own instance, and all of them write the dialog's single flag.
     */
    private class RecordChange implements FilterChangeListener {
        public void changed() {
            filterChanged = true;
        }
    }

    private class ApplyButtonHandler implements SelectionListener {
        public void widgetSelected(SelectionEvent e) {
            saveTableToFilter(selectedIndex);
        }
        /**
         * A default selection on the button saves the same way a click does.
         */
        public void widgetDefaultSelected(SelectionEvent e) {
            saveTableToFilter(selectedIndex);
        }
    }

    private class RevertButtonHandler implements SelectionListener {
        public void widgetSelected(SelectionEvent e) {
            revert();
        }
        public void widgetDefaultSelected(SelectionEvent e) {
            revert();
        }
        private void revert() {
            // With no edits the set is reloaded without asking. With edits, No keeps them, and any
            // other answer reloads, which clears the flag.
            if (filterChanged) {
                MessageBox msg = new MessageBox(shell, SWT.YES | SWT.NO);
                msg.setMessage("Filters have been changed.  Are you sure to discard changes?");
                msg.setText("Revert");
                int ret = msg.open();
                if (ret == SWT.NO) {
                    return;
                }
            }
            loadFilterToTable(selectedIndex);
        }
    }
}
