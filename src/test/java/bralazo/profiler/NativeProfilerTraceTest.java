package bralazo.profiler;

import bralazo.calltree.CallNode;
import bralazo.calltree.CallTree;
import bralazo.calltree.CallTreeGroup;
import bralazo.calltree.Node;
import bralazo.log.BralazoLog;
import bralazo.log.LogFileName;
import bralazo.log.TextLogFile;
import bralazo.profiler.sample.NativeProfilerSample;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

/**
 * Runs a sample program with the native profiler stand-in (target/libbralazoprofiler.so, built
 * from stubs/profiler) as ProfilerConfig starts it, and reads the trace back with BralazoLog.
 */
public class NativeProfilerTraceTest extends TestCase {
    private static final String SAMPLE = NativeProfilerSample.class.getName();

    public void testTraceOfSampleReadsBackIntoItsCalls() throws Exception {
        File library = new File("target/libbralazoprofiler.so").getAbsoluteFile();
        assertTrue("the native profiler stand-in is not built: " + library, library.isFile());
        File dir = Files.createTempDirectory("bralazo-native").toFile();
        try {
            traceAndCheck(library, dir);
        } finally {
            for (File f : dir.listFiles()) {
                f.delete();
            }
            dir.delete();
        }
    }

    private void traceAndCheck(File library, File dir) throws Exception {
        ProfilerConfig config = new ProfilerConfig();
        config.setJavaCommand(new File(System.getProperty("java.home"), "bin/java").getPath());
        config.setClassPath(new String[] {new File("target/test-classes").getAbsolutePath()});
        config.setMainClass(NativeProfilerSample.class.getName());
        config.setLogfileDirectory(dir.getAbsolutePath());
        config.setProfilerPath(library.getPath());
        assertTrue(config.saveAs(new File(dir, "profile.ini")));

        // Split on whitespace, as ProfilerConfigWindow's Runtime.exec(String) does.
        Process process = new ProcessBuilder(config.toCommandLine().trim().split("\\s+"))
                .redirectErrorStream(true).start();
        process.getOutputStream().close();
        String output = readAll(process.getInputStream());
        assertEquals(output, 0, process.waitFor());
        assertTrue(output, output.contains("sample done"));

        File logFile = new File(dir, "bralazo.log");
        BralazoLog log = new BralazoLog(new TextLogFile(new LogFileName(logFile.getPath())));
        CallTreeGroup trees = log.getCallTrees();
        Map<String, CallTree> byName = new HashMap<String, CallTree>();
        for (int key : trees.treeKeys()) {
            byName.put(trees.getCallTree(key).getName(), trees.getCallTree(key));
        }
        assertEquals(byName.keySet().toString(), 2, byName.size());

        // Objects are numbered #1, #2... in order of appearance; "static" marks object id 0.
        Map<Integer, Integer> objects = new HashMap<Integer, Integer>();
        assertEquals(
                "static S.main(java.lang.String[])\n"
                + " #1 S.<init>(int)\n"
                + " #1 S.add(int[])\n"
                + " #1 S.fail() } java.lang.IllegalStateException\n"
                + " #2 S$Worker.<init>()\n",
                render(byName.get("main").getTopNodeList(), "", objects));
        assertEquals(
                "#2 S$Worker.run()\n"
                + " static S.twice(java.lang.String)\n"
                + " #3 S.<init>(int)\n"
                + " #3 S.add(int[])\n",
                render(byName.get("worker").getTopNodeList(), "", objects));
    }

    private static String render(List<Node> nodes, String indent, Map<Integer, Integer> objects) {
        StringBuilder b = new StringBuilder();
        for (Node node : nodes) {
            CallNode call = (CallNode) node;
            int id = call.getFirstID();
            if (id != 0 && !objects.containsKey(id)) {
                objects.put(id, objects.size() + 1);
            }
            b.append(indent).append(id == 0 ? "static" : "#" + objects.get(id)).append(' ');
            b.append(call.getFullClassName().replace(SAMPLE, "S")).append('.');
            b.append(call.getMethodName()).append('(');
            b.append(String.join(",", call.getArgmentTypeNames())).append(')');
            if (call.getExceptionName() != null) {
                b.append(" } ").append(call.getExceptionName());
            }
            b.append('\n');
            b.append(render(call.getChildren(), indent + " ", objects));
        }
        return b.toString();
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString();
    }
}
