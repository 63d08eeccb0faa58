package sampl.lang;

import java.util.List;
import java.util.Set;

/**
 * This class stores parameters in tabular form.
 *
 */
public abstract class TableMap extends Entity<Table> {

    /**
     * Returns the columns that store the data in this TableMap.
     */
    protected abstract List<Column> getColumns(SAMPL sampl, boolean read);

    public TableMap(SAMPL sampl, String name) {
        super(sampl, name);
    }

    /**
     * A key already present replaces the earlier table in the map.
     */
    public final Table addTable(Object key, String[] strings,
            String[] keyColNames, Set<?> inSet, Parameter[] params) {
        Table t = new Table(this, key, strings, keyColNames, inSet, params);
        map.put(key, t);
        return t;
    }

    /**
     * Uses this entity's own SAMPL instance.
     */
    public final List<Column> getColumns(boolean read) {
        return getColumns(sampl(), read);
    }

    /**
     * Collects data stored in this TableMap.
     */
    public void collectData(SAMPL env, List<Object> data) {
    }

    public abstract void addRow(SAMPL env, Object key, Object[] row);
}
