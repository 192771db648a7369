/*
 * Reads actor records from a Java object stream, one record per readEvent call, and holds the
 * fields of the record just read for the getters to return. Each record is four ints and then a
 * long, in the order ActorFileWriter writes them. The getters show meaningful data only after
 * readEvent has returned true.
 */
package bralazo.phase;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class ActorFileReader {
	private ObjectInputStream input;
	private int index;
	private int callerID;
	private int calleeID;
	private int callstackDepth;
	private long filePointer;

	public ActorFileReader(final InputStream in) throws IOException {
		input = new ObjectInputStream(in);
	}

	public boolean readEvent() throws IOException {
		// When available() reports no buffered bytes, this returns false and the fields keep the
		// previous record's values.
		if(input.available() == 0) {
			return false;
		}

		index = input.readInt();
		callerID = input.readInt();
		calleeID = input.readInt();
		callstackDepth = input.readInt();
		filePointer = input.readLong();
		return true;
	}

	public int getIndex() {
		return index;
	}

	public int getCalleeID() {
		return calleeID;
	}

	public int getCallerID() {
		return callerID;
	}

	public int getCallstackDepth() {
		return callstackDepth;
	}

	public long getFilePointer() {
		return filePointer;
	}

	public void close() throws IOException {
		input.close();
	}
}
