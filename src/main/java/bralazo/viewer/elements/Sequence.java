/*
 * Represents one arrow in the sequence diagram, a call, return or related kind, from a start
 * SequenceObject to an end SequenceObject for one CallNode. The constructor copies each endpoint's
 * current call depth, so it must be built at the point in the trace that the arrow describes. A
 * call and its return are linked as a pair, and getCallLabel builds the text drawn on the arrow.
 */
package bralazo.viewer.elements;

import bralazo.calltree.CallNode;

import java.util.List;

public class Sequence implements ISequenceElement {
	
	/**
	 * Kinds held in type; this class only stores and returns them.
	 */
	public static final int CALL = 0;
	public static final int RETURN = 1;
	public static final int NULL = 2;
	public static final int BLOCK = 3;
	public static final int RETURN_BLOCK = 4;
	public static final int RETURN_EXCEPTION = 5;
	public static final int RETURN_BLOCK_EXCEPTION = 6;
	
	private SequenceObject start;
	private SequenceObject end;
	private Sequence pair = null;
	private CallNode node;
	private int type;
	/**
	 * Copied from the endpoints at construction, so later calls or returns on those objects do not
	 * change them. Each stays 0 when its endpoint is null.
	 */
	private int startLevel;
	private int endLevel;
	private int index;
	private boolean isBranch = false;
	
	private List<Sequence> indirectCalls = null;

	public Sequence(CallNode node, SequenceObject start, SequenceObject end, int type, int index) {
		this.start = start;
		this.end = end;
		this.node = node;
		this.type = type;
		if(start != null) {
			startLevel = start.getLevel();
		}
		if(end != null) {
			endLevel = end.getLevel();
		}
		this.index = index;
	}

	public SequenceObject getStart() {
		return start;
	}

	public SequenceObject getEnd() {
		return end;
	}
	
	public int getIndex() { 
		return index;
	}

	/**
	 * Links both ways, so a call and its matching return point at each other. pair must not be
	 * null.
	 */
	public void setPairSequence(Sequence pair) {
		this.pair = pair;
		pair.pair = this;
	}
	
	public Sequence getPairSequence() {
		return pair;
	}

	/**
	 * A null endpoint reports index 0, the same as the first object.
	 */
	public int getStartIndex() {
		if(getStart() == null) {
			return 0;
		}
		return getStart().getIndex();
	}

	public int getEndIndex() {
		if(getEnd() == null) {
			return 0;
		}
		return getEnd().getIndex();
	}

	public CallNode getNode() {
		return node;
	}

	public int getType() {
		return type;
	}

	public int getStartLevel() {
		return startLevel;
	}

	public int getEndLevel() {
		return endLevel;
	}

	public void setBranch(boolean bool) {
		isBranch = bool;
	}

	public boolean isBranch() {
		return isBranch;
	}

	public void setRecursive(boolean bool) {
	}

	public void setIndirectSequence(List<Sequence> indirect) {
		indirectCalls = indirect;
	}

	public boolean isIndirect() {
		// A null list and an empty list both count as not indirect.
		if(indirectCalls == null || indirectCalls.size() <= 0) {
			return false;
		}
		else {
			return true;
		}
	}

	private static final String BRANCH_MARK = "? ";
	/**
	 * Above this many ids, the label shows a count such as (4 objects) instead of id ranges.
	 */
	private static final int SHORT_ID_LIST_SIZE = 3;
	/**
	 * Longer class names are cut to 36 characters plus ..., giving 39 in all.
	 */
	private static final int SHORT_CLASS_NAME_LENGTH = 40;

	public String getCallLabel() {
		StringBuilder buffer = new StringBuilder();

		buffer.append(getNode().getCallIndex());
		buffer.append(": ");

		// When start and end are the same object, only the index and method appear, as in 7:
		// run(). Otherwise the label reads like 7: Foo[1] -> Bar[2].run(int,String), with the id
		// labels printed in List form.
		if(getStart() != getEnd()) {
			if(getStart() != null) {
				String className = getStart().getClassName();
				if(className.length() > SHORT_CLASS_NAME_LENGTH) {
					className = className.substring(0, SHORT_CLASS_NAME_LENGTH - 4) + "...";
				}
				buffer.append(className);
				if(getStart().isStaticObject() == false) {
					if(getStart().getIdList().length > SHORT_ID_LIST_SIZE) {
						buffer.append(getStart().getObjectCountString());
					}
					else {
						buffer.append(getStart().getObjectIDLabels());
					}
				}
			}
			if(getEnd() != null) {
				buffer.append(" -> ");
				String className = getEnd().getClassName();
				if(className.length() > SHORT_CLASS_NAME_LENGTH) {
					className = className.substring(0, SHORT_CLASS_NAME_LENGTH - 4) + "...";
				}
				buffer.append(className);
				if(getEnd().isStaticObject() == false) {
					if(getEnd().getIdList().length > SHORT_ID_LIST_SIZE) {
						buffer.append(getEnd().getObjectCountString());
					}else {
						buffer.append(getEnd().getObjectIDLabels());
					}
				}
				buffer.append(".");
			}
		}
		buffer.append(getNode().getMethodName());

		buffer.append("(");
		String[] args = getNode().getSimpleArgumentTypeNames();
		int j = 0;
		if(args != null) {
            for(j = 0; j < args.length; j++) {
				buffer.append(args[j] + ",");
			}
			// Remove the trailing comma. With no arguments j stays 0 and nothing is removed.
			if(j > 0) {
				buffer.deleteCharAt(buffer.length() -1);
			}
		}
		buffer.append(")");

		if(isBranch()) {
			// The mark goes in front of everything, including the call index.
			buffer.insert(0, BRANCH_MARK);
		}
		return buffer.toString();
	}

}
