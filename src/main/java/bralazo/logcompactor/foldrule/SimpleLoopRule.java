/*
 * Folds only repeats whose calls match in method and object ids, pairing
 * SameObjectMethodNodeComparator with SimpleLoopNode.
 */
package bralazo.logcompactor.foldrule;

import bralazo.calltree.CallTree;
import bralazo.calltree.LoopNode;
import bralazo.calltree.SimpleLoopNode;

/**
 * 繰り返しかどうかを全く同じか否かで判定する．
 */
public class SimpleLoopRule extends SameCallTreeLoopRule {
	
	/**
	 * コンストラクタ
	 * @param depth 判定に用いる深さ
	 */
	public SimpleLoopRule(int depth){
		super(new SameObjectMethodNodeComparator(depth), depth);
	}
	
	/**
	 * {@inheritDoc}
	 * @param tree 用いるCallTree
	 */
	public LoopNode makeNewLoop(CallTree tree){

		return new SimpleLoopNode(tree);

	}
}
