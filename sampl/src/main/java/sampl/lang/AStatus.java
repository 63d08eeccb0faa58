/*
 * Statuses in a fixed order; map repeats them so that map[i] is the constant with ordinal i.
 */
package sampl.lang;

public enum AStatus {
        IN, DROP, PRE, FIX, SUB, UNUSED, LOG, RAND;
        static final AStatus[] map = {IN, DROP, PRE, FIX, SUB, UNUSED, LOG, RAND};
    }
