/*
 * Source of a log: its name and location, plus an iterator over its parsed entries.
 */
package bralazo.log;

import java.util.Iterator;

public interface LogFile {

    public LogFileName getFilename();
    public Iterator<LogEntry> getEntries();

}
