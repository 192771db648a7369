package bralazo.calltree;

/**
 * {@link TopRecursiveBlockNode} represents a group of similar {@link BlockNode}, which
 * is top of list of same {@link BlockNode}s. The meaning of top of list
 * is that the left most child of group of recursive remove this nodes. 
 * For example, we have three same block node, then left most child will
 * be represent node, right most child will be hidden node.
 */
public class TopRecursiveBlockNode extends BlockNode {
  
    /**
     * holds the hidden node, shown when not folded.
     */
    private NodeList hiddenList;
    
    /**
     * holds the represent node, shown when folded.
     */    
    private NodeList representList;
    
    /**
     * represents this will be folded or not.
     */
    private boolean isFold = true;
    
    /**
     * Default constructor of {@link TopRecursiveBlockNode}.
     * 
     * @param represent CallNode
     * @param hidden CallNode
     */    
    public TopRecursiveBlockNode(CallNode represent, CallNode hidden) {
        // Each list always holds exactly one node, and both nodes get this block as parent.
        super(represent.getCallTree());
        representList = new NodeList(this, represent.getCallTree());
        representList.add(represent);
        represent.setParent(this);
        hiddenList = new NodeList(this, represent.getCallTree());
        hiddenList.add(hidden);
        hidden.setParent(this);
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        // The new lists hold clones of the represent and hidden nodes, so the copy shares no node
        // with this block.
        TopRecursiveBlockNode copy = (TopRecursiveBlockNode)super.clone();
        
        NodeList newRepresentList = new NodeList(copy, getCallTree());
        Node represent = (Node)representList.get(0).clone();
        represent.setParent(copy);
        newRepresentList.add(represent);
        copy.representList = newRepresentList;
        
        NodeList newHiddenList = new NodeList(copy, getCallTree());
        Node hidden = (Node)hiddenList.get(0).clone();
        hidden.setParent(copy);
        newHiddenList.add(hidden);
        copy.hiddenList = newHiddenList;
        
        return copy;
    }
    
    /**
     * Returns (CallNode)representList.get(0), or null if it cannot be obtained.
     * @return 1st callNode of representList
     */    
    public CallNode getRepresentChild() {
        // Any exception, such as an empty list or a node that is not a CallNode, yields null.
        CallNode result = null;
        try {
            result = (CallNode)getRepresentChildren().get(0);
        } catch (Exception e) {
        
        }
        return result;
    }
    
    /**
     * This method returns (CallNode)hiddenList.get(0).
     * @return 1st callNode of hiddenList
     */    
    public CallNode getHiddenChild() {
        // Unlike getRepresentChild, this throws when the list is empty or holds no CallNode.
        return (CallNode)getHiddenChildren().get(0); 
    }
    
    /**
     * Sets whether this node is folded.
     */
    public void setFold(boolean fold) {
        // Unlike LoopNode.setFold, the tree is not notified of the change.
        isFold = fold;
    }
    
    public boolean isFold() {
        return isFold;
    }

    /**
     * Sets the tree of this node and of both its lists.
     */
    @Override
    public void setCallTree(CallTree tree) {
        super.setCallTree(tree);
        representList.setCallTree(tree);
        hiddenList.setCallTree(tree);
    }

    /**
     * overriding Node.getChildren() 
     * @return NodeList one of representChildren or hiddenChildren
     */
    @Override
    public NodeList getChildren() {
        // The behind flag wins over folding and gives Node's empty list.
        if (isBehind()) {
            return super.getChildren();
        }
        if (isFold()) {
            return getRepresentChildren();
        }
        return getHiddenChildren();
    }
    
    /**
     * @return representList
     */      
    public NodeList getRepresentChildren() {
        return representList;
    }
    
    /**
     * @return hiddenList
     */      
    public NodeList getHiddenChildren() {
        return hiddenList;
    }

    /**
     * @return callNode that we want to get
     */
    @Override
    public CallNode getCallNode(int index) {
        // Only index 0 is valid. Other indexes give null rather than throwing.
        if (index != 0) return null;
        if (isFold()) return getRepresentChild();
        return getHiddenChild();
    }
    
    /**
     * this node has just one call node
     * @return always returns one
     */    
    @Override
    public int getCallNodeNum() {
        // This is 1 in both fold states, since each list holds one node.
        return 1;
    }
    
    /**
     * Replaces the represent node if the given node is a CallNode.
     */    
    @Override
    public void addChild(Node n) {
        // Nodes that are not CallNodes are ignored. A CallNode replaces the represent node, and
        // its parent is not set here.
        if (n instanceof CallNode) {
            setRepresentList((CallNode)n);
        }
    }

    public void setRepresentList(CallNode n) {
        // Slot 0 must already exist. The constructor guarantees that.
        representList.set(0, n);
    }
 
    /**
     * True unless this node is behind.
     */
    @Override
    public boolean hasChildren() {
        // Both lists always hold one node, so only the behind flag decides this.
        return !isBehind();
    }
    
    @Override
    public CallTreeIterator nodeIterator() {
        if (isBehind()) return super.nodeIterator();
        if (isFold)  return getRepresentChildren().nodeIterator();
        return getHiddenChildren().nodeIterator();
    }
    
    /**
     * Does nothing
     */    
    @Override
    public void removeAllChildren() { }

    /**
     * Returns the string of the represent node if folded, of the hidden node otherwise.
     */    
    @Override
    public String toString() {
        // This throws if the represent node cannot be obtained, since getRepresentChild then
        // returns null.
        if (isFold) return getRepresentChild().toString();
        return getHiddenChild().toString();
    }

    @Override
    public Node getNewInstance() {
        try {
            // Both nodes are cloned, so the new block shares no node with this one. Clone failure
            // yields null.
            CallNode rep = (CallNode)getRepresentChild().clone();
            CallNode hid = (CallNode)getHiddenChild().clone();
            return new TopRecursiveBlockNode(rep, hid);
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

}
