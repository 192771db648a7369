/*
 * Tracks which diagram elements are selected, in four separate sets for objects, call sequences,
 * activation boxes and loops, and notifies every registered listener after each selecting or
 * clearing call. A single-element selection empties all four sets first, while object selection
 * with shift or ctrl edits only the object set and leaves the others as they are.
 */
package bralazo.viewer;

import bralazo.util.SelectionChangeListener;
import bralazo.viewer.elements.Called;
import bralazo.viewer.elements.ISequenceElement;
import bralazo.viewer.elements.Sequence;
import bralazo.viewer.elements.SequenceLoop;
import bralazo.viewer.elements.SequenceObject;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The selection of a diagram: objects by their 1-based index, sequences by the index of their
 * call, activation boxes and loops. Listeners are told after each change.
 */
public class SequenceSelectionModel {

	private SequenceDiagramModel model;

	private List<SelectionChangeListener> listeners = new LinkedList<SelectionChangeListener>();

	/**
	 * A TreeSet keeps the indices sorted, so getSelectedObjects returns them in ascending order.
	 */
	private TreeSet<Integer> selectedObjects = new TreeSet<Integer>();

	private Set<Integer> selectedSequences = new HashSet<Integer>();

	private Set<Called> selectedCalled = new HashSet<Called>();

	private Set<SequenceLoop> selectedLoops = new HashSet<SequenceLoop>();

	public SequenceSelectionModel(SequenceDiagramModel model) {
		this.model = model;
	}

	public void addSelectionListener(SelectionChangeListener listener) {
		listeners.add(listener);
	}

	public boolean isSelectedObject(int index) {
		return selectedObjects.contains(index);
	}

	public boolean isSelectedCalled(Called called) {
		return selectedCalled.contains(called);
	}

	public boolean isSelectedSequence(int index) {
		return selectedSequences.contains(index);
	}

	/**
	 * Returns the backing set itself, so changes made through it alter the selection without
	 * notifying listeners; the same holds for the two getters below.
	 */
	public Set<SequenceLoop> getSelectedLoops() {
		return selectedLoops;
	}

	public Set<Integer> getSelectedSequenceIndex() {
		return selectedSequences;
	}

	public Set<Called> getSelectedCalled() {
		return selectedCalled;
	}

	public int[] getSelectedObjects() {
		int[] result = new int[selectedObjects.size()];
		int i = 0;
		for (Integer index : selectedObjects) {
			result[i++] = index;
		}
		return result;
	}

	/**
	 * Replaces the selection with the element. A return is selected through its call.
	 */
	public void selectElement(ISequenceElement e) {
		// Any previous selection of any kind is dropped, so exactly one element, or none for an
		// unmatched type, is selected afterwards.
		clear();
		if (e instanceof Sequence) {
			Sequence sequence = (Sequence) e;
			// Both kinds of return are stored under the index of their paired call, so
			// isSelectedSequence is true for the call's index and false for the return's own
			// index.
			if (sequence.getType() == Sequence.RETURN || sequence.getType() == Sequence.RETURN_EXCEPTION) {
				sequence = sequence.getPairSequence();
			}
			selectedSequences.add(sequence.getIndex());
		} else if (e instanceof Called) {
			selectedCalled.add((Called) e);
		} else if (e instanceof SequenceLoop) {
			selectedLoops.add((SequenceLoop) e);
		} else if (e instanceof SequenceObject) {
			selectedObjects.add(((SequenceObject) e).getIndex());
		}
		fireSelectionChanged();
	}

	/**
	 * shift adds the object to the selected objects, ctrl toggles it, and neither replaces the
	 * selection with it.
	 */
	public void selectObject(int index, boolean shift, boolean ctrl) {
		if (ctrl) {
			// remove reports whether the index was present, so one lookup both tests and toggles:
			// with {2,5} selected, ctrl on 5 gives {2} and ctrl on 3 gives {2,3}.
			if (!selectedObjects.remove(index)) {
				selectedObjects.add(index);
			}
		} else if (shift) {
			selectedObjects.add(index);
		} else {
			// A plain click also empties the sequence, activation and loop sets, whereas shift and
			// ctrl keep them.
			clear();
			selectedObjects.add(index);
		}
		fireSelectionChanged();
	}

	public void clearAllSelection() {
		clear();
		fireSelectionChanged();
	}

	private void clear() {
		selectedObjects.clear();
		selectedSequences.clear();
		selectedCalled.clear();
		selectedLoops.clear();
	}

	/**
	 * Listeners are notified even when the call left the selection unchanged, for example shift on
	 * an index that is already selected.
	 */
	private void fireSelectionChanged() {
		for (SelectionChangeListener listener : listeners) {
			listener.selectionChanged();
		}
	}
}
