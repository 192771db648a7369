package bralazo.logmanager;

import junit.framework.TestCase;

/**
 * A trace of 20 calls with a transition at call 4: the intervals are 4 and 16 calls long.
 */
public class PhaseScaleTest extends TestCase {
	private static final double DELTA = 1e-9;
	/**
	 * Boundaries 0, 4 and 20 split the 20 calls into intervals of 4 and 16.
	 */
	private PhaseScale scale = new PhaseScale(20, new int[] { 0, 4, 20 });

	/**
	 * NORMAL is linear in the call index.
	 */
	public void testNormal() {
		assertEquals(0.0, scale.getScale(0, PhaseScale.PHASE_SCALE_OPTION.NORMAL), DELTA);
		assertEquals(0.2, scale.getScale(4, PhaseScale.PHASE_SCALE_OPTION.NORMAL), DELTA);
		assertEquals(1.0, scale.getScale(20, PhaseScale.PHASE_SCALE_OPTION.NORMAL), DELTA);
	}

	/**
	 * Widths sqrt(4) = 2 and sqrt(16) = 4: call 4 sits at 2/6, and call 12, halfway through the
	 * second interval, at 2/6 + 4/6 / 2.
	 */
	public void testSqrt() {
		assertEquals(2.0 / 6, scale.getScale(4, PhaseScale.PHASE_SCALE_OPTION.SQRT), DELTA);
		// Call 12 is 8 calls into the 16-call interval, so it sits at 2/6 + (4/6) / 2 = 4/6.
		assertEquals(4.0 / 6, scale.getScale(12, PhaseScale.PHASE_SCALE_OPTION.SQRT), DELTA);
		assertEquals(1.0, scale.getScale(20, PhaseScale.PHASE_SCALE_OPTION.SQRT), DELTA);
	}

	/**
	 * Widths log(1 + 4) and log(1 + 16).
	 */
	public void testLogscale() {
		double first = Math.log(5);
		double second = Math.log(17);
		// Call 4 closes the first interval, so its position is the first width over the sum of
		// both widths.
		assertEquals(first / (first + second), scale.getScale(4, PhaseScale.PHASE_SCALE_OPTION.LOGSCALE), DELTA);
		assertEquals(0.0, scale.getScale(0, PhaseScale.PHASE_SCALE_OPTION.LOGSCALE), DELTA);
		assertEquals(1.0, scale.getScale(20, PhaseScale.PHASE_SCALE_OPTION.LOGSCALE), DELTA);
	}
}
