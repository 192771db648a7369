package bralazo.logmanager;

import bralazo.log.LogFileName;
import bralazo.viewer.ViewerWindow;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.eclipse.swt.widgets.Shell;

/**
 * Opens the log viewer either as a separate JVM process or as a window in this process.
 */
public class BralazoLauncher {
    /**
     * open an Bralazo viewer
     * @param shell a Shell object
     * @param filename a log file name
     * @return true means success
     */
    public static boolean open(Shell shell, LogFileName filename) {
        // The "bralazo.viewer.external" property picks the launch mode; its default of "false"
        // selects the in-process window.
        if (BralazoProperty.getInstance().useExternalViewer()) {
            return openExternalProcess(filename);
        }
        else {
            return openInternalViewer(shell, filename);
        }
    }
    
    /**
     * open the internal viewer window
     * @param shell a Shell object
     * @param filename a log file
     * @return true means success
     */
    public static boolean openInternalViewer(Shell shell, LogFileName filename) {
        ViewerWindow.open(shell, filename);
        return true;
    }

    /**
     * open an Bralazo viewer using the reflection
     * @param filename a log file name
     * @return true means success
     */    
    public static boolean openInternalViewerUsingReflection(LogFileName filename) {
        File f = new File(filename.getLogfile());
        // canRead() is also false for a missing file, so no reflective call is tried for such a
        // name.
        if (f.canRead()) {
            boolean success = false;
            try {
                // use reflection to call bralazo viewer
                Class<?> klass = Class.forName(BralazoProperty.getInstance().getBralazoClassname());
                Method m = klass.getMethod("main", String[].class);
                // main is static, so the receiver is null. The String[] is wrapped in an Object[]
                // so invoke passes it as the single argument instead of spreading its elements.
                m.invoke(null, new Object[] {new String[] {"-inprocess", filename.toBralazoViewerString()}});
                success = true;
            }
            catch (SecurityException e) {
            }
            catch (ClassNotFoundException e) {
            }
            catch (IllegalArgumentException e) {
            }
            catch (IllegalAccessException e) {
            }
            catch (InvocationTargetException e) {
            }
            catch (NoSuchMethodException e) {
            }
            // Every reflective failure ends here with the same message, including an exception
            // thrown inside main.
            if (!success) {
                Logger.getInstance().println("Failed to open Bralazo: cannot access to " + BralazoProperty.getInstance().getBralazoClassname());
            }
            return success;
        }
        Logger.getInstance().println("Failed to open Bralazo: " + filename);
        return false;
    }
    
    /**
     * launch bralazo
     * @param filename a log file name
     * @return true means success
     */
    public static boolean openExternalProcess(LogFileName filename) {
        try {
            File f = new File(filename.getLogfile());
            if (f.canRead()) {
                // launch bralazo viewer as a proces
                CommandBuilder cmd = new CommandBuilder();
                // Each value is one argument, spaces and all, but the JVM args value, which may
                // hold several options separated by spaces.
                cmd.append(BralazoProperty.getInstance().getJavaCommand());
                cmd.appendOptions(BralazoProperty.getInstance().getExternalViewerJVMArgs());
                cmd.append("-classpath");
                cmd.append(BralazoProperty.getInstance().getBralazoViewerPath());
                cmd.append(BralazoProperty.getInstance().getBralazoClassname());
                cmd.append(filename.toBralazoViewerString());
                String command = cmd.toString();
                // exec does not wait for the process, so true only means it was started.
                Runtime.getRuntime().exec(cmd.toArray());
                Logger.getInstance().println("Launching Sequence Diagram View: " + command);
                return true;
            }
            // Reached only for an unreadable file; the method then returns false.
            Logger.getInstance().println("Log File Not Found: " + filename);
        } catch (IOException ex) {
            Logger.getInstance().println("Failed to open Bralazo: " + filename);
        }
        return false;
    }
}
