/*
 * Wraps HashMap so listeners hear of changes: put and remove fire per-key events, putAll and clear
 * one MAP_CHANGED with no key or value. Listeners run on the thread that changes the map, over a
 * copy of the list, so a listener may add or remove listeners while being told.
 */
package callera.sw.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A HashMap that tells its listeners when values are added or removed, or the whole map changes.
 */
public class NotifierHashMap<K, V> extends HashMap<K, V>
{
	public enum EventType
	{
		VALUE_ADDED,
		VALUE_REMOVED,
		MAP_CHANGED
	}
	
	public static class HashMapEvent<V>
	{
		public final EventType type;
		/**
		 * Object rather than K, since remove takes any Object key.
		 */
		public final Object key;
		/** The value added or removed; null for MAP_CHANGED. */
		public final V value;
		
		public HashMapEvent(EventType type, Object key, V value)
		{
			this.type = type;
			this.key = key;
			this.value = value;
		}
	}
	
	public interface HashMapListener<V>
	{
		void mapChanged(HashMapEvent<V> event);
	}
	
	private final List<HashMapListener<V>> listeners = new ArrayList<HashMapListener<V>>();
	
	public NotifierHashMap()
	{
		super();
	}
	
	public void addListener(HashMapListener<V> l)
	{
		// Null and an already registered listener are ignored, so each is called at most once per
		// event.
		if(l != null && !listeners.contains(l))
			listeners.add(l);
	}
	
	public void removeListener(HashMapListener<V> l)
	{
		listeners.remove(l);
	}
	
	private void fire(EventType type, Object key, V value)
	{
		HashMapEvent<V> event = new HashMapEvent<V>(type, key, value);
		for(HashMapListener<V> l : new ArrayList<HashMapListener<V>>(listeners))
			l.mapChanged(event);
	}
	
	@Override
	public V put(K key, V value)
	{
		V old = super.put(key, value);
		// Replacing fires VALUE_REMOVED for the old value, then VALUE_ADDED; putting the same
		// object again fires nothing.
		if(old != null && old != value)
			fire(EventType.VALUE_REMOVED, key, old);
		if(old != value)
			fire(EventType.VALUE_ADDED, key, value);
		return old;
	}
	
	@Override
	public void putAll(Map<? extends K, ? extends V> m)
	{
		super.putAll(m);
		fire(EventType.MAP_CHANGED, null, null);
	}
	
	@Override
	public V remove(Object key)
	{
		// Checked before removing, because a key mapped to null also returns null, so old alone
		// cannot tell whether anything was removed.
		boolean had = containsKey(key);
		V old = super.remove(key);
		if(had)
			fire(EventType.VALUE_REMOVED, key, old);
		return old;
	}
	
	@Override
	public void clear()
	{
		super.clear();
		fire(EventType.MAP_CHANGED, null, null);
	}
}
