package bralazo.calltree;

import java.util.ArrayList;

/**
 * The children list of a Node, or the top list of a CallTree when its parent is null.
 * It does not notify changes: callers fire CallTree.fireDataChange() themselves.
 */
public class NodeList extends ArrayList<Node>
{
	private Node parent;
	private CallTree tree;

	public NodeList(Node parent, CallTree tree) {
		this.parent = parent;
		this.tree = tree;
	}
	/**
	 * returns CallTreeIterator of this list.
	 */
	public CallTreeIterator nodeIterator() {
		return new CallTreeIterator(parent, this);
	}
	public CallTree getCallTree() {
		return tree;
	}
	/**
	 * sets the tree of this list and of all its nodes.
	 */
	public void setCallTree(CallTree tree) {
		this.tree = tree;
		// Each node gets the new tree as well, so the list and the nodes in it never point at
		// different trees.
		for (Node node : this) {
			node.setCallTree(tree);
		}
	}
}
