/*
 * Reader that serves the whole thread declaration file first and the log after it, so thread lines
 * come ahead of every log line in one stream.
 */
package bralazo.log;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

/**
 * This reader prepend external thread
 * informaion to log file.
 *
 */
public class ExternalThreadInfoReader extends Reader {
    private Reader logFile;
    private Reader threadDecl;
    private boolean loadDecl;

    public ExternalThreadInfoReader(Reader logFile, File threadDecl)
        throws IOException {
        this.logFile = logFile;
        this.threadDecl = new FileReader(threadDecl);
        loadDecl = true;
    }

    public void close() throws IOException {
        logFile.close();
        threadDecl.close();
    }

    public int read(char[] buf, int off, int len) throws IOException {
        // Once the declaration file reports end of stream, loadDecl stays false and every later
        // read goes to the log; no single read returns characters from both sources.
        if (loadDecl) {
            int chars = threadDecl.read(buf, off, len);
            if (chars >= 0) {
                return chars;
            } else {
                loadDecl = false;
            }
        }
        return logFile.read(buf, off, len);
    }
}
