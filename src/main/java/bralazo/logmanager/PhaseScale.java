package bralazo.logmanager;

/**
 * Maps a call index (timestamp) of a trace to a position in [0, 1] shared by every result row.
 * The transition points split [0, size] into intervals; NORMAL ignores them and is linear, SQRT
 * and LOGSCALE give each interval a width by the square root or the logarithm of its length, so
 * short phases stay visible next to long ones.
 */
public class PhaseScale {
	public enum PHASE_SCALE_OPTION {
		NORMAL,
		SQRT,
		LOGSCALE
	}

	private int size;
	/**
	 * Interval bounds in ascending order: 0, every transition point inside (0, size), then size.
	 */
	private int[] bounds;
	private double[] sqrtPositions;
	private double[] logPositions;

	/**
	 * @param size the length of the longest trace
	 * @param transitionPoints phase heads and trace lengths in ascending order
	 */
	public PhaseScale(int size, int[] transitionPoints) {
		this.size = size;
		int[] work = new int[transitionPoints.length + 2];
		int count = 0;
		work[count++] = 0;
		for (int i = 0; i < transitionPoints.length; i++) {
			// Points not above the last kept bound, or not below size, are dropped. Given
			// ascending input, the bounds then strictly ascend and no interval has length zero.
			if (transitionPoints[i] > work[count - 1] && transitionPoints[i] < size) {
				work[count++] = transitionPoints[i];
			}
		}
		// A size of 0 leaves bounds as {0}. getScale returns 0 before it uses bounds.
		if (size > 0) {
			work[count++] = size;
		}
		bounds = new int[count];
		System.arraycopy(work, 0, bounds, 0, count);
		sqrtPositions = computePositions(PHASE_SCALE_OPTION.SQRT);
		logPositions = computePositions(PHASE_SCALE_OPTION.LOGSCALE);
	}

	/**
	 * Returns the position of each bound: the summed widths of the intervals before it, divided by
	 * the total width.
	 */
	private double[] computePositions(PHASE_SCALE_OPTION option) {
		double[] positions = new double[bounds.length];
		double total = 0;
		for (int i = 1; i < bounds.length; i++) {
			int length = bounds[i] - bounds[i - 1];
			if (option == PHASE_SCALE_OPTION.SQRT) {
				total += Math.sqrt(length);
			} else {
				/* log(1 + length), so that an interval of one call still has a width */
				total += Math.log1p(length);
			}
			positions[i] = total;
		}
		for (int i = 1; i < positions.length; i++) {
			// For example, bounds 0, 4, 13 under SQRT give widths 2 and 3, so the positions are 0,
			// 0.4 and 1.
			positions[i] /= total;
		}
		return positions;
	}

	/**
	 * @param timestamp a call index; values outside [0, size] are clamped
	 * @return the position of the timestamp in [0, 1]
	 */
	public double getScale(int timestamp, PHASE_SCALE_OPTION option) {
		if (size <= 0 || timestamp <= 0) {
			return 0;
		}
		if (timestamp >= size) {
			return 1;
		}
		if (option == PHASE_SCALE_OPTION.NORMAL) {
			return (double)timestamp / size;
		}
		double[] positions = (option == PHASE_SCALE_OPTION.SQRT) ? sqrtPositions : logPositions;
		/* find the interval holding the timestamp and interpolate inside it */
		int i = 1;
		// The loop always stops, because timestamp < size and size is the last bound.
		while (bounds[i] < timestamp) {
			i++;
		}
		// For example, timestamp 7 in the interval 4..13 gives a ratio of 1/3, so the position is
		// 0.4 + 0.2 = 0.6.
		double ratio = (double)(timestamp - bounds[i - 1]) / (bounds[i] - bounds[i - 1]);
		return positions[i - 1] + ratio * (positions[i] - positions[i - 1]);
	}
}
