/*
 * One table entry of a TableMap, stored under its key. It holds the strings, key column names,
 * membership set and parameters, and the getters return them.
 */
package sampl.lang;

import java.util.Set;

/**
 * This class represents a data table in the SAMPL model.
 *
 */
public final class Table extends MapItem<TableMap> {
    private String[] strings;
    private String[] keyColNames;
    private Set<?> inSet;
    private Parameter[] params;

    Table(TableMap map, Object key, String[] strings, String[] keyColNames,
            Set<?> inSet, Parameter[] params) {
        super(map, key);
        // The arrays are stored by reference, so changes made through a getter are seen by every
        // holder.
        this.strings = strings;
        this.keyColNames = keyColNames;
        this.inSet = inSet;
        this.params = params;
    }

    public String[] getStrings() {
        return strings;
    }

    public int getNumKeyCols() {
        // The key column count is the length of keyColNames.
        return keyColNames.length;
    }

    public String[] getKeyColNames() {
        return keyColNames;
    }

    public Set<?> getInSet() {
        return inSet;
    }

    public Parameter[] getParameters() {
        return params;
    }
}
