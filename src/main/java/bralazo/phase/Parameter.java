/*
 * Parses command-line options into inclusive ranges for cache size (-c/-C/-d), window size
 * (-w/-W/-v), threshold (-t/-T/-u) and phase head distance (-s/-S/-r), and hands each range out as
 * an iterator. Flags are matched only in this fixed order, so a flag given out of order is
 * skipped. The constructor also counts the parameter combinations so that progress can report
 * percent done.
 */
package bralazo.phase;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Pattern;

public class Parameter {
	private int cmin;
	private int cmax;
	private int cinterval;
	private int wmin;
	private int wmax;
	private int winterval;
	private BigDecimal tmin;
	private BigDecimal tmax;
	private BigDecimal tinterval;
	private int smin;
	private int smax;
	private int sinterval;
	private int sum;
	private int count = 0;
	private String filename;

	public Parameter(final String[] args) {
		// i is the position of the next unread argument, and each flag check looks only at
		// args[i].
		int i = 0;

		// parse command line parameters
		cmin = 1;
		// A flag whose value is rejected still consumes the flag but leaves the value at args[i],
		// where the following flag checks then see it.
		if("-c".equals(args[i])) {
			i++;
			// The value must be decimal digits only and above zero; otherwise cmin stays 1.
			if(Pattern.matches("^\\d+$", args[i]) && Integer.parseInt(args[i]) > 0) {
				cmin = Integer.parseInt(args[i]);
				i++;
			}
		}
		cmax = cmin;
		if("-C".equals(args[i])) {
			i++;
			// -C is accepted only when it is not below cmin, which keeps cmax >= cmin.
			if(Pattern.matches("^\\d+$", args[i]) && Integer.parseInt(args[i]) >= cmin) {
				cmax = Integer.parseInt(args[i]);
				i++;
			}
		}
		cinterval = 1;
		if("-d".equals(args[i])) {
			i++;
			if(Pattern.matches("^\\d+$", args[i]) && Integer.parseInt(args[i]) > 0) {
				cinterval = Integer.parseInt(args[i]);
				i++;
			}
		}

		wmin = 1;
		if("-w".equals(args[i])) {
			i++;
			if(Pattern.matches("^\\d+$", args[i]) && Integer.parseInt(args[i]) > 0) {
				wmin = Integer.parseInt(args[i]);
				i++;
			}
		}
		wmax = wmin;
		if("-W".equals(args[i])) {
			i++;
			if(Pattern.matches("^\\d+$", args[i]) && Integer.parseInt(args[i]) >= wmin) {
				wmax = Integer.parseInt(args[i]);
				i++;
			}
		}
		winterval = 1;
		if("-v".equals(args[i])) {
			i++;
			if(Pattern.matches("^\\d+$", args[i]) && Integer.parseInt(args[i]) > 0) {
				winterval = Integer.parseInt(args[i]);
				i++;
			}
		}

		tmin = new BigDecimal(0.0);
		if("-t".equals(args[i])) {
			i++;
			// The value must start with 0 or 1 and contain only digits, dots or plus signs after
			// that, and it must parse above zero. For example, 0.25 passes and 2.5 fails the
			// pattern.
			if(Pattern.matches("^[01][\\.\\d+]*$", args[i]) && Float.parseFloat(args[i]) > 0) {
				tmin = new BigDecimal(args[i]);
				i++;
			}
		}
		tmax = tmin;
		if("-T".equals(args[i])) {
			i++;
			if(Pattern.matches("^[01][\\.\\d+]*$", args[i]) && Float.parseFloat(args[i]) > 0) {
				tmax = new BigDecimal(args[i]);
				i++;
				// A -T below tmin is raised to tmin rather than rejected.
				if(tmax.compareTo(tmin) < 0) {
					tmax = tmin;
				}
			}
		}
		// With this default step of 1, a range of 0.1..0.5 yields only 0.1.
		tinterval = BigDecimal.ONE;
		if("-u".equals(args[i])) {
			i++;
			if(Pattern.matches("^[01][\\.\\d+]*$", args[i]) && Float.parseFloat(args[i]) > 0) {
				tinterval = new BigDecimal(args[i]);
				i++;
			}
		}

		smin = 1;
		if("-s".equals(args[i])) {
			i++;
			if(Pattern.matches("^\\d+$", args[i]) && Integer.parseInt(args[i]) > 0) {
				smin = Integer.parseInt(args[i]);
				i++;
			}
		}
		smax = smin;
		if("-S".equals(args[i])) {
			i++;
			if(Pattern.matches("^\\d+$", args[i]) && Integer.parseInt(args[i]) >= smin) {
				smax = Integer.parseInt(args[i]);
				i++;
			}
		}
		sinterval = 1;
		if("-r".equals(args[i])) {
			i++;
			if(Pattern.matches("^\\d+$", args[i]) && Integer.parseInt(args[i]) > 0) {
				sinterval = Integer.parseInt(args[i]);
				i++;
			}
		}

		// The log path must follow the flags that were parsed.
		if(args.length <= i) {
			throw new IllegalArgumentException("lacked parameter LOGFILEPATH");
		}

		// sum is the number of parameter combinations, the product of each range's step count. c
		// 1..5 step 2 gives 3, and t 0.1..0.5 step 0.2 gives 3, so sum is 9. The threshold steps
		// are rounded down, as the integer ones are: t 0.1..0.5 step 0.3 gives 2.
		sum = ((((cmax - cmin) / cinterval) + 1)
				* (((wmax - wmin) / winterval) + 1)
				* ((tmax.subtract(tmin).divide(tinterval, 0, RoundingMode.DOWN).intValue()) + 1)
				* (((smax - smin) / sinterval) + 1));
		// The path is taken from the last argument, not from position i, so any extra arguments
		// between the flags and the path are ignored.
		filename = args[args.length - 1];
	}

	public String getFilename() {
		return filename;
	}

	public IntIterator getWindowSizeIterator() {
		return new IntIterator(wmin, wmax, winterval);
	}

	public IntIterator getCacheSizeIterator() {
		return new IntIterator(cmin, cmax, cinterval);
	}

	public IntIterator getPhaseHeadDistanceIterator() {
		return new IntIterator(smin, smax, sinterval);
	}

	/**
	 * Each getter builds a fresh iterator, so a range can be walked again, for instance once for
	 * each value of an outer loop.
	 */
	public BigDecimalIterator getThresholdIterator() {
		return new BigDecimalIterator(tmin, tmax, tinterval);
	}
	
	public int getMaxWindowSize() {
		return wmax;
	}

	/**
	 * Uses the same step count as sum: w 2..9 step 3 gives (7/3)+1 = 3 sizes (2, 5, 8).
	 */
	public int getWindowSizeCount() {
		return ((wmax - wmin) / winterval) + 1;
	}

	/**
	 * Each call counts one finished combination and returns count/sum as a percentage, rounded
	 * half-up to one decimal; with sum 9 the first call gives 11.1 and the ninth gives 100.0.
	 */
	public double progress() {
		count++;
		final BigDecimal bd = new BigDecimal(count * 100.0 / sum);
		return bd.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
}
