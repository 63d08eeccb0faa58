package sampl.lang;

import java.util.HashSet;
import java.util.Set;

import sampl.SAMPLException;

/**
 * Map to represent data used in a set context.
 * 
 *
 */
public class SetMap extends Entity<Set<Object>>
{
	// Keys whose sets init gave (not data or let); invalidate drops them, so a key that left the
	// indexing does not stay behind.
	private Set<Object> initKeys = new HashSet<>();

	protected final void putInitial(Object key, Set<Object> set) {
		map.put(key, set);
		initKeys.add(key);
	}
	
	protected final void putDefault(Object key, Set<Object> set) {
		// An existing set is kept, so a default never replaces a value that was already there.
		Set<Object> prev = map.put(key, set);
		if(prev != null) {
			map.put(key, prev);
		} else
			initKeys.add(key);
	}

	@Override
	public void invalidate() {
		super.invalidate();
		map.keySet().removeAll(initKeys);
		initKeys.clear();
	}
	
	protected void check() { }
	
	Set<?> getUnchecked(Object key) {
		return map.get(key);
	}

	/**
	 * Constructs a new set map.
	 * @param sampl the system state
	 * @param name the name of the set
	 * @param hasInitializer true, if the set is initialized externally
	 */
	public SetMap(SAMPL sampl, String name, boolean hasInitializer) {
		super(sampl, name);
		if(!hasInitializer)
			setNoData();
	}

	/**
	 * Creates a new set map.
	 * @param sampl the system state
	 * @param name the name of the set
	 * @return a new set map
	 */
	public static SetMap newSet(SAMPL sampl, String name) {
		SetMap map = new SetMap(sampl, name, true);
		// A null key mapped to null makes the unsubscripted entry a valid subscript that has no
		// data yet.
		map.putDefault(null, null);
		return map;
	}

	/**
	 * Retrieves the set for a subscript.
	 * @param key the subscript
	 * @return the associated set
	 */
	@Override
	public final Set<Object> get(Object key) throws SAMPLException {
		update();
		check();
		Set<Object> set = map.get(key);
		if(set != null)
			return set;
		// A key that is present but holds null means missing data. A key that is absent means an
		// invalid subscript.
		if(map.containsKey(key))
			throw new NoDataException(this, key);
		throw new SAMPLException("Invalid subscript");
	}
	
	// Only subscripts already present are accepted; returns false otherwise
	public final boolean put(Object key, Set<Object> value) {
		update();
		int size = map.size();
		Set<?> oldValue = map.put(key, value);
		// If the map grew, the key was new, so it is removed again and false is returned. A key
		// that held null and gets a new value counts as accepted.
		if(oldValue == null && map.size() != size) {
			map.remove(key);
			return false;
		}
		initKeys.remove(key);
		return true;
	}
}
