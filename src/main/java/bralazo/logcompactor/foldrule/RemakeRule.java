/*
 * Merges what is known about one node into another: loop numbers for loop nodes and ids for call
 * nodes. remake picks sameNodeRule when both nodes have the same class and anotherNodeRule
 * otherwise; only node1 is changed.
 */
package bralazo.logcompactor.foldrule;

import bralazo.calltree.CallNode;
import bralazo.calltree.LoopNode;
import bralazo.calltree.Node;

import java.util.Iterator;
import java.util.Set;

public class RemakeRule {

	/**
	 * node2の情報をnode1に反映してremakeする．
	 * @param node1 remakeするノード
	 * @param node2 情報の基となるノード
	 */
	public static void remake(Node node1, Node node2) {
		if(node1.getClass() == node2.getClass()){
			// Same class: loop numbers of node2 that node1 lacks are added, or for calls, node2's
			// ids are added to node1's.
			sameNodeRule(node1, node2);
		}else{
			anotherNodeRule(node1, node2);
		}
	}
	
	
	private static void sameNodeRule(Node node1, Node node2){
		if(node1 instanceof LoopNode){
			LoopNode loop1 = (LoopNode) node1;
			LoopNode loop2 = (LoopNode) node2;


			Set<Integer> loopNums = loop1.getLoopNums();
			Iterator<Integer> it = loop2.getLoopNums().iterator();
			
			//loop2のnumの整理
			while(it.hasNext()){
				Integer num = it.next();
				if(!loopNums.contains(num)){
					loop1.addLoopNum(num);
				}
			}
			
		}else if(node1 instanceof CallNode){
			CallNode call1 = (CallNode)node1;
			CallNode call2 = (CallNode)node2;
			
			//oidの整理
			call1.addId(call2.getId());
		}
	}
	
	/**
	 * Two loop nodes of different classes get the same union of loop numbers; a loop node set
	 * against a non-loop node is given loop number 1, and a non-loop node1 is left unchanged.
	 */
	private static void anotherNodeRule(Node node1, Node node2){
		if(node1 instanceof LoopNode && node2 instanceof LoopNode){
			LoopNode loop1 = (LoopNode) node1;
			LoopNode loop2 = (LoopNode) node2;
			

			Set<Integer> loopNums = loop1.getLoopNums();

			Iterator<Integer> it = loop2.getLoopNums().iterator();
			
			//loop2のnumの整理
			while(it.hasNext()){
				Integer num = it.next();
				if(!loopNums.contains(num)){
					loop1.addLoopNum(num);
				}
			}
			
		}else if(node1 instanceof LoopNode){
			((LoopNode)node1).addLoopNum(1);
		}else if(node2 instanceof LoopNode){
			// node2のみがLoopNodeの場合は何もしない
		}
	}
}
