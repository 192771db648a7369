/*
 * Builds one DominatorUnificationFilter per positive dominator in a dominance tree and uses these
 * filters to group sequence objects that share a dominator. Each filter's object condition lists
 * the dominator followed by the positive nodes it dominates. Negative IDs are never group members;
 * they are climbed through to reach a positive dominator, and reaching 0 yields no group. The
 * filters are built once in the constructor, and apply and getDominatorFilter only read them.
 */
package bralazo.viewer.filter;

import bralazo.calltree.DominanceTree;
import bralazo.viewer.elements.SequenceObject;

import gnu.trove.TIntObjectHashMap;
import gnu.trove.TIntObjectProcedure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DominanceFilter {
    private DominanceTree domtree;
    private List<DominatorUnificationFilter> filters;
    /**
     * Maps a dominator ID to its filter so getDominatorFilter can look it up directly.
     */
    private TIntObjectHashMap<DominatorUnificationFilter> dominators;

    public DominanceFilter(DominanceTree domtree) {
        this.domtree = domtree;
        constructFilters();
    }

    private void constructFilters() {
        filters = new ArrayList<DominatorUnificationFilter>();
        dominators = new TIntObjectHashMap();

        TIntObjectHashMap<StringBuilder> groups = new TIntObjectHashMap();
        int nodes[] = domtree.getNodes();
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] > 0) {
                int dom = domtree.getDominator(nodes[i]);
                // Climbs past negative ancestors to the first non-negative one; e.g. if node 5's
                // dominator is -2 and -2's dominator is 3, dom becomes 3.
                while(dom < 0) {
                    dom = domtree.getDominator(dom);
                }
                if (dom > 0) {
                    StringBuilder buf = groups.get(dom);
                    if (buf == null) {
                        buf = new StringBuilder();
                        groups.put(dom, buf);
                        // The dominator is written first, then each member follows a comma;
                        // dominator 3 with nodes 5 and 8 gives "3,5,8", in getNodes order.
                        buf.append(dom);
                    }
                    buf.append(",");
                    buf.append(nodes[i]);
                }
            }
        }
        // A hash map's iteration order is unspecified, so the filter list, and therefore the group
        // order returned by apply, is not sorted by dominator.
        groups.forEachEntry(new TIntObjectProcedure<StringBuilder>() {
            @Override public boolean execute(int dominator, StringBuilder group) {
                DominatorUnificationFilter filter = new DominatorUnificationFilter();
                filter.setDominator(dominator);
                filter.setObjectCondition(group.toString());
                filter.setActive(true);
                filters.add(filter);
                dominators.put(dominator, filter);
                return true;
            }
        });
    }

    public List<Collection<SequenceObject>> apply(List<SequenceObject> objects) {
        List<Collection<SequenceObject>> groups = new ArrayList<Collection<SequenceObject>>();
        for (DominatorUnificationFilter filter : filters) {
            Collection<SequenceObject> group = filter.match(objects);
            // Groups of a single object are dropped because there is nothing to unify them with.
            if (group.size() > 1) {
                groups.add(group);
            }
        }
        return groups;
    }

    public DominatorUnificationFilter getDominatorFilter(SequenceObject object) {
        int[] ids = object.getIdList();
        int dom = ids[0]; // TODO: what happens if ids[] is empty?
        // Folds the IDs into their nearest common ancestor, so an object spanning IDs 5 and 8 is
        // placed under the ancestor both share.
        for(int i = 1; i < ids.length; i++) {
            dom = domtree.nearestCommonAncestor(dom, ids[i]);
        }
        // An ancestor of 0 has no filter, matching construction, where a 0 dominator formed no
        // group.
        if (dom == 0) {
            return null;
        }
        // Negative ancestors are skipped as in constructFilters; an ancestor with no filter,
        // including 0 reached here, gives null from the map.
        while(dom < 0) {
            dom = domtree.getDominator(dom);
        }
        return dominators.get(dom);
    }
}
