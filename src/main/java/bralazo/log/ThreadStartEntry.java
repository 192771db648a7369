/*
 * Records a thread's index and name from an @thread line. Equality compares both fields, so
 * BralazoLog's set keeps only one copy of a duplicate declaration. hashCode multiplies the name
 * hash by index + 1; for example, index 0 uses the plain name hash. The name must not be null,
 * because equals and hashCode call methods on it.
 */
package bralazo.log;

/**
 * ThreadStartEntry indicates the start of a thread.
 *
 */
public class ThreadStartEntry implements LogEntry {
    private final String name;
    private final int index;

    public ThreadStartEntry(String threadName, int index) {
        name = threadName;
        this.index = index;
    }

    public EntryType getEntryType() {
        return EntryType.THREAD_START;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof ThreadStartEntry)) {
            return false;
        } else {
            ThreadStartEntry entry = (ThreadStartEntry) o;
            if (entry.name.equals(name) && entry.index == index) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public int hashCode() {
        return this.name.hashCode() * (index + 1);
    }
}
