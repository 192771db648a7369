/*
 * Turns a log's entries into per-thread call trees once, at construction, and keeps both the log
 * and the resulting tree group. Entries are walked in log order: calls and exits are routed to the
 * builder for their thread index, while thread start records are collected and applied afterwards
 * as tree names. A name is attached only to a thread that produced a tree.
 */
package bralazo.log;

import bralazo.calltree.CallTreeBuilder;
import bralazo.calltree.CallTreeGroup;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class BralazoLog {
    private LogFile logfile;
    private CallTreeGroup trees;

    public BralazoLog(LogFile logfile) {
        this.logfile = logfile;
        constructCallTrees(logfile.getEntries());
    }

    public LogFileName getFileInfo() {
        return logfile.getFilename();
    }

    public String getFileName() {
        return logfile.getFilename().getFileObject().getAbsolutePath();
    }

    /**
     * Each thread's builder receives that thread's calls and exits in the order the iterator
     * yields them; entries of any other type, such as UNKNOWN, are skipped.
     */
    private void constructCallTrees(Iterator<LogEntry> entries) {
        CallTreeGroup trees = new CallTreeGroup();
        Set<ThreadStartEntry> threadNames = new HashSet<ThreadStartEntry>();
        while (entries.hasNext()) {
            LogEntry entry = entries.next();
            EntryType type = entry.getEntryType();
            if (type == EntryType.METHOD_CALL) {
                MethodCallEntry call = (MethodCallEntry) entry;
                int threadIndex = call.getThreadIndex();
                CallTreeBuilder tree = trees.getCallTreeBuilder(threadIndex);
                tree.methodCall(call);
            } else if (type == EntryType.METHOD_EXIT) {
                MethodExitEntry exit = (MethodExitEntry) entry;
                int threadIndex = exit.getThreadIndex();
                CallTreeBuilder tree = trees.getCallTreeBuilder(threadIndex);
                // A plain exit passes null as the exception name; the caller it passes is null
                // when the log line had no returnTo: part or had returnTo: -1.
                tree.methodExit(exit.getCaller(), null);
            } else if (type == EntryType.METHOD_EXIT_BY_EXCEPTION) {
                MethodExitByThrowExceptionEntry exception = (MethodExitByThrowExceptionEntry) entry;
                int threadIndex = exception.getThreadIndex();
                CallTreeBuilder tree = trees.getCallTreeBuilder(threadIndex);
                tree.methodExit(exception.getCaller(),
                                exception.getExceptionName());
            } else if (type == EntryType.THREAD_START) {
                ThreadStartEntry start = (ThreadStartEntry) entry;
                // Gathered in a set, so a repeated identical start line (same name and index) is
                // applied once; names are set after the loop, so a start line may appear anywhere
                // in the log.
                threadNames.add(start);
            }
        }
        for (ThreadStartEntry th: threadNames) {
            // A thread that has a start line but no calls or exits has no tree and is skipped.
            if (trees.hasCallTree(th.getIndex())) {
                trees.getCallTree(th.getIndex()).setName(th.getName());
            }
        }
        this.trees =  trees;
    }

    public CallTreeGroup getCallTrees() {
        return trees;
    }
}
