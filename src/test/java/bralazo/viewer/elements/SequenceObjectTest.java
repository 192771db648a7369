/*
 * Unit tests for SequenceObject. They check that a signature splits at its last dot into name and
 * namespace, that ids come back sorted from getIdList, and that 0 among several ids is contained
 * but not static. They also check that two names join as Class/Class2 with namespace *, and that a
 * unified object keeps its own copy of a member's names.
 */
package bralazo.viewer.elements;

import java.util.HashSet;
import java.util.Set;

import junit.framework.TestCase;

public class SequenceObjectTest extends TestCase {

	public void testSequenceObject() {
    	Set<Integer> ids = new HashSet<Integer>();
    	ids.add(1);
    	SequenceObject obj = new SequenceObject("test.Class", ids);
    	
    	assertEquals("Class", obj.getClassName());
    	assertEquals("test", obj.getNameSpace());
    	assertEquals(1, obj.getIdList().length);
    	assertEquals(1, obj.getIdList()[0]);

    	assertFalse(obj.isUnified());
    	
    	// The same set is reused, so obj2 gets ids {1, 2} and obj3 gets {0, 1, 2}. Each
    	// constructor copies the ids into its own TIntHashSet.
    	ids.add(2);
    	SequenceObject obj2 = new SequenceObject("test.long.package.Class", ids);
    	
    	assertEquals("Class", obj2.getClassName());
    	assertEquals("test.long.package", obj2.getNameSpace());
    	assertEquals(2, obj2.getIdList().length);
    	assertEquals(1, obj2.getIdList()[0]);
    	assertEquals(2, obj2.getIdList()[1]);

    	assertFalse(obj2.isUnified());
    	
    	ids.add(0);
    	SequenceObject obj3 = new SequenceObject("test.Class", ids);
    	
    	assertEquals(3, obj3.getIdList().length);
    	assertEquals(0, obj3.getIdList()[0]);
    	assertEquals(1, obj3.getIdList()[1]);
    	assertEquals(2, obj3.getIdList()[2]);
    	
    	// 0 sorts first, so it is contained, but alongside other ids the object is not static.
    	assertTrue(obj3.containsStaticObject());
    	assertFalse(obj3.isStaticObject());
    	assertFalse(obj3.isUnified());
	}

	public void testAddClassName() {
		SequenceObject obj = new SequenceObject();

		obj.addClassName("test.Class");
		assertEquals("Class", obj.getClassName());
		assertEquals("test", obj.getNameSpace());

		obj.addClassName("test2.Class2");
		// Class names are sorted and joined with "/", and two namespaces show as "*".
		assertEquals("Class/Class2", obj.getClassName());
		assertEquals("*", obj.getNameSpace());
		
		SequenceObject longPackage = new SequenceObject();
		longPackage.addClassName("test.long.package.Class");
		assertEquals("Class", longPackage.getClassName());
		assertEquals("test.long.package", longPackage.getNameSpace());
    }

	/** A unified object keeps its own names when a member gets another name later. */
	public void testMergedNamesAreNotShared() {
		SequenceObject member = new SequenceObject();
		member.addClassName("test.Class");
		member.addClassName("test.Class2");
		SequenceObject unified = new SequenceObject();
		unified.merge(member);
		// The member's names grow after the merge, and unified must still show only the two names
		// it took.
		member.addClassName("test.Class3");
		assertEquals("Class/Class2", unified.getClassName());
	}

	public void testAddId() {
		SequenceObject obj = new SequenceObject();
		// A new object has no ids, so getIdList returns an empty array.
		assertEquals(0, obj.getIdList().length);
		obj.addId(1);
		assertEquals(1, obj.getIdList().length);
		obj.addId(4);
		assertEquals(2, obj.getIdList().length);
		obj.addId(new Integer(5));
		assertEquals(3, obj.getIdList().length);
		// Ids added out of order come back sorted, and the loop below checks them as 1 to 5.
		obj.addIds(new int[]{3, 2});
		assertEquals(5, obj.getIdList().length);

		int[] ids = obj.getIdList();
		for (int i = 1; i <= 5; i++) {
			assertEquals(i, ids[i - 1]);
		}
	}

}
