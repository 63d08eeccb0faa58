package sampl;

/**
 * Types of integrality of a 0-1 LP-problem solution.
 */
public enum Integrality
{
    /** model has no binary or integer variables */
    CONTINUOUS,
    /** model has all binary and no integer variables */
    BINARY,
    /** model has a least one integer variable */
    INTEGER
}
