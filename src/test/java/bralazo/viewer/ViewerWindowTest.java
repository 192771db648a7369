/*
 * Each test opens a ViewerWindow on a two-thread log, drives it through its menu bar and search
 * methods, and checks the tab folder and the model of the current view. select imitates a menu
 * click: it sends Show to the submenu, flips the first matching item's selection and then sends
 * Selection, failing the test if no item matches. Every model() read goes through currentView, so
 * after a tab is added or closed it reads whichever tab is then selected.
 */
package bralazo.viewer;

import bralazo.calltree.CallNode;
import bralazo.viewer.elements.Sequence;

import java.io.File;

import junit.framework.TestCase;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * The viewer's features, run through its menus on a small two-thread log.
 */
public class ViewerWindowTest extends TestCase {
	/**
	 * Relative paths resolve against the working directory, so the tests must run from the project
	 * root.
	 */
	private static final String LOG = new File("src/test/resources/viewer/two-threads.log").getAbsolutePath();
	private static final String THREADS = new File("src/test/resources/viewer/two-threads.threads").getAbsolutePath();

	private ViewerWindow window;

	/**
	 * A fresh window per test keeps menu toggles and extra tabs from carrying over; tearDown
	 * disposes its shell.
	 */
	protected void setUp() {
		window = new ViewerWindow(Display.getDefault(), ViewerWindow.parseLogFileName(LOG));
	}

	protected void tearDown() {
		window.getShell().dispose();
	}

	private void select(String menu, String item) {
		for (MenuItem top : window.getShell().getMenuBar().getItems()) {
			if (top.getText().equals(menu)) {
				Menu sub = top.getMenu();
				// Show is sent before the items are read, as when a user opens the menu.
				sub.notifyListeners(SWT.Show, new Event());
				for (MenuItem candidate : sub.getItems()) {
					// Matching is by prefix and the first hit wins, so a short item name must not
					// also start an earlier item.
					if (candidate.getText().startsWith(item)) {
						// Flipping the selection before Selection lets check items report their
						// new state, so calling select twice on one toggles it back.
						candidate.setSelection(!candidate.getSelection());
						candidate.notifyListeners(SWT.Selection, new Event());
						return;
					}
				}
			}
		}
		fail(menu + " > " + item);
	}

	private CTabFolder folder() {
		// The tab folder must stay the shell's first child.
		return (CTabFolder) window.getShell().getChildren()[0];
	}

	private SequenceDiagramModel model() {
		return window.currentView().model;
	}

	/**
	 * Returns the index of the first CALL sequence with that method name, or -1 if there is none.
	 */
	private int indexOfCall(String method) {
		for (int i = 0; i < model().getSequenceNum(); i++) {
			Sequence sequence = model().getSequence(i);
			if (sequence.getType() == Sequence.CALL && sequence.getNode().getMethodName().equals(method)) {
				return i;
			}
		}
		return -1;
	}

	public void testOneTabPerThreadInThreadOrder() {
		assertEquals(2, folder().getItemCount());
		assertEquals("main", folder().getItem(0).getText());
		assertEquals("worker", folder().getItem(1).getText());
		assertEquals(0, folder().getSelectionIndex());
		// If "check" were missing, -1 + 1 would wrongly test sequence 0.
		assertEquals(Sequence.RETURN_EXCEPTION, model().getSequence(indexOfCall("check") + 1).getType());
	}

	public void testByteRangeWithThreadFile() {
		window.getShell().dispose();
		// With a byte range and a thread file appended after '*' separators, only the worker tab
		// opens, and its run call becomes sequence 0.
		window = new ViewerWindow(Display.getDefault(), ViewerWindow.parseLogFileName(LOG + "*573*653*" + THREADS));
		assertEquals(1, folder().getItemCount());
		assertEquals("worker", folder().getItem(0).getText());
		assertEquals(0, indexOfCall("run"));
		assertEquals(1, indexOfCall("add"));
	}

	public void testCompactionAndClear() {
		// The count before compaction lets the test confirm that Clear restores it exactly.
		int sequences = model().getSequenceNum();
		select("Compaction", "Simple Loop");
		assertEquals(1, model().getLoopNum());
		assertTrue(model().getSequenceNum() < sequences);
		select("Compaction", "Clear");
		assertEquals(0, model().getLoopNum());
		assertEquals(sequences, model().getSequenceNum());
		select("Compaction", "Recursive");
		assertTrue(model().getSequenceNum() < sequences);
	}

	public void testHideInternalCallsToggles() {
		int sequences = model().getSequenceNum();
		select("Filter", "Hide Internal");
		assertTrue(model().getFilters().getHideInternalCall());
		assertTrue(model().getSequenceNum() < sequences);
		select("Filter", "Hide Internal");
		assertEquals(sequences, model().getSequenceNum());
	}

	public void testDominatorUnificationToggles() {
		select("Filter", "Dominator");
		assertNotNull(model().getFilters().getDominanceFilter());
		select("Filter", "Dominator");
		assertNull(model().getFilters().getDominanceFilter());
	}

	public void testHideSelectedObject() {
		int objects = model().getMaxObjectIndex();
		// Hiding object 3 shifts later objects down by one, so Cart moves into index 3.
		assertEquals("Item", model().getObject(3).getClassName());
		window.currentView().drawer.selectObjectByIndex(3);
		select("Filter", "Hide Selected");
		assertEquals(objects - 1, model().getMaxObjectIndex());
		assertEquals("Cart", model().getObject(3).getClassName());
	}

	public void testSearchCallForwardAndBackward() {
		window.searchCall("add", false, true);
		int first = window.currentView().sequencePosition;
		assertEquals("add", model().getSequence(first).getNode().getMethodName());
		window.searchCall("a.d", true, true);
		int second = window.currentView().sequencePosition;
		assertTrue(second > first);
		// Searching back from the second match lands on the first one again.
		window.searchCall("add", false, false);
		assertEquals(first, window.currentView().sequencePosition);
		window.searchReturn("IllegalState", false, true);
		assertEquals(Sequence.RETURN_EXCEPTION, model().getSequence(window.currentView().sequencePosition).getType());
		window.searchObject("Cart", false, true);
		assertEquals("Cart", model().getObject(window.currentView().objectPosition).getClassName());
	}

	public void testExtractAndCloseTab() {
		window.currentView().drawer.selectSequenceByIndex(indexOfCall("run"));
		select("Extract", "Extract");
		// Extract opens a third tab, selects it at index 2, and roots its call tree at the
		// selected run call.
		assertEquals(3, folder().getItemCount());
		assertEquals(2, folder().getSelectionIndex());
		assertEquals("run", ((CallNode) model().getCallTree().getTopNodeList().get(0)).getMethodName());
		select("File", "Close Tab");
		assertEquals(2, folder().getItemCount());
	}
}
