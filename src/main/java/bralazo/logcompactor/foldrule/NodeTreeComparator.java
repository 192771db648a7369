/*
 * Decides whether two call trees, or two lists of sibling nodes, match to a set depth; the
 * subclass supplies the per-call test through compare. compareNode and compareList call each
 * other, and depth drops by one only when two CallNodes match and their children are compared.
 * Nodes that are not CallNodes are looked through: their children are compared against the other
 * side, and the per-node call counts must agree for the shapes to line up. Every method returns 0
 * for a match and -1 for any mismatch.
 */
package bralazo.logcompactor.foldrule;

import bralazo.calltree.CallNode;
import bralazo.calltree.Node;

import java.util.List;
import java.util.ListIterator;

/**
 * 同一性を判定する
 */
public abstract class NodeTreeComparator{

	/**
	 * Static, so one setting is shared by every comparator; the subclasses' compare reads it, and
	 * when it is false any call that has not ended never matches.
	 */
	public static boolean compareNotEndedNode = true;
	/**
	 * Levels of calls to compare; the public overloads pass it as the starting depth.
	 */
	int depth;
	

	/**
	 * コンストラクタ
	 * @param d 比較する木の深さ
	 */
	public NodeTreeComparator(int d){
		depth = d;
	}

	/**
	 * node1と node2を比較する．
	 * @param node1 比較するNode 
	 * @param node2 比較するNode
	 * @return 同じならば0
	 */
	public int compareNode(Node node1, Node node2){
		return compareNode(node1, node2, depth);
	}
	
	/**
	 * list1とlist2を比較する．
	 * @param list1 比較するList
	 * @param list2 比較するList
	 * @return 同じならば0
	 */
	public int compareList(List<Node> list1, List<Node> list2){
		return compareList(list1, list2, depth);
	}

	/**
	 * node1とnode2を比較する．node1とnode2は深さdepth分比較される．
	 * @param node1 比較するNode
	 * @param node2 比較するNode
	 * @param depth 比較する深さ
	 * @return 同じならば0
	 */
	private int compareNode(Node node1, Node node2, int depth){
		// Depth zero means nothing is left to compare, so the call is a match; with depth 1, two
		// CallNodes are judged on their own method info only.
		if(depth == 0) return 0;//深さ0ならば全て同じ

		final boolean node1IsCallNode = (node1 instanceof CallNode);// node1がCallNodeか判定
		final boolean node2IsCallNode = (node2 instanceof CallNode);// node2がCallNodeか判定

		//node1, node2が，すべてCallNodeならばメソッド情報が一致しているかで判定する
		if(node1IsCallNode && node2IsCallNode){
			// Only when the methods match are the children compared, one level deeper.
			if(compare((CallNode)node1, (CallNode)node2) == 0){
				// 子供のリストを比較する
				return compareList(node1.getChildren(), node2.getChildren(), depth -1);
			}else{
				return -1;// メソッド情報が一致していなければerror
			}
		}else if(node1.getCallNodeNum() == node2.getCallNodeNum()){
			// 片方のみがCallNodeの場合，CallNodeでない方の子どもと，CallNodeで比較
			if(node1IsCallNode){
				// The non-call side is looked into through its first child only, at the same
				// depth, so it is expected to have at least one child.
				return compareNode(node1, node2.getChildren().get(0), depth);
			}else if(node2IsCallNode){
				return compareNode(node1.getChildren().get(0), node2, depth);
			}else{// 両方ともCallNodeでない場合，それぞれの子供を比較する
				return compareList(node1.getChildren(), node2.getChildren(), depth);
			}
		 }else{
			// A non-call node is reached here only when its call count equals the other side's, so
			// a mismatch in counts fails at once.
			return -1;
		}
	}

	/**
	 * list1 list2 を比較する．深さdepth分比較する．
	 * @param list1 比較するリスト
	 * @param list2 比較するリスト
	 * @param depth 比較する深さ
	 * @return 同じならば0
	 */
	private int compareList(List<Node> list1, List<Node> list2, int depth){

		if(depth == 0) return 0;// 深さ0ならば全て一致

		final ListIterator<Node> it1 = list1.listIterator();
		final ListIterator<Node> it2 = list2.listIterator();

		// Walks both lists together; a node with a larger call count on one side is matched
		// against a run of nodes on the other side.
		while(it1.hasNext() && it2.hasNext()){
			Node node1 = it1.next();
			Node node2 = it2.next();

			int callNodeNum1 = node1.getCallNodeNum();
			int callNodeNum2 = node2.getCallNodeNum();

			if(callNodeNum1 == callNodeNum2){
				final boolean node1IsCallNode = (node1 instanceof CallNode);
				final boolean node2IsCallNode = (node2 instanceof CallNode);

			  // 両方ともCallNodeの場合の比較
				if(node1IsCallNode && node2IsCallNode){
					// The depth is not decreased here; compareNode does that itself once both
					// methods match.
					if(compareNode(node1, node2, depth) !=0){
						return -1;
					}
				}else if(node2IsCallNode){
					if(compareNode(node1.getChildren().get(0), node2, depth) !=0){
						return -1;
					}
				}else if(node1IsCallNode){
					if(compareNode(node1, node2.getChildren().get(0), depth) !=0){
						return -1;
					}
				}else{
					if(compareList(node1.getChildren(), node2.getChildren(), depth) !=0){
						return -1;
					}
				}
				// node1のCallNode数が多い場合，list2の後続ノードをまとめて比較する
			} else if(callNodeNum1 > callNodeNum2){
				// Start of the run, at the node2 just read. Example: node1 with count 3 against B,
				// C, D with count 1 each gives start 0; C and then D are taken, length becomes 3,
				// and subList(0, 3) is compared with node1's children.
				int start = it2.nextIndex()-1;
				int length = 1;
				while(it2.hasNext() && callNodeNum1 > callNodeNum2){
					node2 = it2.next();
					callNodeNum2 += node2.getCallNodeNum();
					length++;
				}
				List<Node> subList = list2.subList(start, start+length);
				// If the run passes node1's count instead of reaching it, the lists cannot line
				// up.
				if(callNodeNum1 == callNodeNum2){
					if(compareList(node1.getChildren(), subList, depth) !=0){
						return -1;
					}
				//CallNode数が一致しない時
				} else{
					return -1;
				}
			} else {
				// Mirror of the case above, with a run taken from list1 to match a single node2.
				int start = it1.nextIndex()-1;
				int length = 1;
				while(it1.hasNext() && callNodeNum1 < callNodeNum2){
					node1 = it1.next();
					callNodeNum1 += node1.getCallNodeNum();
					length++;
				}
				List<Node> subList = list1.subList(start, start+length);
				if(callNodeNum1 == callNodeNum2){
					if(compareList(subList, node2.getChildren(), depth) !=0){
						return -1;
					}
				//CallNode数が一致しない時
				} else{
					return -1;
				}
			}
		}
		// A list with nodes left over does not match, even when every pair before it matched.
		if(it1.hasNext() || it2.hasNext()){
			return -1;
		}else{
			return 0;
		}
    }
	
	/**
	 * Returns 0 when two calls count as the same; callers treat any other value as a mismatch.
	 */
	protected abstract int compare(CallNode c1, CallNode c2);
}
