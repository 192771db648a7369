package bralazo.calltree;

/**
 * {@link ObjectDifferenceLoopNode} represents a group of similar {@link CallNode}s.
 */
public class ObjectDifferenceLoopNode extends LoopNode {
    
    public ObjectDifferenceLoopNode(CallTree tree) {
        super(tree);
    }
    
    /**
     * Does nothing.
     */
    @Override
    public void makeCoreChildren() {
    }
            
    /**
     * Create and Returns a new instance.
     * This method is overridden.
     */  
    @Override
    public Node getNewInstance() {
        LoopNode newloop = new ObjectDifferenceLoopNode(getCallTree());
        // The new node's loop numbers always include 1 together with this node's numbers. The set
        // drops a duplicate 1.
        newloop.getLoopNums().add(new Integer(1));
        newloop.getLoopNums().addAll(getLoopNums());
        return newloop;
    }
    
}
