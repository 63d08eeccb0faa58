package sampl.lang;

/**
 * Interface used for solver.
 */

interface IVariable extends Expr {
    
    /**
     * Current value of the variable as seen by the solver.
     */
    double
    val();
}
