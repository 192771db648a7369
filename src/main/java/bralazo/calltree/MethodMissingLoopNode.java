package bralazo.calltree;

/**
 * {@link MethodMissingLoopNode} represents a group of similar {@link CallNode}s.
 */
public class MethodMissingLoopNode extends LoopNode {
    
    public MethodMissingLoopNode(CallTree tree) {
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
        // The new node starts with no children and takes a copy of this node's loop numbers.
        LoopNode newloop = new MethodMissingLoopNode(getCallTree());
        newloop.getLoopNums().addAll(getLoopNums());
        return newloop;
    }
    
}
