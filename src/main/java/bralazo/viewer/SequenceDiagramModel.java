/*
 * Builds sequence-diagram data (objects, call and return sequences, loops and blocks) from a call
 * tree, and rebuilds it whenever the tree reports a change. renew walks the tree depth-first
 * without recursion in makeModel, sending each node to a pre-visit and a post-visit handler chosen
 * by its type. A NodeContextStack carries the current caller, block depth, hidden-call chain and
 * start indexes between those handlers. Results go into a fresh ModelData and are swapped into the
 * live fields in one synchronized step. Listeners are told before the rebuild starts and after the
 * swap.
 */
package bralazo.viewer;

import bralazo.calltree.BlockNode;
import bralazo.calltree.CallNode;
import bralazo.calltree.CallTree;
import bralazo.calltree.LoopNode;
import bralazo.calltree.Node;
import bralazo.calltree.NodeList;
import bralazo.log.BralazoLog;
import bralazo.util.DataChangeListener;
import bralazo.viewer.elements.RecursiveCallBlock;
import bralazo.viewer.elements.SeparateBlock;
import bralazo.viewer.elements.Sequence;
import bralazo.viewer.elements.SequenceBlock;
import bralazo.viewer.elements.SequenceLoop;
import bralazo.viewer.elements.SequenceObject;
import bralazo.viewer.filter.FilterSet;
import bralazo.viewer.filter.MethodFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Stack;

/**
 * This class make object sequence model from call tree model
 */
public class SequenceDiagramModel implements DataChangeListener {
    private BralazoLog log;
    // Model Update Listeners
    private List<ModelChangeListener> modelChangeListeners = new LinkedList<ModelChangeListener>();
    // UML Model data
    private CallTree callTree;

    // sorter of UML Model data
    private Comparator<SequenceObject> sorter;

    /**
     * Live data set only by reflectNewData; each renew replaces these lists as a whole rather than
     * editing them.
     */
    private List<SequenceObject> objectList;
    private List<Sequence> sequenceList;
    private List<SequenceLoop> loopList;
    private List<SequenceBlock> blockList;

    /**
     * Largest loop nesting count for one caller, taken from the last rebuild.
     */
    private int maxLoopDepth = 0;

    /**
     * Recreated in every renew; visitPreCall and visitPostCall get each CallNode's SequenceObject
     * through it.
     */
    private ObjectManager objectManager = null;

    private FilterSet filters = null;

    // index of call/return methods.
    private int sequenceCount = 0;

    /**
     * Constructor
     * 
     * @param log
     *            Source log
     * @param tree
     *            Source call tree
     * @param filters
     *            Filters applied to the model
     */
    public SequenceDiagramModel(BralazoLog log, CallTree tree, FilterSet filters) {
        assert (tree != null);
        this.log = log;
        callTree = tree;
        this.filters = filters;
        // Registers for tree changes so that dataChanged rebuilds the model; dispose removes this
        // registration.
        callTree.addDataChangeListener(this);
        renew();
    }

    /**
     * dispose
     */
    public void dispose() {
        callTree.removeDataChangeListener(this);
    }

    public void setSorter(Comparator<SequenceObject> sorter) {
        this.sorter = sorter;
        // Object order is fixed while building, so a new sorter needs a full rebuild.
        renew();
    }

    public BralazoLog getLog() {
        return log;
    }

    /**
     * create/renew sequence diagram data
     */
    public void renew() {
        // With no tree data, the previous model is kept and no listener is notified.
        if (callTree == null || callTree.getTopNodeList() == null)
            return;

        fireModelChanging();

        ModelData modelData = new ModelData();

        NodeContextStack context = new NodeContextStack();
        // Root frame with a null caller: top-level calls get no caller, so addCallSequence is
        // skipped for them, and block depth starts at 0.
        context.pushCallContext(null, 0, null);
        sequenceCount = 0;

        NodeList nodes = callTree.getTopNodeList();
        objectManager = new ObjectManager(nodes, filters);

        makeModel(nodes.iterator(), modelData, context);

        // sort by sorter
        if (sorter != null)
            modelData.sortObjects(sorter);
        // Publishing happens before fireModelChanged, so listeners read the new data.
        reflectNewData(modelData);
        fireModelChanged();
    }

    /**
     * visitStack holds one iterator per open level, and visiting holds the node whose children
     * that iterator covers. When a pre-visit returns false, the node and its subtree are skipped
     * with no post-visit. A leaf is post-visited at once. A node with children is pushed, and the
     * break leaves the parent's iterator part-way so it resumes later. When an iterator runs out,
     * its parent is post-visited after all its children; the top-level iterator has no parent
     * entry. For A(B,C) the order is preA, preB, postB, preC, postC, postA.
     */
    public void makeModel(Iterator<Node> nodes, ModelData modelData, NodeContextStack context) {
        Stack<Iterator<Node>> visitStack = new Stack<Iterator<Node>>();
        Stack<Node> visiting = new Stack<Node>();
        visitStack.push(nodes);
        while (!visitStack.empty()) {
            Iterator<Node> it = visitStack.peek();
            boolean visitNestedNodes = false;
            while (it.hasNext()) {
                Node node = it.next();
                boolean proceed = visitPre(node, modelData, context);
                if (!proceed) {
                    continue;
                }
                if (node.hasChildren()) {
                    visiting.push(node);
                    visitStack.push(node.getChildren().iterator());
                    visitNestedNodes = true;
                    break;
                } else {
                    visitPost(node, modelData, context);
                }
            }
            if (!visitNestedNodes) {
                if (!visiting.empty() && visiting.peek() != null) {
                    visitPost(visiting.pop(), modelData, context);
                }
                visitStack.pop();
            }
        }
    }

    /**
     * The return value says whether to descend. The assert fires only when assertions are enabled;
     * otherwise an unknown node type is skipped.
     */
    private boolean visitPre(Node node, ModelData modelData, NodeContextStack context) {
        if (node instanceof CallNode) {
            CallNode call = (CallNode) node;
            return visitPreCall(call, modelData, context);
        } else if (node instanceof LoopNode) {
            LoopNode loop = (LoopNode) node;
            return visitPreLoop(loop, modelData, context);
        } else if (node instanceof BlockNode) {
            BlockNode block = (BlockNode) node;
            return visitPreBlock(block, modelData, context);
        }
        assert (false) : "Unknown Node Type";
        return false;
    }

    private void visitPost(Node node, ModelData modelData, NodeContextStack context) {
        if (node instanceof CallNode) {
            visitPostCall((CallNode) node, modelData, context);
        } else if (node instanceof LoopNode) {
            visitPostLoop((LoopNode) node, modelData, context);
        } else if (node instanceof BlockNode) {
            visitPostBlock((BlockNode) node, modelData, context);
        } else {
            assert (false) : "Unknown Node Type";
        }
    }

    /**
     * Creates the call sequence, applies filters, and pushes a call frame whose caller is the
     * called object, so children see it as their caller. Returns false for deleted objects and for
     * TYPE_DELETE. It also returns false for any result other than TYPE_SHOW or TYPE_HIDE, after
     * making the return here.
     */
    private boolean visitPreCall(CallNode call, ModelData modelData, NodeContextStack context) {
        SequenceObject object = objectManager.getObject(call);
        // The object and its whole subtree are skipped with nothing recorded.
        if (object.isDeleted())
            return false;

        /* make CallSequence */
        Sequence callSequence = null;
        if (call.isRecursive() && (!call.hasChildren())) {
            // BLOCK marks a recursive call with no children; its return is a RETURN_BLOCK or
            // RETURN_BLOCK_EXCEPTION and it never enters the object's call/ret tracking.
            callSequence = new Sequence(call, context.getCaller(), object, Sequence.BLOCK, sequenceCount);
        } else {
            callSequence = new Sequence(call, context.getCaller(), object, Sequence.CALL, sequenceCount);
        }

        /* Apply filter */
        int filtered = filters.applyMethodFilters(callSequence);
        // TYPE_DELETE drops the call and its subtree. Nothing is pushed, so visitPost is not
        // called either.
        if (filtered == MethodFilter.TYPE_DELETE)
            return false;
        // These are stored on the current frame before the push below, so visitPostCall finds them
        // again after popping the call's own frame.
        context.setCallSequence(callSequence);
        context.setFilteringResult(filtered);

        // hidden calls are passed through to the current caller
        if (object.isHidden() || filtered == MethodFilter.TYPE_HIDE) {
            // A hidden call records no sequence. The call goes onto the shared pass-through stack,
            // and the new frame keeps the outer caller, the outer depth and that same stack. Calls
            // made inside it then seem to come from the outer caller and carry the hidden chain;
            // visitPostCall pops it.
            Stack<Sequence> callstack = context.getIndirectCallStack();
            callstack.push(callSequence);
            context.pushCallContext(context.getCaller(), context.getBlockDepth(), callstack);
            return true;
        }

        // On its first visible appearance the object gets a 1-based number; for example, the third
        // new object gets 3.
        if (object.getIndex() <= 0) {
            object.setAppearanceIndex(modelData.tmpObjectList.size() + 1);
            modelData.tmpObjectList.add(object);
        }

        /* set sequence */
        sequenceCount++;
        // The counter rises with every addition to tmpSequenceList, so each Sequence's constructor
        // index equals its list position; the recursive-block subList depends on this.
        modelData.tmpSequenceList.add(callSequence);

        if (context.getCaller() != null)
            context.getCaller().addCallSequence(callSequence);

        // A recursive call with no children is drawn as a BLOCK and kept out of the object's
        // call/ret tracking; size()-1 is the entry just added.
        if (!call.isRecursive() || call.hasChildren())
            object.call(callSequence, modelData.tmpSequenceList.size() - 1);

        if (call.isBranch()) {
            callSequence.setBranch(true);
        }

        // The chain is copied because the shared stack is popped as hidden calls end, while this
        // sequence must keep the chain it was made under.
        if (context.isIndirectCall()) {
            Stack<Sequence> callstack = context.getIndirectCallStack();
            List<Sequence> clone = new ArrayList<Sequence>(callstack.size());
            clone.addAll(callstack);
            callSequence.setIndirectSequence(clone);
        }

        /* write out name of created object */
        if (!object.containsStaticObject() && object.getMadeIndex() == 0) {
            // Runs once per object: after the made index is non-zero, it is not set again.
            object.make(modelData.tmpSequenceList.size() - 1);
        }

        /* push the object to call the method */
        int nextBlockDepth = context.getBlockDepth();
        // A recursive call with children opens one more block level for its children;
        // visitPostCall draws the RecursiveCallBlock itself at the outer depth.
        if (call.isRecursive() && call.hasChildren()) {
            nextBlockDepth++;
        }
        context.pushCallContext(object, nextBlockDepth, null);
        // Only TYPE_SHOW descends; the walker post-visits this call after its children.
        if (filtered == MethodFilter.TYPE_SHOW) {
            return true;
        }
        // Any filter result other than TYPE_SHOW and TYPE_HIDE keeps the call but hides its
        // children, so its return is made at once.
        visitPostCall(call, modelData, context);
        return false;
    }

    /**
     * Pops the call's frame first, so getCaller returns the caller again and getCallSequence and
     * getFilteringResult read what visitPreCall stored. It then adds the return sequence, pairs it
     * with the call and, for recursive calls with children, records a block.
     */
    private void visitPostCall(CallNode call, ModelData modelData, NodeContextStack context) {
        context.popCallContext();
        SequenceObject object = objectManager.getObject(call);
        if (object.isHidden() || (context.getFilteringResult() == MethodFilter.TYPE_HIDE)) {
            // Balances the push made in visitPreCall; a hidden call gets no return sequence.
            context.getIndirectCallStack().pop();
            return;
        }

        object.used(sequenceCount);

        Sequence returnSequence = null;
        // An exception exit gives RETURN_EXCEPTION, a non-void ended call RETURN, anything else
        // NULL. The recursive no-children variants are RETURN_BLOCK_EXCEPTION and RETURN_BLOCK.
        if (call.getExitMode() == CallNode.EXIT_EXCEPTION) {
            if (call.isRecursive() && (!call.hasChildren())) {
                returnSequence = new Sequence(call, object, context.getCaller(), Sequence.RETURN_BLOCK_EXCEPTION, sequenceCount++);
            } else {
                returnSequence = new Sequence(call, object, context.getCaller(), Sequence.RETURN_EXCEPTION, sequenceCount++);
            }
        } else if (!call.getReturnTypeName().equals("void") && call.isEnded()) {
            if (call.isRecursive() && (!call.hasChildren())) {
                returnSequence = new Sequence(call, object, context.getCaller(), Sequence.RETURN_BLOCK, sequenceCount++);
            } else {
                returnSequence = new Sequence(call, object, context.getCaller(), Sequence.RETURN, sequenceCount++);
            }
        } else {
            returnSequence = new Sequence(call, object, context.getCaller(), Sequence.NULL, sequenceCount++);
        }

        // The postfix ++ gives the return the counter value from before the increment, which again
        // equals its list position.
        modelData.tmpSequenceList.add(returnSequence);

        if (context.getCaller() != null)
            context.getCaller().addCallSequence(returnSequence);

        // The two-way pairing lets a selected return be mapped to its call.
        Sequence callSequence = context.getCallSequence();
        callSequence.setPairSequence(returnSequence);
        returnSequence.setPairSequence(callSequence);
        if (!call.isRecursive() || call.hasChildren())
            object.ret(returnSequence, modelData.tmpSequenceList.size() - 1);

        // Recursive Block
        if (call.isRecursive() && call.hasChildren()) {
            // Spans call through return inclusive. A call at 4 and a return at 9 give
            // subList(4,10), which is six sequences; the copy stays valid as the list grows.
            SequenceBlock recursiveBlock = new RecursiveCallBlock(context.getBlockDepth(), context.getCaller());
            recursiveBlock.setStartIndex(callSequence.getIndex());
            recursiveBlock.setEndIndex(returnSequence.getIndex());
            recursiveBlock.setSequenceList(new ArrayList<Sequence>(modelData.tmpSequenceList.subList(callSequence.getIndex(), returnSequence.getIndex() + 1)));
            modelData.tmpBlockList.add(recursiveBlock);
        }
    }

    /**
     * The start is the list size, saved on the outer frame before the push so visitPostLoop reads
     * it after popping; the loop frame keeps the caller, depth and pass-through stack.
     */
    private boolean visitPreLoop(LoopNode loop, ModelData modelData, NodeContextStack context) {
        context.setLoopStart(modelData.tmpSequenceList.size());
        context.pushLoopContext(context.getCaller(), context.getBlockDepth(), context.getIndirectCallStack());
        return true;
    }

    private void visitPostLoop(LoopNode loop, ModelData modelData, NodeContextStack context) {
        // Exclusive end: the first index after the loop's sequences.
        int loopEnd = modelData.tmpSequenceList.size();
        context.popLoopContext();

        // A loop that added no visible sequences, such as an empty loop or one whose calls were
        // all hidden or deleted, gives no SequenceLoop.
        if (context.getLoopStart() == loopEnd)
            return;

        // After the pop, loopStack holds the callers of the enclosing open loops. count is 1 plus
        // those with the same caller, so a loop inside another loop of the same object gets 2, and
        // one inside a different object's loop gets 1.
        Iterator<SequenceObject> stackEntry = context.getLoopStack().iterator();
        int count = 1;
        while (stackEntry.hasNext()) {
            if (context.getCaller() == stackEntry.next())
                count++;
        }
        if (count > modelData.tmpMaxLoopDepth)
            modelData.tmpMaxLoopDepth = count;

        // The end is stored inclusive; a start of 3 and a size of 7 span 3..6.
        modelData.tmpLoopList.add(new SequenceLoop(loop, context.getLoopStart(), loopEnd - 1, context.getCaller(), count));
    }

    /**
     * A block with children saves its start on the outer frame, in the slot shared with loop
     * start, and its children go one level deeper. A leaf block records a zero-length
     * SeparateBlock plus two NULL sequences from the caller to itself. This keeps the counter and
     * the list aligned, and the method returns false so the block gets no post-visit.
     */
    private boolean visitPreBlock(BlockNode block, ModelData modelData, NodeContextStack context) {
        if (block.hasChildren()) {
            context.setBlockStart(sequenceCount);
            context.pushBlockContext(context.getCaller(), 1 + context.getBlockDepth(), context.getIndirectCallStack());
            return true;
        } else {
            SequenceBlock separateBlock = new SeparateBlock(block, context.getBlockDepth(), context.getCaller());
            separateBlock.setStartIndex(sequenceCount);
            separateBlock.setEndIndex(sequenceCount);
            separateBlock.setSequenceList(new ArrayList<Sequence>());

            modelData.tmpBlockList.add(separateBlock);

            Sequence one = new Sequence(null, context.getCaller(), context.getCaller(), Sequence.NULL, sequenceCount++);
            Sequence two = new Sequence(null, context.getCaller(), context.getCaller(), Sequence.NULL, sequenceCount++);
            one.setPairSequence(two);
            modelData.tmpSequenceList.add(one);
            modelData.tmpSequenceList.add(two);
            return false;
        }
    }

    private void visitPostBlock(BlockNode block, ModelData modelData, NodeContextStack context) {
        context.popBlockContext();
        // end is the last index used inside the block. A start of 5 with children adding 5 and 6
        // gives a block spanning 5..6; no sequences gives end 4 and one sequence gives a
        // difference of 0, and both are skipped.
        int end = sequenceCount - 1;
        if (end - context.getLoopStart() > 0) {
            // Drawn at the same one-deeper level its children used.
            SequenceBlock separateBlock = new SeparateBlock(block, 1 + context.getBlockDepth(), context.getCaller());
            separateBlock.setStartIndex(context.getLoopStart());
            separateBlock.setEndIndex(end);
            // subList bounds; the end is +1 to include the last sequence.
            separateBlock.setSequenceList(new ArrayList<Sequence>(modelData.tmpSequenceList.subList(context.getLoopStart(), end + 1)));

            modelData.tmpBlockList.add(separateBlock);
        }
    }

    /**
     * Swaps in every list under the model's lock; the getters share that lock, so no getter runs
     * part-way through a swap.
     */
    public synchronized void reflectNewData(ModelData modelData) {
        loopList = modelData.tmpLoopList;
        objectList = modelData.tmpObjectList;
        sequenceList = modelData.tmpSequenceList;
        blockList = modelData.tmpBlockList;
        maxLoopDepth = modelData.tmpMaxLoopDepth;
    }

    public synchronized Sequence getSequence(int i) {
        return sequenceList.get(i);
    }

    public synchronized int getSequenceNum() {
        return sequenceList.size();
    }

    public synchronized List<SequenceObject> getObjectList() {
        // A read-only view of the current list; a later renew replaces the field, so an earlier
        // view keeps showing the old list.
        return Collections.unmodifiableList(objectList);
    }

    /**
     * get SequenceObject
     * 
     * @return SequenceObject
     */
    public synchronized SequenceObject getObject(int i) {
        // The index is 1-based, matching the numbering set while building and by sortObjects.
        assert (i > 0) : "Index is 1..getObjectNum() :" + Integer.toString(i);
        return (objectList.get(i - 1));
    }

    public synchronized int getMaxObjectIndex() {
        return objectList.size();
    }

    /**
     * get SequenceLoop
     * 
     * @return SequenceLoop
     */
    public synchronized SequenceLoop getLoop(int i) {
        return loopList.get(i);
    }

    /**
     * get num of SequenceLoop
     */
    public synchronized int getLoopNum() {
        return loopList.size();
    }

    /**
     * get SequenceBlock
     * 
     * @return SequenceBlock
     */
    public synchronized SequenceBlock getBlock(int i) {
        return blockList.get(i);
    }

    /**
     * get num of SequenceBlock
     */
    public synchronized int getBlockNum() {
        return blockList.size();
    }

    /**
     * get max depth of SequenceLoop
     * 
     * @return maxLoopDepth
     */
    public synchronized int getMaxLoopDepth() {
        return maxLoopDepth;
    }

    /**
     * handle a event of changing Analyze data. (It work recreate the model)
     */
    @Override
    public void dataChanged() {
        // Rebuilds synchronously on whatever thread the tree notifies from.
        renew();
    }

    /**
     * Add Model Change Listener
     * 
     * @param listener
     *            ModelChangeListener
     */
    public void addModelChangeListener(ModelChangeListener listener) {
        modelChangeListeners.add(listener);
    }

    /**
     * Remove Model Change Listener
     * 
     * @param listener
     *            ModelChangeListener
     */
    public void removeModelChangeListener(ModelChangeListener listener) {
        modelChangeListeners.remove(listener);
    }

    /**
     * Notify model is changing
     */
    private void fireModelChanging() {
        Iterator<ModelChangeListener> it = modelChangeListeners.iterator();
        while (it.hasNext()) {
            ModelChangeListener listener = it.next();
            listener.changing(this);
        }
    }

    /**
     * Notify model is changed
     */
    private void fireModelChanged() {
        Iterator<ModelChangeListener> it = modelChangeListeners.iterator();
        while (it.hasNext()) {
            ModelChangeListener listener = it.next();
            listener.changed(this);
        }
    }

    /**
     * get CallTree
     * 
     * @return CallTree
     */
    public CallTree getCallTree() {
        return callTree;
    }

    /**
     * get FilterSet
     * 
     * @return FilterSet
     */
    public FilterSet getFilters() {
        return filters;
    }

    public String getFileName() {
        return log.getFileName();
    }

    /**
     * Class of sequence model data for updating UML model
     */
    private class ModelData {
        /**
         * Built up by the walk and handed over only in reflectNewData.
         */
        private List<SequenceObject> tmpObjectList;
        private List<Sequence> tmpSequenceList;
        private List<SequenceLoop> tmpLoopList = new ArrayList<SequenceLoop>();
        private List<SequenceBlock> tmpBlockList;
        /**
         * Starts at 0, so a model without loops reports a depth of 0.
         */
        private int tmpMaxLoopDepth;

        public ModelData() {
            tmpObjectList = new ArrayList<SequenceObject>();
            tmpSequenceList = new ArrayList<Sequence>();
            tmpBlockList = new ArrayList<SequenceBlock>();
            tmpMaxLoopDepth = 0;
        }

        /**
         * After sorting, each object's index becomes its 1-based position; nextIndex after next()
         * is position+1, so the first object gets 1.
         */
        public void sortObjects(Comparator<SequenceObject> sorter) {
            Collections.sort(tmpObjectList, sorter);
            ListIterator<SequenceObject> it = tmpObjectList.listIterator();
            while (it.hasNext()) {
                SequenceObject obj = it.next();
                obj.setIndex(it.nextIndex());
            }

        }
    }

    /**
     * One frame per open call, loop or block. callSequence and filtered are set on the frame that
     * was on top when a call was pre-visited. They are read back after that call's own frame is
     * popped.
     */
    private class NodeContext {
        private static final int CONTEXT_CALL = 1;
        private static final int CONTEXT_LOOP = 2;
        private static final int CONTEXT_BLOCK = 3;
        int contextType;
        SequenceObject callParent;
        int blockDepth;
        /**
         * The hidden-call chain; it is null until getIndirectCallStack creates it, and frames
         * pushed for hidden calls share the same stack object.
         */
        Stack<Sequence> passThroughParent;
        Sequence callSequence;
        int filtered;
        /**
         * Set by setLoopStart or setBlockStart on the frame below a new loop or block.
         */
        int loopStart = 0;

        public NodeContext(int type, SequenceObject caller, int blockDepth, Stack<Sequence> indirectCallstack) {
            this.contextType = type;
            this.callParent = caller;
            this.blockDepth = blockDepth;
            this.passThroughParent = indirectCallstack;
        }
    }

    /**
     * loopStack runs parallel to the loop frames, holding one caller per open loop; it is pushed
     * and popped with them and read by visitPostLoop.
     */
    private class NodeContextStack {
        Stack<NodeContext> contextStack = new Stack<NodeContext>();
        Stack<SequenceObject> loopStack = new Stack<SequenceObject>();

        public NodeContextStack() {
        }

        public void pushCallContext(SequenceObject caller, int blockDepth, Stack<Sequence> indirectCall) {
            contextStack.push(new NodeContext(NodeContext.CONTEXT_CALL, caller, blockDepth, indirectCall));
        }

        public void pushLoopContext(SequenceObject caller, int blockDepth, Stack<Sequence> indirectCall) {
            loopStack.push(getCaller());
            contextStack.push(new NodeContext(NodeContext.CONTEXT_LOOP, caller, blockDepth, indirectCall));
        }

        private int getContextType() {
            return contextStack.peek().contextType;
        }

        public void popCallContext() {
            // A mismatched pop is detected only when assertions are enabled.
            assert (getContextType() == NodeContext.CONTEXT_CALL);
            contextStack.pop();
        }

        public void popBlockContext() {
            assert (getContextType() == NodeContext.CONTEXT_BLOCK);
            contextStack.pop();
        }

        public void popLoopContext() {
            assert (getContextType() == NodeContext.CONTEXT_LOOP);
            loopStack.pop();
            contextStack.pop();
        }

        public void pushBlockContext(SequenceObject caller, int blockDepth, Stack<Sequence> indirectCall) {
            contextStack.push(new NodeContext(NodeContext.CONTEXT_BLOCK, caller, blockDepth, indirectCall));
        }

        public boolean isIndirectCall() {
            Stack<Sequence> stack = contextStack.peek().passThroughParent;
            if (stack != null && stack.size() > 0) {
                return true;
            }
            return false;
        }

        /**
         * Creates the stack lazily and stores it on the top frame, so later calls at this level,
         * and frames given the stack, share one instance.
         */
        public Stack<Sequence> getIndirectCallStack() {
            Stack<Sequence> stack = contextStack.peek().passThroughParent;
            if (stack == null) {
                stack = new Stack<Sequence>();
                contextStack.peek().passThroughParent = stack;
            }
            return stack;
        }

        public SequenceObject getCaller() {
            return contextStack.peek().callParent;
        }

        public int getBlockDepth() {
            return contextStack.peek().blockDepth;
        }

        public void setLoopStart(int start) {
            contextStack.peek().loopStart = start;
        }

        public int getLoopStart() {
            return contextStack.peek().loopStart;
        }

        // block start shares the loop start slot
        public void setBlockStart(int start) {
            contextStack.peek().loopStart = start;
        }

        public int getBlockStart() {
            return contextStack.peek().loopStart;
        }

        public Stack<SequenceObject> getLoopStack() {
            return loopStack;
        }

        public void setCallSequence(Sequence call) {
            contextStack.peek().callSequence = call;
        }

        public Sequence getCallSequence() {
            return contextStack.peek().callSequence;
        }

        public void setFilteringResult(int filtered) {
            contextStack.peek().filtered = filtered;
        }

        public int getFilteringResult() {
            return contextStack.peek().filtered;
        }
    }
}
