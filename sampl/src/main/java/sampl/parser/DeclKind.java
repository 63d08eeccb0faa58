/*
 * Lists the declaration kinds that the parser passes to onDecl.
 */
package sampl.parser;

public enum DeclKind {
    SET, SCENARIOSET, PARAMETER, RANDOM, PROBABILITY, VARIABLE, ARC,
    OBJECTIVE, CONSTRAINT, NODE, PROBLEM, TABLE, TREE
}
