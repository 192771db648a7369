package bralazo.phase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs phase detection on one log for every combination of the Parameter ranges.
 * <p>
 * The log is read once: its event lines go to the annotated log, every exit annotated with
 * "returnTo: " and the call line of its caller (or -1), its "@thread" lines go to the thread file,
 * and one actor record per call goes to the actor file. The callee of each call is the key
 * "Class(objectId)" mapped through ObjectIdMap, its stack depth is the number of calls open in
 * its thread, and its file pointer is the byte offset of the call line in the annotated log.
 * <p>
 * For each cache size c the callees go through an LRUCache of size c, and the update frequency
 * over every window size w is written per call to the frequency file. For each w, threshold t
 * and scope s the frequency file is read back: a phase starts where the frequency rises from
 * below t to t or above, and its head is the shallowest of the last s calls not later than that
 * point and after the previous head.
 * <p>
 * The phase file "log.amd" holds "&lt;bralazo&gt;", "logfile=" the annotated log's name,
 * "threadfile=" the thread file's name (both relative to the phase file), "&lt;/bralazo&gt;", then
 * one line per combination: "c,w,t,s,length" followed by ",index,offset" for each phase head,
 * where length is the number of calls, index the 0-based call index of the head, and offset the
 * byte offset of its call line in the annotated log. For example "50,50,0.1,700,600,0,0,301,14123".
 */
public class PhaseDetection implements IPhaseDetectionTask, Runnable {
	private static final String THREAD_START = "@thread";
	private static final String RETURN_TO = "returnTo:";

	private Parameter parameter;
	private ILogger logger;
	private IPhaseDetectionTaskListener listener;
	private Filepath filepath;
	private int traceLength;
	/**
	 * Both flags are written on one thread and read on another, so they are volatile.
	 */
	private volatile boolean terminated = false;
	private volatile boolean finished = false;

	private static class TerminatedException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * An open call: its line in the annotated log and its callee id.
	 */
	private static class Frame {
		private String line;
		private int object;
		Frame(final String line, final int object) {
			this.line = line;
			this.object = object;
		}
	}

	/**
	 * The listener may be null.
	 */
	public PhaseDetection(final Parameter parameter, final ILogger logger, final IPhaseDetectionTaskListener listener) {
		this.parameter = parameter;
		this.logger = logger;
		this.listener = listener;
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * The task stops at its next check and ends as an error.
	 */
	public void terminate() {
		terminated = true;
	}

	/**
	 * Runs the whole detection on the calling thread, then reports to the listener.
	 */
	public void run() {
		// This stays true unless every step completes, so a cancel, a failure or an unreadable log
		// is reported as an error.
		boolean isError = true;
		try {
			final File log = new File(parameter.getFilename());
			if(!log.isFile() || !log.canRead()) {
				logger.error("Cannot read the log file: " + log.getAbsolutePath());
			} else {
				filepath = new Filepath(parameter.getFilename());
				logger.output("Reading " + log.getAbsolutePath());
				readLog();
				logger.output(traceLength + " calls.");
				final List<String> lines = detectAll();
				writePhaseFile(lines);
				logger.output("Wrote " + filepath.getPhaseFile().getAbsolutePath());
				isError = false;
			}
		} catch(TerminatedException e) {
			logger.error("Phase detection cancelled.");
		} catch(IOException e) {
			logger.error("Phase detection failed: " + e.getMessage());
		} catch(RuntimeException e) {
			logger.error("Phase detection failed: " + e);
		} finally {
			// filepath is still null when the log could not be read. Otherwise the temporary files
			// are deleted even after a cancel or a failure.
			if(filepath != null) {
				filepath.deleteTemporaryFiles();
			}
			// finished is set before the listener is called, so isFinished() is already true
			// inside the callback.
			finished = true;
			if(listener != null) {
				listener.finished(isError);
			}
		}
	}

	private void checkTerminated() throws TerminatedException {
		if(terminated) {
			throw new TerminatedException();
		}
	}

	/**
	 * Writes the annotated log, the thread file and the actor file, and counts the calls.
	 */
	private void readLog() throws IOException, TerminatedException {
		final ObjectIdMap objects = new ObjectIdMap();
		final Map<String, ArrayList<Frame>> stacks = new HashMap<String, ArrayList<Frame>>();
		try(BufferedReader in = new BufferedReader(new FileReader(filepath.getOriginalLogFile()));
				OutputStream annotated = new BufferedOutputStream(new FileOutputStream(filepath.getAnnotatedLogFile()));
				PrintWriter threads = new PrintWriter(new FileWriter(filepath.getThreadFile()));
				OutputStream actorFile = new BufferedOutputStream(new FileOutputStream(filepath.getActorFile()))) {
			final ActorFileWriter actors = new ActorFileWriter(actorFile);
			long filePointer = 0;
			int index = 0;
			int lineNumber = 0;
			String line;
			while((line = in.readLine()) != null) {
				// Cancel is checked once per line, so a large log still stops promptly.
				checkTerminated();
				lineNumber++;
				line = line.trim();
				if(line.length() == 0) {
					continue;
				}
				if(line.startsWith(THREAD_START)) {
					threads.println(line);
					continue;
				}
				// The thread token "@n" is the key of the thread's call stack; lines without it
				// belong to the default thread.
				final String thread = line.startsWith("@") ? line.substring(0, Math.max(line.indexOf(' '), 0)) : "";
				ArrayList<Frame> stack = stacks.get(thread);
				if(stack == null) {
					stack = new ArrayList<Frame>();
					stacks.put(thread, stack);
				}
				// Any line containing '}' counts as an exit.
				if(line.indexOf('}') >= 0) {
					// exit: drop any old annotation and name the caller of the call it closes
					final int r = line.indexOf(RETURN_TO);
					// An old annotation is replaced, so reading an already annotated log does not
					// stack up "returnTo:" fields.
					if(r >= 0) {
						line = line.substring(0, r).trim();
					}
					// An exit with no open call is kept, and it names -1 as its caller.
					if(!stack.isEmpty()) {
						stack.remove(stack.size() - 1);
					}
					// After the pop, the top of the stack is the caller that control returns to.
					line = line + " " + RETURN_TO + " " + (stack.isEmpty() ? "-1" : stack.get(stack.size() - 1).line);
				} else {
					// call: the last field is "Class(objectId).method(args){"
					final String signature = line.substring(line.lastIndexOf(' ') + 1);
					final int open = signature.indexOf('(');
					final int close = signature.indexOf(')');
					if(open <= 0 || close < open) {
						throw new IOException("line " + lineNumber + " is not a trace line: " + line);
					}
					// The key includes the object id, so the same object always maps to the same
					// callee id.
					final int callee = objects.map(signature.substring(0, close + 1));
					final int caller = stack.isEmpty() ? -1 : stack.get(stack.size() - 1).object;
					// The depth is the stack size before the push, so a top-level call has depth
					// 0. filePointer is still the offset of this line, because the line is written
					// below.
					actors.write(index, caller, callee, stack.size(), filePointer);
					stack.add(new Frame(line, callee));
					index++;
				}
				// Offsets count the bytes exactly as written here, in the platform default
				// charset, with a single "\n" after each line.
				final byte[] bytes = (line + "\n").getBytes();
				annotated.write(bytes);
				filePointer += bytes.length;
			}
			actors.close();
			traceLength = index;
			// PrintWriter does not throw on write errors, so they are checked here.
			if(threads.checkError()) {
				throw new IOException("cannot write " + filepath.getThreadFile());
			}
		}
	}

	/**
	 * Returns one phase file line per parameter combination.
	 */
	private List<String> detectAll() throws IOException, TerminatedException {
		final List<String> lines = new ArrayList<String>();
		final IntIterator cacheSizes = parameter.getCacheSizeIterator();
		while(cacheSizes.hasNext()) {
			final int c = cacheSizes.next();
			// The frequency file is rewritten once per cache size and then read again for every w,
			// t and s.
			writeFrequencies(c);
			final IntIterator windowSizes = parameter.getWindowSizeIterator();
			while(windowSizes.hasNext()) {
				final int w = windowSizes.next();
				final BigDecimalIterator thresholds = parameter.getThresholdIterator();
				while(thresholds.hasNext()) {
					final float t = thresholds.next();
					final IntIterator scopes = parameter.getPhaseHeadDistanceIterator();
					while(scopes.hasNext()) {
						final int s = scopes.next();
						// The window index selects the column of this w in the frequencies written
						// for each call.
						final String line = detect(c, w, windowSizes.getIndex(), t, s);
						lines.add(line);
						logger.output(line + " (" + parameter.progress() + "%)");
					}
				}
			}
		}
		return lines;
	}

	/**
	 * Writes, for every call, the cache update frequency of cache size c over each window size.
	 */
	private void writeFrequencies(final int c) throws IOException, TerminatedException {
		final LRUCache cache = new LRUCache(c);
		// The record is sized to the largest window, so every window size can be read from the
		// same record.
		final CacheUpdateRecord record = new CacheUpdateRecord(parameter.getMaxWindowSize());
		final double[] freq = new double[parameter.getWindowSizeCount()];
		final ActorFileReader actors = new ActorFileReader(new BufferedInputStream(new FileInputStream(filepath.getActorFile())));
		final CacheUpdateFrequencyWriter writer = new CacheUpdateFrequencyWriter(new BufferedOutputStream(new FileOutputStream(filepath.getCacheUpdateFrequency())));
		try {
			while(actors.readEvent()) {
				checkTerminated();
				record.record(cache.update(actors.getCalleeID()));
				final IntIterator windowSizes = parameter.getWindowSizeIterator();
				while(windowSizes.hasNext()) {
					final int w = windowSizes.next();
					freq[windowSizes.getIndex()] = record.getFrequency(w);
				}
				writer.write(actors.getIndex(), actors.getCallstackDepth(), actors.getFilePointer(), freq);
			}
		} finally {
			actors.close();
			writer.close();
		}
	}

	/**
	 * Finds the phases for one combination and returns its phase file line.
	 */
	private String detect(final int c, final int w, final int windex, final float t, final int s) throws IOException, TerminatedException {
		// The float is read back through its decimal form, so that 0.1 compares equal to 5 / 50.
		final double threshold = Double.parseDouble(Float.toString(t));
		final StringBuilder line = new StringBuilder();
		line.append(c).append(',').append(w).append(',').append(t).append(',').append(s).append(',').append(traceLength);
		final CacheUpdateFrequencyReader reader = new CacheUpdateFrequencyReader(new BufferedInputStream(new FileInputStream(filepath.getCacheUpdateFrequency())));
		try {
			boolean below = true;
			while(reader.readEvent()) {
				checkTerminated();
				// The reader keeps at most the last s calls, which is the search scope for a head.
				if(reader.getEventCount() > s) {
					reader.removeOldestEvent();
				}
				if(reader.getCurrentEvent().getFreq(windex) < threshold) {
					below = true;
				} else if(below) {
					below = false;
					final int head = reader.findEventIndexOfMinimumStackDepth();
					final Event event = reader.getEvent(head);
					line.append(',').append(event.getIndex()).append(',').append(event.getFilePointer());
					// Calls up to the head cannot head a later phase.
					for(int i = 0; i <= head; i++) {
						reader.removeOldestEvent();
					}
				}
			}
		} finally {
			reader.close();
		}
		return line.toString();
	}

	private void writePhaseFile(final List<String> lines) throws IOException {
		final PrintWriter out = new PrintWriter(new FileWriter(filepath.getPhaseFile()));
		out.println("<bralazo>");
		out.println("logfile=" + filepath.getAnnotatedLogFile().getName());
		out.println("threadfile=" + filepath.getThreadFile().getName());
		out.println("</bralazo>");
		for(String line : lines) {
			out.println(line);
		}
		out.close();
		// checkError() is read after close(), so errors from the final flush are caught too.
		if(out.checkError()) {
			throw new IOException("cannot write " + filepath.getPhaseFile());
		}
	}

	/**
	 * Takes Parameter's arguments: -c -C -d -w -W -v -t -T -u -s -S -r, then the log path. Prints
	 * "finished." on success and exits with 1 on failure.
	 */
	public static void main(final String[] args) {
		final Parameter parameter;
		try {
			parameter = new Parameter(args);
		} catch(RuntimeException e) {
			System.err.println("usage: -c cmin -C cmax -d cstep -w wmin -W wmax -v wstep -t tmin -T tmax -u tstep -s smin -S smax -r sstep LOGFILE");
			System.exit(1);
			// This return lets the compiler see that the final parameter is assigned on every path
			// that continues.
			return;
		}
		// A one-element array lets the anonymous listener record the result.
		final boolean[] error = { true };
		final ILogger logger = new ILogger() {
			public void output(final String msg) {
				System.out.println(msg);
			}
			public void error(final String msg) {
				System.err.println(msg);
			}
		};
		new PhaseDetection(parameter, logger, new IPhaseDetectionTaskListener() {
			public void finished(final boolean isError) {
				error[0] = isError;
			}
		}).run();
		if(error[0]) {
			System.exit(1);
		}
		System.out.println("finished.");
	}
}
