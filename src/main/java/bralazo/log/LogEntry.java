/*
 * Common type for parsed log lines; getEntryType tells callers which concrete class to cast to.
 */
package bralazo.log;

public interface LogEntry {
    public EntryType getEntryType();
}
