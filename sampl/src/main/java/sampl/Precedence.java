/*
 * Integer precedence levels for operator kinds, in ascending order from LOGICAL_OR at 1 to
 * EXPONENTIATION at 14. Every value is distinct, so any two kinds compare strictly.
 */
package sampl;

/**
 * Precedences of different kinds of operations
 */

public class Precedence
{
    /**
     * Zero sits below every named operator kind.
     */
    public static final int UNKNOWN = 0;
    public static final int LOGICAL_OR = 1;
    public static final int QUANTIFIER = 2;
    public static final int LOGICAL_AND = 3;
    public static final int RELATIONAL = 4;
    public static final int MEMBERSHIP = 5;
    public static final int CONDITIONAL = 6;
    public static final int CONCATENATION = 7;
    public static final int UNION = 8;
    public static final int CROSS = 9;
    public static final int RANGE = 10;
    public static final int ADDITIVE = 11;
    public static final int ITERATED = 12;
    public static final int MULTIPLICATIVE = 13;
    public static final int EXPONENTIATION = 14;    
}
