/*
 * JUnit 3 tests of object filtering. An empty filter matches nothing. FilterFactory turns object
 * labels into an ID condition string. Package conditions match as wildcard patterns, or as regular
 * expressions once regex mode is on.
 */
package bralazo.viewer.filter;

import bralazo.viewer.elements.SequenceObject;

import junit.framework.TestCase;

public class ObjectFilterTest extends TestCase{

	public void testObjectFilter() {
		// 空のオブジェクトフィルタは何にもマッチしないようにする。
		ObjectFilter filter = new ObjectFilter();
		SequenceObject obj = new SequenceObject();
		assertFalse(filter.match(obj));
	}

	/** Hiding a unified object with a static class lists only the IDs, not the static ID 0. */
	public void testFilterFromStaticAndObjectLabels() {
		assertEquals("3,7", FilterFactory.createObjectFilter(1, java.util.Arrays.asList("<CLASS>", "3", "7")).getObjectCondition());
		// The range label 0-2 comes out as 1-2, so the static ID 0 is dropped from ranges as well,
		// and 5 follows after a comma.
		assertEquals("1-2,5", FilterFactory.createObjectFilter(1, java.util.Arrays.asList("0-2", "5")).getObjectCondition());
	}

	public void testMatchPackageCondition() {
		// パッケージの条件にマッチするかのテスト。
		ObjectFilter filter = new ObjectFilter();
		filter.setPackageCondition("java");
		SequenceObject obj = new SequenceObject();
		obj.addClassName("java.lang.Class");
		obj.addId(1);
		assertFalse(filter.match(obj));	// ここは、パッケージ条件が曖昧なのでマッチしない。
		
		filter.setPackageCondition("java*");
		assertTrue(filter.match(obj));
		
		SequenceObject obj2 = new SequenceObject();
		obj2.addClassName("other.Class");
		obj2.addId(1);
		assertFalse(filter.match(obj2));
		
		// 正規表現も使えるようにする。
		filter.setUseRegex(true);
		// The condition is still java*, which read as a regular expression does not match the
		// package java.lang.
		assertFalse(filter.match(obj));
		filter.setPackageCondition("java\\.lang");
		assertTrue(filter.match(obj));
	}
	
}
