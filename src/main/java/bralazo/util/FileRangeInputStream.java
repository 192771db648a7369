/*
 * Wraps a stream and exposes only the bytes from pBegin up to pEnd. The constructor skips forward
 * to the start, and each read counts the bytes it delivers, returning -1 once pEnd-pBegin bytes
 * have been delivered. When pEnd is less than pBegin, the size is negative and reads pass straight
 * through with no limit.
 */
package bralazo.util;

import java.io.IOException;
import java.io.InputStream;

public class FileRangeInputStream extends InputStream {
	private InputStream in;
	private long size;
	private long offset;
		
	public FileRangeInputStream(InputStream stream, long pBegin, long pEnd) throws IOException {
		in=stream;
		// skip may stop short of the count asked for, so it is called until the range is reached.
		for (long skipped = 0; skipped < pBegin; ) {
			long n = in.skip(pBegin - skipped);
			if (n <= 0)
				break;
			skipped += n;
		}
		size= pEnd-pBegin;
		offset=0;
	}
	public int read() throws IOException {
		if(size==offset)
			return -1;
		if(size<0)
			return in.read();
		else{
			offset++;
			return in.read();
		}
	}
	public void close() throws IOException{
		in.close();
	}
	public int read(byte[] buf,int off,int len) throws IOException{
		if(size==offset)
			return -1;
		if(size<0){
			return in.read(buf,off,len);
		}
		else{
			int bytes=in.read(buf,off,len);
			// A read that crosses the end is cut short: with size 10 and offset 8, reading 5 bytes
			// gives 8>10-5, so only 2 are reported and the offset reaches 10.
			if(offset>size-bytes)
				bytes=(int)(size-offset);

			offset+=bytes;
			return bytes;
		}
	}
}
