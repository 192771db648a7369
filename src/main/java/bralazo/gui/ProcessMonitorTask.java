/*
 * Drains a process's standard output and error on two threads, passes each line to a subclass and
 * appends batches of text to an SWT Text widget through the display's async queue. run blocks
 * until both streams reach end of input, then sets the finished flag and calls onFinished.
 * terminate destroys the process.
 */
package bralazo.gui;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

public abstract class ProcessMonitorTask implements Runnable {
	private Display display;
	private Text execLog;
	private Process process;
	private boolean finished;

	public ProcessMonitorTask(Display display, Text execLog, Process process){
		this.display = display;
		this.process = process;
		this.execLog = execLog;
	}

	/**
	 * Once the display is disposed, nothing is posted and false is returned.
	 */
	protected boolean checkAsyncExec(Runnable runnable){
		if (!display.isDisposed()) {
			display.asyncExec(runnable);
			return true;
		}
		return false;
	}

	protected void outputText(final String output){
		checkAsyncExec(new Runnable() {
			public void run() {
				// The widget may be disposed before the queued runnable runs, so it is checked
				// again on the UI thread.
				if (!execLog.isDisposed()){
					execLog.append(output);
				}
			}
		});
	}

	public void terminate(){
		process.destroy();
	}

	protected abstract void onFinished();
	protected abstract void onReadLine(String line);

	public void run(){
		Thread stdout = new Thread(new StreamReader(process.getInputStream()));
		Thread stderr = new Thread(new StreamReader(process.getErrorStream()));
		stdout.start();
		stderr.start();

		try {
			// Waits for both readers so that onFinished normally follows the last onReadLine. An
			// interrupt ends the wait early and is swallowed.
			stdout.join();
			stderr.join();
		} catch (InterruptedException e){
		}

		finished = true;
		onFinished();
	}

	public boolean isFinished(){
		return finished;
	}

	private class StreamReader implements Runnable {
		private InputStream stream;

		public StreamReader(InputStream stream){
			this.stream = stream;
		}

		public void run(){
			LineNumberReader reader = new LineNumberReader(new InputStreamReader(stream));
			StringBuilder builder = new StringBuilder();

			long time = System.currentTimeMillis();
			final long PERIOD = 1000;
			try {
				String line;
				while ((line = reader.readLine()) != null){
					// Called on this reader thread, so the two readers may call onReadLine
					// concurrently.
					onReadLine(line);
					builder.append(line);
					builder.append("\n");
					// Flushes the collected text at most about once per second to limit UI
					// updates. Whatever remains is flushed after end of stream.
					if (time + PERIOD < System.currentTimeMillis()){
						time = System.currentTimeMillis();
						outputText(builder.toString());
						builder = new StringBuilder();
					}
				}
				outputText(builder.toString());
				reader.close();
			} catch (IOException e) {
				// What was read before the error is still shown.
				outputText(builder.toString());
			}
		}
	}
}
