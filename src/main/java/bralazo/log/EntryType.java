/*
 * Kinds of log entry; BralazoLog switches on these values to build call trees.
 */
package bralazo.log;

public enum EntryType {
    METHOD_CALL,
    METHOD_EXIT,
    METHOD_EXIT_BY_EXCEPTION,
    THREAD_START,
    UNKNOWN
    ;
}
