/*
 * Interns names so each distinct string maps to one Identifier: keywords carry their keyword kind,
 * and any other name becomes an IDENTIFIER entry on first lookup.
 */
package sampl.parser;

import java.util.HashMap;

public final class IdentifierTable {

    private HashMap<String, Identifier> map;
    private boolean amplOnly; // if set, SAMPL-only keywords are not registered

    public IdentifierTable(boolean parseAMPLOnly) {
        amplOnly = parseAMPLOnly;
        reset();
    }

    /**
     * Repeated lookups of a name return the same object, so a declaration set on it is shared.
     */
    public Identifier get(String name) {
        Identifier id = map.get(name);
        if (id != null)
            return id;

        // Add new identifiers to the table.
        id = new Identifier(name, TokenKind.IDENTIFIER, null);
        map.put(name, id);
        return id;
    }

    /**
     * Replaces the map, dropping user identifiers and their declarations; keywords follow
     * IDENTIFIER in TokenKind order, and SAMPL-only ones are skipped when amplOnly is set.
     */
    public void reset() {
        TokenKind[] kinds = TokenKind.values();
        final int FIRST_KEYWORD = TokenKind.IDENTIFIER.ordinal() + 1;
        map = new HashMap<String, Identifier>(kinds.length-FIRST_KEYWORD);
        for (int i = FIRST_KEYWORD; i < kinds.length; i++) {
            if (!amplOnly || !kinds[i].isSAMPLOnly()) {
                TokenKind kind = kinds[i];
                String name = kind.toString();
                Identifier id = new Identifier(name, kind, null);
                map.put(name, id);
            }
        }
    }

    public HashMap<String, Identifier> getMap() {
        return map;
    }

}
