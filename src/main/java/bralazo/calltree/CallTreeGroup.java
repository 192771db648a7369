/*
 * Keeps one CallTreeBuilder per thread index, created on first request. All builders share the
 * object graph that receives caller-to-callee edges and the counter that numbers calls. The
 * dominance tree is computed from the graph on first request.
 */
package bralazo.calltree;

import gnu.trove.TIntObjectHashMap;

public class CallTreeGroup {
	private TIntObjectHashMap<CallTreeBuilder> trees;
	private ObjectGraph objectCallGraph;
	private DominanceTree domtree;

	private int callCount = 0;

	public CallTreeGroup() {
		trees =new TIntObjectHashMap<CallTreeBuilder>();
		objectCallGraph = new ObjectGraph();
		domtree = null;
	}

	public ObjectGraph getObjectGraph() {
		return objectCallGraph;
	}

	/**
	 * Built once from the graph as it is then; edges registered later are not reflected.
	 */
	public DominanceTree getDominanceTree() {
		if (domtree==null) {
			domtree = new DominanceTree(objectCallGraph);
		}
		return domtree;
	}

	public int[] treeKeys() {
		return trees.keys();
	}

	public CallTreeBuilder getCallTreeBuilder(int threadIndex){
		CallTreeBuilder tree = trees.get(threadIndex);
		
		if (tree==null){
			tree = new CallTreeBuilder(this);
			trees.put(threadIndex, tree);
		}
		
		return tree;
	}

	/**
	 * An index with no builder gives null from the map, so create it with getCallTreeBuilder or
	 * check hasCallTree first.
	 */
	public CallTree getCallTree(int threadIndex){
		CallTreeBuilder tree = trees.get(threadIndex);
		return tree.getTree();
	}

	public boolean hasCallTree(int threadIndex){
		if (trees.get(threadIndex)!=null)
			return true;
		else
			return false;
	}
	
	public int getCallTreeNum(){
		return trees.size();
	}

	/**
	 * Pre-increment, so the first index handed out is 1.
	 */
	public int getNextCallIndex(){
		return ++callCount;
	}

	public void registerCall(int callerID, int calleeID) {
		objectCallGraph.addEdge(callerID, calleeID);
	}
}
