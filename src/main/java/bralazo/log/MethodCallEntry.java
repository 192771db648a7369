/*
 * One method entry read from a log: the calling thread's index, the entry's call counter, the
 * called method, the receiver object id and an optional caller location. Most getters delegate to
 * the MethodData. toString renders the entry in a text line form and leaves out each optional part
 * whose value is negative.
 */
package bralazo.log;

public class MethodCallEntry implements LogEntry {
    /** index for thread that call this method. */
    private final int threadIndex;
    /** index of this method call. */
    private final int methodCallCount;
    private final MethodData method;
    private final int objectId;
    private final long callerLocation;

    /**
     * A value of -1 for methodCallCount or callerLocation means the part is absent, and toString
     * then omits it.
     */
    public MethodCallEntry(int threadIndex, int methodCallCount,
                           MethodData method, int id, long callerLocation) {
        this.threadIndex = threadIndex;
        this.methodCallCount = methodCallCount;
        this.objectId = id;
        this.callerLocation = callerLocation;
        this.method = method;
    }

    /**
     * Short form for an entry with no call counter and no caller location; both are set to -1.
     */
    public MethodCallEntry(int threadIndex, MethodData method, int id) {
        this(threadIndex, -1, method, id, -1);
    }

    public EntryType getEntryType() {
        return EntryType.METHOD_CALL;
    }

    public int getThreadIndex() {
        return threadIndex;
    }

    public int getObjectId() {
        return objectId;
    }

    public Type[] getArgs() {
        return method.getArgumentTypes();
    }

    public String getFullClassName() {
        return method.getBelongClass().getFullName();
    }

    public String getMethodName() {
        return method.getName();
    }

    public String getSignature() {
        return method.toString();
    }

    public Type getReturnType() {
        return method.getReturnType();
    }

    public int getMethodCallCount() {
        return this.methodCallCount;
    }

    public MethodData getMethod() {
        return method;
    }

    public long getCallerLocation() {
        return callerLocation;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (threadIndex >= 0) {
            builder.append("@" + this.threadIndex + " ");
        }
        if (methodCallCount >= 0) {
            builder.append(this.methodCallCount + " ");
        }
        if (callerLocation >= 0) {
            builder.append("From:" + callerLocation + " ");
        }
        builder.append(this.method.getReturnType().toString() + " ");
        builder.append(method.getBelongClass() + "(");
        builder.append(this.objectId + ")");
        builder.append(this.method.getName() + "(");
        // Argument type names are joined with commas; with no arguments the parentheses stay
        // empty.
        for (Type para : this.method.getArgumentTypes()) {
            builder.append(para.getTypeName() + ",");
        }
        // drop the trailing comma after the last argument
        if (this.method.getArgumentTypes().length > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }
        builder.append("){");
        return builder.toString();
    }

}
