/*
 * Turns one text log line into a LogEntry and resolves type names through a shared
 * JavaTypeManager. A line starting with @thread becomes a thread start, any line containing '}'
 * becomes an exit, and every other line is parsed as a method call. An exit line may embed a full
 * call line after returnTo:; that line goes through the same call parser and is attached as the
 * exit's caller. Malformed thread and exit lines yield null, while bad numbers in call lines fall
 * back to defaults.
 */
package bralazo.log;

import bralazo.log.java.JavaMethod;
import bralazo.log.java.JavaType;
import bralazo.log.java.JavaTypeManager;

import java.util.StringTokenizer;

public class TextLogLineParser {
    /**
     * Used for a call line without a From: part, and whenever the From: value is not a number.
     */
    private final long CALLER_NONE = -1;

    private final String THREAD_START = "@thread";
    /**
     * Thread index for a line with no @ prefix, or whose prefix is not a number.
     */
    private final int DEFAULT_THREAD_INDEX = 0;

    private JavaTypeManager typeManager;

    public TextLogLineParser(JavaTypeManager typeManager){
        this.typeManager=typeManager;
    }

    public LogEntry parseLine(String line){
        if(line.startsWith(THREAD_START)){
            return parseThreadEvent(line);
        }
        // Checked before the call case, so a line with '}' anywhere in it, even inside a name, is
        // read as an exit.
        if(line.indexOf("}")>=0){
            return parseExitEvent(line);
        }
        // Only checked when assertions are enabled; otherwise a line without '{' still goes to the
        // call parser.
        assert(line.endsWith("{")):"Log Line must be end with '{' : "+line;
        //method call
        return parseEnterEvent(line);
    }

    /**
     * Returns defaultValue instead of throwing for text that is not a decimal int, e.g.
     * parseInt("x", 0) gives 0.
     */
    private int parseInt(String s, int defaultValue) {
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {

            return defaultValue;
        }
    }

    private long parseLong(String s, long defaultValue) {
        try {
            return Long.valueOf(s);
        } catch (NumberFormatException e) {

            return defaultValue;
        }
    }

    private MethodCallEntry parseEnterEvent(String line){
        String returnType;
        String className;
        String methodName;
        JavaType argsType[];
        int objectID;
        int threadID;
        long callerLocation;
        int timestamp;

        int idx = 0;
        // Splits on single spaces, so the class, object id, method and argument list must form one
        // token with no spaces inside.
        String[] tokens = line.split(" ");
        //Format: "['@' threadID] timestamp ['From:' callerLocation] returnType className(objectID) methodName(args ...){\n
        if (tokens[idx].startsWith("@")) {
            threadID = parseInt(tokens[idx].substring(1), DEFAULT_THREAD_INDEX);
            idx++;
        } else {
            threadID = DEFAULT_THREAD_INDEX;
        }

        // The second field becomes the entry's methodCallCount; a non-numeric value becomes 0.
        timestamp = parseInt(tokens[idx++], 0);

        if (tokens[idx].startsWith("From:")) {
            callerLocation = parseLong(tokens[idx].substring("From:".length()), CALLER_NONE);
            idx++;
        } else {
            callerLocation = CALLER_NONE;
        }

        returnType = tokens[idx++];

        String signature = tokens[idx];
        int i = signature.indexOf("(");
        className = signature.substring(0, i);
        signature = signature.substring(i + 1);
        i = signature.indexOf(")");
        // A non-numeric object id becomes 0, and the last JavaMethod argument is true exactly when
        // the id is 0.
        objectID = parseInt(signature.substring(0, i), 0);
        signature = signature.substring(i + 1);

        i = signature.indexOf("(");
        // Starts one character after the object id's ')', skipping the separator, so
        // '.bar(int,String){' yields bar.
        methodName = signature.substring(1, i);
        signature = signature.substring(i + 1);

        i = signature.indexOf(")");
        String parameters = signature.substring(0, i);
        // An empty '()' gives a zero-length array rather than a single empty type name.
        if (!parameters.equals("")) {
            String[] params = parameters.split(",");
            argsType = new JavaType[params.length];
            for (int paramIdx = 0; paramIdx < params.length; paramIdx++) {
                argsType[paramIdx] = this.typeManager.getType(params[paramIdx]);
            }
        } else {
            argsType = new JavaType[0];
        }
        MethodData m = new JavaMethod(
                typeManager.getType(className),
                methodName,
                typeManager.getType(returnType),
                argsType,
                objectID==0
                );

        return new MethodCallEntry(threadID, timestamp, m, objectID, callerLocation);
    }

    private LogEntry parseThreadEvent(String line){
        int threadId;
        String threadName;
        String s = line.trim().substring(THREAD_START.length());
        int idx = s.indexOf("=");
        // A line with no '=' or with a non-numeric index yields null, and TextLogFile drops it.
        if(idx == -1){
            return null;
        }
        String key = s.substring(0, idx).trim();
        String value = s.substring(idx + 1, s.length()).trim();
        try{
            threadId = Integer.parseInt(key);
            threadName = value;
            if(value.length() > 1 && value.charAt(0) == '\"' && value.charAt(value.length()-1) == '\"'){
                threadName = value.substring(1, value.length()-1);
            }
            return new ThreadStartEntry(threadName, threadId);
        }
        catch (NumberFormatException e){
        /* ignore illegal thread start info. */
            return null;
        }
    }

    /**
     * Parse exit event.
     * Format:<br>
     * [ThreadID] '}'<br>
     * [ThreadID] '}' 'ExceptionName'<br>
     * [ThreadID] '}' 'ExceptionName' 'returnTo:' @callerPos<br>
     * @param line a log line containing '}'
     */
    private LogEntry parseExitEvent(String line){
        int threadId = DEFAULT_THREAD_INDEX;
        String token;
        StringTokenizer st = new StringTokenizer(line, " \t");
        if (st.hasMoreTokens()) {
            token = st.nextToken();
        } else {
            return null;
        }
        // The token has already moved past the @ prefix when the number is parsed, so an
        // unparsable prefix such as '@x' leaves the thread at 0 but still skips that token.
        if(token.startsWith("@") && token.length() > 1){
            try{
                String threadToken = token;
                token = st.nextToken();
                threadId = Integer.parseInt(threadToken.substring(1));
            }
            catch(NumberFormatException e){}
        }
        // Anything other than a bare '}' in this position, e.g. 'x}' or '@3 foo }', gives null.
        if(token.equals("}")){
            if (st.hasMoreTokens()) {
                token = st.nextToken();
                // A returnTo: right after '}' makes a normal exit with caller info; any other word
                // is taken as an exception name, e.g. '@1 } java.io.IOException returnTo: -1'
                // gives an exception exit on thread 1 with a null caller.
                if(token.equals("returnTo:")){
                    MethodExitEntry exit = new MethodExitEntry(threadId);
                    exit.setCallerInfo(parseCallerInfo(line));
                    return exit;
                } else {
                    String exception = token;
                    MethodExitByThrowExceptionEntry exit =
                        new MethodExitByThrowExceptionEntry(threadId, exception);
                    if (st.hasMoreTokens()) {
                        token = st.nextToken();
                        if (token.equals("returnTo:")) {
                            exit.setCallerInfo(parseCallerInfo(line));
                        }
                    }
                    return exit;
                }
            } else {
                return new MethodExitEntry(threadId);
            }
        } else {
            return null;
        }
    }

    /**
     * Everything after the first returnTo: is trimmed and parsed as a full call line; exactly '-1'
     * means no caller and yields null.
     */
    private MethodCallEntry parseCallerInfo(String line) {
        assert line.contains("returnTo:");

        int idx = line.indexOf("returnTo:");
        String sub = line.substring(idx + "returnTo:".length()).trim();

        if (sub.equals("-1")) {
            return null;
        } else {
            return parseEnterEvent(sub);
        }
    }
}
