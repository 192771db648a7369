/*
 * Method-call filter that adds a method-name condition and a timestamp condition to the package,
 * class and object conditions inherited from AbstractFilter. It also carries the action (show,
 * fold, hide, delete) that is returned on a match. FilterSet.applyMethodFilters tries filters in
 * list order and uses the first matching filter's visible state.
 */
package bralazo.viewer.filter;

import bralazo.viewer.elements.Sequence;

public class MethodFilter extends AbstractFilter {
	/**
	 * These values double as indexes into MethodFilterTableEditHandler's type names, so 0 is
	 * "Show" and 3 is "Delete"; TYPE_SHOW is also FilterSet's result when nothing matches.
	 */
	public static final int TYPE_SHOW   = 0;

	public static final int TYPE_FOLD   = 1;

	public static final int TYPE_HIDE   = 2;

	public static final int TYPE_DELETE = 3;
	
	
	/**
	 * One field serves as both the table's type index and the visible state.
	 */
	private int type;
	private String methodCondition;
	private String timestampCondition;

	private StringMatcher methodMatcher;
	private TimestampMatcher timestampMatcher;
	
	public MethodFilter() {
		super();
		
		setMethodCondition("");
		setTimestampCondition("");
	}

	/**
	 * Each setter rebuilds its matcher so the matcher always agrees with the stored string; the
	 * constructor calls both setters with "", so neither matcher is ever null.
	 */
	public void setMethodCondition(String methodCondition) {
		this.methodCondition = methodCondition;
		methodMatcher = new StringMatcher(methodCondition);
	}

	public String getMethodCondition() {
		return methodCondition;
	}

	public void setTimestampCondition(String timestampCondition) {
		this.timestampCondition = timestampCondition.trim();
		timestampMatcher = new TimestampMatcher(this.timestampCondition);
	}

	public String getTimestampCondition() {
		return timestampCondition;
	}

	public boolean matchTimestamp(int timestamp) {
		return timestampMatcher.match(timestamp);
	}

	public int getTypeIndex() {
		return getVisibleState();
	}
	
	public void setTypeIndex(int value) {
		setVisibleState(value);
	}
	
	public int getVisibleState() {
		return type;
	}

	public void setVisibleState(int value) {
		type = value;
	}

	public boolean matchMethod(String methodName) {
		return methodMatcher.match(methodName);
	}

	public boolean match(Sequence seq) {
		// A filter whose conditions are all empty matches nothing rather than everything.
		if (!hasCondition()) return false;
		// Only calls are matched.
		if (seq.getType() != Sequence.CALL) return false;

		// The timestamp condition is checked against the node's call index, and the object IDs are
		// taken from the sequence's end, not its start.
		if (
				matchTimestamp(seq.getNode().getCallIndex()) &&
				matchPackage(seq.getNode().getMethod().getBelongClass().getNameSpace()) &&
				matchClass(seq.getNode().getMethod().getBelongClass().getName()) &&
				matchObject(seq.getEnd().getIdList()) &&
				matchMethod(seq.getNode().getMethod().getName())
			) {
			return true;
		}

		return false;
	}

	public MethodFilter copy() {
		MethodFilter clone = new MethodFilter();
		
        copyAttributesTo(clone);
		
        clone.setMethodCondition(getMethodCondition());
        clone.setTimestampCondition(getTimestampCondition());
		
		return clone;
	}

	protected boolean hasCondition() {
		if (super.hasCondition() || methodCondition.length() != 0 || timestampCondition.length() != 0) {
			return true;
		} else {
			return false;
		}
	}


}
