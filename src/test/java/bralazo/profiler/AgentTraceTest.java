/*
 * Saves an AgentConfig for TraceSample, reloads it, runs its command line in a child JVM with the
 * agent jar, and checks the trace that BralazoLog reads back. assertSampleTrace renders each
 * thread's call tree as indented text, numbering objects in order of first appearance;
 * NativeProfilerTraceTest reuses it on its own log.
 */
package bralazo.profiler;

import bralazo.calltree.CallNode;
import bralazo.calltree.CallTreeGroup;
import bralazo.calltree.Node;
import bralazo.log.BralazoLog;
import bralazo.log.LogFileName;
import bralazo.log.TextLogFile;
import bralazo.logmanager.CommandBuilder;
import bralazo.profiler.sample.TraceSample;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

/**
 * Saves the settings of a sample program through AgentConfig, runs its command line, as
 * AgentConfigWindow does, with the Java tracing agent stand-in (target/bralazo-agent.jar, built
 * from stubs/agent), and reads the trace back with BralazoLog.
 */
public class AgentTraceTest extends TestCase {
	/**
	 * Full name of TraceSample, shortened to S in the rendered trace, which also turns the nested
	 * class into S$Worker.
	 */
	private static final String SAMPLE = TraceSample.class.getName();

	public void testSavedSettingsTraceTheSample() throws Exception {
		File agent = new File("target/bralazo-agent.jar").getAbsoluteFile();
		assertTrue("the Java tracing agent stand-in is not built: " + agent, agent.isFile());
		// The folder name holds a space, so the paths in the command line must survive
		// CommandBuilder.split.
		File dir = Files.createTempDirectory("bralazo agent").toFile();
		try {
			AgentConfig config = new AgentConfig();
			config.setJavaCommand(new File(System.getProperty("java.home"), "bin/java").getPath());
			config.setClassPath(new String[] {new File("target/test-classes").getAbsolutePath()});
			config.setMainClass(SAMPLE);
			config.setLogfileDirectory(dir.getAbsolutePath());
			config.setProfilerPath(agent.getPath());
			File ini = new File(dir, "sample.ini");
			// Counts this process's open file descriptors through /proc, which needs Linux; the
			// same count after saveAs shows that saving closed what it opened.
			int open = new File("/proc/self/fd").list().length;
			assertTrue(config.saveAs(ini));
			assertEquals("saving leaves no file open", open, new File("/proc/self/fd").list().length);
			assertTrue(new File(dir, "sample.ini.xml").isFile());

			AgentConfig loaded = new AgentConfig(ini);
			assertEquals(SAMPLE, loaded.getMainClass());
			assertEquals(Arrays.asList(config.getClassPath()), Arrays.asList(loaded.getClassPath()));
			assertEquals(dir.getAbsolutePath(), loaded.getLogfileDirectory());
			assertEquals(agent.getPath(), loaded.getProfilerPath());
			assertEquals(Arrays.asList(config.getPackageFilters()), Arrays.asList(loaded.getPackageFilters()));
			assertEquals(config.toCommandLine(), loaded.toCommandLine());

			// The window runs the command line split as CommandBuilder.split does; the folder has a space.
			Process process = Runtime.getRuntime().exec(CommandBuilder.split(loaded.toCommandLine()));
			process.getOutputStream().close();
			String output = new String(process.getInputStream().readAllBytes())
					+ new String(process.getErrorStream().readAllBytes());
			// waitFor returns false if the child still runs after 60 seconds; the collected output
			// serves as the failure message.
			assertTrue(output, process.waitFor(60, TimeUnit.SECONDS));
			assertEquals(output, 0, process.exitValue());
			assertTrue(output, output.contains("sample done"));

			assertSampleTrace(new File(dir, "bralazo.log"));
		}
		finally {
			for (File f : dir.listFiles()) {
				f.delete();
			}
			dir.delete();
		}
	}

	/**
	 * The sample's two threads, as TraceSample makes its calls.
	 */
	static void assertSampleTrace(File logFile) {
		Map<String, List<Node>> threads = threads(logFile);
		// Two trees, keyed by the thread names main and worker that TraceSample uses.
		assertEquals(threads.keySet().toString(), 2, threads.size());
		// Objects are #1, #2... in order of appearance; "static" marks object id 0.
		Map<Integer, Integer> objects = new HashMap<Integer, Integer>();
		// In main, twice(2) runs before add because it is add's argument; fail ends by
		// IllegalStateException, and the Worker object gets #2 when constructed.
		assertEquals(
				"static S.main(java.lang.String[])\n"
				+ " #1 S.<init>(int)\n"
				+ " static S.twice(int)\n"
				+ " #1 S.add(int)\n"
				+ " #1 S.fail() } java.lang.IllegalStateException\n"
				+ " #2 S$Worker.<init>()\n",
				render(threads.get("main"), "", objects));
		// The same map numbers both threads, so the worker's run is on #2, the Worker built in
		// main, and its new TraceSample is #3; rendering main first fixes this numbering.
		assertEquals(
				"#2 S$Worker.run()\n"
				+ " static S.twice(int)\n"
				+ " #3 S.<init>(int)\n"
				+ " #3 S.add(int)\n",
				render(threads.get("worker"), "", objects));
	}

	/**
	 * The top nodes of each thread of the log, by thread name.
	 */
	private static Map<String, List<Node>> threads(File logFile) {
		// Trees are keyed by thread name, so a later tree with the same name would replace an
		// earlier one.
		CallTreeGroup trees = new BralazoLog(new TextLogFile(new LogFileName(logFile.getPath()))).getCallTrees();
		Map<String, List<Node>> threads = new HashMap<String, List<Node>>();
		for (int key : trees.treeKeys()) {
			threads.put(trees.getCallTree(key).getName(), trees.getCallTree(key).getTopNodeList());
		}
		return threads;
	}

	private static String render(List<Node> nodes, String indent, Map<Integer, Integer> objects) {
		StringBuilder b = new StringBuilder();
		for (Node node : nodes) {
			CallNode call = (CallNode) node;
			// Object id 0 prints as static and takes no number; any other id gets the next number
			// on first sight, kept across calls to render.
			int id = call.getFirstID();
			if (id != 0 && !objects.containsKey(id)) {
				objects.put(id, objects.size() + 1);
			}
			b.append(indent).append(id == 0 ? "static" : "#" + objects.get(id)).append(' ');
			b.append(call.getFullClassName().replace(SAMPLE, "S")).append('.').append(call.getMethodName());
			b.append('(').append(String.join(",", call.getArgumentTypeNames())).append(')');
			if (call.getExceptionName() != null) {
				b.append(" } ").append(call.getExceptionName());
			}
			// Each call's line is followed by its children one space deeper, giving a depth-first
			// listing.
			b.append('\n').append(render(call.getChildren(), indent + " ", objects));
		}
		return b.toString();
	}
}
