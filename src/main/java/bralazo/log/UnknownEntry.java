/*
 * A single shared, stateless entry of type UNKNOWN; the private constructor leaves getInstance as
 * the only way to obtain it.
 */
package bralazo.log;

public class UnknownEntry implements LogEntry {

    private static UnknownEntry singleton = new UnknownEntry();

    private UnknownEntry() {
        // do nothing
    }

    public static UnknownEntry getInstance() {
        return singleton;
    }

    public EntryType getEntryType() {
        return EntryType.UNKNOWN;
    }

}
