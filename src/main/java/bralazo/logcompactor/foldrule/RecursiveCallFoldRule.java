/*
 * Finds recursive calls on the current call stack and rewrites the repeated calls as recursive
 * nodes. checkRecursiveCall finds the outer call of a repeat; makeRecursiveList trims both stacks
 * and replaces the chosen stack entries in the tree through their saved iterators. getIncludeList
 * and selectInclude work out which calls in a list contain the others' child sequences, merging
 * each contained call into the containing one through RemakeRule and MethodMissingLoopRule.
 */
package bralazo.logcompactor.foldrule;

import bralazo.calltree.CallNode;
import bralazo.calltree.CallTreeIterator;
import bralazo.calltree.Node;
import bralazo.util.Pair;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Stack;

/**
 * 再帰メソッドのFold
 */
public class RecursiveCallFoldRule {
	
	/**
	 * 再起メソッドのチェック
	 * @param nodeStack 処理中のCallNode
	 * @param iteratorStack 処理中のノードのiterator
	 * @param comp 用いる判別子
	 * @return 同じ場合はそのnode
	 */
	public static CallNode checkRecursiveCall(Stack<Node> nodeStack, Stack<Iterator<?>> iteratorStack, Comparator<Object> comp){
		// Both stacks are copied to arrays in bottom-to-top order, so a lower index is an outer
		// call.
		int size = nodeStack.size();
		Node[] callList = new Node[size];
		nodeStack.toArray(callList);
		ListIterator[] itList = new ListIterator[size];
		iteratorStack.toArray(itList);

		CallNode top = null;
		// The first CallNode, scanning from the bottom, that matches a deeper call not yet marked
		// recursive is returned; null means no such pair exists.
		for(int i = 0; i < size -1 ; i++){
			if(callList[i] instanceof CallNode){
				for(int j = i+1 ; j < size; j++){
					if(callList[j] instanceof CallNode &&
							comp.compare(callList[i], callList[j]) == 0 &&
							!((CallNode)callList[j]).isRecursive()){
						top = (CallNode)callList[i];
						return top;
					}
				}
			}
		}
		
		return null;
	}

	
	/**
	 * Takes stack indices in ascending order, trims the stacks down to the first of them and
	 * replaces each chosen call with a copy marked recursive; returns null if the index list is
	 * empty.
	 */
	public static Pair<List<CallNode>, List<Iterator<?>>> makeRecursiveList(
			List<Integer> recursiveIndexList,
			Stack<Node> nodeStack,
			Stack<Iterator<?>> iteratorStack, 
			NodeTreeComparator comp, 
			CallNode topNode) {
		
		if(recursiveIndexList.isEmpty()) return null;
		// remove top of the stack.
		int size = nodeStack.size();
    
    // The nodes and iterators are collected before popping, since the pops below remove the higher
    // entries from both stacks.
    List<CallNode> sameCallList = new ArrayList<CallNode>();
    List<Iterator<?>> sameCallItList = new ArrayList<Iterator<?>>();
    
    Iterator<Integer> it = recursiveIndexList.iterator();
    while(it.hasNext()){
      final int index = it.next();
      sameCallList.add((CallNode) nodeStack.get(index));
      sameCallItList.add(iteratorStack.get(index));
    }
                         
    
    final int topIndex = recursiveIndexList.get(0);
    
    // Number of entries above the top index. Example: a stack of size 6 with top index 2 pops 3
    // entries and leaves the call at index 2 on top.
    final int num = size - topIndex - 1;
    
		for(int i = 0; i < num ; i++){
			nodeStack.pop();
			iteratorStack.pop();
		}
		
		size = sameCallList.size();
    
    // Ids of the outermost call, added below to the second replacement node only.
    Set<Integer> topId = null;
    if(size > 0){
      topId = sameCallList.get(0).getId();
    }

    for(int i = 0; i < size; i++){
			CallNode rec = sameCallList.get(i);
			CallTreeIterator it1 = (CallTreeIterator) sameCallItList.get(i);
			
			final Node parent = rec.getParent();
				
			// The copy keeps the call tree, method, ids and call index; exit mode, parent and the
			// recursive flag are set just below.
			final CallNode newNode = new CallNode(rec.getCallTree(), rec.getMethod(), rec.getId(), rec.getCallIndex());

			
			if(i == 1){
				newNode.addId(topId);
			}
			
			newNode.setExitMode(rec.getExitMode());

			newNode.setParent(parent);
			newNode.setRecursive(true);
			
			// Puts the new node in the place of the old one through the iterator saved for that
			// stack entry.
			it1.set(newNode);
			
			
		}
		// The returned lists hold the original nodes, not the copies that replaced them.
		return new Pair<List<CallNode>, List<Iterator<?>>> (sameCallList, sameCallItList);
	}
	
	/**
	 * list中で他のノードに含まれていないノードのリストを返す．
	 * list中のノードの順序は要素のまま免れる．時間の前後が入れ替わることの無い様に．
	 * 同一の場合は前のノードを変更する
	 * @param list list中のノードの関係を調べる
	 * @param comp 同一性の判別子
	 * @return list中で独立しているノード群
	 */
	public static List<Integer> getIncludeList(List<CallNode> list, NodeTreeComparator comp){
		
		// Indices into list of the calls kept so far, in ascending order; indices are only
		// appended or removed.
		List<Integer> includes = new LinkedList<Integer>();
		
			for(int i = 0; i<list.size(); i++){
				CallNode call1 = list.get(i);
				ListIterator<Integer> it2= includes.listIterator();
				
				// Stays -1 when includes is empty, so the first call is always kept.
				int large = -1;
				while(it2.hasNext()) {
					CallNode call2 = list.get(it2.next());
					
					// 1 means call1 contains call2, 2 means call2 contains call1, 0 means they are
					// equal and -1 means neither contains the other.
					large = selectInclude(call1, call2, comp);
					
					//includeリストに挿入
					if(large == 1){
						//call1を残して，remake
						//includeに使える特殊な構造を作る
						RemakeRule.remake(call1, call2);
						// call2 is merged into call1 and its index dropped; the scan goes on so
						// that call1 can absorb further kept calls.
						MethodMissingLoopRule.remakeIncludeNode(call1, call2, -1, comp);
						//call2を消すことで，remakeは終わり.call2を含むノードはnullになる．使われない．
						it2.remove();
					}else if(large == 2 || large == 0){
						//call2を残し,remake.
						RemakeRule.remake(call2, call1);
						// An equal or larger kept call takes over call1, and the rest of the kept
						// calls that contain call1 are merged with it as well.
						MethodMissingLoopRule.remakeIncludeNode(call2, call1, -1, comp);
						// call2 > callよりcall1が小さい
						while(it2.hasNext()) {
							call2 = list.get(it2.next());
							if(selectInclude(call1, call2, comp) == 2){
								//call2を残して，remake
								RemakeRule.remake(call2, call1);
								MethodMissingLoopRule.remakeIncludeNode(call2, call1, -1, comp);
							}
						}
						// call1 has been merged into a kept call, so it is not added itself.
						break;
					}else{
						// 包含関係が無い場合は互いにremakeする
						RemakeRule.remake(call1, call2);
						RemakeRule.remake(call2, call1);
					}
				}
				// Decided by the result of the last comparison only.
				if(large == 1 || large == -1){
	
					includes.add(new Integer(i));
				}
			}
		return includes;
	}


	/**
	 * 二つのノードの包含関係を調べる．
	 * 0 -> 一致
	 * 1 -> 1が2を含む
	 * 2 -> 2が1を含む
	 * -1 -> 重複を含む．
	 * @param parent1 一つ目の比較するノード
	 * @param parent2 二つ目の比較するノード
	 * @param comp 用いる判別子
	 * @return 包含関係コード
	 */
	private static int selectInclude(CallNode parent1, CallNode parent2, NodeTreeComparator comp){
		
		List<Node> list1 = parent1.getChildren();
		List<Node> list2 = parent2.getChildren();
	
		int callNum1 = 0;//list1のThrowNodeを考慮しない子要素の数
		int callNum2 = 0;//list2のThrowNodeを考慮しない子要素の数

		int callIndex1 = 0;
		int callIndex2 = 0;
		//list1, list2内の要素をそれぞれsize, sizeにすると一つの要素内でもforループを行う必要がある
		
		Node node1 = null;
		Node node2 = null;
	  //繰り返し回数を除く全要素数を計算する
		
		int maxCallNum1 = 0; 
		
		// Total call counts of both child lists; the larger side is taken as the one that may
		// contain the other.
		for (Node n:list1){
			maxCallNum1 += n.getCallNodeNum();
		}
		Iterator<Node> it1 = list1.iterator();
		
		int maxCallNum2 = 0; 
		
		for (Node n:list2){
			maxCallNum2 += n.getCallNodeNum();
		}
		Iterator<Node> it2 = list2.iterator();

		//包含関係を調べる
		//0 完全一致
		//1 list1がlist2を一部含む
		//2 list2がlist1を一部含む
		//-1 重複を含む・もとから包含していない
		
	  int large; 
		// Example: counts 3 and 2 give 1, so children A, B, C against A, C skip B, match C and end
		// with list2 used up, giving 1.
		if(maxCallNum1 == maxCallNum2){
			large = 0;
		}else if(maxCallNum1 > maxCallNum2){
			large = 1;
		}else{
			large = 2;
		}

		//全ての子要素についてループ
		while(true){
			// Moves to the next child node once every call inside the current one has been
			// visited.
			if(callIndex1 >= callNum1){
				if(it1.hasNext()){
					node1 = it1.next();
					callNum1 = node1.getCallNodeNum();
					callIndex1 = 0;
				}else{
					break;
				}
			}

			if(callIndex2 >= callNum2){
				if(it2.hasNext()){
					node2 = it2.next();
					callNum2 = node2.getCallNodeNum();
					callIndex2 = 0;
				}else{
					break;
				}
			}
			
			// Walks the calls inside the current child nodes, getCallNode giving the call at each
			// position.
			while(callIndex1 < callNum1 && callIndex2 < callNum2){
				
				CallNode call1 = node1.getCallNode(callIndex1);
				CallNode call2 = node2.getCallNode(callIndex2);
				
				// Matching calls are checked one level down, and every level must agree on which
				// side contains the other.
				int compare = comp.compareNode(call1, call2);
				
				if(compare == 0){
					//同じノードが出現した
					//その子にも同じノードが含まれていれば更に下の階層を見る
					int newLarge = selectInclude(call1, call2, comp);
					
          if(newLarge != 0){
						if(newLarge == -1){
                //繰り返しの違いでerror
                return -1;
						}else if(large == 0){
							large = newLarge;
						}else if(large != newLarge){
							//2以降の階層で包含判定が異なる -1
							return -1;
						}
					}
					callIndex1++;
					callIndex2++;

					// node1には現れているが，node2には現れないものを探す
				}else if(large == 0){
					// With equal totals, any differing call means neither side contains the other.
					return -1;
				}else if(large == 1){
					// Only the larger side is skipped past a call it has that the other lacks.
					callIndex1++;
				}else if(large == 2){
					callIndex2++;
				}
			}
		}
		// The contained side must have been used up completely, or some of its calls were never
		// matched.
		if(large == 1){
			if(callIndex2 >= callNum2 && !it2.hasNext()){
				return large;
			}else{
				return -1;
			}
		}else if(large == 2){
			if(callIndex1 >= callNum1 && !it1.hasNext()){
				return large;
			}else{
				return -1;
			}
		}else{
			// With equal totals the result depends on which side ran out of calls.
			if(callIndex1 >= callNum1 && !it1.hasNext()){
				if(callIndex2 >= callNum2 && !it2.hasNext()){
					return 0;
				}else{
					return 2;
				}
			}else{
				return 1;
			}
		}
	}
}
