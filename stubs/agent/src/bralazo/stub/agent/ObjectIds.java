// Stand-in for the Java tracing agent (bralazo-agent.jar), which cannot be had: the numbers it
// gives to the objects in the trace.
package bralazo.stub.agent;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * One number per live object, by identity: the object's own hashCode, equals and toString are
 * never called, and the table does not keep the object alive. Numbers start at 1 (0 marks a
 * static call in the trace) and are never given twice.
 */
final class ObjectIds {
	private final HashMap<Key, Integer> ids = new HashMap<Key, Integer>();
	private final ReferenceQueue<Object> collected = new ReferenceQueue<Object>();
	private int lastId = 0;

	synchronized int idOf(Object o) {
		for (Reference<?> r; (r = collected.poll()) != null;) {
			ids.remove(r);
		}
		Integer id = ids.get(new Key(o, null));
		if (id == null) {
			id = Integer.valueOf(++lastId);
			ids.put(new Key(o, collected), id);
		}
		return id.intValue();
	}

	/** A number that belongs to no object. */
	synchronized int newId() {
		return ++lastId;
	}

	private static final class Key extends WeakReference<Object> {
		private final int hash;

		Key(Object o, ReferenceQueue<Object> queue) {
			super(o, queue);
			hash = System.identityHashCode(o);
		}

		@Override
		public int hashCode() {
			return hash;
		}

		/** A cleared key equals only itself, so it can still be removed. */
		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (!(other instanceof Key)) {
				return false;
			}
			Object o = get();
			return o != null && o == ((Key) other).get();
		}
	}
}
