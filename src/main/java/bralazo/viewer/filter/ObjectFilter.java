/*
 * Object filter that matches a SequenceObject on namespace, class name and ID list;
 * FilterSet.applyObjectFilters copies the first match's visible state onto the object.
 */
package bralazo.viewer.filter;

import bralazo.viewer.elements.SequenceObject;

public class ObjectFilter extends AbstractFilter {
	private int type;

	public ObjectFilter() {
		type = 0;
	}
	
	public boolean match(SequenceObject object) {
		// With every condition empty, the filter never matches.
		if (!hasCondition()) return false;

		if (
				matchPackage(object.getNameSpace()) &&
				matchClass(object.getClassName()) &&
				matchObject(object.getIdList())
		   ) {
			return true;
		}

		return false;
	}

	public int getVisibleState() {
		return type;
	}

	public int getTypeIndex() {
		return getVisibleState();
	}
	
	public void setTypeIndex(int value) {
		setVisibleState(value);
	}
	
	public void setVisibleState(int type) {
		this.type = type;
	}
	
	public ObjectFilter copy() {
		ObjectFilter clone = new ObjectFilter();
        copyAttributesTo(clone);
		
		return clone;
	}
}
