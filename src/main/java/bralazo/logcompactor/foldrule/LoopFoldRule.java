/*
 * Base for rules that test whether two node lists repeat one loop body, build the representative
 * list for such a pair and create the loop node, using the comparator each rule is given.
 */
package bralazo.logcompactor.foldrule;

import bralazo.calltree.CallTree;
import bralazo.calltree.LoopNode;
import bralazo.calltree.Node;

import java.util.List;

public abstract class LoopFoldRule {
	static boolean makeRepresent = true;
	private NodeTreeComparator comp = null;
	public NodeTreeComparator getComparator()
	{
		return comp;
	}
	public LoopFoldRule(NodeTreeComparator comp){
		this.comp = comp;
	}
	abstract public LoopNode makeNewLoop(CallTree tree);
	abstract public boolean checkLoop(List<Node> list1, List<Node> list2);
	abstract public List<Node> makeRepresentList(List<Node> list1, List<Node> list2);
}
