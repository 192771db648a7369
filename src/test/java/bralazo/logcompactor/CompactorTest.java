/*
 * Runs the recursion and loop compactors over small logs built by CallTreeFaultTest.read and
 * compares the resulting trees, written as shape strings such as main{h{f}}. Each test builds its
 * own tree, so no state is shared between tests. Where clearCompressedInformations is called, the
 * cleared tree must match the tree as read.
 */
package bralazo.logcompactor;

import bralazo.calltree.CallNode;
import bralazo.calltree.CallTree;
import bralazo.calltree.CallTreeFaultTest;
import bralazo.calltree.LoopNode;
import bralazo.calltree.TopRecursiveBlockNode;
import bralazo.logcompactor.foldrule.MethodMissingLoopRule;
import bralazo.logcompactor.foldrule.SimpleLoopRule;

import java.io.IOException;
import java.util.Collections;

import junit.framework.TestCase;

public class CompactorTest extends TestCase {

	/** Folding a recursion keeps every call, in the block and after a clear. */
	public void testRecursionKeepsCalls() throws IOException {
		CallTree tree = CallTreeFaultTest.read("1 void A(1).main(){", "2 void A(1).h(){",
				"3 void A(1).h(){", "4 void A(1).f(){", "}", "5 void A(1).h(){", "}", "}", "}", "}");
		new RecursiveCallCompactorThread(tree).run();
		// The folded block replaces h, the first child of main; its representative merges the
		// calls of both recursion levels into h{f,h}, while the hidden children keep the tree as
		// read.
		TopRecursiveBlockNode block = (TopRecursiveBlockNode) tree.getTopNodeList().get(0).getChildren().get(0);
		assertEquals("h{f,h}", CallTreeFaultTest.shape(block.getRepresentChildren()));
		assertEquals("h{h{f,h}}", CallTreeFaultTest.shape(block.getHiddenChildren()));
		tree.clearCompressedInformations();
		assertEquals("main{h{h{f,h}}}", CallTreeFaultTest.shape(tree.getTopNodeList()));
	}

	/** A loop merged into several compare nodes copies them: the originals stay as they were. */
	public void testMethodMissingLoopCopiesCompareNodes() throws IOException {
		CallTree tree = CallTreeFaultTest.read("1 void A(1).a(){", "}", "2 void A(1).b(){", "}",
				"3 void A(1).a(){", "}", "4 void A(1).b(){", "}",
				"5 void A(2).a(){", "6 void A(2).c(){", "}", "}", "7 void A(1).b(){", "}");
		// The simple loop rule folds first, and the method-missing rule then works on the tree it
		// leaves.
		new LoopCompactorThread(new SimpleLoopRule(10), tree).run();
		// the representative loop (a,b) spans the two compare nodes a{c} and b
		new LoopCompactorThread(new MethodMissingLoopRule(10), tree).run();
		assertEquals("MethodMissingLoopNode(a{c},b)", CallTreeFaultTest.shape(tree.getTopNodeList()));
		LoopNode loop = (LoopNode) tree.getTopNodeList().get(0);
		CallNode c = (CallNode) loop.getCoreChildren().get(0).getChildren().get(0);
		assertTrue("c is only in one iteration, so it is a branch", c.isBranch());
		tree.clearCompressedInformations();
		assertEquals("a,b,a,b,a{c},b", CallTreeFaultTest.shape(tree.getTopNodeList()));
		// The fifth top node is the call of a on object 2, and its id set still holds only 2, so
		// merging it into the loop did not alter it.
		assertEquals(Collections.singleton(2), ((CallNode) tree.getTopNodeList().get(4)).getId());
	}

	/** A second recursion under a folded call keeps its calls. */
	public void testSecondRecursionUnderFoldKeepsCalls() throws IOException {
		CallTree tree = CallTreeFaultTest.read("1 void A(1).main(){", "2 void A(1).b(){", "3 void A(1).c(){",
				"4 void A(1).b(){", "5 void A(1).b(){", "}", "}", "6 void A(1).b(){", "7 void A(1).c(){", "}", "}",
				"}", "}", "}");
		// The tree read is main{b{c{b{b},b{c}}}}: the b inside c recurses again, below a call that
		// the compactor folds.
		new RecursiveCallCompactorThread(tree).run();
		tree.clearCompressedInformations();
		assertEquals("main{b{c{b{b},b{c}}}}", CallTreeFaultTest.shape(tree.getTopNodeList()));
	}

	/** A recursion after a fully kept recursion is folded too. */
	public void testRecursionAfterRecursionIsFolded() throws IOException {
		CallTree tree = CallTreeFaultTest.read("1 void A(1).main(){", "2 void A(1).h(){",
				"3 void A(1).h(){", "4 void A(1).f(){", "}", "}", "}",
				"5 void A(1).g(){", "6 void A(1).g(){", "7 void A(1).k(){", "}", "}", "}", "}");
		// h calls h, then g calls g after it; both recursions become blocks side by side under
		// main.
		new RecursiveCallCompactorThread(tree).run();
		assertEquals("main{TopRecursiveBlockNode(h{h{f}}),TopRecursiveBlockNode(g{g{k}})}",
				CallTreeFaultTest.shape(tree.getTopNodeList()));
	}
}
