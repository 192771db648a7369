/*
 * Method exit for one thread; the matching call is attached afterwards through setCallerInfo when
 * the log line has a returnTo: part, and stays null otherwise.
 */
package bralazo.log;

public class MethodExitEntry implements LogEntry {
    /** index for thread that call this method. */
    private final int threadIndex;

    /**
     * Not final, because the parser sets it after construction.
     */
    private MethodCallEntry caller;

    public MethodExitEntry(int index) {
        this.threadIndex = index;
        caller = null;
    }

    public int getThreadIndex() {
        return this.threadIndex;
    }

    public void setCallerInfo(MethodCallEntry caller) {
        this.caller = caller;
    }

    public MethodCallEntry getCaller() {
        return this.caller;
    }

    public EntryType getEntryType() {
        return EntryType.METHOD_EXIT;
    }

    public String toString() {
        return "}";
    }
}
