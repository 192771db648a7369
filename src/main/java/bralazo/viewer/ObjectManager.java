/*
 * Builds a SequenceObject for each object ID found in one call tree or a list of them, then runs a
 * FilterSet over these objects. The constructors walk every node. processNode puts the IDs that
 * share a call into one group, merging groups that overlap, and gives static calls (ID 0) one
 * object per class. makeSequenceObjects then builds one shared object per group and one object per
 * ungrouped ID. The filter steps then filter objects and merge the groups that the unification
 * filters return. The steps must run in this order, because each step reads the maps the step
 * before it filled.
 */
package bralazo.viewer;

import bralazo.calltree.CallNode;
import bralazo.calltree.CallTreeIterator;
import bralazo.calltree.Node;
import bralazo.calltree.NodeList;
import bralazo.viewer.elements.SequenceObject;
import bralazo.viewer.filter.FilterSet;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntIntHashMap;
import gnu.trove.TIntObjectHashMap;
import gnu.trove.TIntProcedure;
import gnu.trove.TObjectIntHashMap;
import gnu.trove.TObjectProcedure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class ObjectManager {
	/**
	 * Static-call object per full class name, created by processNode and read by getObject.
	 */
	private Map<String,StaticCall> staticObjects;

	/**
	 * Call-index bounds per object ID; a multi-ID call gives all of its IDs the widest bounds
	 * found among them.
	 */
	private TIntIntHashMap firstOccurrenceIndex;
	private TIntIntHashMap lastOccurrenceIndex;

	/**
	 * Class name from the first call each nonzero ID appears in; its keys decide which IDs get a
	 * SequenceObject.
	 */
	private TIntObjectHashMap<String> objectClassName;
	private TIntObjectHashMap<SequenceObject> sequenceObjects;

	/**
	 * Highest group ID handed out; IDs start at 1 because processNode uses 0 to mean no group.
	 */
	private int groupCount;
	/**
	 * Object ID to group ID, holding only IDs that appeared in a call with more than one ID.
	 */
	private TIntIntHashMap objectGroupID=new TIntIntHashMap();

	private ObjectManager(){
		firstOccurrenceIndex= new TIntIntHashMap();
		lastOccurrenceIndex= new TIntIntHashMap();

		staticObjects= new HashMap<String,StaticCall>(1024);

		groupCount=0;

		objectClassName=new TIntObjectHashMap<String>();
		sequenceObjects=new TIntObjectHashMap<SequenceObject>();
	}

	/**
	 * makeSequenceObjects needs the final groupCount, and the filters act on the objects it
	 * builds.
	 */
	public ObjectManager(Node node, FilterSet filters){
		this();

		makeObjectGroups(node);
		makeSequenceObjects();
		applyFilters(filters);
	}
	/**
	 * All trees are grouped before any objects are built, so an ID seen in several trees gets a
	 * single object.
	 */
	public ObjectManager(NodeList nodes, FilterSet filters){
		this();

		CallTreeIterator nit= nodes.nodeIterator();
		while(nit.hasNext()){
			Node node= nit.nextNode();
			makeObjectGroups(node);
		}
		makeSequenceObjects();
		applyFilters(filters);
	}

	/**
	 * Iterative preorder walk; children are pushed last-first so that the first child is popped
	 * next, keeping the call order.
	 */
	private void makeObjectGroups(Node node){
		Stack<Node> stack= new Stack<Node>();

		stack.push(node);
		while(!stack.empty()){
			Node n= stack.pop();
			processNode(n);

			NodeList children= n.getChildren();
			for(ListIterator<Node> iterator= children.listIterator(children.size()); iterator.hasPrevious(); ){
				stack.push(iterator.previous());
			}
		}
	}

	private void processNode(Node node){
		if(node instanceof CallNode){
			CallNode call= (CallNode)node;
			Set<Integer> idSet= call.getId();

			// Example: a call at index 10 with IDs {5,7}, neither of them grouped, makes group 1
			// with bounds 10..10 for both IDs. A later call at 20 with {7,9} finds group 1 through
			// ID 7, widens the bounds to 10..20 and puts 9 into group 1 with those bounds.
			if(idSet.size()>1){
				int groupID= 0;
				int minOccurrence= call.getCallIndex();
				int maxOccurrence= call.getCallIndex();

				// look for existing objectGroups
				for(int objID: idSet){
					if(objectGroupID.containsKey(objID)){
						// Overlapping groups are merged: the group found first takes over the IDs
						// of the other.
						int existing= objectGroupID.get(objID);
						if(groupID!=0 && groupID!=existing){
							for(int other: objectGroupID.keys()){
								if(objectGroupID.get(other)==existing)
									objectGroupID.put(other, groupID);
							}
						}
						assert(groupID==0 || groupID==objectGroupID.get(objID)) :"If two groups overlap with each other, the groups must be merged.";
						groupID= objectGroupID.get(objID);

						if(firstOccurrenceIndex.containsKey(objID))
							minOccurrence= Math.min(minOccurrence, firstOccurrenceIndex.get(objID));
						if(lastOccurrenceIndex.containsKey(objID))
							maxOccurrence= Math.max(maxOccurrence, lastOccurrenceIndex.get(objID));
					}
				}
				// Existing group not found. Create a new one.
				if(groupID==0){
					groupID= ++groupCount;
				}
				for(int objID: idSet){
					objectGroupID.put(objID, groupID);
					firstOccurrenceIndex.put(objID, minOccurrence);
					lastOccurrenceIndex.put(objID, maxOccurrence);
				}
			}
			else{
				// Exactly one ID is expected here; an empty set would make next() throw
				// NoSuchElementException.
				int objID= idSet.iterator().next();
				// object ID 0 marks a static call; one object per class name
				if(objID==0){
					String className= call.getFullClassName();

					if(!staticObjects.containsKey(className)){
						staticObjects.put(className, new StaticCall(className, call.getCallIndex(), new SequenceObject(call.getFullClassName(), call.getId())));
					}
					else
						staticObjects.get(className).updateLastCall(call.getCallIndex());
				}
				else{
					// Bounds are only adjusted for IDs already recorded by a multi-ID call; a lone
					// ID seen for the first time adds no entry here.
					if(firstOccurrenceIndex.containsKey(objID) && firstOccurrenceIndex.get(objID)>call.getCallIndex())
						firstOccurrenceIndex.put(objID, call.getCallIndex());
					if(lastOccurrenceIndex.containsKey(objID) && lastOccurrenceIndex.get(objID)<call.getCallIndex())
						lastOccurrenceIndex.put(objID, call.getCallIndex());
				}
			}
			// The first call seen fixes the class name; ID 0 is left to staticObjects.
			for(int objID: idSet){
				if(objID!=0 && !objectClassName.containsKey(objID))
					objectClassName.put(objID, call.getFullClassName());
			}
		}
	}

	/**
	 * Wraps the object for one class's static calls; applyUnificationFilters may swap obj for a
	 * merged object.
	 */
	private static class StaticCall{
		private SequenceObject obj;

		public StaticCall(String fullClassName, int callIndex, SequenceObject seq) {
			obj= seq;
		}

		public void updateLastCall(int callIndex) {
		}
	}


	private void makeSequenceObjects(){
		// Index 0 stays null because group IDs start at 1.
		final SequenceObject[] seq= new SequenceObject[groupCount+1];
		for(int i=1; i<groupCount+1; i++){
			seq[i]= new SequenceObject();
		}

		objectClassName.forEachKey(new TIntProcedure() {
			
			@Override
			public boolean execute(int objectID) {
				if(objectGroupID.containsKey(objectID)){
					int groupID= objectGroupID.get(objectID);

					seq[groupID].addClassName(objectClassName.get(objectID));
					seq[groupID].addId(objectID);
					sequenceObjects.put(objectID, seq[groupID]);
				}
				else{
					SequenceObject obj= new SequenceObject();
					obj.addClassName(objectClassName.get(objectID));
					obj.addId(objectID);
					sequenceObjects.put(objectID, obj);
				}
				return true;
			}
		});
	}

	private void applyFilters(FilterSet filters){
		// Object filters act on the per-ID objects first; unification then replaces grouped
		// objects with new merged ones.
		applyObjectFilters(filters);
		applyUnificationFilters(filters);
	}
	private void applyUnificationFilters(FilterSet filters) {
		// A shared group object is added once for each ID it stands for, so the list can hold the
		// same object more than once.
		final ArrayList<SequenceObject> objects= new ArrayList<SequenceObject>();
		sequenceObjects.forEachValue(new TObjectProcedure<SequenceObject>() {
			@Override
			public boolean execute(SequenceObject obj) {
				objects.add(obj);
				return true;
			}
		});
		for(StaticCall st: staticObjects.values())
			objects.add(st.obj);
		List<Collection<SequenceObject>> groups= filters.applyObjectUnificationFilters(objects);

		// Trove returns 0 for an absent key, so an object outside every returned group resolves to
		// 0 and is left unchanged below.
		TObjectIntHashMap<SequenceObject> seqobjToGroupID= new TObjectIntHashMap<SequenceObject>();

		// Local count that shadows the field, numbering unification groups from 1.
		int groupCount= 0;
		// Maps each group ID either to itself or to the group it was merged into.
		TIntIntHashMap groupIDMap= new TIntIntHashMap();
		for(Collection<SequenceObject> group: groups){
			TIntArrayList groupIDs= new TIntArrayList();
			for(SequenceObject member: group){
				int existingID= resolveGroupID(groupIDMap, seqobjToGroupID.get(member));
				if(existingID>0)
					groupIDs.add(existingID);
			}

			// A group that overlaps nothing gets a fresh ID; a group that overlaps one existing
			// group reuses that group's ID.
			if(groupIDs.size()<2){
				int groupID;
				if(groupIDs.size()==0){
					groupID= ++groupCount;
					groupIDMap.put(groupID, groupID);
				}
				else{
					groupID= groupIDs.get(0);
				}
				for(SequenceObject member: group){
					seqobjToGroupID.put(member, groupID);
				}
			}
			else{
				// A group touching two or more existing groups aliases them all to the first one
				// through groupIDMap; the IDs are resolved first, so an alias is never overwritten.
				int aGroupID= groupIDs.get(0);
				// Example: groups [A,B], [C], [B,C] give A and B ID 1 and C ID 2; the third group
				// then aliases 2 to 1, so all three resolve to 1. A repeated ID in groupIDs maps
				// to itself, which changes nothing.
				for(int i=1; i<groupIDs.size(); i++){
					groupIDMap.put(groupIDs.get(i), aGroupID);
				}
				for(SequenceObject member: group){
					seqobjToGroupID.put(member, aGroupID);
				}
			}
		}

		SequenceObject[] newObjects= new SequenceObject[groupCount+1];

		for(int i=1; i<newObjects.length; i++){
			newObjects[i]= new SequenceObject();
			// Each merged object starts as STATE_DELETED before its members are merged in.
			newObjects[i].setVisibleState(SequenceObject.STATE_DELETED);
		}

		int[] keys= sequenceObjects.keys();
		// IDs that share one object resolve to the same group, so they are all repointed to the
		// same merged object.
		for(int i=0; i<keys.length; i++){
			SequenceObject obj= sequenceObjects.get(keys[i]);
			int groupID= resolveGroupID(groupIDMap, seqobjToGroupID.get(obj));
			if(groupID!=0){
				newObjects[groupID].merge(obj);
				sequenceObjects.put(keys[i], newObjects[groupID]);
			}
		}
		// Static objects go through the same arrays, so a static class and instance objects can
		// end up in one object.
		for(StaticCall st: staticObjects.values()){
			int groupID= resolveGroupID(groupIDMap, seqobjToGroupID.get(st.obj));
			if(groupID!=0){
				newObjects[groupID].merge(st.obj);
				st.obj= newObjects[groupID];
			}
		}
	}

	/**
	 * Follows the aliases of groupIDMap to the group an ID stands for; 0 stays 0.
	 */
	private static int resolveGroupID(TIntIntHashMap groupIDMap, int groupID){
		// Aliases are only set from one resolved root to another, so the chain has no cycle and
		// ends at an ID that maps to itself.
		while(groupIDMap.get(groupID)!=groupID)
			groupID= groupIDMap.get(groupID);
		return groupID;
	}

	private void applyObjectFilters(final FilterSet filters){

		sequenceObjects.forEachValue(new TObjectProcedure<SequenceObject>() {
			
			@Override
			public boolean execute(SequenceObject obj) {
				filters.applyObjectFilters(obj);
				return true;
			}
		});

		for(StaticCall st: staticObjects.values()){
			filters.applyObjectFilters(st.obj);
		}
	}

	/**
	 * Any ID of a multi-ID call works, because all of its IDs map to one shared object; ID 0 looks
	 * up the entry processNode made for the class.
	 */
	public SequenceObject getObject(CallNode call){
		Set<Integer> objectIDs= call.getId();
		if(objectIDs.size()>=1){
			int objID= objectIDs.iterator().next();
			if(objID==0)
				return staticObjects.get(call.getFullClassName()).obj;
			else
				return sequenceObjects.get(objID);
		}
		assert(false) :"Object IDs must be a non-empty set.";
		return null;
	}

}
