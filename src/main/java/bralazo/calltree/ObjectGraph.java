/*
 * Stores a directed graph between integer object IDs as forward and reverse adjacency sets, so
 * every edge added can be read from either end. Static callers receive negative IDs from a
 * counter, which keeps 0 free to act as the root query in getSucc.
 */
package bralazo.calltree;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;
import gnu.trove.TIntObjectHashMap;

public class ObjectGraph {
    
    private int staticObjectCount = 0;
    
    private TIntObjectHashMap<TIntHashSet> edges = new TIntObjectHashMap<TIntHashSet>();
    private TIntObjectHashMap<TIntHashSet> reverse = new TIntObjectHashMap<TIntHashSet>();
    
    /**
     * Successive calls return -1, -2, -3, so these IDs never clash with positive IDs or 0.
     */
    public int getNewStaticCallID() {
        return -(++staticObjectCount);
    }
    
    /**
     * Both maps are updated together so getPred and getSucc stay consistent, and the sets absorb
     * duplicate edges.
     */
    public void addEdge(int callerID, int calleeID) {
        assert(callerID != 0);
        assert(calleeID != 0);
        
        TIntHashSet callees = edges.get(callerID);
        if (callees == null) {
            callees = new TIntHashSet();
            edges.put(callerID, callees);
        }
        callees.add(calleeID);
        
        TIntHashSet callers = reverse.get(calleeID);
        if (callers == null) {
            callers = new TIntHashSet();
            reverse.put(calleeID, callers);
        }
        callers.add(callerID);
    }
    
    public int[] getAllNodes() {
        TIntHashSet set = new TIntHashSet();
        // Keys from both maps are merged, so nodes that only call or are only called each appear
        // once.
        set.addAll(edges.keys());
        set.addAll(reverse.keys());
        return set.toArray();
    }
    
    public int[] getPred(int callee) {
        if (callee==0 || !reverse.containsKey(callee)) {
            return new int[0];
        }
        return reverse.get(callee).toArray();
    }
    
    public int[] getSucc(int caller) {
        // caller 0 yields the callers that have no callers themselves
        if (caller == 0) {
            TIntArrayList list = new TIntArrayList();
            int[] callers = edges.keys();
            for (int i = 0; i < callers.length; ++i) {
                // For edges 5→7 and 7→9, only 5 is missing from reverse, so the result is [5].
                if (!reverse.containsKey(callers[i])) {
                    list.add(callers[i]);
                }
            }
            return list.toNativeArray();
        }
        if (!edges.containsKey(caller)) {
            return new int[0];
        }
        return edges.get(caller).toArray();
    }

}
