package bralazo.calltree;

import bralazo.log.BralazoLog;
import bralazo.log.LogFileName;
import bralazo.log.TextLogFile;
import bralazo.logcompactor.LoopCompactorThread;
import bralazo.logcompactor.foldrule.SimpleLoopRule;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import junit.framework.TestCase;

public class CallTreeFaultTest extends TestCase {

	/** Writes the lines as a trace log and reads it. */
	public static BralazoLog log(String... lines) throws IOException {
		// The file is removed when the JVM exits.
		File file = File.createTempFile("calltree", ".log");
		file.deleteOnExit();
		FileWriter writer = new FileWriter(file);
		for (String line : lines) {
			writer.write(line + "\n");
		}
		writer.close();
		return new BralazoLog(new TextLogFile(new LogFileName(file.getPath())));
	}

	/** The call tree of thread 0 of the lines read as a trace log. */
	public static CallTree read(String... lines) throws IOException {
		// Only thread 0 is returned; the lines given here carry no other thread.
		return log(lines).getCallTrees().getCallTree(0);
	}

	/** The visible shape: method names, children in braces, other nodes as ClassName(...). */
	public static String shape(List<Node> nodes) {
		StringBuilder builder = new StringBuilder();
		for (Node node : nodes) {
			// Example shapes: "main{a,a}" or "SimpleLoopNode(a),b".
			if (builder.length() > 0) builder.append(",");
			if (node instanceof CallNode) {
				builder.append(((CallNode) node).getMethodName());
				if (node.hasChildren()) builder.append("{" + shape(node.getChildren()) + "}");
			} else {
				// A non-call node shows its parentheses even when it has no children.
				builder.append(node.getClass().getSimpleName() + "(" + shape(node.getChildren()) + ")");
			}
		}
		return builder.toString();
	}

	public static void foldLoops(CallTree tree) {
		// A depth of 10 is large enough for every nesting in these tests.
		new LoopCompactorThread(new SimpleLoopRule(10), tree).run();
	}

	/** Clearing a loop of loops must give back every call. */
	public void testClearLoopOfLoops() throws IOException {
		CallTree tree = read("1 void A(1).a(){", "}", "2 void A(1).a(){", "}", "3 void A(1).b(){", "}",
				"4 void A(1).a(){", "}", "5 void A(1).a(){", "}", "6 void A(1).b(){", "}");
		foldLoops(tree);
		// The inner loop folds a,a and the outer one folds the repeated pair of that loop and b.
		assertEquals("SimpleLoopNode(SimpleLoopNode(a),b)", shape(tree.getTopNodeList()));
		tree.clearCompressedInformations();
		assertEquals("a,a,b,a,a,b", shape(tree.getTopNodeList()));
	}

	/** Clearing reaches the loops under a call whose children are hidden. */
	public void testClearUnderHiddenChildren() throws IOException {
		CallTree tree = read("1 void A(1).main(){", "2 void A(1).a(){", "}", "3 void A(1).a(){", "}", "}");
		foldLoops(tree);
		Node main = tree.getTopNodeList().get(0);
		// The children are hidden only during the clear and shown again before shape reads them.
		main.setBehind(true);
		tree.clearCompressedInformations();
		main.setBehind(false);
		assertEquals("main{a,a}", shape(tree.getTopNodeList()));
	}

	/** The nodes of an unfolded inner loop have that loop as parent. */
	public void testUnfoldedInnerLoopHasParents() throws IOException {
		CallTree tree = read("1 void A(1).main(){",
				"2 void A(1).f(){", "3 void A(1).a(){", "}", "4 void A(1).b(){", "}", "}",
				"5 void A(1).f(){", "6 void A(1).a(){", "}", "7 void A(1).b(){", "}",
				"8 void A(1).a(){", "}", "9 void A(1).b(){", "}", "}", "}");
		foldLoops(tree);
		Node main = tree.getTopNodeList().get(0);
		assertEquals("main{SimpleLoopNode(f{SimpleLoopNode(a,b)})}", shape(tree.getTopNodeList()));
		// The path is main, then the outer loop, then f, then the inner loop.
		LoopNode inner = (LoopNode) main.getChildren().get(0).getChildren().get(0).getChildren().get(0);
		inner.setFold(false);
		for (Node node : inner.getChildren()) {
			assertSame(inner, node.getParent());
		}
	}
	/** Every top node that returned to the same caller is adopted by it. */
	public void testRebuiltCallerAdoptsAllReturnedNodes() throws IOException {
		CallTree tree = read("2 void A(1).f(){", "} returnTo: 1 void A(1).g(){",
				"3 void A(1).h(){", "} returnTo: 1 void A(1).g(){", "} returnTo: -1");
		assertEquals("g{f,h}", shape(tree.getTopNodeList()));
	}

	/** A thread whose first line is an exit still opens. */
	public void testFirstLineExit() throws IOException {
		CallTree tree = read("} returnTo: 1 void A(1).g(){",
				"2 void A(1).f(){", "} returnTo: 1 void A(1).g(){", "} returnTo: -1");
		assertEquals("g{f}", shape(tree.getTopNodeList()));
	}

	/** A caller that the search from the root never reached leaves the dominator alone. */
	public void testDominatorSkipsUnreachedCaller() throws IOException {
		// main (static) calls A(1), which calls B(2); C(3) and D(4) call each other, and C calls B.
		DominanceTree tree = log("1 void M(0).main(){", "2 void A(1).a(){", "3 void B(2).b(){", "}", "}", "}",
				"4 void C(3).c(){", "5 void D(4).d(){", "6 void C(3).e(){", "7 void B(2).b(){", "}", "}", "}", "}")
				.getCallTrees().getDominanceTree();
		// C is never reached from main, so only the path through A counts, and object 1 dominates
		// object 2.
		assertEquals(1, tree.getDominator(2));
	}

	/** After a fold and a clear the top nodes have no parent. */
	public void testTopNodesHaveNoParentAfterClear() throws IOException {
		CallTree tree = read("1 void A(1).a(){", "}", "2 void A(1).a(){", "}");
		foldLoops(tree);
		tree.clearCompressedInformations();
		assertEquals("a,a", shape(tree.getTopNodeList()));
		for (Node node : tree.getTopNodeList()) {
			// Clearing must also reset the parent of nodes lifted back to the top.
			assertNull(node.getParent());
		}
	}
}
