// Stand-in for the Java tracing agent (bralazo-agent.jar), which cannot be had: this is its
// run-time part, called by the code that Agent adds to every traced method and constructor.
package bralazo.stub.agent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;

/**
 * Writes the trace in the format that bralazo.log.TextLogLineParser reads:
 * "@thread 1 = \"main\"", "@1 5 void a.B(3).f(int){", "@1 }" and "@1 } java.io.IOException".
 * <p>
 * Every traced call gets a depth token from enter (the size of its thread's stack before the
 * call) and hands it back when it leaves, so a missed exit cannot leave the stack out of step:
 * leaving at depth d closes every frame above d as well.
 * <p>
 * A constructor's object cannot be named before its super() or this() call returns, so from a
 * constructor's entry until then the thread's lines wait in its buffer; they are written in
 * order, the counter numbered at writing, once no frame of the thread waits for its object.
 * <p>
 * The code here may run with the thread's stack nearly used up (a traced program that recurses
 * until StackOverflowError), so the stack and the buffer change only after the last call that
 * could fail, and strings are joined with StringBuilder rather than "+", whose first run links
 * a call site.
 */
public final class Trace {
	/** The exception name written for a frame whose own exit was missed. */
	private static final String UNKNOWN_EXCEPTION = "java.lang.Throwable";
	/** A buffered exit line that is not by exception. */
	private static final String NORMAL_EXIT = "";

	private static final ObjectIds ids = new ObjectIds();
	private static final ThreadLocal<ThreadState> states = new ThreadLocal<ThreadState>();

	/** Guarded by the Trace class lock, like the two counters. */
	private static Writer out;
	private static int callCount = 0;
	private static int threadCount = 0;

	private Trace() {
	}

	/**
	 * Opens the log, creating its folder if needed, and closes it when the JVM exits.
	 */
	static synchronized void open(File logFile) throws IOException {
		File dir = logFile.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.isDirectory()) {
			dir.mkdirs();
		}
		out = new BufferedWriter(new FileWriter(logFile), 1 << 16);
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			public void run() {
				close();
			}
		}, "bralazo-agent-shutdown"));
	}

	/** Lines that come after this are dropped. */
	static synchronized void close() {
		if (out != null) {
			try {
				out.close();
			}
			catch (IOException e) {
				System.err.print("bralazo-agent: could not close the log: ");
				System.err.println(e);
			}
			out = null;
		}
	}

	/**
	 * Marks the current thread as busy with agent work, so that code it happens to run (a class
	 * loader called while classes are instrumented) is not traced. Returns the former mark.
	 */
	static boolean pause() {
		ThreadState s = state();
		boolean was = s.busy;
		s.busy = true;
		return was;
	}

	static void resume(boolean was) {
		state().busy = was;
	}

	/** Entry of a method; self is null for a static one. Returns the depth token, -1 if untraced. */
	public static int enter(String head, String tail, Object self) {
		ThreadState s = state();
		if (s.busy) {
			return -1;
		}
		s.busy = true;
		try {
			return s.push(new Frame(head, tail, (self == null) ? 0 : ids.idOf(self)));
		}
		finally {
			s.busy = false;
		}
	}

	/** Entry of a constructor, before its super() or this() call. */
	public static int enterInit(String head, String tail) {
		ThreadState s = state();
		if (s.busy) {
			return -1;
		}
		s.busy = true;
		try {
			return s.push(new Frame(head, tail, -1));
		}
		finally {
			s.busy = false;
		}
	}

	/** Right after a constructor's super() or this() call: now its object has a name. */
	public static void initDone(int depth, Object self) {
		ThreadState s = state();
		if (depth < 0 || s.busy || depth >= s.depth || s.stack[depth].objectId >= 0) {
			return;
		}
		s.busy = true;
		try {
			int id = ids.idOf(self);
			s.stack[depth].objectId = id;
			s.waiting--;
			s.flushIfReady();
		}
		finally {
			s.busy = false;
		}
	}

	/** A normal exit. */
	public static void exit(int depth) {
		leave(depth, null);
	}

	/** An exit by exception; the caller throws t on. */
	public static void exitThrow(Throwable t, int depth) {
		leave(depth, t.getClass().getName());
	}

	/**
	 * Closes the frame at depth and any frame above it, whose own exit was missed. An exception
	 * that leaves a constructor's super() or this() call passes no handler of that constructor
	 * (see Agent.instrument), so a frame that still waits for its object is closed too when the
	 * call above it ends by exception.
	 */
	private static void leave(int depth, String exception) {
		ThreadState s = state();
		if (depth < 0 || s.busy) {
			return;
		}
		s.busy = true;
		try {
			while (s.depth > depth
					|| (exception != null && s.depth > 0 && s.stack[s.depth - 1].objectId < 0)) {
				Frame f = s.stack[s.depth - 1];
				if (f.objectId < 0) {
					// Its object never became usable, so it gets a number of its own.
					int id = ids.newId();
					f.objectId = id;
					s.waiting--;
				}
				String name = (exception != null) ? exception
						: (s.depth - 1 == depth) ? NORMAL_EXIT : UNKNOWN_EXCEPTION;
				s.makeRoom();
				s.buffer[s.buffered++] = name;
				s.stack[--s.depth] = null;
			}
			s.flushIfReady();
		}
		finally {
			s.busy = false;
		}
	}

	private static ThreadState state() {
		ThreadState s = states.get();
		if (s == null) {
			s = new ThreadState();
			states.set(s);
		}
		return s;
	}

	/**
	 * Writes a thread's buffered lines as one block, so the lines of several threads never mix
	 * inside a line. Lines written after the log was closed are dropped.
	 */
	private static synchronized void write(ThreadState s) {
		if (out == null) {
			s.buffered = 0;
			s.written = 0;
			return;
		}
		try {
			StringBuilder line = new StringBuilder(128);
			if (s.id == 0) {
				int id = threadCount + 1;
				String name = Thread.currentThread().getName().replace('\n', ' ').replace('\r', ' ');
				out.write(line.append("@thread ").append(id).append(" = \"").append(name).append("\"\n").toString());
				threadCount = id;
				s.id = id;
			}
			while (s.written < s.buffered) {
				Object item = s.buffer[s.written];
				line.setLength(0);
				line.append('@').append(s.id).append(' ');
				if (item instanceof Frame) {
					Frame f = (Frame) item;
					int count = callCount + 1;
					out.write(line.append(count).append(' ').append(f.head).append('(').append(f.objectId)
							.append(')').append(f.tail).append('\n').toString());
					callCount = count;
				}
				else {
					line.append('}');
					if (item != NORMAL_EXIT) {
						line.append(' ').append((String) item);
					}
					out.write(line.append('\n').toString());
				}
				s.buffer[s.written++] = null;
			}
			s.buffered = 0;
			s.written = 0;
		}
		catch (IOException e) {
			System.err.print("bralazo-agent: could not write the log: ");
			System.err.println(e);
			close();
		}
	}

	/**
	 * A call line: head is "returnType class", tail is ".method(argTypes){"; objectId is -1
	 * while a constructor's object is not known.
	 */
	private static final class Frame {
		final String head;
		final String tail;
		int objectId;

		Frame(String head, String tail, int objectId) {
			this.head = head;
			this.tail = tail;
			this.objectId = objectId;
		}
	}

	private static final class ThreadState {
		/** Set when the thread's first line is written. */
		int id = 0;
		boolean busy = false;
		/** Open frames of constructors whose object is not known yet. */
		int waiting = 0;
		Frame[] stack = new Frame[64];
		int depth = 0;
		/** Frames (call lines) and exception names (exit lines) not written yet. */
		Object[] buffer = new Object[64];
		int buffered = 0;
		int written = 0;

		void makeRoom() {
			if (depth == stack.length) {
				stack = Arrays.copyOf(stack, depth * 2);
			}
			if (buffered == buffer.length) {
				buffer = Arrays.copyOf(buffer, buffered * 2);
			}
		}

		int push(Frame f) {
			makeRoom();
			stack[depth] = f;
			buffer[buffered++] = f;
			if (f.objectId < 0) {
				waiting++;
			}
			int d = depth++;
			flushIfReady();
			return d;
		}

		void flushIfReady() {
			if (waiting == 0 && buffered > 0) {
				write(this);
			}
		}
	}
}
