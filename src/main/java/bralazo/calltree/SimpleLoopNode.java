package bralazo.calltree;

/**
 * {@link SimpleLoopNode} represents a group of similar {@link CallNode}s.
 */
public class SimpleLoopNode extends LoopNode {
    
    public SimpleLoopNode(CallTree tree) {
        super(tree);
    }
    
    @Override
    public void makeCoreChildren() {
    }
    
    /**
     * Returns new instance of {@link SimpleLoopNode}.
     */  
    @Override
    public Node getNewInstance() {
        // The new node has no children. It copies this node's loop numbers into its own set.
        LoopNode newloop = new SimpleLoopNode(getCallTree());
        newloop.getLoopNums().addAll(getLoopNums());
        return newloop;
    }

}
