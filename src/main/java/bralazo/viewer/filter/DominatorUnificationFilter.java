/*
 * An ObjectUnificationFilter tied to one dominator ID that can be switched on or off. When active,
 * match returns a new list of the objects whose ID list satisfies the inherited object condition.
 * When inactive, it returns a shared empty, read-only list.
 */
package bralazo.viewer.filter;

import bralazo.viewer.elements.SequenceObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class DominatorUnificationFilter extends ObjectUnificationFilter {
    private int dominator;
    /**
     * Defaults to false, so match returns nothing until setActive(true) is called, as
     * DominanceFilter does.
     */
    private boolean active;

    public void setDominator(int object) {
        this.dominator = object;
    }
    public int getDominator() {
        return this.dominator;
    }

    public void setActive(boolean value) {
        active = value;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public Collection<SequenceObject> match(Collection<SequenceObject> objects) {
        if (active) {
            Collection<SequenceObject> matched = new ArrayList<SequenceObject>();
            for(SequenceObject obj : objects) {
                if (matchObject(obj.getIdList())) {
                    matched.add(obj);
                }
            }
            return matched;
        } else {
            // This list is shared and unmodifiable, so a caller that adds to an inactive filter's
            // result gets UnsupportedOperationException.
            return EMPTYLIST;
        }
    }

    private final static List<SequenceObject> EMPTYLIST =
        Collections.unmodifiableList(new ArrayList<SequenceObject>());
}
