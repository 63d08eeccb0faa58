package sampl.lang;

/**
 * A data column of a table, named as the table declaration names it.
 */
public class Column {
    private final String name;

    public Column(String name) {
        // The name is set once here and never changes.
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
