/*
 * Reads variable-length frequency records written by CacheUpdateFrequencyWriter and keeps them in
 * a queue in read order. Each successful readEvent appends one Event. Callers can look at the
 * newest event, any event by position, or the one with the smallest call-stack depth, and
 * removeOldestEvent drops the front, so the queue works as a sliding buffer.
 */
package bralazo.phase;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.LinkedList;

public class CacheUpdateFrequencyReader {
	private ObjectInputStream input;
	private LinkedList<Event> events;

	public CacheUpdateFrequencyReader(final InputStream in) throws IOException {
		input = new ObjectInputStream (in);
		events = new LinkedList<Event>();
	}

	public boolean readEvent () throws IOException {
		if(input.available() == 0) {
			return false;
		}

		final int index = input.readInt();
		final int callstackDepth = input.readInt();
		final long filePointer = input.readLong();
		// The array length is stored ahead of the doubles, so each record's size depends on how
		// many frequencies it carries.
		final int len = input.readInt();
		final double[] freq = new double[len];
		for(int i = 0; i < len; i++) {
			freq[i] = input.readDouble();
		}
		events.offer(new Event(index, callstackDepth, filePointer, freq));
		return true;
	}

	public Event getCurrentEvent() {
		return events.getLast();
	}

	public Event getEvent(final int eventIndex) {
		return events.get(eventIndex);
	}

	public int getEventCount() {
		return events.size();
	}

	public void close() throws IOException {
		input.close();
	}

	/**
	 * Returns the queue position, not the Event's own index, of the first event with the smallest
	 * depth, so ties keep the earliest; depths 3, 1, 1 give 1. An empty queue makes get(0) throw.
	 */
	public int findEventIndexOfMinimumStackDepth() {
		int min = events.get(0).getCallstackDepth();
		int index = 0;
		for(int i = 1; i < events.size(); i++) {
			final int next = events.get(i).getCallstackDepth();
			if(min > next) {
				min = next;
				index = i;
			}
		}
		return index;
	}

	public void removeOldestEvent() {
		events.removeFirst();
	}
}
