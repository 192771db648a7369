/*
 * Gives each distinct string a dense int ID in order of first sight (0, 1, 2, ...); a repeated key
 * gets its existing ID back.
 */
package bralazo.phase;

import gnu.trove.TObjectIntHashMap;

public class ObjectIdMap {
	TObjectIntHashMap<String> objects = new TObjectIntHashMap<String>(5000);
	public int map(final String key) {
		if(objects.containsKey(key)) {
			return objects.get(key);
		}
		int id = objects.size();
		objects.put(key, id);
		return id;
	}
	public int size() {
		return objects.size();
	}
}
