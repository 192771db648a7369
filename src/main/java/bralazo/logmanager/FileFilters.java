/*
 * Description and extension arrays for file dialogs, paired by index: entry 0 picks one file type
 * and entry 1 matches every file.
 */
package bralazo.logmanager;

/**
 * File filter for open/save dialog.
 *
 */
public class FileFilters {
    public static final String[] LOGFILE_DESCRIPTION = new String[] { "Execution Trace (*.log)", "All Files (*.*)" };
    public static final String[] LOGFILE_EXTENSION = new String[] { "*.log", "*" };
    public static final String[] PHASEFILE_DESCRIPTION = new String[] { "Bralazo Phase Files (*.amd)", "All Files (*.*)" };
    public static final String[] PHASEFILE_EXTENSION = new String[] { "*.amd", "*" };
}
