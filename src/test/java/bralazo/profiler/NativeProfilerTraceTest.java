package bralazo.profiler;

import bralazo.logmanager.CommandBuilder;
import bralazo.profiler.sample.TraceSample;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

/**
 * Runs the sample program with the native profiler stand-in (target/libbralazoprofiler.so, built
 * from stubs/profiler) as ProfilerConfigWindow starts it, and reads the trace back with BralazoLog.
 */
public class NativeProfilerTraceTest extends TestCase {

	public void testSavedSettingsTraceTheSample() throws Exception {
		File library = new File("target/libbralazoprofiler.so").getAbsoluteFile();
		// The library has to be built before this test runs.
		assertTrue("the native profiler stand-in is not built: " + library, library.isFile());
		File dir = Files.createTempDirectory("bralazo native").toFile();
		try {
			ProfilerConfig config = new ProfilerConfig();
			config.setJavaCommand(new File(System.getProperty("java.home"), "bin/java").getPath());
			config.setClassPath(new String[] {new File("target/test-classes").getAbsolutePath()});
			config.setMainClass(TraceSample.class.getName());
			config.setLogfileDirectory(dir.getAbsolutePath());
			config.setProfilerPath(library.getPath());
			// Only a successful save is checked here; the command line comes from this config, not
			// a reloaded one.
			assertTrue(config.saveAs(new File(dir, "profile.ini")));

			// The window runs the command line split as CommandBuilder.split does; the folder has a space.
			Process process = Runtime.getRuntime().exec(CommandBuilder.split(config.toCommandLine()));
			// Stdin is closed so the child never waits for input.
			process.getOutputStream().close();
			String output = new String(process.getInputStream().readAllBytes())
					+ new String(process.getErrorStream().readAllBytes());
			assertTrue(output, process.waitFor(60, TimeUnit.SECONDS));
			assertEquals(output, 0, process.exitValue());

			// The expected trace is the agent test's, so both profilers must record the same
			// calls.
			AgentTraceTest.assertSampleTrace(new File(dir, "bralazo.log"));
		}
		finally {
			for (File f : dir.listFiles()) {
				f.delete();
			}
			dir.delete();
		}
	}
}
