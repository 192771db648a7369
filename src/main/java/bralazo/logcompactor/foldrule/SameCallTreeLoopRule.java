/*
 * Detects repeats by checking that two node lists match as trees to a set depth, using the
 * comparator passed in. checkLoop compares the lists and, when makeRepresent is set, merges the
 * other list into the first through remakeRepresentList. makeRepresentList builds cloned copies of
 * the first list. Subclasses choose the loop node type through makeNewLoop.
 */
package bralazo.logcompactor.foldrule;

import bralazo.calltree.CallNode;
import bralazo.calltree.CallTree;
import bralazo.calltree.LoopNode;
import bralazo.calltree.Node;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * 繰り返しかどうかを木構造の一致によって判定する．
 */
public abstract class SameCallTreeLoopRule extends LoopFoldRule {
	
	/**
	 * Depth used by remakeRepresentList, starting from the value given to the constructor.
	 */
	int depth;
	
	/**
	 * コンストラクタ
	 * @param comp 用いる判別子
	 * @param depth 判定に用いる深さ
	 */
	public SameCallTreeLoopRule(NodeTreeComparator comp, int depth){
		super(comp);
		this.depth = depth;
	}
	
	/**
	 * Builds the loop node a subclass uses for a found repeat.
	 */
	public abstract LoopNode makeNewLoop(CallTree tree);

	/**
	 * {@inheritDoc}
	 * @param firstList 代表列
	 * @param otherList 比較するリスト
	 */
	public boolean checkLoop(List<Node> firstList, List<Node> otherList) {
		// The merge runs only after the comparator has matched the lists, so their call counts are
		// expected to line up.
		if(getComparator().compareList(firstList, otherList) == 0){
			if(makeRepresent)
				remakeRepresentList(firstList, otherList, depth);

			return true;
		}else{
			return false;
		}
	}

	/**
	 * {@inheritDoc}
	 * @param firstList 比較するリスト
	 * @param otherList 比較するリスト
	 * @return firstListの代表列
	 */
	public List<Node> makeRepresentList(List<Node> firstList, List<Node> otherList){
		// Null when the lists do not match; otherwise each node of firstList is cloned into a new
		// list.
		if(getComparator().compareList(firstList, otherList) == 0){
			List<Node> representList = new LinkedList<Node>();

			ListIterator<Node> it = firstList.listIterator();
			while(it.hasNext()){
				Node node = it.next();
				try{
				Node copy = (Node) node.clone();

				representList.add(copy);
				}catch(CloneNotSupportedException e){
					// A node that cannot be cloned is left out, so the result can be shorter than
					// firstList.
					System.err.println("can not invoke clone method");
				}
			}

			return representList;
		}
		return null;
	}

	/**
	 * otherListに基づいてrepresentListの繰り返しのnumberを付け替える．
	 * representListとotherListは繰り返し列に当たる．
	 * @param representList 更新する代表列
	 * @param otherList　用いる比較列
	 * @param depth 比較する深さ
	 */
	private void remakeRepresentList(List<Node> representList, List<Node> otherList, int depth){

		// Walks both lists the same way compareList does, merging each pair with RemakeRule and
		// regrouping nodes where the call counts differ.
		if(depth == 0) return;// 深さ0ならば全て一致

		final ListIterator<Node> it1 = representList.listIterator();
		final ListIterator<Node> it2 = otherList.listIterator();

		while(it1.hasNext() && it2.hasNext()){
			Node node1 = it1.next();
			Node node2 = it2.next();

			int callNodeNum1 = node1.getCallNodeNum();
			int callNodeNum2 = node2.getCallNodeNum();
			
			if(callNodeNum1 == callNodeNum2){
				
				RemakeRule.remake(node1, node2);
				
				final boolean node1IsCallNode = (node1 instanceof CallNode);
				final boolean node2IsCallNode = (node2 instanceof CallNode);

				if(node1IsCallNode && node2IsCallNode){
					// Depth drops only for a pair of CallNodes, as in the comparator.
					remakeRepresentList(node1.getChildren(), node2.getChildren(), depth - 1);
				}else if(node2IsCallNode){
					int index = it2.nextIndex();
					// The single node2 is wrapped as a one-element list so that node1's children
					// can be compared against it.
					List<Node> subList = otherList.subList(index - 1, index);
					remakeRepresentList(node1.getChildren(), subList, depth);
				}else if(node1IsCallNode){
					int index = it1.nextIndex();
					List<Node> subList = representList.subList(index - 1, index);
					remakeRepresentList(subList, node2.getChildren(), depth);
				}else{
					remakeRepresentList(node1.getChildren(), node2.getChildren(), depth);
				}
				//node1のCallNode数の方が多いとき
			} else if(callNodeNum1 > callNodeNum2){
				RemakeRule.remake(node1, node2);
				
				// node1 takes in a run of otherList nodes whose counts add up to its own, as in
				// compareList.
				int start = it2.nextIndex()-1;
				int length = 1;
				while(it2.hasNext() && callNodeNum1 > callNodeNum2){
					node2 = it2.next();
					callNodeNum2 += node2.getCallNodeNum();
					length++;
				}

				List<Node> subList = otherList.subList(start, start+length);
				if(callNodeNum1 == callNodeNum2){
					remakeRepresentList(node1.getChildren(), subList, depth);
				}else{
					// Reached only when the run passes node1's count instead of reaching it.
					throw new RuntimeException();
				}
			} else {//node2の方が大きいとき
			
				// The shorter side here is the representative list, so its nodes are regrouped
				// under a new node of node2's kind to match node2.
				Node newNode = node2.getNewInstance();
				
				Node parent = node1.getParent();

				// Each node taken is removed from the list and added as a child of the new group
				// until the counts reach node2's.
				it1.remove();
				
				newNode.addChild(node1);
				
				while(it1.hasNext() && callNodeNum1 < callNodeNum2){
					
					node1 = it1.next();
					
					it1.remove();
				
					newNode.addChild(node1);
					
					callNodeNum1 += node1.getCallNodeNum();
				}
				// The group is put where the removed nodes were and given their former parent,
				// then merged with node2's children.
				if(callNodeNum1 == callNodeNum2){
					it1.add(newNode);
					if(parent != null){
						newNode.setParent(parent);
					}

					remakeRepresentList(newNode.getChildren(), node2.getChildren(), depth);
				}else{
					
					// まとめたノードを元のリストに戻す
					ListIterator<Node> it3 = newNode.nodeIterator();
					
					// If the counts never match, the taken nodes are put back in order with their
					// parent restored before the exception.
					while(it3.hasNext()){
						Node node = it3.next();
						it3.remove();
						it1.add(node);
						node.setParent(parent);
					}
					
					throw new RuntimeException();
				}
			}
		}
		// Leftover nodes on either side throw, just as compareList would return -1.
		if(it1.hasNext() || it2.hasNext()){
			throw new RuntimeException();
		}else{
			return;
		}
	}
}
