package bralazo.viewer;

import bralazo.calltree.CallTree;
import bralazo.calltree.CallTreeFaultTest;
import bralazo.calltree.LoopNode;
import bralazo.calltree.Node;
import bralazo.calltree.TopRecursiveBlockNode;
import bralazo.log.BralazoLog;
import bralazo.logcompactor.RecursiveCallCompactorThread;
import bralazo.viewer.elements.Sequence;
import bralazo.viewer.elements.SequenceDiagramAdjuster;
import bralazo.viewer.filter.FilterSet;
import bralazo.viewer.filter.MethodFilter;

import java.io.IOException;

import junit.framework.TestCase;

public class SequenceDiagramModelTest extends TestCase {

	private static final String[] LOG = { "1 void A(1).main(){", "2 void B(2).work(){",
			"3 void C(3).leaf(){", "}", "4 void C(3).leaf(){", "}", "5 void C(3).leaf(){", "}", "}", "}" };

	private static final ViewUpdater NO_REDRAW = new ViewUpdater() {
		public void fireRedraw() {
		}
		public void selectionChanged() {
		}
	};

	/** Fault 1: a call folded by a method filter still gets its return. */
	public void testFoldFilterKeepsReturn() throws IOException {
		BralazoLog log = CallTreeFaultTest.log(LOG);
		FilterSet filters = new FilterSet();
		MethodFilter fold = new MethodFilter();
		fold.setMethodCondition("work");
		fold.setVisibleState(MethodFilter.TYPE_FOLD);
		filters.addMethodFilter(fold);
		SequenceDiagramModel model = new SequenceDiagramModel(log, log.getCallTrees().getCallTree(0), filters);
		assertEquals(4, model.getSequenceNum());
		for (int i = 0; i < model.getSequenceNum(); i++) {
			Sequence pare = model.getSequence(i).getPareSequence();
			assertNotNull(pare);
			assertSame(model.getSequence(i), pare.getPareSequence());
		}
	}

	/** The diagram is wide enough for the last object's whole box. */
	public void testDiagramWidthReachesLastBox() throws IOException {
		BralazoLog log = CallTreeFaultTest.log(LOG);
		SequenceDiagramModel model = new SequenceDiagramModel(log, log.getCallTrees().getCallTree(0), new FilterSet());
		SequenceDiagramAdjuster adjuster = new SequenceDiagramAdjuster();
		assertEquals(3, model.getMaxObjectIndex());
		int rightEdge = adjuster.getXPosFromObjectIndex(3) + adjuster.getObjectWidth();
		assertTrue(new SequenceDiagramDrawer(model, NO_REDRAW).computeDiagramSize().x >= rightEdge);
	}

	/** Fault 8: unfolding a loop in an extracted model renews that model. */
	public void testUnfoldInExtractedModel() throws IOException {
		BralazoLog log = CallTreeFaultTest.log("1 void A(1).main(){", "2 void B(2).work(){",
				"3 void C(3).step(){", "4 void D(4).leaf(){", "}", "5 void D(4).leaf(){", "}", "}",
				"6 void C(3).step(){", "7 void D(4).leaf(){", "}", "8 void D(4).leaf(){", "}", "}", "}", "}");
		CallTree tree = log.getCallTrees().getCallTree(0);
		CallTreeFaultTest.foldLoops(tree);
		SequenceDiagramModel model = new SequenceDiagramModel(log, tree, new FilterSet());
		SequenceDiagramDrawer drawer = new SequenceDiagramDrawer(model, NO_REDRAW);
		drawer.selectSequenceByIndex(1); // the call of work
		SequenceDiagramModel extracted = drawer.extractSelectedModel();
		assertEquals(6, extracted.getSequenceNum());
		// work{Loop(step{Loop(leaf)})}: the inner loop lies in the outer loop's children
		Node step = extracted.getCallTree().getTopNodeList().get(0).getChildren().get(0).getChildren().get(0);
		((LoopNode) step.getChildren().get(0)).setFold(false);
		assertEquals(8, extracted.getSequenceNum());
	}

	/** An extracted recursion block holds its own nodes, in the new tree. */
	public void testExtractedRecursionBlockHasOwnNodes() throws IOException {
		BralazoLog log = CallTreeFaultTest.log("1 void A(1).main(){", "2 void B(2).work(){",
				"3 void C(3).h(){", "4 void C(3).h(){", "}", "}", "}", "}");
		CallTree tree = log.getCallTrees().getCallTree(0);
		new RecursiveCallCompactorThread(tree).run();
		SequenceDiagramModel model = new SequenceDiagramModel(log, tree, new FilterSet());
		SequenceDiagramDrawer drawer = new SequenceDiagramDrawer(model, NO_REDRAW);
		drawer.selectSequenceByIndex(1); // the call of work
		CallTree extracted = drawer.extractSelectedModel().getCallTree();
		TopRecursiveBlockNode block = (TopRecursiveBlockNode) extracted.getTopNodeList().get(0).getChildren().get(0);
		assertSame(extracted, block.getRepresentChild().getCallTree());
		assertSame(extracted, block.getHiddenChildren().get(0).getCallTree());
	}
}
