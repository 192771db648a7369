/*
 * Reads a text log line by line into LogEntry objects through TextLogLineParser and caches the
 * parsed list for later calls. createReader picks the source: a range of the log when the phase
 * begins at 0 or later, otherwise the whole file, optionally wrapped so the thread declaration
 * file is read first. Lines for which the parser returns null are dropped.
 */
package bralazo.log;

import bralazo.log.java.JavaTypeManager;
import bralazo.util.FileRangeInputStream;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;

public class TextLogFile implements LogFile {
    private LogFileName file;
    private ArrayList<LogEntry> entries = null;

    public TextLogFile(LogFileName file) {
        this.file = file;
    }

    public LogFileName getFilename() {
        return file;
    }

    /**
     * Each call parses again with a fresh type manager, so types are not shared between reads.
     * A log that cannot be read throws UncheckedIOException rather than reading as an empty log.
     */
    public Iterator<LogEntry> read() {
        JavaTypeManager typeManager = new JavaTypeManager();
        ArrayList<LogEntry> entries = new ArrayList<LogEntry>();
        try {
            LineNumberReader reader=new LineNumberReader(createReader());
            try {
                TextLogLineParser parser=new TextLogLineParser(typeManager);
                String line=reader.readLine();
                while(line!=null){
                    LogEntry entry = parser.parseLine(line);
                    if (entry != null) {
                        entries.add(entry);
                    }
                    line=reader.readLine();
                }
            } finally {
                reader.close();
            }
            // The cache is replaced only after the whole log has been read and closed; a failed
            // read leaves the previous list in place.
            this.entries = entries;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        return this.entries.iterator();
    }

    public Iterator<LogEntry> getEntries() {
        // An empty cached list is treated like no cache, so a log with no entries is parsed again
        // on each call.
        if (entries == null || entries.size() == 0) {
            return read();
        } else {
            return entries.iterator();
        }
    }

    /**
     * Works only on the cache: read or getEntries must have run first, and index must fall within
     * the parsed entries.
     */
    public LogEntry getEntry(int index) {
        return entries.get(index);
    }

    private Reader createReader() throws IOException {
        Reader reader;
        // A phaseBegin of PHASE_WHOLE (-1) selects the whole file; any begin of 0 or more passes
        // both phaseBegin and phaseEnd to FileRangeInputStream.
        if (file.getPhaseBegin() >= 0) {
            reader = new InputStreamReader(
                    new FileRangeInputStream(
                            new FileInputStream(file.getFileObject()),
                            file.getPhaseBegin(), file.getPhaseEnd())
            );
        } else {
            reader = new BufferedReader(new FileReader(file.getFileObject()));
        }
        if (file.getThreadDeclFile() != null) {
            try {
                reader = new ExternalThreadInfoReader(reader, file.getThreadDeclFile());
            } catch (IOException e) {
                // If the declaration file cannot be opened, the log reader already created is
                // closed before the error propagates.
                reader.close();
                throw e;
            }
        }
        return reader;
    }

}
