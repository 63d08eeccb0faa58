package sampl.lang;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
     * Collects data stored in this TableMap. With no key sets the rows are the keys of the data
     * parameters, in the order they first appear.
     */
    public void collectData(SAMPL env, List<Object> data) {
        Map<Object, Object[]> rows = new LinkedHashMap<>();
        for (Table t : map.values()) {
            Parameter[] params = t.getParameters();
            for (int i = 0; i < params.length; i++)
                if (params[i] != null)
                    for (Map.Entry<Object, Object> e : params[i].entrySet())
                        rows.computeIfAbsent(e.getKey(), k -> new Object[params.length])[i] = e.getValue();
        }
        rows.forEach((key, values) -> {
            data.add(key);
            data.addAll(Arrays.asList(values));
        });
    }

    public abstract void addRow(SAMPL env, Object key, Object[] row);
}
