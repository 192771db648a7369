/*
 * A block that marks a recursive call, tagged with the method name of its first sequence and
 * anchored start to start.
 */
package bralazo.viewer.elements;

/**
 * Recursive call.
 */
public class RecursiveCallBlock extends SequenceBlock {
	
	public RecursiveCallBlock(int depth, SequenceObject parent) {
		super(depth, parent);
	}

	public String getTag() {
		// An empty list gives the bare tag.
		if (getSequenceList().isEmpty()) {
			return "Recursive";
		} else {
			return "Recursive:" + getSequenceList().get(0).getNode().getMethodName();
		}
	}
	
	public int getType() {
		return SequenceBlock.START_TO_START;
	}
	

}
