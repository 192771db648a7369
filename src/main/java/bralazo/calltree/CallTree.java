package bralazo.calltree;

import bralazo.util.DataChangeListener;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * CallTree holds a tree which is given a name.
 * CallTree returns NodeList object when you invoke getTopNodeList().
 * <br>
 * When some data of the tree is changed, registered DataChangeListeners are notified
 * by fireDataChange(). UI elements should add/remove their listeners.
 */
public class CallTree
{
	private NodeList topNodeList;
	private List<DataChangeListener> dataChangeListeners;
	private String name;
	protected CallTree() {
		topNodeList = new NodeList(null,this);
		dataChangeListeners = new LinkedList<DataChangeListener>();
	}
	
	public void addDataChangeListener(DataChangeListener listener) {
		dataChangeListeners.add(listener);
	}
	public void removeDataChangeListener(DataChangeListener listener){
		dataChangeListeners.remove(listener);
	}
	/**
	 * you should call this method after operating for structures.(ex. pruning,filtering,unfiltering and so on..)
	 *
	 */
	public void fireDataChange(){
		for (Iterator<DataChangeListener> it = dataChangeListeners.iterator();it.hasNext();){
			DataChangeListener listener = it.next();
			listener.dataChanged();
		}
	}
	/**
	 * return topNodeList of this Tree
	 * @return NodeList
	 */
	public NodeList getTopNodeList() {
		return topNodeList;
	}
	/**
	 * clear compressed informations.(ex.TopRecursive block,LoopNode and so on)
	 *
	 */
	public void clearCompressedInformations(){
		NodeList topNodeList = getTopNodeList();
		clearCompressedInformations_i(topNodeList);
		fireDataChange();
	}
	public void clearCompressedInformations(NodeList nodes){
		clearCompressedInformations_i(nodes);
		fireDataChange();
	}
	/**
	 * Replaces compressed nodes in place through the iterator so parent links are kept: a
	 * recursive block becomes its hidden child, a loop expands back into its hidden children at
	 * its position. Calls whose children are hidden are cleared below too.
	 */
	private void clearCompressedInformations_i(NodeList nodes){
		CallTreeIterator it = nodes.nodeIterator();
		while(it.hasNext()){
			Node node = it.nextNode();
			if (node instanceof TopRecursiveBlockNode){
				Node resetNode = ((TopRecursiveBlockNode)node).getHiddenChild();
				it.set(resetNode);
				clearCompressedInformations_i(resetNode.getAllChildren());
			}
			else if (node instanceof LoopNode){
				NodeList resetList = ((LoopNode)node).getHiddenChildren();
				// The hidden list is cleared first, so its nodes are copied out already expanded.
				clearCompressedInformations_i(resetList);
				CallTreeIterator it2 = resetList.nodeIterator();
				// An empty hidden list leaves the loop node in place.
				if (it2.hasNext()){
					Node first = it2.next();
					it.set(first);
				}
				while(it2.hasNext()){
					it.add(it2.next());
				}
			}
			else
				clearCompressedInformations_i(node.getAllChildren());
		}
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name=name;
	}
}
