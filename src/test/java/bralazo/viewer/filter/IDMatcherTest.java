/*
 * JUnit 3 tests for both IDMatcher match overloads, covering empty, range, single-number and mixed
 * comma patterns. An empty pattern accepts any single ID and any non-empty array, but never an
 * empty array.
 */
package bralazo.viewer.filter;

import junit.framework.TestCase;

public class IDMatcherTest extends TestCase {
    public void testMatchEmpty() {
        IDMatcher matcher = new IDMatcher("");
        assertTrue(matcher.match(0));
        assertTrue(matcher.match(100));
    }
    
    public void testMatchEmptyWithArray() {
        IDMatcher matcher = new IDMatcher("");
        assertFalse(matcher.match(new int[0]));
        assertTrue(matcher.match(new int[] {0, 1, 100}));
        assertTrue(matcher.match(new int[] {1}));
    }

    public void testMatch() {
        IDMatcher matcher = new IDMatcher("1-10");
        assertTrue(matcher.match(1));
        assertTrue(matcher.match(10));
        assertTrue(matcher.match(5));
        assertFalse(matcher.match(0));
        assertFalse(matcher.match(11));
    }
    
    public void testMatchArray() {
        IDMatcher matcher = new IDMatcher("1-10");
        assertTrue(matcher.match(new int[] {1}));
        assertTrue(matcher.match(new int[] {10}));
        assertTrue(matcher.match(new int[] {5}));
        // An array matches if any element falls in a range: 2 lies in 1-10 even though 0 and 100
        // do not.
        assertTrue(matcher.match(new int[] {0, 2, 100}));
        assertTrue(matcher.match(new int[] {0, 2, 4, 100}));
        assertFalse(matcher.match(new int[] {0}));
        assertFalse(matcher.match(new int[] {11}));
        // 0 is below the range start and 11 is past its end, so the walk runs out of IDs without a
        // hit.
        assertFalse(matcher.match(new int[] {0, 11}));
        assertFalse(matcher.match(new int[] {}));
    }

    public void testMatchSingleNumber() {
        IDMatcher matcher = new IDMatcher("100");
        assertTrue(matcher.match(100));
        assertFalse(matcher.match(99));
        assertFalse(matcher.match(101));
    }
    
    public void testMatchSingleNumberWithArray() {
        IDMatcher matcher = new IDMatcher("100");
        assertTrue(matcher.match(new int[] {100}));
        // The hit on 100 needs the array in ascending order, since the array overload walks IDs
        // and ranges together like a merge.
        assertTrue(matcher.match(new int[] {0, 99, 100, 101, 1000}));
        assertFalse(matcher.match(new int[] {0, 99, 101, 1000}));
        assertFalse(matcher.match(new int[] {99}));
        assertFalse(matcher.match(new int[] {101}));
    }

    public void testMatchComplexPattern() {
        // Parses to the sorted ranges [1,10], [29,29] and [50,Integer.MAX_VALUE]; spaces are
        // trimmed, and an empty end after '-' becomes Integer.MAX_VALUE.
        IDMatcher matcher = new IDMatcher("1-10, 29,50-");
        assertTrue(matcher.match(1));
        assertTrue(matcher.match(10));
        assertFalse(matcher.match(11));
        assertFalse(matcher.match(28));
        assertTrue(matcher.match(29));
        assertFalse(matcher.match(30));
        assertTrue(matcher.match(50));
        assertTrue(matcher.match(Integer.MAX_VALUE));
    }
    
    public void testMatchComplexPatternWithArray() {
        IDMatcher matcher = new IDMatcher("1-10, 29,50-");
        assertTrue(matcher.match(new int[] {1, 17, 40}));
        // Trace: 0 is below 1, so advance to 11; 11 is past 10, so switch to range 29; 11, 12 and
        // 28 are below 29; 30 is past 29, so switch to range 50; 30, 40 and 49 are below 50, and
        // the IDs run out, giving false.
        assertFalse(matcher.match(new int[] {0, 11, 12, 28, 30, 40, 49}));
        assertTrue(matcher.match(new int[] {100}));
    }
}
