package bralazo.calltree;

import bralazo.logcompactor.foldrule.LoopFoldRule;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * {@link Node} represents a group of similar {@link CallNode}s.
 */
public abstract class LoopNode extends Node {
    
    /**
     * The core list is what is shown while folded. The hidden list keeps every child and is what
     * getAllChildren returns.
     */
    private NodeList coreChildren; //search and print
    
    private NodeList hiddenChildren; //use for edit
    
    /**
     * A TreeSet keeps loop numbers in ascending order and drops duplicates. getLoopNum indexes in
     * this order.
     */
    private Set<Integer> loopNums = new TreeSet<Integer>(); // set of int
    
    private LoopFoldRule rule;
    
    private boolean isFold = true;
    
    public LoopNode(CallTree tree) {
        super(tree);
        coreChildren = new NodeList(this, tree);
        hiddenChildren = new NodeList(this, tree);
    }
    
    /**
     * Returns children.
     * This method is overridden.
     * 
     * @return Returns core children if folded, all children otherwise.
     */
    @Override
    public NodeList getChildren() {
        // The visible list depends on the fold flag, so callers iterating getChildren see
        // different nodes after setFold.
        if (isFold) {
            return coreChildren;
        }
        else {
            return hiddenChildren;
        }
    }
    
    public NodeList getCoreChildren() {
        return coreChildren;
    }

    public NodeList getHiddenChildren() {
        return hiddenChildren;
    }
    
    @Override
    public NodeList getAllChildren() {
        return hiddenChildren;
    }
    
    /**
     * Sets the tree of this node and of both children lists.
     * This method is overridden.
     */
    @Override
    public void setCallTree(CallTree tree) {
        super.setCallTree(tree);
        coreChildren.setCallTree(tree);
        hiddenChildren.setCallTree(tree);
    }
    
    /**
     * Check this node has children.
     * This method is overridden.
     * 
     * @return  whether core children exist if folded, whether all children exist otherwise.
     */    
    @Override
    public boolean hasChildren() {
        if (isFold) {
            return (!coreChildren.isEmpty());
        }
        else {
            return (!hiddenChildren.isEmpty());
        }
    }
    
    public boolean hasCoreChildren() {
        return (!coreChildren.isEmpty());
    }
    
    public boolean hasHiddenChildren() {
        return (!hiddenChildren.isEmpty());
    }
    
    /**
     * Add a child to a both list.
     * This method is overridden.
     */    
    @Override
    public void addChild(Node child) {
        // The original child goes to the core list and a clone goes to the hidden list, so the two
        // lists never hold the same instance.
        coreChildren.add(child);
        try {
            Node copy = (Node)child.clone();
            hiddenChildren.add(copy);
            copy.setParent(this);
        } catch (CloneNotSupportedException e) {
            // If cloning fails, the child is left in the core list only and the hidden list misses
            // it.
            System.err.println("can not clone");
        }
        child.setParent(this);
    }

    /**
     * Add a child to a core children list.
     */    
    public void addCoreChild(Node child) {
        coreChildren.add(child);
        child.setParent(this);
    }
    
    /**
     * Add a child to a hidden children list.
     */      
    public void addHiddenChild(Node child) {
        hiddenChildren.add(child);
        child.setParent(this);
    }
        
    /**
     * Remove all children in both children list.
     * This method is overridden.
     */  
    @Override
    public void removeAllChildren() {
        coreChildren.clear();
        hiddenChildren.clear();
    }
    
    /**
     * Remove all children in hidden children list.
     */  
    public void removeHiddenChildren() {
        hiddenChildren.clear();
    }
    
    /**
     * Remove all children in core children list.
     */  
    public void removeCoreChildren() {
        coreChildren.clear();
    }
  
    /**
     * Add a loopNum to a loopNums object.
     */  
    public void addLoopNum(int loopNum) {
        addLoopNum(new Integer(loopNum));
    }
    
    /**
     * Add a loopNum to a loopNums object.
     */  
    public void addLoopNum(Integer loopNum) {
        loopNums.add(loopNum);
    }
    
    /** The loopNum list for a loop contains numbers of iterations in each execution.
     *  This method returns the number at the given index, or 0 if the index is out of range.
     */  
    public int getLoopNum(int index) {
        // The index counts through the sorted set, which takes time linear in the index. For
        // example, with {2, 5, 9}, index 1 gives 5, while index 3 or -1 gives 0.
        if ((index < 0)  || (index >= loopNums.size()))
            return 0;
        Iterator<Integer> iterator = loopNums.iterator();
        int count = 0;
        while (iterator.hasNext()) {
            if (count == index)
                return (iterator.next()).intValue();
            iterator.next();
            count ++ ;
        }
        return 0;
    }
    
    /**
     * Returns loopNums
     */      
    public Set<Integer> getLoopNums() {
        // This is the live set, not a copy. getNewInstance in subclasses adds to it directly.
        return loopNums;
    }
    
    /**
     * Set loopNums
     */      
    public void setLoopNums(Set<Integer> loopNums) {
        // The given set is kept as-is, so later changes made through the caller's reference show
        // up here.
        this.loopNums = loopNums;
    }
    
    /**
     * Sets whether this node is folded. If folded, this node
     * shows only core children; otherwise it shows all children.
     */      
    public void setFold(boolean fold) {
        isFold = fold;
        // A fold change alters getChildren, getCallNodeNum and getCallNode, so the owning tree is
        // told about it.
        getCallTree().fireDataChange();
    }

    /**
     * Returns whether this node is folded
     */  
    public boolean isFold() {
        return isFold;
    }
    
    /**
     * Returns the number of CallNode in this node and all children.
     * This method is overridden.
     */  
    @Override
    public int getCallNodeNum() {
        // Only currently visible children are counted, so the total changes with the fold state.
        int result = 0;
        for (Node n : getChildren()) {
            result += n.getCallNodeNum();
        }
        return result;
    }
         
    /**
     * Checked each children's number of CallNode and return a CallNode with given index
     */  
    @Override
    public CallNode getCallNode(int i) {
        
        // Walks children, summing their counts until index i falls inside one. For example, with
        // counts 2 and 3, i = 3 maps to index 1 of the second child. An i at or past the total
        // throws.
        int num = 0;
        for (Node node : getChildren()) {         
            if (num + node.getCallNodeNum() > i) {
                return node.getCallNode(i - num);
            }
            num += node.getCallNodeNum();
        }
        throw new IndexOutOfBoundsException();
    }
      
    /**
     * Clone tree structure.
     */  
    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies the base children list, but core and hidden are separate lists and
        // must be deep-copied here. Each copy is parented to the new node.
        LoopNode copy = (LoopNode)super.clone();
        NodeList newCoreChildren = new NodeList(copy, getCallTree());
        for (Node node: getCoreChildren()) {
            Node child = (Node)node.clone();
            child.setParent(copy);
            newCoreChildren.add(child);
        }
        copy.coreChildren = newCoreChildren;
        
        NodeList newHiddenChildren = new NodeList(copy, getCallTree());
        for (Node node: getHiddenChildren()) {
            Node child = (Node)node.clone();
            child.setParent(copy);
            newHiddenChildren.add(child);
        }
        copy.hiddenChildren = newHiddenChildren;
        
        // A fresh set is used so the copy and this node do not share loop numbers.
        TreeSet<Integer> newLoopNums = new TreeSet<Integer>();
        Iterator<Integer> iterator = getLoopNums().iterator();
        while (iterator.hasNext()) {
            newLoopNums.add(iterator.next());   
        }
        copy.setLoopNums(newLoopNums);

        return copy;
    } 
    
    /**
     * Return the default number of non-core children in a loop.
     * This method is overridden, when there is number of non-core children in a loop.
     */  
    public int getDefaultSize() {
        // Subclasses with a known count of non-core children return it here.
        return 0;
    }
    
    /**
     * set this node's FoldRule
     */  
    public void setRule(LoopFoldRule rule) {
        this.rule = rule;
    }
    
    public abstract void makeCoreChildren();
    
    public LoopFoldRule getRule() {
        return this.rule;
    }
 
}
