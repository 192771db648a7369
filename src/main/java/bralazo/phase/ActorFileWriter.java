/*
 * Writes actor records to a Java object stream as four ints (index, caller, callee, stack depth)
 * followed by a long file pointer, which is the layout ActorFileReader reads back; close flushes
 * and closes the stream.
 */
package bralazo.phase;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class ActorFileWriter {
	private ObjectOutputStream output;
	public ActorFileWriter(final OutputStream out) throws IOException {
		output = new ObjectOutputStream(out);
	}

	public void write(final int index, final int caller, final int callee, final int stackDepth, final long filePointer) throws IOException {
		output.writeInt(index);
		output.writeInt(caller);
		output.writeInt(callee);
		output.writeInt(stackDepth);
		output.writeLong(filePointer);
	}
	public void close() throws IOException {
		output.close();
	}
}
