package bralazo.logmanager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * A singleton class to read a property file.
 * If the file is missing, use default values.
 *
 */
public class BralazoProperty {
    private static BralazoProperty theInstance;
    /**
     * Created on first use; bralazo.properties is read only once, from the working directory, so
     * later edits to it are not seen.
     */
    public static BralazoProperty getInstance() {
        if (theInstance == null) {
            theInstance = new BralazoProperty();
        }
        return theInstance;
    }
    
    private static final String KEY_BRALAZO_EXTERNAL_VIEWER = "bralazo.viewer.external";
    private static final String DEFAULT_BRALAZO_EXTERNAL_VIEWER = "false";
    private static final String KEY_BRALAZO_PATH = "bralazo.viewer.path";
    /**
     * Resolved against the working directory when the class is loaded.
     */
    private static final String DEFAULT_BRALAZO_PATH = (new File("..\\amida-viewer\\bin")).getAbsolutePath();
    private static final String KEY_BRALAZO_CLASSNAME = "bralazo.viewer.main";
    private static final String DEFAULT_BRALAZO_CLASSNAME = "bralazo.viewer.ViewerWindow";
    private static final String KEY_JAVA_COMMAND = "jvm";
    private static final String DEFAULT_JAVA_COMMAND = "java";
    private static final String KEY_EXTERNAL_VIEWER_JVM_ARGS = "bralazo.viewer.vmargs";
    private static final String DEFAULT_EXTERNAL_VIEWER_JVM_ARGS = "-Xmx500M";
    private static final String KEY_SCRIPT_DIR = "bralazo.script.dir";
    /**
     * The parent of the absolute form of "." is the working directory itself: "/home/u/app/."
     * gives "/home/u/app".
     */
    private static final String DEFAULT_SCRIPT_DIR = (new File(".")).getAbsoluteFile().getParent();
    private static final String KEY_SCRIPT_PHASEDETECTION = "bralazo.script.phasedetection";
    private static final String DEFAULT_SCRIPT_PHASEDETECTION = "log2phasecvs.pl";
    private static final String KEY_SCRIPT_COMMAND = "bralazo.script.command";
    private static final String DEFAULT_SCRIPT_COMMAND = "perl";
    private static final String KEY_LOGFILE_DIRECTORY = "bralazo.log.dir";
    private static final String DEFAULT_LOGFILE_DIRECTORY = (new File(".")).getAbsoluteFile().getParent();
    private static final String KEY_LOGFILE_DEFAULTNAME = "bralazo.log.default";
    private static final String DEFAULT_LOGFILE_DEFAULTNAME = "test.log";
    private static final String KEY_PHASE_METHOD_COUNT_SUMMARY = "bralazo.phase.count.summary";
    private static final int DEFAULT_PHASE_METHOD_COUNT_SUMMARY = 5;
    private static final String KEY_PHASE_METHOD_COUNT_TOOLTIP = "bralazo.phase.count.tooltip";
    private static final int DEFAULT_PHASE_METHOD_COUNT_TOOLTIP = 3;
    private static final String KEY_USE_EXTERNAL_PHASE_DETECTION = "bralazo.phase.external";
    private static final String DEFAULT_USE_EXTERNAL_PHASE_DETECTION = "false";
    private static final String KEY_PHASE_DETECTION_OPTION_PREFIX = "bralazo.phase.param.";
    /**
     * These three tables are indexed together. The rows of DEFAULT_PHASE_DETECTION_OPTION follow
     * the order of PARAMS, and their columns follow SUFFIX (caption, from, to, step). Row order
     * must also match ParameterTable.OPTIONS.
     */
    private static final String[] KEY_PHASE_DETECTION_OPTION_PARAMS = { "cache", "window", "threshold", "scope" };
    private static final String[] KEY_PHASE_DETECTION_OPTION_SUFFIX = { ".caption", ".from", ".to", ".step" };
    private static final String[][] DEFAULT_PHASE_DETECTION_OPTION = {
        { "Cache Size", "50", "200", "50" },
        { "Window Size", "50", "300", "50"},
        { "Threshold", "0.1", "0.1", "0.1"},
        { "Scope Size", "700", "700", "100"},
    }; 

    private Properties prop = null;
    
    /**
     * On any IOException, prop is set to null, so every getter falls back to its default.
     */
    private BralazoProperty() {
        File f = new File("bralazo.properties");
        try {
            prop = new Properties();
            FileInputStream stream;
            stream = new FileInputStream(f);
            try {
                prop.load(stream);
            } finally {
                stream.close();
            }
        }
        catch (IOException e) {
            Logger.getInstance().println(f.getAbsolutePath() + " not found.  Use default values.");
            prop = null;
        }
    }

    /**
     * A missing file or a missing key yields the default. An empty value in the file ("key=") is
     * returned as "" and not replaced.
     */
    private String getValue(String key, String defaultValue) {
        String value = null;
        if (prop != null) {
            value = prop.getProperty(key);
        }
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }
    
    /**
     * use external viewer
     * @return true if the external viewer is configured
     */
    public boolean useExternalViewer() {
        // Only "true", in any letter case, gives true; any other text gives false.
        return Boolean.parseBoolean(getValue(KEY_BRALAZO_EXTERNAL_VIEWER, DEFAULT_BRALAZO_EXTERNAL_VIEWER));
    }
    
    /**
     * get a path to Bralazo viewer if exists
     * @return the viewer path
     */
    public String getBralazoViewerPath() {
        return getValue(KEY_BRALAZO_PATH, DEFAULT_BRALAZO_PATH);
    }

    /**
     * get java command
     * @return java command
     */
    public String getJavaCommand() {
        return getValue(KEY_JAVA_COMMAND, DEFAULT_JAVA_COMMAND);
    }
    
    /**
     * jvm option
     */
    public String getExternalViewerJVMArgs() {
        return getValue(KEY_EXTERNAL_VIEWER_JVM_ARGS, DEFAULT_EXTERNAL_VIEWER_JVM_ARGS);
    }
    
    /**
     * get Bralazo class name
     */
    public String getBralazoClassname() {
        return getValue(KEY_BRALAZO_CLASSNAME, DEFAULT_BRALAZO_CLASSNAME);
    }

    /**
     * get a command to execute a script
     */
    public String getScriptCommand() {
        return getValue(KEY_SCRIPT_COMMAND, DEFAULT_SCRIPT_COMMAND);
    }

    /**
     * get the filename of phase detection script
     */
    public String getPhaseDetectionScriptName() {
        return getValue(KEY_SCRIPT_PHASEDETECTION, DEFAULT_SCRIPT_PHASEDETECTION);
    }

    /**
     * get a path to bralazo script files if exists
     */
    public String getScriptDir() {
        return getValue(KEY_SCRIPT_DIR, DEFAULT_SCRIPT_DIR);
    }

    /**
     * get the path to bralazo log file directory if exists
     */
    public String getLogDir() {
        return getValue(KEY_LOGFILE_DIRECTORY, DEFAULT_LOGFILE_DIRECTORY);
    }

    /**
     * get the default file name
     */
    public String getDefaultLogFilename() {
        return getValue(KEY_LOGFILE_DEFAULTNAME, DEFAULT_LOGFILE_DEFAULTNAME);
    }

    /**
     * use external phase detection process
     */
    public boolean useExternalPhaseDetection() {
        return Boolean.parseBoolean(getValue(KEY_USE_EXTERNAL_PHASE_DETECTION, DEFAULT_USE_EXTERNAL_PHASE_DETECTION));
    }
    /**
     * get the number of phase method list for summary window
     * @return number
     */
    public int getPhaseMethodCountForSummaryWindow() {
        // Non-numeric text falls back to the default. There is no range check, so zero or a
        // negative number is returned as given.
        String s = getValue(KEY_PHASE_METHOD_COUNT_SUMMARY, Integer.toString(DEFAULT_PHASE_METHOD_COUNT_SUMMARY));
        try {
            return Integer.parseInt(s);
        }
        catch (NumberFormatException e) {
            return DEFAULT_PHASE_METHOD_COUNT_SUMMARY;
        }
    }

    /**
     * get the number of phase method list for tooltip
     * @return number
     */
    public int getPhaseMethodCountForTooltip() {
        String s = getValue(KEY_PHASE_METHOD_COUNT_TOOLTIP, Integer.toString(DEFAULT_PHASE_METHOD_COUNT_TOOLTIP));
        try {
            return Integer.parseInt(s);
        }
        catch (NumberFormatException e) {
            return DEFAULT_PHASE_METHOD_COUNT_TOOLTIP;
        }
    }

    /**
     * get parameters of phase detection process
     * @param param identifier parameter
     * @return String array [ caption, from, to, step ]
     */
    public String[] getPhaseDetectionParam(int param) {
        // param is a row index from 0 to 3: cache, window, threshold, scope.
        if (param < 0 || param >= KEY_PHASE_DETECTION_OPTION_PARAMS.length) {
            throw new IllegalArgumentException("Invalid parameter for getPhaseDetectionParam: " + Integer.toString(param));
        }
        String[] defaultValue = DEFAULT_PHASE_DETECTION_OPTION[param];
        String[] ret = new String[defaultValue.length];
        for (int i = 0; i < defaultValue.length; i++) {
            // For example, param 1 and i 2 give the key "bralazo.phase.param.window.to".
            String key = KEY_PHASE_DETECTION_OPTION_PREFIX
                    + KEY_PHASE_DETECTION_OPTION_PARAMS[param]
                    + KEY_PHASE_DETECTION_OPTION_SUFFIX[i];
            ret[i] = getValue(key, defaultValue[i]);
        }
        return ret;
    }
}
