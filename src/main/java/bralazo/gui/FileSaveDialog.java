/*
 * Wraps an SWT save dialog so that picking an existing file asks whether to overwrite it. The
 * filter names and extensions are stored by the setters and applied each time open is called.
 */
package bralazo.gui;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * FileDialog with overwrite check
 */
public class FileSaveDialog {
	private Shell shell;
	private String[] filterNames;
	private String[] filterExtensions;

	public FileSaveDialog(Shell shell) {
		this.shell = shell;
	}

	public void setFilterNames(String[] filterNames) {
		this.filterNames = filterNames;
	}

	public void setFilterExtensions(String[] filterExtensions) {
		this.filterExtensions = filterExtensions;
	}

	public String open() {
		return open(null);
	}

	public String open(String defaultFilename) {
		FileDialog dialog = new FileDialog(shell, SWT.SAVE);
		dialog.setFileName(defaultFilename);
		dialog.setFilterNames(filterNames);
		dialog.setFilterExtensions(filterExtensions);

		String filename;
		// Loops until the user picks a file that does not exist, confirms overwriting with Yes, or
		// cancels either dialog. No reopens the same file dialog, and a null from the file dialog
		// ends the loop and is returned.
		while ((filename = dialog.open()) != null){
			File f = new File(filename);
			if (!f.exists()) break;

			MessageBox box = new MessageBox(shell, SWT.YES | SWT.NO | SWT.CANCEL);
			box.setText("File already exists");
			box.setMessage("Do you overwrite the file?\n'No' shows a dialog to choose a new file.");
			int ret = box.open();
			if (ret == SWT.YES){
				break;
			} else if (ret == SWT.CANCEL){
				filename = null;
				break;
			}
		}

		return filename;
	}
}
