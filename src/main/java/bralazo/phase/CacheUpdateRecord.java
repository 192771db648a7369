/*
 * Keeps the last windowSize hit/miss flags in a ring buffer and reports what share of the most
 * recent events had the flag set.
 */
package bralazo.phase;

import java.util.Arrays;

public class CacheUpdateRecord {
	private int[] updateFlags;
	private int pointer;
	private int read;

	public CacheUpdateRecord(final int windowSize) {
		if(windowSize <= 0) {
			throw new IllegalArgumentException("Window Size must be positive integer.");
		}
		updateFlags = new int[windowSize];
		Arrays.fill(updateFlags, 0);
		pointer = 0;
	}

	public void record(final boolean flag) {
		if(flag) {
			updateFlags[pointer] = 1;
		} else {
			updateFlags[pointer] = 0;			
		}
		pointer++;
		if(pointer == updateFlags.length) {
			pointer = 0;
		}
		read++;
	}

	/**
	 * Until `events` records exist, this counts every record so far but still divides by events; 2
	 * set flags after 3 records with events 4 give 0.5.
	 */
	public double getFrequency(final int events) {
		if(read < events) {
			return (((double)count(read, read)) * 1 / events);
		} else {
			return (((double)count(pointer, events)) * 1 / events);
		}
	}

	/**
	 * Sums size flags, walking backward from the slot before pointer and wrapping from slot 0 to
	 * the last slot.
	 */
	private int count(final int pointer, final int size) {
		int count = 0;
		int index = pointer - 1;
		if(index < 0) {
			index = updateFlags.length - 1;
		}
		for(int i = 0; i < size; i++) {
			count += updateFlags[index];
			index--;
			if(index < 0) {
				index = updateFlags.length - 1;
			}
		}
		return count;
	}
}
