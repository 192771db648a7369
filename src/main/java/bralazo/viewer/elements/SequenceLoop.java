/*
 * A loop frame that spans sequence indices start to end and holds its LoopNode, the object it
 * belongs to and a nesting depth. Loops sort by start and then by end, so an earlier start comes
 * first and ties go to the shorter loop.
 */
package bralazo.viewer.elements;

import bralazo.calltree.LoopNode;

public class SequenceLoop implements Comparable<SequenceLoop>, ISequenceElement {
	
	LoopNode node;
	SequenceObject callParent;
	int start;
	int end;
	int depth;
	
	public SequenceLoop(LoopNode node, int start, int end, SequenceObject callParent, int depth) {
		this.node = node;
		this.start = start;
		this.end = end;
		this.callParent = callParent;
		this.depth = depth;
	}
	
	public LoopNode getNode() {
		return this.node;
	}
	
	public int getStart() {
		return this.start;
	}
	
	public int getEnd() {
		return this.end;
	}
	
	public int getDepth() {
		return this.depth;
	}

	public SequenceObject getParentObject() {
		return this.callParent;
	}
	
	public int compareTo(SequenceLoop o) {
		if(o instanceof SequenceLoop) {
			int first = this.start - o.getStart();
			if(first != 0) {
				return first;
			}
			return this.end - o.getEnd();
		} 
		else {
			throw new ClassCastException();
		}
	}

}
