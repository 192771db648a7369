/*
 * Builds SequenceDiagramModel from small logs read with CallTreeFaultTest.log, in some tests after
 * loop or recursion folding or with filters, and checks the sequences, objects and blocks it
 * produces. Some tests go through SequenceDiagramDrawer to select a call and extract it into a new
 * model, then check that the extracted model has its own tree, keeps the filters and follows later
 * unfolding.
 */
package bralazo.viewer;

import bralazo.calltree.CallTree;
import bralazo.calltree.CallTreeFaultTest;
import bralazo.calltree.LoopNode;
import bralazo.calltree.Node;
import bralazo.calltree.TopRecursiveBlockNode;
import bralazo.log.BralazoLog;
import bralazo.logcompactor.LoopCompactorThread;
import bralazo.logcompactor.RecursiveCallCompactorThread;
import bralazo.logcompactor.foldrule.ObjectDifferenceLoopRule;
import bralazo.viewer.elements.Sequence;
import bralazo.viewer.elements.SequenceDiagramAdjuster;
import bralazo.viewer.filter.DominanceFilter;
import bralazo.viewer.filter.FilterSet;
import bralazo.viewer.filter.MethodFilter;
import bralazo.viewer.filter.ObjectUnificationFilter;

import java.io.IOException;
import java.util.List;

import junit.framework.TestCase;

public class SequenceDiagramModelTest extends TestCase {

	/**
	 * main on A(1) calls work on B(2), which calls leaf three times on C(3).
	 */
	private static final String[] LOG = { "1 void A(1).main(){", "2 void B(2).work(){",
			"3 void C(3).leaf(){", "}", "4 void C(3).leaf(){", "}", "5 void C(3).leaf(){", "}", "}", "}" };

	/**
	 * Ignores redraw and selection events, so drawers can run without a window.
	 */
	private static final ViewUpdater NO_REDRAW = new ViewUpdater() {
		public void fireRedraw() {
		}
		public void selectionChanged() {
		}
	};

	/** A call folded by a method filter still gets its return. */
	public void testFoldFilterKeepsReturn() throws IOException {
		BralazoLog log = CallTreeFaultTest.log(LOG);
		FilterSet filters = new FilterSet();
		MethodFilter fold = new MethodFilter();
		fold.setMethodCondition("work");
		fold.setVisibleState(MethodFilter.TYPE_FOLD);
		filters.addMethodFilter(fold);
		SequenceDiagramModel model = new SequenceDiagramModel(log, log.getCallTrees().getCallTree(0), filters);
		// Folding work hides the leaf calls, leaving the calls and returns of main and work: four
		// sequences.
		assertEquals(4, model.getSequenceNum());
		for (int i = 0; i < model.getSequenceNum(); i++) {
			Sequence pair = model.getSequence(i).getPairSequence();
			assertNotNull(pair);
			// The pair of a sequence must point back to it, for calls and returns alike.
			assertSame(model.getSequence(i), pair.getPairSequence());
		}
	}

	/** The diagram is wide enough for the last object's whole box. */
	public void testDiagramWidthReachesLastBox() throws IOException {
		BralazoLog log = CallTreeFaultTest.log(LOG);
		SequenceDiagramModel model = new SequenceDiagramModel(log, log.getCallTrees().getCallTree(0), new FilterSet());
		SequenceDiagramAdjuster adjuster = new SequenceDiagramAdjuster();
		assertEquals(3, model.getMaxObjectIndex());
		// The right edge of the last box is its x position plus the box width; the diagram must
		// reach it.
		int rightEdge = adjuster.getXPosFromObjectIndex(3) + adjuster.getObjectWidth();
		assertTrue(new SequenceDiagramDrawer(model, NO_REDRAW).computeDiagramSize().x >= rightEdge);
	}

	/** Unfolding a loop in an extracted model renews that model. */
	public void testUnfoldInExtractedModel() throws IOException {
		BralazoLog log = CallTreeFaultTest.log("1 void A(1).main(){", "2 void B(2).work(){",
				"3 void C(3).step(){", "4 void D(4).leaf(){", "}", "5 void D(4).leaf(){", "}", "}",
				"6 void C(3).step(){", "7 void D(4).leaf(){", "}", "8 void D(4).leaf(){", "}", "}", "}", "}");
		CallTree tree = log.getCallTrees().getCallTree(0);
		// The tree read is main{work{step{leaf,leaf},step{leaf,leaf}}}, and folding turns both
		// repeats into loops.
		CallTreeFaultTest.foldLoops(tree);
		SequenceDiagramModel model = new SequenceDiagramModel(log, tree, new FilterSet());
		SequenceDiagramDrawer drawer = new SequenceDiagramDrawer(model, NO_REDRAW);
		drawer.selectSequenceByIndex(1); // the call of work
		SequenceDiagramModel extracted = drawer.extractSelectedModel();
		// With both loops folded, the extracted work shows one step and one leaf: three calls and
		// three returns.
		assertEquals(6, extracted.getSequenceNum());
		// work{Loop(step{Loop(leaf)})}: the inner loop lies in the outer loop's children
		Node step = extracted.getCallTree().getTopNodeList().get(0).getChildren().get(0).getChildren().get(0);
		((LoopNode) step.getChildren().get(0)).setFold(false);
		// Unfolding the inner loop adds the second leaf's call and return, without rebuilding the
		// extracted model by hand.
		assertEquals(8, extracted.getSequenceNum());
	}

	/** A block's sequence list runs to its end index, the return included. */
	public void testBlockHoldsItsLastSequence() throws IOException {
		BralazoLog log = CallTreeFaultTest.log("1 void A(1).main(){", "2 void A(1).h(){", "3 void A(1).h(){", "}", "}", "}");
		CallTree tree = log.getCallTrees().getCallTree(0);
		// The recursion of h folds into a block under main.
		new RecursiveCallCompactorThread(tree).run();
		SequenceDiagramModel model = new SequenceDiagramModel(log, tree, new FilterSet());
		for (int i = 0; i < model.getBlockNum(); i++) {
			List<Sequence> list = model.getBlock(i).getSequenceList();
			assertSame(model.getSequence(model.getBlock(i).getEndIndex()), list.get(list.size() - 1));
		}
	}

	/** Unification groups that chain across earlier groups make one object. */
	public void testChainedUnificationMakesOneObject() throws IOException {
		BralazoLog log = CallTreeFaultTest.log("1 void M(0).main(){", "2 void A(1).a(){", "}", "3 void A(2).a(){", "}",
				"4 void A(3).a(){", "}", "5 void A(4).a(){", "}", "6 void A(5).a(){", "}", "7 void A(6).a(){", "}", "}");
		FilterSet filters = new FilterSet();
		// Pairs 1,2, 3,4 and 5,6 form three groups; 2,4 joins the first two and 6,3 joins the
		// third to them, so all six ids end in one object.
		for (String ids : new String[] { "1,2", "3,4", "5,6", "2,4", "6,3" }) {
			ObjectUnificationFilter unify = new ObjectUnificationFilter();
			unify.setObjectCondition(ids);
			filters.addObjectUnificationFilter(unify);
		}
		SequenceDiagramModel model = new SequenceDiagramModel(log, log.getCallTrees().getCallTree(0), filters);
		assertEquals(2, model.getMaxObjectIndex()); // M and the unified A
		// Object index 2 is the unified A, holding ids 1 to 6.
		assertEquals(6, model.getObject(2).getIdList().length);
	}

	/** Loops over overlapping pairs of objects make one object of them all. */
	public void testOverlappingLoopObjectsMerge() throws IOException {
		// A is called on objects 1 and 2, then 3 and 4, then 4 and 1, with C(8) and D(9) between
		// the pairs.
		BralazoLog log = CallTreeFaultTest.log("1 void M(0).main(){", "2 void A(1).a(){", "}", "3 void A(2).a(){", "}",
				"4 void C(8).c(){", "}", "5 void A(3).a(){", "}", "6 void A(4).a(){", "}", "7 void D(9).d(){", "}",
				"8 void A(4).a(){", "}", "9 void A(1).a(){", "}", "}");
		CallTree tree = log.getCallTrees().getCallTree(0);
		new LoopCompactorThread(new ObjectDifferenceLoopRule(3), tree).run();
		// Loop objects that share an id merge into one diagram object, so the pairs joined through
		// 4 and 1 become A[1-4].
		SequenceDiagramModel model = new SequenceDiagramModel(log, tree, new FilterSet());
		assertEquals(4, model.getMaxObjectIndex()); // M, A[1-4], C and D
	}

	/** An extracted call keeps the dominator unification of its tab. */
	public void testExtractedModelKeepsDominanceFilter() throws IOException {
		BralazoLog log = CallTreeFaultTest.log(LOG);
		FilterSet filters = new FilterSet();
		// The dominance filter is built from the log's dominance tree and set on the tab's
		// filters.
		filters.setDominanceFilter(new DominanceFilter(log.getCallTrees().getDominanceTree()));
		SequenceDiagramDrawer drawer = new SequenceDiagramDrawer(
				new SequenceDiagramModel(log, log.getCallTrees().getCallTree(0), filters), NO_REDRAW);
		drawer.selectSequenceByIndex(0); // the call of main
		assertNotNull(drawer.extractSelectedModel().getFilters().getDominanceFilter());
	}

	/** An extracted recursion block holds its own nodes, in the new tree. */
	public void testExtractedRecursionBlockHasOwnNodes() throws IOException {
		BralazoLog log = CallTreeFaultTest.log("1 void A(1).main(){", "2 void B(2).work(){",
				"3 void C(3).h(){", "4 void C(3).h(){", "}", "}", "}", "}");
		CallTree tree = log.getCallTrees().getCallTree(0);
		// h on C(3) calls h again, so the compactor makes a recursion block under work.
		new RecursiveCallCompactorThread(tree).run();
		SequenceDiagramModel model = new SequenceDiagramModel(log, tree, new FilterSet());
		SequenceDiagramDrawer drawer = new SequenceDiagramDrawer(model, NO_REDRAW);
		// Index 0 is main's call, so index 1 is the call of work.
		drawer.selectSequenceByIndex(1); // the call of work
		CallTree extracted = drawer.extractSelectedModel().getCallTree();
		// work is the top node of the extracted tree and the block its first child.
		TopRecursiveBlockNode block = (TopRecursiveBlockNode) extracted.getTopNodeList().get(0).getChildren().get(0);
		assertSame(extracted, block.getRepresentChild().getCallTree());
		// Both the representative and the hidden h must point at the extracted tree, not the one
		// read from the log.
		assertSame(extracted, block.getHiddenChildren().get(0).getCallTree());
	}
}
