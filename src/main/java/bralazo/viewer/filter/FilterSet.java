/*
 * Holds ordered lists of object, object-unification and method filters plus an optional dominance
 * filter, and from them decides object visibility, object grouping and method-call visibility. For
 * objects and method calls, each apply method walks its own list and the first match wins; if
 * nothing matches it falls back to the parent set, so a set chained with setParentFilter acts as
 * an override layer over its parent. Unification works differently: it gathers groups from the
 * dominance filter, then from its own filters, then from the parent. copy gives an independently
 * editable set that shares the same parent.
 */
package bralazo.viewer.filter;

import bralazo.viewer.elements.Sequence;
import bralazo.viewer.elements.SequenceObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Keeps a list of object matchers and controlls visibility of objects.
 *
 */
public class FilterSet {
	/**
	 * List order is priority order: the apply methods stop at the first matching filter, so the
	 * insertHead methods put a filter ahead of every existing one.
	 */
	private List<ObjectFilter> objectFilters;
	private List<ObjectUnificationFilter> unificationFilters;
	private List<MethodFilter> methodFilters;
	private DominanceFilter dominanceFilter;
	/**
	 * Consulted only after every local filter fails to match; null ends the chain.
	 */
	private FilterSet parent;
	private boolean hideInternalCall;
	
	public FilterSet() {
		objectFilters = new ArrayList<ObjectFilter>();
		unificationFilters = new ArrayList<ObjectUnificationFilter>();
		methodFilters = new ArrayList<MethodFilter>();
		parent = null;
		hideInternalCall = false;
	}
	
	public void setParentFilter(FilterSet parent) {
		this.parent = parent;
	}
	
	/**
	 * Every filter is copied, so editing the clone's filters leaves this set alone. The parent and
	 * the dominance filter, which is built from the log and never edited, are shared, not copied.
	 */
	public FilterSet copy() {
		FilterSet clone = new FilterSet();
		
        clone.setParentFilter(parent);
        
		for (ObjectFilter f : objectFilters) {
			clone.addObjectFilter(f.copy());
		}
		
		for (ObjectUnificationFilter f : unificationFilters) {
			clone.addObjectUnificationFilter(f.copy());
		}

		for (MethodFilter f : methodFilters) {
			clone.addMethodFilter(f.copy());
		}
		
		clone.hideInternalCall = hideInternalCall;
		clone.dominanceFilter = dominanceFilter;
		
		return clone;
	}

	/**
	 * Only the three filter lists are emptied; hideInternalCall, the parent and the dominance
	 * filter keep their values.
	 */
	public void clear() {
		objectFilters.clear();
		unificationFilters.clear();
		methodFilters.clear();
	}
	
	public void insertHeadObjectFilter(ObjectFilter f) {
		objectFilters.add(0, f);
	}
	
	public void insertHeadUnificationFilter(ObjectUnificationFilter f) {
		unificationFilters.add(0, f);
	}
	public void addObjectFilter(ObjectFilter f) {
		objectFilters.add(f);
	}
	
	public void removeObjectFilter(ObjectFilter f) {
		objectFilters.remove(f);
	}

	/**
	 * Hands out the list field itself rather than a snapshot, so later add or remove calls are
	 * visible through it.
	 */
	public Iterable<ObjectFilter> objectFilters() {
		return objectFilters;
	}
	
	public Iterable<ObjectUnificationFilter> objectUnificationFilters() {
		return unificationFilters;
	}
	
	public void addObjectUnificationFilter(ObjectUnificationFilter f) {
		unificationFilters.add(f);
	}
	
	public void removeObjectUnificationFilter(ObjectUnificationFilter f) {
		unificationFilters.remove(f);
	}
	
	public void addMethodFilter(MethodFilter f) {
		methodFilters.add(f);
	}
	
	public void insertHeadMethodFilter(MethodFilter f) {
		methodFilters.add(0, f);
	}
	
	public void removeMethodFilter(MethodFilter f) {
		methodFilters.remove(f);
	}
	
	public Iterable<MethodFilter> methodFilters() {
		return methodFilters;
	}
	
	/**
	 * If set {@code true} hide all internal method calls, which have the same
	 * timestamp for the start and the end.
	 */
	public void setHideInternalCall(boolean value) {
		hideInternalCall = value;
	}
	
	/**
	 * Return {@code true} if the parameter value use for hiding internal method call.
	 */
	public boolean getHideInternalCall() {
		return hideInternalCall;
	}
	
	/**
	 * If no filter in this set or any parent matches, the object's visible state is left exactly
	 * as it was.
	 */
	public void applyObjectFilters(SequenceObject object) {
		for (ObjectFilter f : objectFilters) {
			if (f.match(object)) {
				object.setVisibleState(f.getVisibleState());
				return;
			}
		}
		
		if (parent != null) parent.applyObjectFilters(object);
	}
	
	/**
	 * Groups from the dominance filter come first, then one group per local unification filter
	 * that matches at least two objects, then the parent's groups appended at the end; overlapping
	 * groups are not merged here.
	 */
	public List<Collection<SequenceObject>> applyObjectUnificationFilters(List<SequenceObject> objects) {
		List<Collection<SequenceObject>> groups;
		if (dominanceFilter != null) {
			groups = dominanceFilter.apply(objects);
		} else {
			groups = new ArrayList<Collection<SequenceObject>>();
		}
		
		for (ObjectUnificationFilter uf : unificationFilters) {
			Collection<SequenceObject> group = uf.match(objects);
			
			// A match of zero or one object does not unify anything, so it is dropped.
			if (group.size() > 1) {
				groups.add(group);
			}
		}
		
		if (parent != null) {
			groups.addAll(parent.applyObjectUnificationFilters(objects));
		}
		
		return groups;
	}
	
	public int applyMethodFilters(Sequence seq) {
		// This check runs before any filter, so even a Show filter cannot reveal a call whose
		// start and end are the same reference; a parent set reached later applies its own flag
		// instead.
		if (hideInternalCall && seq.getStart() == seq.getEnd()) {
			return MethodFilter.TYPE_HIDE;
		}

		for (MethodFilter f : methodFilters) {
			if (f.match(seq)) {
				return f.getVisibleState();
			}
		}
		
		if (parent != null) {
			return parent.applyMethodFilters(seq);
		}
		
		// A call matched by no filter anywhere in the chain is shown.
		return MethodFilter.TYPE_SHOW;
	}

	
	public void setDominanceFilter(DominanceFilter filter) {
		dominanceFilter = filter;
	}

	public DominanceFilter getDominanceFilter() {
		return dominanceFilter;
	}
}
