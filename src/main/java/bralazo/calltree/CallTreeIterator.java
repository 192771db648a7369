package bralazo.calltree;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * Iterator for NodeList.
 */
public class CallTreeIterator implements ListIterator<Node>
{
	private Node now=null;
	private Node parent=null;
	private ListIterator<Node> it=null;
	private NodeList children=null;
	
	protected CallTreeIterator(Node parent,NodeList list){
		this.parent = parent;
		this.children = list;
		it = list.listIterator();
	}
	protected CallTreeIterator(Node parent,NodeList list,int index){
		this.parent = parent;
		this.children = list;
		it = list.listIterator(index);
	}
	/**
	 * return next Node which this iterator has.
	 */
	public Node next() {
		now = it.next();
		return now;
	}
	public Node nextNode() {
		now = it.next();
		return now;
	}
	public boolean hasNext() {
		return it.hasNext();
	}
	public Node previous() {
		now = it.previous();
		return now;
	}
	public Node previousNode() {
		now = it.previous();
		return now;
	}
	public boolean hasPrevious() {
		return it.hasPrevious();
	}
	/**
	 * return true if the current pointer points a node
	 */
	public boolean hasNow(){
		if (now!=null)
			return true;
		else
			return false;
	}
	/**
	 * return pointed Node. When current pointer didn't changed yet, this method return null.
	 */
	public Object now(){
		return now;
	}
	public void remove() {
		it.remove();
	}
	/**
	 * Detaches the replaced node only if it still points to this iterator's parent, then links the
	 * new node. Calling set before next or previous fails because now is null.
	 */
	public void set(Node o) {
		it.set(o);
		//detach old node from this parent
		if (now.getParent()==this.parent){
			now.setParent(null);
		}
		now = o;
		
		Node parent = getParent();
		now.setParent(parent);
	}
	public void add(Node o) {
		it.add(o);

		Node parent = getParent();
		o.setParent(parent);
			
	}
	/**
	 * return parent node
	 */
	public Node getParent() {
		return parent;
	}
	public int nextIndex() {
		return it.nextIndex();
	}
	public int previousIndex() {
		return it.previousIndex();
	}
	/**
	 * returns NodeIterator of pointed node by current pointer.
	 */
	public CallTreeIterator nextIterator(){
		return now.nodeIterator();
	}

	/**
	 * return true when pointed node has children.
	 */
	public boolean hasChildren() {
		return now.hasChildren();
	}
	/**
	 * return children.size()
	 */
	public int size(){
		return children.size();
	}
	/**
	 * reset Iterator to the beginning of the list.
	 */
	public void reset(){
		it = children.listIterator();
		now = null;
	}
	public void reset(int index){
		it = children.listIterator(index);
		now = null;
	}
	public NodeList getChildren() {
		return children;
	}
	public int countCallNode() {
		int num=0;
		for (Iterator<Node> it = children.iterator();it.hasNext();){
			num+=it.next().getCallNodeNum();
		}
		return num;
	}

	public NodeIteratorView getView(){
		return new NodeIteratorView(this);
	}	
	/**
	 * Read-only view that follows the position of another iterator.
	 */
	private class NodeIteratorView extends CallTreeIterator{
		CallTreeIterator nit;
		private NodeIteratorView(CallTreeIterator nit) {
			super(nit.getParent(),nit.getChildren(), nit.nextIndex());
			this.nit = nit;
		}
		public void remove() {
		}
		public void set(Node o) {
		}
		public void add(Node o) {
		}
		public CallTreeIterator nextIterator() {
			return null;
		}
		/**
		 * Moves to the tracked iterator's position step by step when that is cheaper, otherwise
		 * rebuilds the list iterator at that index, which is also the fallback after concurrent
		 * changes. For example, position 10 and target 2 gives 2 < 8, so the iterator is rebuilt.
		 */
		public void reset(){
			int target = nit.nextIndex();
			int position = nextIndex();
			try{
				if (target>position){
					int gap = target - position;
					for (int i=0;i<gap;i++){
						next();
					}
				}
				else if (target>=position-target){
					int gap = position - target;
					for (int i=0;i<gap;i++){
						previous();
					}
				}
				else
					super.reset(target);
			}
			catch (ConcurrentModificationException e) {
				super.reset(target);
			}
		}
		public CallTreeIterator.NodeIteratorView nextIteratorView(){
			return ((Node)now()).nodeIterator().getView();
		}
		public NodeIteratorView getView() {
			return this;
		}
	}
}
