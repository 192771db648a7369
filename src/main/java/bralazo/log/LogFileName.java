/*
 * Immutable description of which log to read: the log path, an optional thread declaration file to
 * prepend, and an optional offset range of the log to analyse. Both range ends default to
 * PHASE_WHOLE. The copy constructor keeps the paths and replaces only the range. toString and
 * toBralazoViewerString render the same fields with different separators.
 */
package bralazo.log;

import java.io.File;

public class LogFileName {
    /**
     * Sentinel for an unspecified phase bound; isPhaseSpecified compares only phaseBegin against
     * it.
     */
    public static final int PHASE_WHOLE = -1;
    private String logfile;
    private String threadDecl;
    private long phaseBegin;
    private long phaseEnd;

    public LogFileName(String logfile) {
        this(logfile, null);
    }

    public LogFileName(String logfile, String threadDecl) {
        this(logfile, threadDecl, PHASE_WHOLE, PHASE_WHOLE);
    }

    /**
     * Derives a phase of an existing log; for example, new LogFileName(n, 100, 200) keeps n's log
     * and declaration paths and sets the range to 100 to 200.
     */
    public LogFileName(LogFileName original, long begin, long end) {
        this(original.logfile, original.threadDecl, begin, end);
    }

    private LogFileName(String logfile, String threadDecl, long begin, long end) {
        this.logfile = logfile;
        this.threadDecl = threadDecl;
        this.phaseBegin = begin;
        this.phaseEnd = end;
    }

    public String getLogfile() {
        return logfile;
    }

    public String getThreadDecl() {
        return threadDecl;
    }

    public File getFileObject() {
        return new File(logfile);
    }

    public File getThreadDeclFile() {
        if (this.threadDecl != null) {
            return new File(threadDecl);
        } else {
            return null;
        }
    }

    /** The offset where analysis would start. The value -1 means
     * the beginning of the file. */
    public long getPhaseBegin() {
        return phaseBegin;
    }

    /** The offset where analysis would end. The value -1 means
     * the end of the file. */
    public long getPhaseEnd() {
        return phaseEnd;
    }

    public String toString() {
        return toStringInternal(",");
    }

    public String toBralazoViewerString() {
        return toStringInternal("*");
    }

    /**
     * Phase bounds come before the declaration path, e.g. log a.log with range 100 to 200 and decl
     * t.txt gives a.log,100,200,t.txt; with no range and no decl the result is the log path alone.
     */
    private String toStringInternal(String separator) {
        StringBuilder builder = new StringBuilder();
        builder.append(logfile);
        if (isPhaseSpecified()) {
            builder.append(separator);
            builder.append(phaseBegin);
            builder.append(separator);
            builder.append(phaseEnd);
        }
        if (threadDecl != null) {
            builder.append(separator);
            builder.append(threadDecl);
        }
        return builder.toString();
    }

    public boolean isPhaseSpecified() {
        if (phaseBegin != PHASE_WHOLE) {
            return true;
        } else {
            return false;
        }
    }
}
