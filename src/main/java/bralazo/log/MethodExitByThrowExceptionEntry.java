/*
 * Exit entry for a method left by a thrown exception. It keeps the exception name as written in
 * the log and reports METHOD_EXIT_BY_EXCEPTION, so BralazoLog passes that name on to the call
 * tree.
 */
package bralazo.log;

public class MethodExitByThrowExceptionEntry extends MethodExitEntry
        implements LogEntry {
    /** This method was exit by throwing this Exception */
    private final String exceptionName;

    public MethodExitByThrowExceptionEntry(int index,
                                           String exceptionName) {
        super(index);
        this.exceptionName = exceptionName;
    }

    public String getExceptionName() {
        return this.exceptionName;
    }

    public EntryType getEntryType() {
        return EntryType.METHOD_EXIT_BY_EXCEPTION;
    }
}
