/*
 * Folds repeats by checking only that class, method and argument types match, pairing
 * SameMethodNodeComparator with ObjectDifferenceLoopNode, so calls on different objects can still
 * form one loop.
 */
package bralazo.logcompactor.foldrule;

import bralazo.calltree.CallTree;
import bralazo.calltree.LoopNode;
import bralazo.calltree.ObjectDifferenceLoopNode;

/**
 * 繰り返しかどうかはメソッドが一致しているかどうかで判定する．オブジェクトの違いは問わない．
 */
public class ObjectDifferenceLoopRule extends SameCallTreeLoopRule {
	
	/**
	 * コンストラクタ
	 * @param depth 比較する深さ
	 */
	public ObjectDifferenceLoopRule(int depth){
		super(new SameMethodNodeComparator(depth), depth);
	}
	
	/**
	 * {@inheritDoc}
	 * @param tree 用いるCallTree
	 */
	public LoopNode makeNewLoop(CallTree tree){
		return new ObjectDifferenceLoopNode(tree);
	}
}
