package sampl.lang;

/**
 * Adds auxiliary variables and constraints to a problem.
 */
interface ProblemExpander
{
    /**
     * Each call creates one auxiliary item bounded by lb and ub.
     */
    Variable addAuxVariable(double lb, double ub);

    Constraint addAuxConstraint(double lb, double ub);
}
