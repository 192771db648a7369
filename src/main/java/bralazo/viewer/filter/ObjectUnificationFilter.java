/*
 * Picks out the sequence objects that meet every package, class and object-ID condition of the
 * filter, returning them in a new list in input order. A filter for which hasCondition() is false
 * matches nothing. There is one fixed type, so the type index reads as 0 and setting it has no
 * effect.
 */
package bralazo.viewer.filter;

import bralazo.viewer.elements.SequenceObject;

import java.util.ArrayList;
import java.util.Collection;

public class ObjectUnificationFilter extends AbstractFilter {

	public Collection<SequenceObject> match(Collection<SequenceObject> objects) {
		Collection<SequenceObject> matched = new ArrayList<SequenceObject>();
		for (SequenceObject obj : objects) {
			if (matchObject(obj)) {
				matched.add(obj);
			}
		}
		return matched;
	}

	private boolean matchObject(SequenceObject object) {
		// All four checks must pass, and the first false one skips the rest.
		if (hasCondition() && matchPackage(object.getNameSpace()) && matchClass(object.getClassName())
				&& matchObject(object.getIdList())) {
			return true;
		}
		return false;
	}

	public ObjectUnificationFilter copy() {
		ObjectUnificationFilter clone = new ObjectUnificationFilter();
		copyAttributesTo(clone);
		return clone;
	}

	@Override
	public void setTypeIndex(int value) {
		;//nothing to do
	}

	@Override
	public int getTypeIndex() {
		return(0);
	}

}
