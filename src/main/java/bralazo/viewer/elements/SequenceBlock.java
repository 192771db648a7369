/*
 * Abstract base for a framed block in the diagram that holds its nesting depth, the owning
 * SequenceObject, the sequences inside it and a start and end index. Subclasses supply the tag
 * text and the anchoring type, START_TO_START or END_TO_START.
 */
package bralazo.viewer.elements;

import bralazo.calltree.BlockNode;

import java.util.ArrayList;
import java.util.List;

public abstract class SequenceBlock implements ISequenceElement {

	public static final int START_TO_START = 1;
	public static final int END_TO_START = 2;

	private int startIndex;
	private int endIndex;
	private int blockDepth;
	/**
	 * Starts as an empty list, so getSequenceList returns a list even if setSequenceList is never
	 * called.
	 */
	private List<Sequence> sequenceList = new ArrayList<Sequence>();
	private BlockNode blockNode = null;
	private SequenceObject parent = null;

	public SequenceBlock(int depth, SequenceObject parent) {
		this.blockDepth = depth;
		this.parent = parent;
	}

	public abstract String getTag();
	public abstract int getType();
	
	public void setSequenceList(List<Sequence> list) {
		this.sequenceList = list;
	}
	
	public List<Sequence> getSequenceList() {
		return this.sequenceList;
	}
		
	public void setBlockNode(BlockNode node) {
		blockNode = node;
	}

	public BlockNode getBlockNode() {
		return blockNode;
	}
	
	public void setStartIndex(int i) {
		startIndex = i;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void setEndIndex(int i) {
		endIndex = i;
	}

	public int getEndIndex() {
		return endIndex;
	}

	public int getBlockDepth() {
		return blockDepth;
	}

	public SequenceObject getParentObject() {
		return parent;
	}

	public int getParentObjectIndex() {
		// A block with no parent object reports index 0.
		if(getParentObject() == null) {
			return 0;
		}
		else {
			return getParentObject().getIndex();
		}
	}


}
