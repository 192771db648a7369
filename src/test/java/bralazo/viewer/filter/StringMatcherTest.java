/*
 * JUnit 3 tests of StringMatcher. They cover exact patterns, a lone *, the empty pattern, and * at
 * the start, end and middle, with targets chosen to test anchoring at both ends.
 */
package bralazo.viewer.filter;

import junit.framework.TestCase;

public class StringMatcherTest extends TestCase {
	public void testMatchBasic() {
		StringMatcher matcher = new StringMatcher("java.hoge.Main");
		assertTrue(matcher.match("java.hoge.Main"));
		assertFalse(matcher.match("java.hoge.Main2"));
		assertFalse(matcher.match(" java.hoge.Main"));
	}
	
	public void testMatchSingleWildcard() {
		StringMatcher matcher = new StringMatcher("*");
		assertTrue(matcher.match("java.hoge.main"));
		assertTrue(matcher.match("java.hoge.test"));
		// The pattern * gives one empty piece with the trailing flag set, so even the empty target
		// passes.
		assertTrue(matcher.match(""));
	}
	
	public void testMatchEmptyString() {
		StringMatcher matcher = new StringMatcher("");
		assertTrue(matcher.match("java.hoge.main"));
		assertTrue(matcher.match("java.hoge.test"));
		// An empty pattern has no pieces, so match returns true at once for any target.
		assertTrue(matcher.match(""));
	}
	
	public void testMatchHeadWildcard() {
		StringMatcher matcher = new StringMatcher("*Main");
		assertTrue(matcher.match("Main"));
		assertTrue(matcher.match("java.hoge.Main"));
		assertTrue(matcher.match("TestMain"));
		// Main must end the target, and here Stream is left after it.
		assertFalse(matcher.match("java.hoge.MainStream"));
	}
	
	public void testMatchTailWildcard() {
		StringMatcher matcher = new StringMatcher("java.hoge.Main*");
		assertFalse(matcher.match("java.hoge."));
		assertTrue(matcher.match("java.hoge.Main"));
		assertTrue(matcher.match("java.hoge.MainStream"));
	}

	public void testMatchWildcard() {
		StringMatcher matcher = new StringMatcher("java.*.Main");
		assertTrue(matcher.match("java.hoge.Main"));
		assertFalse(matcher.match("java.hoge.MainStream"));
		assertTrue(matcher.match("java.hoge.fuga.Main"));
		assertFalse(matcher.match("java.hoge.main"));
		assertFalse(matcher.match("java.hoge.test"));

		matcher = new StringMatcher("java.*.*.Main");
		assertTrue(matcher.match("java.hoge.fuga.Main"));
		// The pieces are "java.", "." and ".Main". The middle "." takes the dot at index 9, so
		// ".Main", found only at index 9, starts before index 10 and the match fails.
		assertFalse(matcher.match("java.hoge.Main"));

		matcher = new StringMatcher("java*Main");
		assertTrue(matcher.match("java.hoge.fuga.Main"));
		assertTrue(matcher.match("java.hoge.Main"));
	}
}
