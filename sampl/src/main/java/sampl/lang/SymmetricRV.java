/*
 * An expression node for a random variable on the interval [lb, ub]. It holds no variables,
 * evaluates to NaN, and write throws.
 */
package sampl.lang;

/**
 * Symmetric random variable defined by lower and upper bounds.
 *
 */
public class SymmetricRV extends AbstractExpr {
    private double lb;
    private double ub;

    /**
     * Creates a new symmetric random variable.
     */
    public SymmetricRV(double lb, double ub) {
        this.lb = lb;
        this.ub = ub;
    }

    double lb() {
        return lb;
    }

    double ub() {
        return ub;
    }

    double getMean() {
        // The mean is the midpoint; for lb 2 and ub 6 it is 4.
        return (lb + ub) / 2;
    }

    double getDeviation() {
        // The deviation is the half-width; for lb 2 and ub 6 it is 2.
        return (ub - lb) / 2;
    }


    @Override
    public boolean hasVariables() {
        return false;
    }

    @Override
    public double eval() {
        return Double.NaN;
    }

    @Override
    public void accept(ExprVisitor v) {
        v.visit(this);
    }

    @Override
    public void write(NLConnection c) {
        throw new RuntimeException("Not implemented");
    }
}
