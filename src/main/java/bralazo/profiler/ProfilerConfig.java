/*
 * Holds the settings for launching a Java program under a native profiling agent, plus the agent's
 * own options, and reads and writes them as a line-based key=value text file. The file constructor
 * gathers every line into a map from key to a list of values, then copies the known keys over the
 * field defaults. saveAs writes the fields back in the same format, profiler keys first and
 * program keys second, so a saved file loads back through the constructor. toCommandLine builds
 * one command string that loads the agent and hands it the config file's absolute path. That path
 * comes from configFile, which is set only by a full load, a successful save or the setter.
 */
package bralazo.profiler;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfilerConfig {
    /**
     * Both header lines written by saveAs start with ';', so the reader skips them on load.
     */
    private static final String COMMENT_PROGRAM_ATTRIBUTE = "; Attributes for Bralazo Manager to execute a Java program.";
    private static final String COMMENT_PROFILER_ATTRIBUTE = "; Attributes for Bralazo Profiler.";
    /**
     * The reader splits each line at the first occurrence only, so a value may itself contain '='.
     */
    private static final String KEY_VALUE_SEPARATOR = "=";
    
    
    /**
     * Appended verbatim after the agent option in toCommandLine, on top of whatever jvmArgs holds.
     */
    public static final String DEFAULT_VMARGS = "-Xdebug -Djava.compiler=NONE";
    
    /**
     * Key names as they appear before '=' in the file; the constructor and saveAs must use the
     * same constant for a setting to survive a save and reload.
     */
    private static final String KEY_LOGFILE_DIRECTORY = "LogfileDirectory";
    private static final String KEY_COMPRESS_LOGFILE = "CompressLogfile";
    private static final String KEY_RECORD_FILTERED_METHODS = "GetFilteredMethod";
    private static final String KEY_RECORD_THREAD_ID = "RecordThreadID";
    private static final String KEY_TRIGGER_METHODS = "StartMethod";
    private static final String KEY_RECORD_METHOD_CALL_COUNT = "RecordMethodCallCount";
    private static final String KEY_CREATE_FILE_PER_THREAD = "SeparateLogfilePerThread";
    private static final String KEY_RECORD_CALLER_LOCATION = "RecordCallerLocation";
    private static final String KEY_RECORD_ONLY_MATCHED_METHODS = "FilterMode";
    private static final String KEY_PACKAGE_FILTER = "PackageFilter";
    private static final String KEY_CLASS_FILTER = "ClassFilter";
    private static final String KEY_METHOD_FILTER = "MethodFilter";
    private static final String KEY_IGNORE_BUILTIN_CLASS = "IgnoreBuiltInClas";
    private static final String KEY_VERBOSE = "Verbose";
    
    private static final String KEY_JAVA_COMMAND = "JavaCommand";
    private static final String KEY_CLASSPATH = "Classpath";
    private static final String KEY_JVM_ARGS = "JvmArgs";
    private static final String KEY_MAIN_CLASS = "MainClass";
    private static final String KEY_PROGRAM_ARGS = "ProgramArgs";
    private static final String KEY_PROFILER_PATH = "ProfilerPath";
    
    /**
     * Null until a load, save or setConfigFile; while null, toCommandLine returns an empty string.
     */
    private File configFile;
    
    public ProfilerConfig() {
    }

    /**
     * Reading happens in two passes: first every line is collected without interpretation, then
     * known keys are applied to fields. Keys absent from the file leave the field at its declared
     * default. Field initializers have already run through this(), so those defaults are in place.
     */
    public ProfilerConfig(File file) throws IOException {
        this();
        Map<String, List<String>> data = new HashMap<String, List<String>>();
        
        LineNumberReader reader = new LineNumberReader(new FileReader(file));
        for (String line; (line = reader.readLine()) != null;) {
            // Only a ';' in the very first column marks a comment; an indented ';' line is parsed
            // like any other.
            if (line.startsWith(";")) {
                continue;
            }
            int idx = line.indexOf(KEY_VALUE_SEPARATOR);
            if (idx == -1) {
                continue;
            }
            
            // Key and value are both trimmed, so "JvmArgs = -Dx=1 " gives key "JvmArgs" and value
            // "-Dx=1".
            String key = line.substring(0, idx).trim();
            String value = line.substring(idx + 1).trim();
            // A repeated key appends to its list in file order. Two ClassFilter lines give two
            // entries, while a single-valued key such as MainClass uses only the first.
            if (data.containsKey(key)) {
                data.get(key).add(value);
            } else {
                List<String> values = new ArrayList<String>();
                values.add(value);
                data.put(key, values);
            }
        }
        reader.close();
        
        try {
            if (data.containsKey(KEY_LOGFILE_DIRECTORY)) {
                logfileDirectory = getValue(data.get(KEY_LOGFILE_DIRECTORY));
            }

            // Flags go through parseBool, so any text but exactly "0" turns the option on.
            if (data.containsKey(KEY_COMPRESS_LOGFILE)) {
                compressLogfile = parseBool(getValue(data.get(KEY_COMPRESS_LOGFILE)));
            }

            if (data.containsKey(KEY_RECORD_FILTERED_METHODS)) {
                recordCallsToFilteredMethods = parseBool(getValue(data.get(KEY_RECORD_FILTERED_METHODS)));	
            }

            if (data.containsKey(KEY_RECORD_THREAD_ID)) {
                recordThreadID = parseBool(getValue(data.get(KEY_RECORD_THREAD_ID)));
            }
            
            if (data.containsKey(KEY_TRIGGER_METHODS)) {
                triggerMethods = getValue(data.get(KEY_TRIGGER_METHODS));
            }
            
            if (data.containsKey(KEY_RECORD_METHOD_CALL_COUNT)) {
                recordMethodCallCount = parseBool(getValue(data.get(KEY_RECORD_METHOD_CALL_COUNT)));
            }
            
            if (data.containsKey(KEY_CREATE_FILE_PER_THREAD)) {
                createFilePerThread = parseBool(getValue(data.get(KEY_CREATE_FILE_PER_THREAD)));
            }
            
            if (data.containsKey(KEY_RECORD_CALLER_LOCATION)) {
                recordCallerLocation = parseBool(getValue(data.get(KEY_RECORD_CALLER_LOCATION)));
            }
            
            if (data.containsKey(KEY_RECORD_ONLY_MATCHED_METHODS)) {
                recordOnlyMatchedMethods = parseBool(getValue(data.get(KEY_RECORD_ONLY_MATCHED_METHODS)));
            }
            
            // A list key present in the file replaces the whole default. One PackageFilter line
            // leaves just that entry, not the three built-in patterns plus it.
            if (data.containsKey(KEY_PACKAGE_FILTER)) {
                packageFilters = getValues(data.get(KEY_PACKAGE_FILTER));
            }
             
            if (data.containsKey(KEY_CLASS_FILTER)) {
                classFilters = getValues(data.get(KEY_CLASS_FILTER));
            }
            
            if (data.containsKey(KEY_METHOD_FILTER)) {
                methodFilters = getValues(data.get(KEY_METHOD_FILTER));
            }
        
            if (data.containsKey(KEY_JAVA_COMMAND)) {
                javaCommand = getValue(data.get(KEY_JAVA_COMMAND));
            }

            if (data.containsKey(KEY_CLASSPATH)) {
                classPath = getValues(data.get(KEY_CLASSPATH));
            }
            
            if (data.containsKey(KEY_JVM_ARGS)) {
                jvmArgs = getValue(data.get(KEY_JVM_ARGS));
            }
          
            if (data.containsKey(KEY_MAIN_CLASS)) {
                mainClass = getValue(data.get(KEY_MAIN_CLASS));
            }
        
            if (data.containsKey(KEY_PROGRAM_ARGS)) {
                programArgs = getValue(data.get(KEY_PROGRAM_ARGS));
            }
       
            if (data.containsKey(KEY_PROFILER_PATH)) {
                profilerPath = getValue(data.get(KEY_PROFILER_PATH));
            }
            
            // Set last, so configFile stays unchanged if reading fails part way.
            configFile = file;
        } catch (NullPointerException e) {
            throw new IOException("Invalid File Format", e);
        }
    }

    /**
     * Each list in the map was created with one element, so index 0 always exists here.
     */
    private String getValue(List<String> values) {
        return values.get(0);
    }
    
    /**
     * Copies every collected value into a new array, keeping file order.
     */
    private String[] getValues(List<String> values) {
        return values.toArray(new String[0]);
    }
    
    /**
     * Quotes an entry only when it contains a space. Each classpath entry is quoted on its own, so
     * {"lib/a.jar", "my dir"} with ';' as separator gives: lib/a.jar;"my dir". The windows run the
     * command through CommandBuilder.split, which keeps a quoted part as one argument.
     */
    protected String quote(String path) {
        if (path.contains(" ")) {
            return new StringBuilder("\"").append(path).
                    append("\"").toString();
        } else {
            return path;
        }
    }
    
    /**
     * Produces: java command, optional -classpath, jvmArgs, the agent option, DEFAULT_VMARGS, main
     * class, program args. With classPath {"lib/a.jar"}, empty jvmArgs, mainClass "Main" and
     * programArgs "x", a ':' separator gives: java -classpath lib/a.jar  -agentpath:P=/abs/cfg
     * -Xdebug -Djava.compiler=NONE Main x (two spaces after the classpath).
     */
    public String toCommandLine() {
        if (configFile == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        builder.append(quote(javaCommand)).append(" ");
        // An empty classpath omits the -classpath option entirely rather than emitting an empty
        // one.
        if (classPath.length > 0) {
            builder.append("-classpath ");
            for (int i = 0; i < classPath.length; i++) {
                if (i > 0) {
                    // File.pathSeparator puts the platform's separator (';' or ':') between
                    // entries.
                    builder.append(File.pathSeparator);
                }
                builder.append(quote(classPath[i]));
            }
            builder.append(" ");
        }
        // jvmArgs, mainClass and programArgs go in unquoted, so they may hold several
        // space-separated arguments.
        builder.append(jvmArgs).append(" ");
        // The whole -agentpath option is quoted as one unit if either the profiler path or the
        // config file path contains a space.
        builder.append(quote("-agentpath:" + profilerPath + "=" + configFile.getAbsolutePath())).append(" ");
        builder.append(DEFAULT_VMARGS).append(" ");
        builder.append(mainClass).append(" ");
        builder.append(programArgs);
        return builder.toString();
    }

    /**
     * Returns true and adopts the new file as configFile once writing completes. Returns false and
     * keeps the old configFile if an IOException is thrown, for example when FileWriter cannot
     * open the file.
     */
    public boolean saveAs(File file) {
        try {
            PrintWriter pw = new PrintWriter(new FileWriter(file));
            pw.println(COMMENT_PROFILER_ATTRIBUTE);
            write(pw, KEY_LOGFILE_DIRECTORY, logfileDirectory);
            write(pw, KEY_COMPRESS_LOGFILE, compressLogfile);
            write(pw, KEY_RECORD_FILTERED_METHODS, recordCallsToFilteredMethods);
            write(pw, KEY_RECORD_THREAD_ID, recordThreadID);
            write(pw, KEY_TRIGGER_METHODS, triggerMethods);
            write(pw, KEY_RECORD_METHOD_CALL_COUNT, recordMethodCallCount);
            write(pw, KEY_CREATE_FILE_PER_THREAD, createFilePerThread);
            write(pw, KEY_RECORD_CALLER_LOCATION, recordCallerLocation);
            write(pw, KEY_RECORD_ONLY_MATCHED_METHODS, recordOnlyMatchedMethods);
            // Array settings are written one line per element under the same key, which the
            // constructor collects back into a list. An empty array writes no line, so on reload
            // that field keeps its default.
            write(pw, KEY_PACKAGE_FILTER, packageFilters);
            write(pw, KEY_CLASS_FILTER, classFilters);
            write(pw, KEY_METHOD_FILTER, methodFilters);
            write(pw, KEY_VERBOSE, verbose);
            write(pw, KEY_IGNORE_BUILTIN_CLASS, ignoreBuiltinClass);

            pw.println(COMMENT_PROGRAM_ATTRIBUTE);
            write(pw, KEY_JAVA_COMMAND, javaCommand);
            write(pw, KEY_CLASSPATH, classPath);
            write(pw, KEY_JVM_ARGS, jvmArgs);
            write(pw, KEY_MAIN_CLASS, mainClass);
            write(pw, KEY_PROGRAM_ARGS, programArgs);
            write(pw, KEY_PROFILER_PATH, profilerPath);

            pw.close();
            this.configFile = file;
            return true;
        } catch (IOException e) {
        }
        return false;
    }
    
    /**
     * Writes key=value with no surrounding spaces. Reading trims values, so leading or trailing
     * spaces in a value are lost on reload.
     */
    private void write(PrintWriter w, String key, String value) {
        w.print(key);
        w.print(KEY_VALUE_SEPARATOR);
        w.print(value);
        w.println();
    }
    
    /**
     * Booleans are stored as "1" or "0", the form parseBool reads back.
     */
    private void write(PrintWriter w, String key, boolean value) {
        w.print(key);
        w.print(KEY_VALUE_SEPARATOR);
        w.print(boolToStr(value));
        w.println();
    }
    
    private void write(PrintWriter w, String key, String[] values) {
        for (int i = 0; i < values.length; i++) {
            write(w, key, values[i]);
        }
    }

    /**
     * Defaults used when a key is missing from the file or when built with the no-argument
     * constructor.
     */
    private String javaCommand = "java";
    private String[] classPath = new String[0];
    private String jvmArgs = "";
    private String mainClass = "";
    private String programArgs = "";
    private String profilerPath = "amidaprof.dll";
    /**
     * The working directory: for /work/app, the absolute form is /work/app/. and its parent is
     * /work/app.
     */
    private String logfileDirectory = new File(".").getAbsoluteFile().getParent();
    private boolean recordCallsToFilteredMethods = false;
    private boolean recordCallerLocation = true;
    private String triggerMethods = "*";
    /**
     * By default, classes in these three package patterns are filtered.
     */
    private String[] packageFilters = {"java.*", "javax.*", "sun.*"};
    private String[] classFilters = {};
    private String[] methodFilters = {};
    private boolean recordOnlyMatchedMethods = false;
    private boolean compressLogfile = false;
    private boolean recordThreadID = true;
    private boolean recordMethodCallCount = true;
    private boolean createFilePerThread = false;
    private boolean ignoreBuiltinClass = true;
    private boolean verbose = false;
    
    private String boolToStr(boolean b) {
        return b ? "1" : "0";
    }

    /**
     * Only the exact string "0" yields false; "false", "no" or an empty value all yield true.
     */
    private boolean parseBool(String s) {
        return s.equals("0") ? false : true;
    }
    
    public File getConfigFile() {
        return configFile;
    }

    /**
     * Setting a file here enables toCommandLine without loading or saving.
     */
    public void setConfigFile(File configFile) {
        this.configFile = configFile;
    }

    public String getJavaCommand() {
        return javaCommand;
    }

    public void setJavaCommand(String javaCommand) {
        this.javaCommand = javaCommand;
    }

    /**
     * Array getters return the field itself, and array setters store the given reference, so later
     * changes to that array change this configuration.
     */
    public String[] getClassPath() {
        return classPath;
    }

    public void setClassPath(String[] classPath) {
        this.classPath = classPath;
    }

    public String getJvmArgs() {
        return jvmArgs;
    }

    public void setJvmArgs(String jvmArgs) {
        this.jvmArgs = jvmArgs;
    }

    public String getMainClass() {
        return mainClass;
    }

    public void setMainClass(String mainClass) {
        this.mainClass = mainClass;
    }

    public String getProgramArgs() {
        return programArgs;
    }

    public void setProgramArgs(String programArgs) {
        this.programArgs = programArgs;
    }

    public String getProfilerPath() {
        return profilerPath;
    }

    public void setProfilerPath(String profilerPath) {
        this.profilerPath = profilerPath;
    }

    public String getLogfileDirectory() {
        return logfileDirectory;
    }

    public void setLogfileDirectory(String logfileDirectory) {
        this.logfileDirectory = logfileDirectory;
    }

    public boolean getRecordCallsToFilteredMethods() {
        return recordCallsToFilteredMethods;
    }

    public void setRecordCallsToFilteredMethods(boolean recordCallsToFilteredMethods) {
        this.recordCallsToFilteredMethods = recordCallsToFilteredMethods;
    }

    public boolean getRecordCallerLocation() {
        return recordCallerLocation;
    }

    public void setRecordCallerLocation(boolean recordCallerLocation) {
        this.recordCallerLocation = recordCallerLocation;
    }

    public String getTriggerMethods() {
        return triggerMethods;
    }

    public void setTriggerMethods(String triggerMethods) {
        this.triggerMethods = triggerMethods;
    }

    public String[] getPackageFilters() {
        return packageFilters;
    }

    public void setPackageFilters(String[] packageFilters) {
        this.packageFilters = packageFilters;
    }

    public String[] getClassFilters() {
        return classFilters;
    }

    public void setClassFilters(String[] classFilters) {
        this.classFilters = classFilters;
    }

    public String[] getMethodFilters() {
        return methodFilters;
    }

    public void setMethodFilters(String[] methodFilters) {
        this.methodFilters = methodFilters;
    }

    public boolean getRecordOnlyMatchedMethods() {
        return recordOnlyMatchedMethods;
    }

    public void setRecordOnlyMatchedMethods(boolean recordOnlyMatchedMethods) {
        this.recordOnlyMatchedMethods = recordOnlyMatchedMethods;
    }

    public boolean getCompressLogfile() {
        return compressLogfile;
    }

    public void setCompressLogfile(boolean compressLogfile) {
        this.compressLogfile = compressLogfile;
    }

    public boolean getRecordThreadID() {
        return recordThreadID;
    }

    public void setRecordThreadID(boolean recordThreadID) {
        this.recordThreadID = recordThreadID;
    }
    
    public boolean getRecordMethodCallCount() {
        return recordMethodCallCount;
    }

    public void setRecordMethodCallCount(boolean recordMethodCallCount) {
        this.recordMethodCallCount = recordMethodCallCount;
    }

    public boolean getCreateFilePerThread() {
        return createFilePerThread;
    }

    public void setCreateFilePerThread(boolean createFilePerThread) {
        this.createFilePerThread = createFilePerThread;
    }

}
