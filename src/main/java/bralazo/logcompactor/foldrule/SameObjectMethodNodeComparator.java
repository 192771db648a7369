/*
 * Treats two calls as the same only when class name, method name and argument type names match and
 * both calls hold the same set of ids, and returns 1 otherwise.
 */
package bralazo.logcompactor.foldrule;

import bralazo.calltree.CallNode;

/**
 * メソッドとオブジェクトの一致を判定する.
 */
public class SameObjectMethodNodeComparator extends NodeTreeComparator {

	/**
	 * コンストラクタ
	 * @param depth 比較する深さ
	 */
	 public SameObjectMethodNodeComparator(int depth){
		 super(depth);
	 }

	 /**
	  * c1とc2のメソッド，引数のclass，オブジェクトのidが一致しているかで判定する．
	  * @param c1
	  * @param c2
	  */
	 protected int compare(CallNode  c1, CallNode c2){
		 
		 final String[] args1 = c1.getArgumentTypeNames();
		 final String[] args2 = c2.getArgumentTypeNames();
		 
		 
		 if(!compareNotEndedNode && (!c1.isEnded() || !c2.isEnded())) return 1;
		 if(args1 == null || args2 == null){
			 if(args1 != null || args2 != null) return 1;
		 }else{
			 if(args1.length != args2.length){
				 return 1;
			 }
			 for(int i = 0 ; i < args1.length; i++){
				 if(!(args1[i]).equals(args2[i])) return 1;
			 }
		 }

		 // Same size plus containsAll means the two id sets hold exactly the same ids.
		 if(c1.getId().size() != c2.getId().size() ||
	     !c1.getId().containsAll(c2.getId())) return 1;
		 
		 if(c1.getFullClassName().compareTo(c2.getFullClassName()) == 0 &&
			c1.getMethodName().compareTo(c2.getMethodName()) == 0){
			return 0;// クラスとメソッドが同じならば有効なJoin
		 }else{
			 return 1;// クラスかメソッドのうち一方が異なれば,無効なJoin
		 }
	 }

}
