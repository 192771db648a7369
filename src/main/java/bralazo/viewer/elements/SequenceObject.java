/*
 * Models one lifeline in the sequence diagram, an object or a group of objects keyed by integer
 * ids, with a NameSet for its class names. As the trace is replayed, call pushes a start index and
 * ret pops it to record a Called span, so the stack depth gives the current activation level.
 * Several objects can be merged into one unified lifeline that combines their ids, names and
 * visibility. The sorted id array and the id labels are cached, and updated clears both whenever
 * ids change.
 */
package bralazo.viewer.elements;

import gnu.trove.TIntHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

public class SequenceObject implements ISequenceElement {
	
	public final static int STATE_VISIBLE = 0;
	public final static int STATE_HIDDEN = 1;
	public final static int STATE_DELETED = 2;

	/**
	 * Holds one of the STATE constants. A lower value is more visible, and merge relies on that
	 * order.
	 */
	private int state;

	private int index;

	/**
	 * Sequence indices where the object was made and where it was last used; isVisible and
	 * isActive compare against them.
	 */
	private int madeIndex;
	private int lastUsedIndex;

	private int appearanceNum;

	private NameSet className;

	/**
	 * A lone id of 0 is treated as the class-level object and labelled <CLASS>.
	 */
	private TIntHashSet ids = new TIntHashSet();

	/**
	 * Sorted copy of ids, rebuilt by getIdList and cleared by updated.
	 */
	private int[] idarray = null;

	/**
	 * Finished call spans, appended by ret in the order the calls return.
	 */
	private List<Called> calledList = new ArrayList<Called>();

	// start indices of calls that have not returned yet
	private final Stack<Integer> callStack = new Stack<Integer>();
	/**
	 * Receives both the incoming call and its return, in trace order.
	 */
	private final List<Sequence> calledSequences = new LinkedList<Sequence>();
	private final List<Sequence> callSequences = new LinkedList<Sequence>();

	/**
	 * Objects merged into this one; null until the first merge.
	 */
	private List<SequenceObject> children = null;

	public SequenceObject() {
		state = STATE_VISIBLE;
		className = new NameSet();
	}

	public SequenceObject(String signature, Set<Integer> ids) {
		this();

		addClassName(signature);
		addIds(ids);
	}

	public final void addClassName(String signature) {
		// Splits at the last dot, so test.long.package.Class gives namespace test.long.package and
		// name Class. A signature with no dot gets an empty namespace.
		int idx = signature.lastIndexOf('.');
		if (idx >= 0) {
			String pkg = signature.substring(0, idx);
			String klass = signature.substring(idx + 1, signature.length());
			className.addName(pkg, klass);
		}
		else {
			className.addName("", signature);
		}
	}

	public void setIndex(int index) {
		this.index = index;
	}

	private void updated() {
		this.idarray = null;
		this.label = null;
	}

	public int getIndex() {
		return index;
	}

	public void addId(int i) {
		ids.add(i);
		updated();
	}

	public void addId(Integer i) {
		ids.add(i);
		updated();
	}

	public void addIds(int[] ids) {
		this.ids.addAll(ids);
		updated();
	}

	public final void addIds(Set<Integer> ids) {
		for(Integer i : ids) {
			this.ids.add(i);
		}
		updated();
	}

	private static final Integer ZERO = new Integer(0);
	public static final String CLASS_OBJECT_LABEL = "<CLASS>";

	public boolean isStaticObject() {
		// Elements of getIdList are ints, so ZERO is unboxed and compared by value. Only a single
		// id of 0 is static, so ids {0, 1} contain it but are not static.
		if(getIdList().length == 1 && getIdList()[0] == ZERO) {
			return true;
		}
		else {
			return false;
		}
	}

	public boolean containsStaticObject() {
		// Ids are sorted ascending, so among non-negative ids a 0 can only be first.
		if(getIdList()[0] == ZERO) {
			return true;
		}
		else {
			return false;
		}
	}

	public int[] getIdList() {
		if (idarray == null) {
			// TIntHashSet gives no order, hence the sort.
			idarray = ids.toArray();
			Arrays.sort(idarray);
		}
		return idarray;
	}

	public String getClassName() {
		return className.getClassName();
	}

	public String getNameSpace() {
		return className.getNamespace();
	}

	public void call(Sequence seq, int start) {
		// Pushes the start index for ret to pop, so calls and returns must arrive in nested order.
		callStack.push(new Integer(start));
		calledSequences.add(seq);
	}

	public void ret(Sequence seq, int end) {
		Integer start = callStack.pop();
		// The depth is taken after the pop, so an outermost call gets level 0. The call side comes
		// from seq's pair, which must already be linked. A ret with no earlier call throws
		// EmptyStackException.
		calledList.add(new Called(this, seq.getPairSequence(), seq, start.intValue(), end, callStack.size()));
		calledSequences.add(seq);
	}

	public void addCallSequence(Sequence seq) {
		callSequences.add(seq);
	}

	public int getCalledNum() {
		return calledList.size();
	}

	public Called getCalled(int index) {
		return calledList.get(index);
	}

	public int getLevel() {
		return callStack.size();
	}

	public void make(int index) {
		madeIndex = index;
	}

	public int getMadeIndex() {
		return madeIndex;
	}

	public void used(int index) {
		lastUsedIndex = index;
	}

	public int getLastUsedIndex() {
		return lastUsedIndex;
	}

	public int getAppearanceNum() {
		return appearanceNum;
	}

	public boolean isVisible(int index) {
		// Only the upper bound is checked, so any index at or before lastUsedIndex counts as
		// visible.
		if (index > lastUsedIndex) {
			return false;
		}
		else {
			return true;
		}
	}

	public boolean isActive(int start, int end) {
		// Active when made or last used inside start..end, or when its lifetime covers the whole
		// range. Example: made at 2 and last used at 10, the range 4..6 is active through the
		// second test, but 11..12 is not.
		if ((start <= madeIndex && madeIndex <= end) || (start <= lastUsedIndex && lastUsedIndex <= end)) {
			return true;
		}
		else if (madeIndex < start && end < lastUsedIndex) {
			return true;
		}
		else {
			return false;
		}
	}

	public void setAppearanceIndex(int i) {
        // Also overwrites index, which setIndex sets on its own.
        appearanceNum = i;
        index = i;
    }

	public void setVisibleState(int state) {
		this.state = state;
	}

	public boolean isHidden() {
		if (state == STATE_HIDDEN) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isDeleted() {
		if (state == STATE_DELETED) {
			return true;
		} else {
			return false;
		}
	}
	
	public void merge(SequenceObject another) {
		if (children == null) {
			children = new ArrayList<SequenceObject>();
		}
		children.add(another);
		// The member's ids and names are folded into this object, and the member itself is kept in
		// children.
		addIds(another.getIdList());
		className.merge(another.className);
		if (state > another.state) {
			state = another.state; // hide or delete only if all children are hidden or deleted
		}
	}

	public boolean isUnified() {
		if (children == null || children.size() < 1) {
			return false;
		} else {
			return true;
		}
	}
	
	public List<SequenceObject> getUnifiedObjects() {
		return children;
	}

	public String getObjectCountString() {
		// Example: five ids give (5 objects).
		return new StringBuilder("(").append(Integer.toString(getIdList().length)).append(" objects)").toString();
	}

	private List<String> label;
	
	public List<String> getObjectIDLabels() {
		if(label == null) {
			label = new ArrayList<String>();
			int[] idlist = this.getIdList();
			// Consecutive ids collapse into ranges, so {1, 2, 3, 7, 9, 10} gives 1-3, 7 and 9-10.
			if(idlist.length != 1) {
				Arrays.sort(idlist);
				int start = idlist[0];
				int last = start;

				for(int i = 1; i < idlist.length; i ++) {
					if(last + 1 == idlist[i]) {
						last = idlist[i];
						continue;
					}
					else {
						label.add(createLabel(start, last));
						start = idlist[i];
						last = idlist[i];
					}
				}
				label.add(createLabel(start, last));
			}
			else {
				// A lone id of 0 is the class object.
				if(idlist[0] == 0) {
					label.add(CLASS_OBJECT_LABEL);
				}
				else {
					label.add(Integer.toString(idlist[0]));
				}
			}
		}
		return label;
	}

	private String createLabel(int start, int last) {
		if(start == last) {
			return Integer.toString(start);
		}
		else {
			return Integer.toString(start) + "-" + Integer.toString(last);
		}
	}
}
