/*
 * Groups child nodes into a block whose call count and indexed call lookup are flattened over its
 * children, so the block acts as the sequence of calls beneath it. extractSubtree copies its
 * contents into a new tree that keeps this tree's name.
 */
package bralazo.calltree;

import java.util.Iterator;

/**
 * This class represents a block of nodes such as a group of recursive calls.
 */
public class BlockNode extends Node 
{
	private String blockName ="";

	public BlockNode(CallTree callTree) {
		super(callTree);
	}
	public void setBlockName(String name) {
		blockName = name;
	}
	public String getBlockName(){
		return blockName;
	}
	public int getCallNodeNum() {
		int result=0;
		for (Iterator<Node> it = getChildren().iterator();it.hasNext();)
			result+=it.next().getCallNodeNum();
		return result;
	}
	/**
	 * Keeps a running count of the calls before each child. With children holding 2 and 3 calls
	 * and i=3, the first fails 0+2>3 and sets num=2; the second passes 2+3>3 and is asked for
	 * index 1.
	 */
	public CallNode getCallNode(int i) {
		int num =0;
		for (Iterator<Node> it = getChildren().iterator();it.hasNext();){
			Node node = it.next();
			if (num+node.getCallNodeNum()>i)
				return node.getCallNode(i-num);
			num+=node.getCallNodeNum();
		}
		throw new IndexOutOfBoundsException();
	}
	public Node getNewInstance() {
		return new BlockNode(getCallTree());
	}
	public CallTree extractSubtree() {
		CallTree call = new CallTree();
		for (Node n : getAllChildren()){
			call.getTopNodeList().add(n.cloneForNewTree(call));
		}
		call.setName(getCallTree().getName());
		return call;
	}
}
