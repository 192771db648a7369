/*
 * Builds one call tree from a stream of method entry and exit events. methodCall attaches a new
 * node under the call on top of the stack, or at the top level, and pushes it. methodExit records
 * how the call ended and pops it. An exit with an empty stack creates a caller node from the last
 * recorded return target. Top-level nodes that returned to that same caller are moved under it.
 * Each parent-child link adds an edge to the group's shared object graph.
 */
package bralazo.calltree;

import bralazo.log.MethodCallEntry;
import bralazo.log.MethodData;

import java.util.Arrays;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.Stack;

public class CallTreeBuilder
{
	private CallTree tree;
	private Stack<CallNode> callStack = new Stack<CallNode>();
	private int methodCallNum=0;
	/**
	 * Return target of each node that exited while it was alone on the stack; pushNewCaller uses
	 * it to find top-level nodes belonging to a new caller.
	 */
	private Map<CallNode, MethodCallEntry> returnToMap = new HashMap<CallNode,MethodCallEntry>();
	private MethodCallEntry theLastReturnTo;
	private CallTreeGroup group;

	public CallTreeBuilder(CallTreeGroup group) {
		this.group = group;
		tree = new CallTree();
	}
	public CallTree getTree() {
		return tree;
	}
	public CallNode getCurrentCallNode(){
		if (callStack.isEmpty()) return null;
		else return callStack.peek();
	}
	public Stack<CallNode> getCurrentCallStack() {
		return callStack;
	}

	private void processCall(int callerID, int calleeID) {
		group.registerCall(callerID, calleeID);
	}

	private CallNode createCallNode(MethodCallEntry call) {
		MethodData method = call.getMethod();
		int id = call.getObjectId();
		int methodCallCount = call.getMethodCallCount();
		// A count of -1 means the event carried none, so the group's shared counter numbers the
		// call.
		if (methodCallCount==-1){
			methodCallCount = group.getNextCallIndex();
		}
		CallNode newNode = new CallNode(tree,method,id,methodCallCount);

		// Object id 0 marks a call with no receiver; a fresh static id gives it its own
		// object-graph node instead of 0.
		if (id==0) {
			int staticCallID = group.getObjectGraph().getNewStaticCallID();
			newNode.setStaticCallID(staticCallID);
		}
		return newNode;
	}
	
	private void pushNewCaller(){
		CallNode newNode = createCallNode(theLastReturnTo);

		ListIterator<Node> it = tree.getTopNodeList().listIterator();
		while(it.hasNext()){
			CallNode n = (CallNode)it.next();
			//check caller
			MethodCallEntry returnTo = returnToMap.get(n);
			// The parser makes a new MethodData per line, so methods are compared by class, name
			// and argument types, as the fold rules do.
			if (returnTo.getFullClassName().equals(theLastReturnTo.getFullClassName())
					&& returnTo.getMethodName().equals(theLastReturnTo.getMethodName())
					&& Arrays.equals(returnTo.getArgs(), theLastReturnTo.getArgs())
					&& returnTo.getObjectId()==theLastReturnTo.getObjectId()){
				//SET to child
				it.remove();
				newNode.addChild(n);
				processCall(newNode.getObjectGraphNodeID(),n.getObjectGraphNodeID());
			}
		}
		tree.getTopNodeList().add(newNode);
		getCurrentCallStack().add(newNode);
		methodCallNum++;
	}
	
	/**
	 * The first exit with an empty stack and no known target only stores its target and returns
	 * null. A later such exit builds the caller from that target and then closes it.
	 */
	public CallNode methodExit(MethodCallEntry returnTo, String exception){
		if (callStack.isEmpty()){
			// With no return target known the exit is skipped; its own target names the caller
			// for the next such exit.
			if (theLastReturnTo==null){
				theLastReturnTo = returnTo;
				return null;
			}
			pushNewCaller();
		}
		CallNode current = getCurrentCallNode();
		if (current!=null){
			if (exception==null){
				current.setExitMode(CallNode.EXIT_NORMAL);
			}
			else {
				current.setExitMode(CallNode.EXIT_EXCEPTION);
				current.setException(exception);
			}
			
			// Only top-level nodes record a return target, since only they can later be adopted by
			// a created caller.
			if (getCurrentCallStack().size()==1)
				returnToMap.put(current, returnTo);
		}
		theLastReturnTo = returnTo;
		
		return getCurrentCallStack().pop();
	}
	
	public CallNode methodCall(MethodCallEntry call){
		CallNode newNode = createCallNode(call);
		CallNode current = getCurrentCallNode();
		if (current!=null){
			current.addChild(newNode);
			processCall(current.getObjectGraphNodeID(),newNode.getObjectGraphNodeID());
		}
		else{
			getTree().getTopNodeList().add(newNode);
		}
		getCurrentCallStack().push(newNode);
		methodCallNum++;
		return newNode;
	}

}
