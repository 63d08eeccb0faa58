/*
 * Base for items of an indexed entity. It holds the owning entity, which may not be null, and a
 * key that is null for a scalar item, a Tuple for a multi-part key or a single value otherwise.
 * Display names are built from these two.
 */
package sampl.lang;

import sampl.Tuple;

/**
 * Base class for map items that helps to extract names.
 */

abstract class MapItem<T extends Entity<?>> {
    
    private T map;

    private Object key;

    MapItem(T map, Object key) {
        if (map == null)
            throw new NullPointerException("map is null");
        this.map = map;
        this.key = key;
    }
    
    /**
     * Return the map that contains this item.
     */
    
    public T
    map() {
        return this.map;
    }
    
    /**
     * Builds name or name[k1,k2,...], formatting each key part with SAMPL.formatKey. The part at
     * scenarioIndex is shown as '?', and -1 masks none; e.g. a two-part key with index 1 gives
     * name[<first part>,?].
     */
    static String
    name(Entity<?> entity, Object key, int scenarioIndex) {
        if (key == null)
            return entity.name();
        StringBuilder sb = new StringBuilder(entity.name());
        sb.append('[');
        if (key instanceof Tuple) {
            Tuple tuple = (Tuple) key;
            sb.append(scenarioIndex != 0 ? SAMPL.formatKey(tuple.get(0)) : "?");
            for (int i = 1, n = tuple.size(); i < n; ++i)
                sb.append(',')
                    .append(scenarioIndex != i ? SAMPL.formatKey(tuple.get(i)) : "?");
        } else {
            sb.append(scenarioIndex != 0 ? SAMPL.formatKey(key) : "?");
        }
        sb.append(']');
        return sb.toString();
    }
    
    static String
    name(Entity<?> entity, Object key) {
        return name(entity, key, -1);
    }
    
    /**
     * Returns the name of this item.
     */
    
    public String
    name() {
        return name(this.map, this.key);
    }
}
