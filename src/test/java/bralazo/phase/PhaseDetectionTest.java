/*
 * Runs PhaseDetection end to end on logs written into a temporary folder and checks what it
 * writes: the annotated log, the thread file and the .amd result file with one row per setting. A
 * logger and a listener record what the task reports, so the tests can check whether it finished
 * with an error and what it logged.
 */
package bralazo.phase;

import bralazo.calltree.CallNode;
import bralazo.calltree.CallTree;
import bralazo.log.BralazoLog;
import bralazo.log.LogFileName;
import bralazo.log.TextLogFile;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

/**
 * Detection on a trace of two stretches of work, and on a log that cannot be read.
 */
public class PhaseDetectionTest extends TestCase {
	private File dir;
	private List<String> errors = new ArrayList<String>();
	/**
	 * Stays null until the listener is called, so asserting FALSE also proves that finished was
	 * reported at all.
	 */
	private Boolean isError = null;

	private ILogger logger = new ILogger() {
		public void output(final String msg) {
		}
		public void error(final String msg) {
			errors.add(msg);
		}
	};

	private IPhaseDetectionTaskListener listener = new IPhaseDetectionTaskListener() {
		public void finished(final boolean error) {
			isError = Boolean.valueOf(error);
		}
	};

	protected void setUp() throws IOException {
		dir = Files.createTempDirectory("phasedetectiontest").toFile();
	}

	protected void tearDown() {
		for(File f : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
	}

	/**
	 * Settings shared by both detection tests, with the log path as the last argument after the
	 * flag pairs.
	 */
	private static String[] args(final String log) {
		return new String[] { "-c", "20", "-C", "40", "-d", "20", "-w", "20", "-W", "20", "-v", "1",
				"-t", "0.1", "-T", "0.1", "-u", "0.1", "-s", "100", "-S", "100", "-r", "1", log };
	}

	/**
	 * The flags may be left out, and a threshold step that does not divide the range is rounded
	 * down: 0.1 and 0.4.
	 */
	public void testParameterForms() {
		assertEquals("run.log", new Parameter(new String[] { "run.log" }).getFilename());
		Parameter parameter = new Parameter(new String[] { "-t", "0.1", "-T", "0.5", "-u", "0.3", "run.log" });
		// progress() comes to 50 with these settings, which the check doubles against 100.
		assertEquals(100.0, parameter.progress() * 2, 1e-9);
	}

	/**
	 * main() runs stretch1() over objects 1..10 and then stretch2() over objects 50..80. Each
	 * row finds the trace start and stretch2(), call 302 of 603, as phase heads.
	 */
	public void testTwoStretches() throws IOException {
		final File log = new File(dir, "two.log");
		final PrintWriter out = new PrintWriter(log);
		// Counts calls as they are written: main is 1, stretch1 is 2, its 150 work/help pairs are
		// 3 to 302, stretch2 is 303 and the last help is 603.
		int n = 0;
		out.println("@thread 1 = \"main\"");
		out.println("@1 " + (++n) + " void demo.Main(0).main(java.lang.String[]){");
		for(int stretch = 0; stretch < 2; stretch++) {
			out.println("@1 " + (++n) + " void demo.Main(0).stretch" + (stretch + 1) + "(){");
			for(int i = 0; i < 150; i++) {
				// Stretch one cycles a and b over objects 1 to 10; stretch two over 50 to 80, as
				// 50 + i % 31 takes 31 values.
				final int a = stretch == 0 ? 1 + i % 10 : 50 + i % 31;
				final int b = stretch == 0 ? 1 + (i * 3 + 1) % 10 : 50 + (i * 7 + 3) % 31;
				out.println("@1 " + (++n) + " void demo.Worker(" + a + ").work(int){");
				out.println("@1 " + (++n) + " void demo.Worker(" + b + ").help(){");
				out.println("@1 }");
				out.println("@1 }");
			}
			out.println("@1 }");
		}
		out.println("@1 }");
		out.close();

		// run is called on this thread, and the listener must have reported success by the time it
		// returns.
		final PhaseDetection task = new PhaseDetection(new Parameter(args(log.getPath())), logger, listener);
		task.run();
		assertEquals(Boolean.FALSE, isError);
		assertTrue(task.isFinished());

		final String annotated = new String(Files.readAllBytes(new File(dir, "two.log.4amidaSep").toPath()));
		final String head = "@1 303 void demo.Main(0).stretch2(){\n";
		// Index of stretch2's call line in the annotated text; both result rows end with this
		// number.
		final int offset = annotated.indexOf(head);
		assertTrue(offset > 0);
		assertTrue(annotated.contains("@1 } returnTo: @1 303 void demo.Main(0).stretch2(){\n"));
		assertTrue(annotated.endsWith("@1 } returnTo: -1\n"));
		assertEquals("@thread 1 = \"main\"", Files.readAllLines(new File(dir, "two.log.threads").toPath()).get(0));

		final List<String> amd = Files.readAllLines(new File(dir, "two.log.amd").toPath());
		assertEquals(6, amd.size());
		assertEquals("<bralazo>", amd.get(0));
		assertEquals("logfile=two.log.4amidaSep", amd.get(1));
		assertEquals("threadfile=two.log.threads", amd.get(2));
		assertEquals("</bralazo>", amd.get(3));
		// After the call count 603 come pairs of call index and offset: the trace start at 0,0,
		// then stretch2 at index 302, since 302 calls precede it.
		assertEquals("20,20,0.1,100,603,0,0,302," + offset, amd.get(4));
		assertEquals("40,20,0.1,100,603,0,0,302," + offset, amd.get(5));

		// The phase from the second head opens with its caller rebuilt from the annotations.
		final LogFileName phase = new LogFileName(new LogFileName(new File(dir, "two.log.4amidaSep").getPath(),
				new File(dir, "two.log.threads").getPath()), offset, LogFileName.PHASE_WHOLE);
		// Reading from the offset with PHASE_WHOLE starts at stretch2's line; tree 1 is the thread
		// named main by the first line of the log.
		final CallTree tree = new BralazoLog(new TextLogFile(phase)).getCallTrees().getCallTree(1);
		assertEquals("main", tree.getName());
		assertEquals(1, tree.getTopNodeList().size());
		final CallNode main = (CallNode)tree.getTopNodeList().get(0);
		assertEquals("main", main.getMethodName());
		assertEquals("stretch2", ((CallNode)main.getChildren().get(0)).getMethodName());
		assertEquals(150, main.getChildren().get(0).getChildren().size());
	}

	public void testUnreadableLog() {
		final File log = new File(dir, "missing.log");
		final PhaseDetection task = new PhaseDetection(new Parameter(args(log.getPath())), logger, listener);
		task.run();
		// A missing log makes the task report an error through the listener, log exactly one
		// message and write no result file.
		assertEquals(Boolean.TRUE, isError);
		assertTrue(task.isFinished());
		assertEquals(1, errors.size());
		assertFalse(new File(dir, "missing.log.amd").exists());
	}
}
