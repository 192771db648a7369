package bralazo.calltree;

import gnu.trove.TIntIntHashMap;
import gnu.trove.TIntStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Compute the dominance tree of an object graph with an iterative algorithm.
 */
public class DominanceTree {

	private TIntIntHashMap reversePostOrder;
	private TIntIntHashMap immediateDominator;

	public DominanceTree(ObjectGraph graph) {
		computeSpanningTree(graph); // Depth-first search
		computeDominators(graph);
	}

	public int[] getNodes() {
		return reversePostOrder.keys();
	}

	public int getDominator(int objectID) {
		return immediateDominator.get(objectID);
	}

	/**
	 * Depth-first search from the root, numbering nodes in postorder.
	 * @param graph
	 */
	private void computeSpanningTree(ObjectGraph graph) {
		// Object 0 is the DFS root, so nodes unreachable from 0 get no order and no dominator.
		final int ROOT = 0;
		final int ON_STACK = 1;
		final int VISITED = 2;

		// Postorder numbers count down from -1, kept apart from the state markers 1 and 2. The
		// first finished node gets -1, the root gets the lowest value.
		int counter = -1;

		reversePostOrder = new TIntIntHashMap();
		immediateDominator = new TIntIntHashMap();

		TIntStack stack = new TIntStack();
		stack.push(ROOT);
		reversePostOrder.put(ROOT, ON_STACK);

		while (stack.size() > 0) {
			int node = stack.peek();
			if (reversePostOrder.containsKey(node) && reversePostOrder.get(node) != ON_STACK) {
				// all successors are done
				assert reversePostOrder.get(node) == VISITED;
				stack.pop();

				// put as a postorder number
				reversePostOrder.put(node, counter);
				counter--;

			} else {
				reversePostOrder.put(node, VISITED);

				int[] callees = graph.getSucc(node);
				for (int i = 0; i < callees.length; ++i) {
					// The first discovering node becomes the initial dominator guess, a
					// spanning-tree parent.
					if (!reversePostOrder.containsKey(callees[i])) {
						immediateDominator.put(callees[i], node);
						reversePostOrder.put(callees[i], ON_STACK);
						stack.push(callees[i]);
					}
				}
			}
		}
	}

	/**
	 * Iterates to a fixed point, narrowing each dominator to the nearest common ancestor with each
	 * predecessor. Sorting puts the largest values first, so the root comes last.
	 */
	private void computeDominators(ObjectGraph graph) {
		// Sort vertices in descending order of reversePostOrder value
		List<Integer> vertices = new ArrayList<Integer>(reversePostOrder.size());
		int[] keys = reversePostOrder.keys();
		for (int i = 0; i < keys.length; ++i) {
			vertices.add(keys[i]);
		}
		Collections.sort(vertices, new Comparator<Integer>() {
			public int compare(Integer v0, Integer v1) {
				int i0 = reversePostOrder.get(v0);
				int i1 = reversePostOrder.get(v1);
				return i1 - i0;
			}
		});

		boolean changed = true;
		while (changed) {
			changed = false;
			Iterator<Integer> vIt = vertices.iterator();
			while (vIt.hasNext()) {
				int v = vIt.next();
				int[] pred = graph.getPred(v);
				for (int i = 0; i < pred.length; ++i) {
					// A predecessor the search from the root never reached has no order and no
					// dominator, so it is passed over.
					if (!reversePostOrder.containsKey(pred[i])) {
						continue;
					}
					int nca = nearestCommonAncestor(immediateDominator.get(v), pred[i]);
					if (immediateDominator.get(v) != nca) {
						changed = true;
						immediateDominator.put(v, nca);
					}
				}
			}
		}
	}

	/**
	 * Climbs from whichever node has the larger order value. Both must be reachable from the root,
	 * or the loop does not terminate.
	 */
	public int nearestCommonAncestor(int v1, int v2) {
		while (v1 != v2) {
			int i1 = reversePostOrder.get(v1);
			int i2 = reversePostOrder.get(v2);
			if (i1 > i2) {
				v1 = immediateDominator.get(v1);
			} else if (i1 < i2) {
				v2 = immediateDominator.get(v2);
			}
		}
		return v1;
	}
}
