/*
 * Yields min, min+increment and so on up to and including max. Each value is computed as min +
 * increment × counter in BigDecimal, so no rounding error builds up, and only the returned value
 * is narrowed to float.
 */
package bralazo.phase;

import java.math.BigDecimal;

public class BigDecimalIterator {
	private BigDecimal min;
	private BigDecimal max;
	private BigDecimal increment;
	private int counter;

	public BigDecimalIterator(final BigDecimal min, final BigDecimal max, final BigDecimal increment) {
		this.min = min;
		this.max = max;
		this.increment = increment;
		counter = 0;
	}

	private BigDecimal value() {
		return min.add(increment.multiply(new BigDecimal(counter)));
	}

	public boolean hasNext() {
		// A zero or negative step ends the iteration at once; with min 0, max 10 and step 3 the
		// values are 0, 3, 6, 9, and 12 ends it.
		if(increment.compareTo(BigDecimal.ZERO) <= 0 || max.compareTo(value()) < 0) {
			return false;			
		}
		return true;
	}

	public float next() {
		BigDecimal ret = value();
		counter++;
		return ret.floatValue();
	}
}
