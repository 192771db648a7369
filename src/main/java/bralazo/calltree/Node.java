package bralazo.calltree;

import java.util.Iterator;

/**
 * {@link Node} is a super class of {@link CallNode} and {@link BlockNode}.
 */
public abstract class Node implements Cloneable {
    
    /** 
     * Children of this node.
     */
    private NodeList children;
    
    /** 
     * Empty NodeList.
     */
    private NodeList emptyList;
    
    /**
     * CallTree including this node.
     */
    private CallTree tree;
    
    /**
     * Parent node of this node.
     */    
    private Node parent = null;
    
    /**
     * Flag of whether this node will be drawn on GUI or not.
     */
    private boolean isBehind = false;
    
    /**
     * Default constructor of {@link Node}.
     * 
     * @param tree the CallTree including this node.
     */
    public Node(CallTree tree) {
        this.tree = tree;
        children = new NodeList(this, tree);
        // Created lazily by getEmptyList, only when a behind node is asked for children.
        emptyList = null;
    }
    
    /**
     * Returns CallTree including this node.
     * 
     * @return tree the CallTree including this node.
     */
    public CallTree getCallTree() {
        return tree;
    }

    /**
     * Returns empty list of this node.
     * If we have not empty list, we make empty NodeList.
     * 
     * @return emptyList the empty NodeList
     */
    private NodeList getEmptyList() {
        if (emptyList == null) {
            emptyList = new NodeList(this, tree);
        }
        return emptyList;
    }
    
    /**
     * Sets given {@link CallTree} to this node.
     * 
     * @param tree the CallTree you set.
     */
    public void setCallTree(CallTree tree) {
        this.tree = tree;
        // The children list is updated as well, so it refers to the same tree as this node.
        children.setCallTree(tree);
    }

    /**
     * Add a child to the list of children.  
     * This method is overridden in {@link LoopNode}.
     * 
     * @param child a child which you add.
     */
    public void addChild(Node child) {
        children.add(child);
        child.setParent(this);
    }
    
    /**
     * Remove all children.
     * This method is overridden in {@link LoopNode}.
     */
    public void removeAllChildren() {
        children.clear();
    }
    
    /**
     * Returns parent node.
     * 
     * @return parent node.
     */
    public Node getParent() {
        return parent;
    }

    /**
     * Sets parent node.
     * 
     * @param parent the parent node.
     */
    public void setParent(Node parent) {
        this.parent = parent;
    }
    
    /**
     * Returns children.
     * 
     * This method is overridden in {@link LoopNode}.
     * If this node is behind, the returned list is empty. 
     * Otherwise the children are returned.
     * 
     * @return children children of this node.
     */
    public NodeList getChildren() {
        // A behind node returns an empty list instead of null, so callers can always iterate the
        // result.
        if (!isBehind()) {
            return children;
        }
        return getEmptyList();
    }

    /**
     * This ignores the behind flag and always returns the real children.
     */
    public NodeList getAllChildren() {
        return children;
    }
    
    /**
     * Returns whether this node has children or not.
     * 
     * @return true if this node has children and is not behind.
     */
    public boolean hasChildren() {
        if ((!children.isEmpty()) && (!isBehind()))
            return true;
        else
            return false;
    }
    
    /**
     * Sets behind or not.
     * 
     * @param behind 
     */
    public void setBehind(boolean behind) {
        // A request to go behind is ignored when there are no visible children. Because
        // hasChildren is false once behind, setBehind(true) on a behind node also returns early.
        // Clearing the flag always applies.
        if (behind && (!hasChildren()))
            return;
        isBehind = behind;
    }

    /**
     * Returns whether this node is behind or not.
     * @return true if this node is behind.
     */
    public boolean isBehind() {
        return isBehind;
    }
    
    /**
     * Returns nodeIterator of this node.
     * 
     * @return CallTreeIterator of children of this node. 
     */
    public CallTreeIterator nodeIterator() {
        return getChildren().nodeIterator();
    }
    
    /**
     * Clones this node with its subtree and assigns the copy to the given tree,
     * so that the copy does not share node references with this tree.
     * 
     * @param newTree CallTree
     * @return copyNode
     */
    public Node cloneForNewTree(CallTree newTree) {
        try {
            // clone copies the whole subtree. The copy is then moved to newTree.
            Node copyNode = (Node) clone();
            copyNode.setCallTree(newTree);
            return copyNode;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(
                    "Failed to copy call tree nodes.");
        }
    }
    
    /**
     * Makes a clone object of this whole tree.
     * 
     * 
     * @return copy
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        
        // super.clone copies fields shallowly, so the children list is replaced by deep copies.
        // The field is read directly, so children of a behind node are copied too.
        Node copy = (Node)super.clone();
        NodeList copyChildren = new NodeList(copy, getCallTree());
        
        for (Node node: children) {
            Node copyChild = (Node)node.clone();
            copyChild.setParent(copy);
            copyChildren.add(copyChild);
        }
        
        copy.children = copyChildren;
        // The copy is a detached root until something adds it as a child.
        copy.parent = null;
        
        return copy;
    }
    
    /**
     * Returns information of this whole tree.
     * 
     * @return information
     */
    @Override
    public String toString() {
        return toString(0);
    }
    
    /**
     * Returns information of this whole tree at a given level.
     * 
     * @param level which level you want to see.
     * @return treeInfo
     */    
    public String toString(int level) {
 
        // The separator goes between children only, never after the last one. A leaf or behind
        // node yields an empty string.
        String ls = System.getProperty("line.separator");
        StringBuffer buffer = new StringBuffer();
 
        if (hasChildren()) {
            Iterator<Node> it = getChildren().iterator();
 
            while (it.hasNext()) {
                buffer.append(it.next().toString(level));
 
                if (it.hasNext()) {
                    buffer.append(ls);
                }
 
            }
        }
 
        return buffer.toString();
    }
    
    /**
     * Proper hashCode for this class.
     */
    @Override
    public int hashCode() {
        // The identity hash matches identity equals. Two nodes with equal content stay distinct
        // keys in sets and maps.
        return System.identityHashCode(this);
    }
 
    /**
     * Proper equals method for this class. 
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        else
            return false;
    }
    
    /**
     * Returns the number of call nodes of this node.
     */
    public abstract int getCallNodeNum();
    
    /**
     * Returns ith callNode of this node
     *
     * @return callNode i-th call node of this node
     */  
    public abstract CallNode getCallNode(int i);
    
    public abstract Node getNewInstance();
    
}
