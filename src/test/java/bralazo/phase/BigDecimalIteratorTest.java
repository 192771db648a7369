/*
 * JUnit 3 tests for BigDecimalIterator. They cover the inclusive upper bound, steps that do and do
 * not land on max, a step larger than the range, equal and reversed bounds, zero and negative
 * steps, and a decimal step of 0.1. Each test alternates hasNext and next and ends by asserting
 * that hasNext is false, so both the values and the stopping point are checked.
 */
package bralazo.phase;

import java.math.BigDecimal;

import junit.framework.TestCase;

public class BigDecimalIteratorTest extends TestCase {
	private final static BigDecimal THREE = new BigDecimal(3);
	private final static BigDecimal FIVE = new BigDecimal(5);
	private final static BigDecimal TEN = new BigDecimal(10);
	private final static BigDecimal HUNDRED = new BigDecimal(100);
	/**
	 * Built from the string "0.1" so the step is exactly one tenth; new BigDecimal(0.1) would
	 * carry the double's binary approximation.
	 */
	private final static BigDecimal ZERO_POINT_ONE = new BigDecimal("0.1");

	/**
	 * Step 1 over 0..10 gives eleven values and includes 10 itself, which shows max is inclusive.
	 */
	public void testFloatIterator() {
		BigDecimalIterator it = new BigDecimalIterator(BigDecimal.ZERO, TEN, BigDecimal.ONE);
		assertTrue(it.hasNext());
		// Both sides are wrapped with Float.valueOf, so assertEquals uses Float.equals, an exact
		// match with no tolerance.
		assertEquals(Float.valueOf(0.0f), Float.valueOf(it.next()));
		assertTrue(it.hasNext());
		assertEquals(Float.valueOf(1.0f), Float.valueOf(it.next()));
		assertTrue(it.hasNext());
		assertEquals(Float.valueOf(2.0f), Float.valueOf(it.next()));
		assertTrue(it.hasNext());
		assertEquals(Float.valueOf(3.0f), Float.valueOf(it.next()));
		assertTrue(it.hasNext());
		assertEquals(Float.valueOf(4.0f), Float.valueOf(it.next()));
		assertTrue(it.hasNext());
		assertEquals(Float.valueOf(5.0f), Float.valueOf(it.next()));
		assertTrue(it.hasNext());
		assertEquals(Float.valueOf(6.0f), Float.valueOf(it.next()));
		assertTrue(it.hasNext());
		assertEquals(Float.valueOf(7.0f), Float.valueOf(it.next()));
		assertTrue(it.hasNext());
		assertEquals(Float.valueOf(8.0f), Float.valueOf(it.next()));
		assertTrue(it.hasNext());
		assertEquals(Float.valueOf(9.0f), Float.valueOf(it.next()));
		assertTrue(it.hasNext());
		assertEquals(Float.valueOf(10.0f), Float.valueOf(it.next()));
		assertFalse(it.hasNext());
	}
	
	/**
	 * A zero step could never advance, so hasNext refuses before yielding any value.
	 */
	public void testFloatIteratorWithZeroIncrement() {
		BigDecimalIterator it = new BigDecimalIterator(BigDecimal.ZERO, TEN, BigDecimal.ZERO);
		assertFalse(it.hasNext());
	}

	/**
	 * A negative step is refused the same way, even though min is below max.
	 */
	public void testFloatIteratorWithMinusIncrement() {
		BigDecimalIterator it = new BigDecimalIterator(BigDecimal.ZERO, TEN, BigDecimal.ONE.negate());
		assertFalse(it.hasNext());
	}

	/**
	 * Step 3 over 0..10 stops after 9 because the next value, 12, is above max, so max itself is
	 * never returned.
	 */
	public void testFloatIteratorWithSmallIncrement() {
		BigDecimalIterator it = new BigDecimalIterator(BigDecimal.ZERO, TEN, THREE);
		assertTrue(it.hasNext());
		assertEquals(Float.valueOf(0.0f), Float.valueOf(it.next()));
		assertTrue(it.hasNext());
		assertEquals(Float.valueOf(3.0f), Float.valueOf(it.next()));
		assertTrue(it.hasNext());
		assertEquals(Float.valueOf(6.0f), Float.valueOf(it.next()));
		assertTrue(it.hasNext());
		assertEquals(Float.valueOf(9.0f), Float.valueOf(it.next()));
		assertFalse(it.hasNext());
	}
	
	/**
	 * Step 5 lands exactly on 10, and 10 is still returned.
	 */
	public void testFloatIteratorWithIncrement() {
		BigDecimalIterator it = new BigDecimalIterator(BigDecimal.ZERO, TEN, FIVE);
		assertTrue(it.hasNext());
		assertEquals(Float.valueOf(0.0f), Float.valueOf(it.next()));
		assertTrue(it.hasNext());
		assertEquals(Float.valueOf(5.0f), Float.valueOf(it.next()));
		assertTrue(it.hasNext());
		assertEquals(Float.valueOf(10.0f), Float.valueOf(it.next()));
		assertFalse(it.hasNext());
	}
	
	/**
	 * A step of 100 still yields min once, since only the next value, 100, exceeds max.
	 */
	public void testFloatIteratorWithLargeIncrement() {
		BigDecimalIterator it = new BigDecimalIterator(BigDecimal.ZERO, TEN, HUNDRED);
		assertTrue(it.hasNext());
		assertEquals(Float.valueOf(0.0f), Float.valueOf(it.next()));
		assertFalse(it.hasNext());
	}
	
	/**
	 * Equal bounds yield exactly one value.
	 */
	public void testFloatIteratorWithTheSameMinMax() {
		BigDecimalIterator it = new BigDecimalIterator(BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ONE);
		assertTrue(it.hasNext());
		assertEquals(Float.valueOf(0.0f), Float.valueOf(it.next()));
		assertFalse(it.hasNext());
	}

	/**
	 * min above max yields nothing, because the first value already exceeds max.
	 */
	public void testFloatIteratorWithSmallerMax() {
		BigDecimalIterator it = new BigDecimalIterator(BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ONE);
		assertFalse(it.hasNext());
	}

	/**
	 * Each value is 0.1 × counter, computed exactly and only then narrowed to float, so it equals
	 * the float literal and the last value matches 1.0 exactly.
	 */
	public void testFloatIteratorWithFloatValue() {
		BigDecimalIterator it = new BigDecimalIterator(BigDecimal.ZERO, BigDecimal.ONE, ZERO_POINT_ONE);
		assertTrue(it.hasNext());
		assertEquals(Float.valueOf(0.0f), Float.valueOf(it.next()));
		assertTrue(it.hasNext());
		assertEquals(Float.valueOf(0.1f), Float.valueOf(it.next()));
		assertTrue(it.hasNext());
		assertEquals(Float.valueOf(0.2f), Float.valueOf(it.next()));
		assertTrue(it.hasNext());
		assertEquals(Float.valueOf(0.3f), Float.valueOf(it.next()));
		assertTrue(it.hasNext());
		assertEquals(Float.valueOf(0.4f), Float.valueOf(it.next()));
		assertTrue(it.hasNext());
		assertEquals(Float.valueOf(0.5f), Float.valueOf(it.next()));
		assertTrue(it.hasNext());
		assertEquals(Float.valueOf(0.6f), Float.valueOf(it.next()));
		assertTrue(it.hasNext());
		assertEquals(Float.valueOf(0.7f), Float.valueOf(it.next()));
		assertTrue(it.hasNext());
		assertEquals(Float.valueOf(0.8f), Float.valueOf(it.next()));
		assertTrue(it.hasNext());
		assertEquals(Float.valueOf(0.9f), Float.valueOf(it.next()));
		assertTrue(it.hasNext());
		assertEquals(Float.valueOf(1.0f), Float.valueOf(it.next()));
		assertFalse(it.hasNext());
	}

}
