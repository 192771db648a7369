package bralazo.calltree;

import bralazo.log.MethodData;
import bralazo.log.Type;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * A node representing a single method call.
 */
public class CallNode extends Node
{
	/** status which means callNode has not exited yet */
	public static final int  NOT_EXIT=0;
	/** status which means callNode exit normally(with method return)*/
	public static final int  EXIT_NORMAL=1;
	/** status which means callNode exit not normally(with an exception)*/
	public static final int EXIT_EXCEPTION=2;
	
	/**
	 * Filled only through addRecursivePoint; the list is returned as is, so callers share and may
	 * change it.
	 */
	private List<CallNode> recursivePoints = new LinkedList<CallNode>();
	private boolean isRecursive=false;
	private boolean isBranch=false;
	
	private int exitMode;
	private final MethodData method;
	private int firstID;
	private int staticCallID;
	/**
	 * Sorted set of every object ID merged into this node; firstID stays the ID given at
	 * construction.
	 */
	private Set<Integer> id = new TreeSet<Integer>();
	private String exception=null;

	private int callIndex;

	/**
	 * Construct CallNode, and set method and object id.
	 */
	public CallNode(CallTree callTree,MethodData method,int objectID,int index){
		super(callTree);
		callIndex=index;
		this.method=method;
		firstID=objectID;
		id.add(new Integer(objectID));
		staticCallID = 0;
	}
	public CallNode(CallTree callTree,MethodData method,Set<Integer> ids,int index){
		super(callTree);
		callIndex=index;
		this.method=method;
		// The first element of the TreeSet is the smallest ID; an empty set throws
		// NoSuchElementException.
		firstID=ids.iterator().next();
		id.addAll(ids);
		staticCallID = 0;
	}
	/**
	 * Get first object ID this node had.
	 * @return object id
	 */
	public int getFirstID(){
		return firstID;
	}
	/**
	 * An ID of 0 marks a static call, so the static call ID assigned by the builder stands in as
	 * the graph node.
	 */
	public int getObjectGraphNodeID() {
		if (firstID!=0) return firstID;
		else return staticCallID;
	}
	public void setStaticCallID(int value) {
		staticCallID = value;
	}
	/**
	 * Return MethodData.
	 * @return MethodData
	 */
	public MethodData getMethod(){
		return this.method;
	}
	
	/**
	 * Return class name
	 * @return class name
	 */
	public String getClassName(){
		return getMethod().getBelongClass().getName();
	}
	
	/**
	 * Return full class name
	 * @return full class name
	 */
	public String getFullClassName(){
		return getMethod().getBelongClass().getFullName();
	}
	
	/**
	 * Return package name
	 * @return package name
	 */
	public String getPackageName(){
		return getMethod().getBelongClass().getNameSpace();
	}
	/**
	 * Return name space
	 * @return name space
	 */
	public String getNameSpace() {
		return getMethod().getBelongClass().getNameSpace();
	}
	/**
	 * if you want to use clone method, you must call this method after clone to erase reference.
	 *
	 */
	private void setId(Set<Integer> id){
		this.id = id;
	}
	
	/**
	 * Add object id to CallNode's id list.
	 * You can get all object id this node had by getId()
	 * @param id
	 */
	public void addId(int id){
		this.id.add(new Integer(id));
	}
	
	/**
	 * Insert Set of ID to this node
	 * @param id addtional ID set 
	 */
	public void addId(Set<Integer> id){
		for (Iterator<Integer> it = id.iterator(); it.hasNext();) {
			Integer i = it.next();
			this.id.add(i);
		}
	}
	/**
	 * Return method name
	 * @return method name
	 */
	public String getMethodName(){
		return getMethod().getName();
	}
	
	/**
	 * Return the object ids of this callNode. 
	 * @return object ids
	 */
	public Set<Integer> getId(){
		return id;
	}
	
	
	/**
	 * Return arguments's types which used to call this node's method 
	 * @return argument's types
	 */
	public Type[] getArgumentTypes(){
		return getMethod().getArgumentTypes();
	}
	
	/**
	 * Return simple type name of arguments which used to call this callNode
	 * @return simple type name of arguments
	 */
	public String[] getSimpleArgumentTypeNames(){
		Type[] types = getMethod().getArgumentTypes();
		String[] names = new String[types.length];
		for (int i=0;i<types.length;i++){
			names[i] = types[i].getSimpleTypeName();
		}
		return names;
	}
	
	/**
	 * Return type name of arguments which used to call this callNode
	 * @return type name of arguments
	 */
	public String[] getArgumentTypeNames(){
		Type[] types = getMethod().getArgumentTypes();
		String[] names = new String[types.length];
		for (int i=0;i<types.length;i++){
			names[i] = types[i].getTypeName();
		}
		return names;
	}
	
	/**
	 * Return num of arguments which used to call this callNode
	 * @return num of arguments
	 */
	public int getArgc(){
		return getMethod().getArgumentTypes().length;
	}
	
	/**
	 * Return return type name which this method to call returned
	 * @return return type name of this node
	 */
	public String getReturnTypeName() {
		return getMethod().getReturnType().getTypeName();
	}
	
	/**
	 * Return 1 because CallNode has only 1 CallNode
	 * @see bralazo.calltree.Node#getCallNodeNum()
	 */
	public int getCallNodeNum() {
		return 1;
	}
	/**
	 * Return this node.
	 * @see bralazo.calltree.Node#getCallNode(int)
	 */
	public CallNode getCallNode(int i) {
		return this;
	}
	/**
	 * The ID set is copied so the clone and the original do not share one mutable set; other
	 * fields keep the shallow copies of Object.clone.
	 */
	public Object clone()throws CloneNotSupportedException {
		CallNode c = (CallNode)super.clone();
		Set<Integer> id = new TreeSet<Integer>();
		id.addAll(this.getId());
		c.setId(id);
		return c;
	}
	public void addRecursivePoint(CallNode node) {
		recursivePoints.add(node);
	}
	public List<CallNode> getRecursivePoints() {
		return recursivePoints;
	}
	public void setRecursive(boolean bool){
		isRecursive = bool;
	}
	public boolean isRecursive(){
		return isRecursive;
	}
	
	public void setBranch(boolean bool){
		isBranch = bool;
	}
	public boolean isBranch(){
		return isBranch;
	}
	/**
	 * call toString(int).
	 */
	public String toString(){
		return toString(0);
	}
	/**
	 * Return tree form String, indented with depth tabs.
	 * @param depth
	 * @return Tree Form String
	 */
	public String toString(int depth){
		// Output shape: start string, each child one tab deeper, then the end string at this
		// depth.
		String lineSeparator = System.getProperty("line.separator");
		StringBuffer buffer = new StringBuffer();
		for (int i=0;i<depth;i++) buffer.append("\t");
		buffer.append(getStartString()+lineSeparator);
		if (hasChildren()){
			for(Iterator<Node> it = getChildren().iterator();it.hasNext();){
				buffer.append(it.next().toString(depth+1)+lineSeparator);
			}
		}
		for (int i=0;i<depth;i++) buffer.append("\t");
		buffer.append(getEndString());
		return buffer.toString();
	}
	
	/**
	 * Return comment string which shows method call with arguments type list.
	 * @return comment string
	 */
	public String getStartString(){
		StringBuffer buffer = new StringBuffer();

		if (isBranch)
			buffer.append("? ");

		if (isRecursive)
			buffer.append("Recursive ");
				
		buffer.append(getReturnTypeName()+" ");
		//NameSpace
		if (!getPackageName().equals(""))
			buffer.append(getPackageName()+".");
		//Obj
		Iterator<Integer> it = id.iterator();
		// With several object IDs the receiver prints as "( * )" instead of one ID.
		if (id.size()==1){
			//one only.
			buffer.append(getClassName()+"("+it.next()+")."+getMethodName()+"(");
		}
		else {
			//more 1
			buffer.append(getClassName()+"( * )."+getMethodName()+"(");				
		}

		//Arguments
		Type[] args = getArgumentTypes();
		for (int i=0;i<args.length;i++){
			buffer.append(args[i].getTypeName()+",");
		}
		// drop the trailing comma
		if (args.length > 0)
			buffer.deleteCharAt(buffer.length()-1);
		buffer.append("){");

		return buffer.toString();
	}
	public String getEndString(){
		StringBuffer buffer = new StringBuffer();
		buffer.append("}");
		if (getExceptionName()!=null){
			buffer.append("(");
			buffer.append(getExceptionName());
			buffer.append(")");
		}
		return buffer.toString();
	}
	/**
	 * return if you invoke a constructor.
	 * @return true if this node is constructor
	 */
	public boolean isConstructor() {
		return getMethod().isConstructor();
	}
	/**
	 * One entry for the call and one for its exit.
	 */
	public int getDefaultLogSize() {
		return 2;
	}
	/**
	 * Copies method, IDs, call index and exit mode, but no children, recursion or branch flags, or
	 * exception name.
	 */
	public Node getNewInstance() {
		CallNode node = new CallNode(getCallTree(),getMethod(),getId(),callIndex);
		node.setExitMode(getExitMode());
		return node;
	}
	public int getCallIndex() {
		return callIndex;
	}
	/**
	 * True once methodExit has set a normal or exception exit.
	 */
	public boolean isEnded() {
		if(getExitMode()!=NOT_EXIT) 
			return true;
		else
			return false;
	}
	/**
	 * search a parent node which is CallNode and return it.
	 * if not exist, return null.
	 * @return parent CallNode
	 */
	public CallNode getCallParent(){
		// Walks up past non-call nodes such as blocks; null when no CallNode ancestor exists.
		Node parent = getParent();
		if (parent==null)
			return null;
		else if (parent instanceof CallNode)
			return (CallNode)parent;
		else{
			do{
				parent=parent.getParent();
				if (parent==null)
					return null;
			}while(!(parent instanceof CallNode));
			return (CallNode)parent;
		}
	}
	public int getExitMode() {
		return exitMode;
	}
	public void setExitMode(int exitMode) {
		this.exitMode=exitMode;
	}
	public String getExceptionName() {
		return exception;
	}
	public void setException(String exception) {
		this.exception=exception;
	}
}
