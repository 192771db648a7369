package bralazo.logcompactor;

import bralazo.calltree.CallTree;
import bralazo.calltree.CallTreeFaultTest;
import bralazo.calltree.TopRecursiveBlockNode;

import java.io.IOException;

import junit.framework.TestCase;

public class CompactorTest extends TestCase {

	/** Fault 4: folding a recursion keeps every call, in the block and after a clear. */
	public void testRecursionKeepsCalls() throws IOException {
		CallTree tree = CallTreeFaultTest.read("1 void A(1).main(){", "2 void A(1).h(){",
				"3 void A(1).h(){", "4 void A(1).f(){", "}", "5 void A(1).h(){", "}", "}", "}", "}");
		new RecursiveCallCompactorThread(tree).run();
		TopRecursiveBlockNode block = (TopRecursiveBlockNode) tree.getTopNodeList().get(0).getChildren().get(0);
		assertEquals("h{f,h}", CallTreeFaultTest.shape(block.getRepresentChildren()));
		assertEquals("h{h{f,h}}", CallTreeFaultTest.shape(block.getHiddenChildren()));
		tree.clearCompressedInformations();
		assertEquals("main{h{h{f,h}}}", CallTreeFaultTest.shape(tree.getTopNodeList()));
	}

	/** A recursion after a fully kept recursion is folded too. */
	public void testRecursionAfterRecursionIsFolded() throws IOException {
		CallTree tree = CallTreeFaultTest.read("1 void A(1).main(){", "2 void A(1).h(){",
				"3 void A(1).h(){", "4 void A(1).f(){", "}", "}", "}",
				"5 void A(1).g(){", "6 void A(1).g(){", "7 void A(1).k(){", "}", "}", "}", "}");
		new RecursiveCallCompactorThread(tree).run();
		assertEquals("main{TopRecursiveBlockNode(h{h{f}}),TopRecursiveBlockNode(g{g{k}})}",
				CallTreeFaultTest.shape(tree.getTopNodeList()));
	}
}
