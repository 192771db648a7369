/*
 * Rewrites a CallTree in place in two separate passes and reports progress to ProgressListeners as
 * a count of leaves passed out of treeEndNum. omitRecursiveCall walks the tree depth first with
 * explicit node and iterator stacks. Along each root-to-leaf path it looks for calls that
 * SameMethodNodeComparator treats as equal, hands them to RecursiveCallFoldRule to be marked
 * recursive, and wraps them in a TopRecursiveBlockNode. foldLoop folds child lists bottom up, then
 * slides two windows over each list and asks a LoopFoldRule whether runs repeat, replacing each
 * run with a LoopNode. Both passes set the shared treeEndNum, and each notifies the tree through
 * fireDataChange when it runs to its end.
 */
package bralazo.logcompactor;

import bralazo.calltree.CallNode;
import bralazo.calltree.CallTree;
import bralazo.calltree.CallTreeIterator;
import bralazo.calltree.LoopNode;
import bralazo.calltree.Node;
import bralazo.calltree.NodeList;
import bralazo.calltree.TopRecursiveBlockNode;
import bralazo.logcompactor.foldrule.LoopFoldRule;
import bralazo.logcompactor.foldrule.NodeTreeComparator;
import bralazo.logcompactor.foldrule.RecursiveCallFoldRule;
import bralazo.logcompactor.foldrule.SameMethodNodeComparator;
import bralazo.util.Pair;
import bralazo.util.ProgressListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 *
 * 
 * This is the main compactor class. This class compacts a CallTree
 * using RecursiveCallFoldRule and LoopFoldRule
 */
public class Compactor {
	
    /**
     * Receivers of progress events; fireProgress calls them in the order they were added.
     */
    private List<ProgressListener> listeners = new ArrayList<ProgressListener>();
    
    /**
     * the number of terminale nodes in the CallTree in order to
     * be able to implement a progress bar
     */
    private int treeEndNum = 0;
    /**
     * Leaves passed so far by foldLoop_i; both foldLoop methods reset it to 0, while
     * omitRecursiveCall only reports its current value once at the start.
     */
    private int endCount = 0;
    
    public void addProgressListener(ProgressListener listener){
        listeners.add(listener);
    }
    
    public void removeProgressListener(ProgressListener listener){
        listeners.remove(listener);
    }
    
    /**
     * Sends value with the current treeEndNum as the total, so treeEndNum must be set before the
     * first report of a pass.
     */
    private void fireProgress(int value){
        Iterator<ProgressListener> it = listeners.iterator();
        while(it.hasNext()){
            ProgressListener listener = it.next();
            listener.progress(value, treeEndNum);
        }
    }
    
    /**
     * omits recursive recursive calls weher possible and combines them
     * to <code>TopRecursiveBlockNode</code> if possible
     * @param nodes nodes that should be considered
     */
    public void omitRecursiveCall(NodeList nodes ){	

    	
        // Maps each leaf to its zero-based depth-first position so the walk can report how far it
        // got; the returned leaf count becomes the progress total.
        Map<Node,Integer> treeEndIndexMap = new HashMap<Node,Integer>();
        setTreeEndNum( treeEndHashCount(nodes, treeEndIndexMap) );
        fireProgress(endCount);
        
        // Returns before any tree change notification is sent.
        if(nodes == null || nodes.size() == 0)
            return;
    
        CallTreeIterator it = nodes.nodeIterator();
        // Decides which calls on a path count as the same call; compareNode returning 0 means
        // equal.
        NodeTreeComparator comp = new SameMethodNodeComparator(1);
        // Leaves whose path was already examined; reaching one again after the walk steps back to
        // a rewritten node blocks a second fold on that path.
        Set<Node> reachedLeaves = new HashSet<Node>();
        
        // nodeStack holds the path from the top list down to the current node, and iteratorStack
        // holds at the same index the iterator that returned that node, so set() on that iterator
        // replaces that node in its list.
        Stack<Node> nodeStack = new Stack<Node>();
        Stack<Iterator<?>> iteratorStack = new Stack<Iterator<?>>();
        // just for init...
        Node node = null; 
        
        // Method name to the stack indices of calls with that name that have not yet matched an
        // earlier call; rebuilt on every pass.
        Map<String, List<Integer>> methodMap = new HashMap<String, List<Integer>>();
        // Stack indices of matched calls: first the earlier call (top), then each later call equal
        // to it. Example: on a path f, g, f, h, f whose f calls compare equal, it becomes [0, 2,
        // 4].
        List<Integer> recIndexList = new ArrayList<Integer>();
        
        // Each pass either climbs back one level, or descends from the current position to a leaf
        // and then decides on a fold along that path.
        while(it.hasNext() || !iteratorStack.empty()) {
       
           	// The current list is used up, so the walk resumes in the parent's list just after the
           	// node whose children were walked.
           	if(!it.hasNext()) {
           	    it = (CallTreeIterator) iteratorStack.pop();
           	    node = nodeStack.pop();
                continue;
            }
        
            // The path may have been rewritten since the last pass, so the match state is rebuilt
            // from scratch.
            methodMap.clear();
            
            CallNode top = null;
            ListIterator<Node> stackIt = nodeStack.listIterator();
            
            int count = 0;
            boolean notTreated = false;
            recIndexList.clear();
            
            // Re-scans the existing path from the top list downward, with count as the stack
            // index, so matches above the current position are found again.
            while(stackIt.hasNext()){		
                node = stackIt.next();			

           		if(node instanceof CallNode){
                    CallNode call = (CallNode)node;
                    if(top == null){
                        if(methodMap.containsKey(call.getMethodName())){
                            List<Integer> callList = methodMap.get(call.getMethodName());
                            Iterator<Integer> listIt = callList.iterator();
                            while(listIt.hasNext()){
                                int index = listIt.next().intValue();
                                // An earlier call with the same name is skipped unless the
                                // comparator accepts it; if none is accepted, this call's index is
                                // added so that a deeper call can match it.
                                if(comp.compareNode(call, nodeStack.get(index)) != 0)
                                    continue;
                                // The first accepted pair fixes top; after that, only calls equal
                                // to top are gathered.
                                top = (CallNode)nodeStack.get(index);
                                // notTreated records that at least one gathered call is not yet
                                // flagged recursive; a path whose matches are all recursive
                                // already is left unchanged.
                                if(!(top.isRecursive()&&call.isRecursive())){
                                    notTreated = true;
                                }
                                recIndexList.add(new Integer(index));
                                recIndexList.add(new Integer(count));
                                break;
                            }
                            if(top == null){
                                callList.add(new Integer(count));
                            }
                        
                        }
                        else{
                            List<Integer> callList = new ArrayList<Integer>();
                            callList.add(new Integer(count));
                            methodMap.put(call.getMethodName(), callList);
                        }
                    
                    
                    }
                    else{
                        // Once top is fixed, deeper calls equal to it are added as further
                        // recursion levels.
                        if(comp.compareNode(call, top) == 0){
                            if(!call.isRecursive())
                                notTreated = true;
                            recIndexList.add(new Integer(count));
                        } 
                    }
                }
                count++;
            }
            

            
            
            
            // Descends along first children to a leaf and applies the same matching to each new
            // node; count keeps matching the stack index because each node is pushed right after
            // it is matched.
            for(;it.hasNext() ;) {					
                node = it.next();
    			
                // the next Node is a CallNode
    			if(node instanceof CallNode){
                    CallNode call = (CallNode)node;
                    if(top == null){
                        if(methodMap.containsKey(call.getMethodName())){
                            List<Integer> callList = methodMap.get(call.getMethodName());
                            Iterator<Integer> listIt = callList.iterator();
                            while(listIt.hasNext()){
                                int index = listIt.next().intValue();
                                if(comp.compareNode(call, nodeStack.get(index)) != 0)
                                    continue;
                                top = (CallNode)nodeStack.get(index);
                                if(!(top.isRecursive()&&call.isRecursive()))
                                    notTreated = true;
                                recIndexList.add(new Integer(index));
                                recIndexList.add(new Integer(count));
                                break;
                            }
                            if(top == null){
                                callList.add(new Integer(count));
                            }
                        
                        }
                        else{
                            List<Integer> callList = new ArrayList<Integer>();
                            callList.add(new Integer(count));
                            methodMap.put(call.getMethodName(), callList);
                        }
                    
                    
                    }
                    else{
                        if(comp.compareNode(call, top) == 0){
                            if(!call.isRecursive())
                                notTreated = true;
                            recIndexList.add(new Integer(count));					    
                        } 
                    }
                }
    
    			// Pushes the node with the iterator that returned it, then moves on into its
    			// children.
    			nodeStack.push(node);
                iteratorStack.push(it);

                it = node.nodeIterator();
                count++;
            }
            // At this point node is the last node pushed, whose child iterator is empty.
            if(!reachedLeaves.contains(node)){
                reachedLeaves.add(node);
            }
            else 
                top = null;
                
            if(!notTreated)
                top = null;
            
            // A fold happens only when top exists, some gathered call is not yet recursive, and
            // the leaf is reached for the first time.
            if(top != null){				
                     
                CallNode before = top;
                Node parent = top.getParent();
				
                // before is used only when a new block node is built, which happens under this
                // same condition, so a clone of top is made only then.
                if(parent == null || !(parent instanceof TopRecursiveBlockNode)){
                    try {
                        before = (CallNode)top.clone();
                        before.setParent(top.getParent());
					    
				    
				    } catch (CloneNotSupportedException e) {
				        // A failed clone ends the whole pass without the final progress report or
				        // the data change notification.
				        System.err.println("can not clone at omitRecursive");
				        return;
				    }
                }
                    
                // Snapshots the path and its iterators before the fold rule gets the live stacks,
                // so that slices of the path can be pushed back afterwards.
                Node[] nodeArray = nodeStack.toArray(new Node[0]);
                Iterator[] itArray = iteratorStack.toArray(new Iterator[0]);
    			
                Pair<List<CallNode>,List<Iterator<?>>> pair = RecursiveCallFoldRule.makeRecursiveList(recIndexList, nodeStack, iteratorStack, comp, top);
                List<CallNode> recList = pair.getFirst();
                List<Iterator<?>> itList = pair.getSecond();

    			
                // Positions in recList of the recursion levels to keep; an empty result means
                // nothing is written.
                List<Integer> includes = RecursiveCallFoldRule.getIncludeList(recList, comp);
                
                
                nodeStack.pop();
                // The popped iterator is the one through which the first kept entry of recList is
                // written with set().
                it = (CallTreeIterator) iteratorStack.pop(); 
                
                if(includes.size() > 0){
                    CallTreeIterator foldIt = it;
                    int position = includes.get(0).intValue();
                    CallNode rec = recList.get(position);					
    				rec.setRecursive(true);
                    foldIt.set(rec);
    		    
                    // start and end bound the slice of the snapshot between two recursion levels;
                    // that slice is pushed back before the next level is written.
                    int start = recIndexList.get(0).intValue();
                    int end = recIndexList.get(0).intValue();
    			
                    // For each further kept level, restores the path between the previous level
                    // and this one, then writes the kept node through the itList iterator after
                    // the previous kept position.
                    for(int i = 1; i < includes.size(); i++){
                        end = recIndexList.get(i).intValue();
    					
                        for(int j = start; j < end; j++){
                            nodeStack.push(nodeArray[j]);
                            iteratorStack.push(itArray[j]);
                        }
    					
                        start = recIndexList.get(i).intValue();
                        
                        foldIt = (CallTreeIterator) itList.get(position+1);
    					
                        position = includes.get(i).intValue();
                        rec = recList.get(position);
    
    					
    					rec.setRecursive(true);
                        foldIt.set(rec);					    
                    }
    		    
    				boolean wrapped = false;
    				if(parent == null || !(parent instanceof TopRecursiveBlockNode)){
    				    CallNode after = recList.get(includes.get(0).intValue());
    				
    				    // The block node takes the first kept call and the unmodified clone of
    				    // top, and replaces the call written first, through the same iterator.
    				    TopRecursiveBlockNode recursive = new TopRecursiveBlockNode(after, before);
    				
                        it.set(recursive);
                        wrapped = true;
    				}
    		    
                    // A new block node leaves the path above holding the call it wraps, so the
                    // walk goes back to the block node and enters it afresh. Otherwise, only when
                    // every recursion level was kept does the old path still hold, so it is
                    // restored and the walk carries on below it; else the walk goes back to the
                    // replaced node.
                    if(wrapped){
                        // Trims both stacks to the depth of top so that the walk resumes in the
                        // list that holds top.
                        while(nodeStack.size() > recIndexList.get(0).intValue()){
                            nodeStack.pop();
                            iteratorStack.pop();
                        }
                    }
                    else if(includes.size() == recList.size()){
                        // Pushes back the rest of the path below the last kept level, then pops
                        // one entry so that it again refers to the leaf's list.
                        end = nodeArray.length;
						
                        for(int j = start; j < end; j++){
                            nodeStack.push(nodeArray[j]);
                            iteratorStack.push(itArray[j]);
                        }
					    
                        nodeStack.pop();
                        it = (CallTreeIterator) iteratorStack.pop(); 
                    }
                    else{					    
                        // position in node array
                        it = (CallTreeIterator) itArray[end];
                    }

                    // Steps back so that the next it.next() returns the written node, or the
                    // restored one, again and the walk re-examines it.
                    it.previous();
                }
    		    
    		    
            }
            else{
                // No fold: drops the leaf and resumes its parent's list after it.
                nodeStack.pop();
                it = (CallTreeIterator)iteratorStack.pop(); 
            }
            
            // Only leaves have an index, counted from 0; reported as the number of leaves passed.
            if(treeEndIndexMap.containsKey(node))
                fireProgress( treeEndIndexMap.get(node).intValue()+1);    
                        
        }
    
        // Reports completion with a value equal to the total.
        fireProgress(treeEndNum);
        nodes.getCallTree().fireDataChange();
    }

    /**
     * omits recursive recursive calls weher possible and combines them
     * to <code>TopRecursiveBlockNode</code> if possible
     * @param tree the tree which should be converted
     */
    public void omitRecursiveCall(CallTree tree ){	
    
    	// Uses the top-level list, so the whole tree is walked.
    	NodeList nodes = tree.getTopNodeList();
    	omitRecursiveCall(nodes);
    }        
    
    private int treeEndCount(CallTree tree){
    
        return treeEndCount(tree.getTopNodeList());
    }
    
    private int treeEndCount(NodeList list){
    
        // Iterative count of nodes without children: for a node with children the current iterator
        // is saved and the walk switches to nextIterator(), popping back once that iterator runs
        // out.
        CallTreeIterator it = list.nodeIterator();
        Stack<CallTreeIterator> stack = new Stack<CallTreeIterator>();
        
        int count = 0;
        while(it.hasNext() || !stack.isEmpty()){
            if(it.hasNext()){
                Node node = it.next();
                if(node.hasChildren()){
                    stack.push(it);
                    it = it.nextIterator();
                }else{
                    count++;
                }
            }else{
                it = stack.pop();
            }
        }
        
        return count;
    }
    
    /**
     * Counts the terminale nodes below the given list.
     * @param list the nodes whose terminale nodes are counted
     * @param map the hash map which is needed in order to store index for 
     * the progress view 
     * @return the number terminale nodes
     */
    private int treeEndHashCount(NodeList list, Map<Node,Integer> map){
    
        // Same walk as treeEndCount, but each leaf's zero-based order is also stored. Example: a
        // list [A with children x, y; B] maps x to 0, y to 1 and B to 2, and returns 3.
        CallTreeIterator it = list.nodeIterator();
        Stack<CallTreeIterator> stack = new Stack<CallTreeIterator>();
        
        int count = 0;
        while(it.hasNext() || !stack.isEmpty()){
            if(it.hasNext()){
                Node node = it.next();
                if(node.hasChildren()){
                    stack.push(it);
                    it = it.nextIterator();
                }else{
                    map.put(node, new Integer(count) );
                    count++;
                }
            }else{
                it = stack.pop();
            }
        }
        
        return count;
    }
    
    
    /**
     * Folds the loops of the whole call tree
     * @param rule the LoopFoldRule that is used for 
     * comparing the nodes (limiting factor for performance)
     * @param callTree the call tree that should be compacted
     */
    
    public void foldLoop(LoopFoldRule rule, CallTree callTree){
        // Null arguments return without any progress report.
        if(rule == null || callTree == null) 
            return;
        
        setTreeEndNum(treeEndCount(callTree));
        endCount = 0;
        fireProgress(endCount);
        
        foldLoop_i(callTree.getTopNodeList(), rule);
        
        fireProgress(treeEndNum);
        callTree.fireDataChange();
    }
    
    
    /**
     * This method combines repeated node sequences to loopNodes
     * @param list the list of nodes which should be considered
     * @param rule the LoopFoldRule that is used for 
     * comparing the nodes (limiting factor for performance)
     */
    
    public void foldLoop(NodeList list, LoopFoldRule rule){
        
        // No null check here: list is dereferenced both for its leaf count and for its call tree.
        setTreeEndNum(treeEndCount(list));
        endCount = 0;
        fireProgress(endCount);
        
        foldLoop_i(list, rule);
        
        fireProgress(treeEndNum);
        list.getCallTree().fireDataChange();
    }
    
    private void foldLoop_i(NodeList list, LoopFoldRule rule){
    
        // Child lists are folded first, so comparisons at this level see subtrees that are already
        // folded.
        CallTreeIterator it = list.nodeIterator();
        
        while(it.hasNext()){
            Node node = it.nextNode();            
            
            if(!node.hasChildren()){
                // The post-increment reports the count before this leaf, so the first leaf reports
                // 0.
                fireProgress(endCount++);
                continue;
            }
            
            foldLoop_i(node.getChildren(), rule);
        }
        
        it.reset();
        // Window size in call nodes; it grows by one after each full pass over the list.
        int callNodeNum = 1;
        
        //at least two loops of callNodeNum CallNodes have to be there otherwise
        //no loop at all
        List<Node> compareList = new ArrayList<Node>(it.size()/2);
        
        // Two windows of callNodeNum call nodes must fit; countCallNode is read again on every
        // pass because folds shrink the list.
        while(callNodeNum*2 <= it.countCallNode()){
            
            // itView reads the windows for each start position of it, and its nextIndex is
            // compared with it's nextIndex to size a fold.
            CallTreeIterator itView = it.getView();
            
            while(it.hasNext()){
                itView.reset();
                
                List<Node> firstList = new ArrayList<Node>(callNodeNum);
                int callNodeCount1 = 0;
                // Fills the first window until its call node sum reaches callNodeNum. A node whose
                // getCallNodeNum() is 0 joins without filling it, and one that overshoots leaves
                // the sum unequal, which rules out a fold at this start.
                for(; callNodeCount1 < callNodeNum && itView.hasNext();){
                    Node node = itView.nextNode();

                    firstList.add(node);
                    callNodeCount1 += node.getCallNodeNum();
                }
                
                int callNodeCount2 = 0;
                compareList.clear();
                for(; callNodeCount2 < callNodeNum && itView.hasNext();){
                    Node node = itView.nextNode();
                    compareList.add(node);
                    callNodeCount2 += node.getCallNodeNum();
                }
                
               
                List<Node> representList;
                // Both windows must hold exactly callNodeNum call nodes and the rule must return a
                // representative list; otherwise the start moves on by one node.
                if (callNodeNum == callNodeCount1 && callNodeNum == callNodeCount2 &&
                        (representList = rule.makeRepresentList(firstList, compareList)) != null) {
                    int countLoopNum = 1;
                    int lastNodesCount = 0;
                    
                    // Keeps reading further windows while each one matches the representatives;
                    // countLoopNum counts the repetitions.
                    while (callNodeNum == callNodeCount1 && callNodeNum == callNodeCount2 &&
                            rule.checkLoop(representList, compareList)) {
                        countLoopNum++;
                        
                        compareList.clear();
                        callNodeCount2 = 0;
                        lastNodesCount = 0;
                        // lastNodesCount counts the nodes of the window just read, which is the
                        // one that failed or came up short.
                        for (; callNodeCount2 < callNodeNum && itView.hasNext(); lastNodesCount++) {
                            Node loopNode = itView.nextNode();
                            compareList.add(loopNode);
                            callNodeCount2 += loopNode.getCallNodeNum();
                        }
                    }
                    
                    int nodesCount = lastNodesCount;
                    

                    LoopNode newLoopNode = rule.makeNewLoop(list.getCallTree()); 
                    
                    // Number of nodes from it's position up to the start of that last window;
                    // these nodes are moved into the loop node. Example: with it at index 4,
                    // itView at 10 and a last window of 2 nodes, gap is 4.
                    int gap = itView.nextIndex() - nodesCount - it.nextIndex();
                   
                    // Inserted before the run, so the following nextNode() calls return the run's
                    // nodes for removal.
                    it.add(newLoopNode);
                    
                    for(int i = 0; i < gap; i++){
                        Node hiddenNode = it.nextNode();
                        it.remove(); //the node must be removed from list
                        
                        newLoopNode.addHiddenChild(hiddenNode);
                    } 
                    
                
                    newLoopNode.addLoopNum(countLoopNum);
                    newLoopNode.setRule(rule);
                    
                    Iterator<Node> repIt = representList.iterator();
                    while (repIt.hasNext())
                        newLoopNode.addCoreChild(repIt.next());
                    
                    // No it.next() here: after the removals, it already stands past the new loop
                    // node, so the search resumes right after the fold.
                    continue;
                }
                
                // No fold here, so the next start position is tried.
                it.next();         
            }
            
            callNodeNum++;
            // Each larger window size scans the already folded list from its start.
            it.reset();
        }
        
    }

    public int getTreeEndNum() {
        return treeEndNum;
    }

    public void setTreeEndNum(int treeEndNum) {
        this.treeEndNum = treeEndNum;
    }
}
