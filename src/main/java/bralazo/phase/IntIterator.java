/*
 * Yields min, min+increment and so on while the value stays at most max, and counts how many
 * values it has returned.
 */
package bralazo.phase;

public class IntIterator {
	private int max;
	private int increment;
	private int current;
	private int index;

	public IntIterator(final int min, final int max, final int increment) {
		this.max = max;
		this.increment = increment;
		this.current = min;
		// Starts at -1 so that getIndex returns 0 after the first next().
		this.index = -1;
	}

	public boolean hasNext() {
		if(increment <= 0 || current > max) {
			return false;			
		}
		return true;
	}

	public int next() {
		int value = current;
		current += increment;
		index++;
		return value;
	}

	public int getIndex() {
		return index;
	}

}
