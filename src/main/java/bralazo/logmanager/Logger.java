/*
 * Sends application messages to one shared text widget. Before setOutput is called, or once that
 * widget is disposed, messages go to standard error instead.
 */
package bralazo.logmanager;

import org.eclipse.swt.widgets.Text;

/**
 * Logger class for this application
 *
 */
public class Logger {
    private static Logger theInstance;
    
    public static Logger getInstance() {
        if (theInstance == null) {
            theInstance = new Logger();
        }
        return theInstance;
    }
    
    private Text output = null;

    private Logger() {
    }

    public void setOutput(Text output) {
        this.output = output;
    }
    
    public void println(String msg) {
        if (output == null || output.isDisposed()) {
            System.err.println(msg);
        }
        else {
            // Each message becomes its own line.
            output.append(msg + "\n");
        }
    }
}
