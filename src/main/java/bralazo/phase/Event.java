/*
 * Holds one frequency record as read by CacheUpdateFrequencyReader: index, call-stack depth, file
 * pointer and per-window frequencies. The constructor keeps the caller's array itself, so later
 * changes to that array show through getFreq.
 */
package bralazo.phase;

public class Event {
	private int index;
	private int callstackDepth;
	private long filePointer;
	private double[] freq;
	public Event(final int index, final int callstackDepth, final long filePointer, final double[] freq) {
		this.index = index;
		this.callstackDepth = callstackDepth;
		this.filePointer = filePointer;
		this.freq = freq;
	}
	public double getFreq(final int windex) {
		return freq[windex];
	}
	public int getIndex() {
		return index;
	}
	public int getCallstackDepth() {
		return callstackDepth;
	}
	public long getFilePointer() {
		return filePointer;
	}
}
