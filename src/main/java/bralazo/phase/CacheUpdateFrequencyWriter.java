/*
 * Writes one record per call: index, call-stack depth and file pointer, then the frequency array's
 * length and each of its doubles. CacheUpdateFrequencyReader reads them back in this order.
 */
package bralazo.phase;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class CacheUpdateFrequencyWriter {
	private ObjectOutputStream output;
	public CacheUpdateFrequencyWriter(final OutputStream out) throws IOException {
		output = new ObjectOutputStream(out);
	}
	public void write(final int index, final int callstack, final long filepointer, final double[] freq) throws IOException {
		output.writeInt(index);
		output.writeInt(callstack);
		output.writeLong(filepointer);
		output.writeInt(freq.length);
		for(int i = 0; i < freq.length; i++) {
			output.writeDouble(freq[i]);
		}
	}
	public void close() throws IOException {
		output.close();
	}
}
