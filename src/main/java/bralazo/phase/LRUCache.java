/*
 * Tracks which int IDs are held in an LRU cache of cacheSize distinct IDs and reports misses. The
 * queue logs every access, and the map counts the queue entries for each ID. An ID is therefore
 * evicted only when its last logged access is polled.
 */
package bralazo.phase;

import gnu.trove.TIntIntHashMap;

import java.util.LinkedList;
import java.util.Queue;

public class LRUCache {
	private int cacheSize;
	private Queue<Integer> cache;
	private TIntIntHashMap map;
	public LRUCache(final int cacheSize) {
		this.cacheSize = cacheSize;
		cache = new LinkedList<Integer>();
		map = new TIntIntHashMap(cacheSize * 2);
	}

	private void removeOldestObject() {
		while(true) {
			// Polls stale entries until one is some ID's last entry. For a queue 5, 7, 5, polling
			// 5 leaves it one entry, then 7 drops to zero and is evicted.
			final int removedID = cache.poll();
			int i = map.get(removedID);
			map.put(removedID, --i);
			if(i == 0) {
				map.remove(removedID);
				break;
			}
		}
	}

	/**
	 * Returns true on a miss and false on a hit.
	 */
	public boolean update(final int obj) {
		if(map.containsKey(obj)) { // cache contains
			// recency update
			cache.offer(obj);
			int i = map.get(obj);
			map.put(obj, ++i);
			return false;
		} else {
			if(map.size() == cacheSize) {
				// remove the oldest object
				removeOldestObject();
			}
			cache.offer(obj);
			map.put(obj, 1);
			return true;
		}
	}
}
