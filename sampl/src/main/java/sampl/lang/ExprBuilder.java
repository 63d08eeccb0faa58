/*
 * Accumulates an expression term by term. Weighted subexpressions go into a WeightedSum builder
 * and numbers go into a separate constant, each scaled by the multiplier in force when add is
 * called, so neg, mul and div affect only later additions. toExpr and toValue turn the result into
 * one Expr. getLinear splits it into linear terms over variables, a nonlinear remainder and, on
 * request, a variable-free random part. getNonlinear and getConstNonlinear return only what the
 * last getLinear call stored.
 */
package sampl.lang;

import java.util.ArrayList;
import java.util.List;

public final class ExprBuilder {
    
    private WeightedSum.Builder sum;
    
    /**
     * Numeric part kept apart from the sum; toExpr ignores it, and only toValue or getLinear fold
     * it in.
     */
    private double constant;
    
    private double multiplier;
    
    private Expr nonlinear;
    
    private DiscreteRV constNonlinear;
    
    public
    ExprBuilder() {
        this.sum = new WeightedSum.Builder();
        this.multiplier = 1.0;
    }
    
    /**
     * Apply unary minus to this expression.
     */
    
    public final void
    neg() {
        this.multiplier = -this.multiplier;
    }
    
    /**
     * Multiplier is applied to number and coefficient supplied to
     * add() methods.
     */
    
    public final void
    setMultiplier(double value) {
        this.multiplier = value;
    }
    
    /**
     * Add a term to this expression.
     */

    public final void
    add(double coef, Expr expr) {
        this.sum.addTerm(this.multiplier * coef, expr);
    }
    
    /**
     * Add a constant to this expression.
     */
    
    public final void
    add(double constant) {
        this.constant += this.multiplier *constant;
    }
    
    /**
     * Add expression to this one.
     */
    
    public final void
    add(Expr expr) {
        this.sum.addTerm(this.multiplier, expr);
    }
    
    /**
     * Multiply this expression by supplied number.
     */

    public final double
    mul(double value) {
        // Returns the previous multiplier so the caller can restore it with setMultiplier after a
        // scaled group; e.g. mul(2) then add(3) raises the constant by 6.
        double old = this.multiplier;
        this.multiplier *= value;
        return old;
    }
    
    /**
     * Divide this expression by supplied number.
     */

    public final double
    div(double value) {
        double old = this.multiplier;
        this.multiplier /= value;
        return old;
    }
    
    public final Expr
    toExpr() {
        WeightedSum sum = this.sum.toSum();
        switch (sum.size()) {
        // No terms yields null rather than zero; toValue turns that case into Number 0.
        case 0:
            return null;
        // A single unit-weight term is returned bare (1*x gives x); any other weight falls through
        // to the sum.
        case 1:
            if (sum.getWeight(0) == 1.0)
                return sum.getExpr(0);
        default:
            return sum;
        }
    }
    
    /**
     * Returns the whole sum, constant included, for a sum that is an operand of another operator.
     */
    public final Expr
    toValue() {
        // The constant is appended to the builder itself as a term before building.
        if (this.constant != 0.0)
            this.sum.addTerm(1.0, new Number(this.constant));
        Expr expr = toExpr();
        return expr != null ? expr : new Number(0.0);
    }
    
    public final double
    getConstant() {
        return this.constant;
    }
    
    public final List<LinearTerm>
    getLinear(boolean separateConstNonlinear) {
        WeightedSum.Builder sumNonlinear = null;
        List<LinearTerm> linear = new ArrayList<>(this.sum.size());
        for (int i = 0, n = this.sum.size(); i < n; ++i) {
            Expr expr = this.sum.getExpr(i);
            if (expr instanceof Variable) {
                Variable var = (Variable) expr;
                linear.add(new LinearTerm(this.sum.getWeight(i), var));
            } else if (separateConstNonlinear && !expr.hasVariables()) {
                // Variable-free terms are cast to DiscreteRV and gathered with negated weights;
                // e.g. 2*rv with constant 3 ends as rv times -2 plus -3, with the constant reset
                // to 0.
                double coef = -this.sum.getWeight(i);
                if (this.constNonlinear != null) {
                    this.constNonlinear = this
                        .constNonlinear.addScaled(coef, (DiscreteRV) expr);
                } else {
                    this.constNonlinear = ((DiscreteRV) expr).mul(coef);
                }
            } else {
                if (sumNonlinear == null)
                    sumNonlinear = new WeightedSum.Builder();
                sumNonlinear.addTerm(this.sum.getWeight(i), expr);
            }
        }
        if (sumNonlinear != null) {
            if (sumNonlinear.size() == 1 && sumNonlinear.getWeight(0) == 1.0) {
                this.nonlinear = sumNonlinear.getExpr(0);
            } else {
                this.nonlinear = sumNonlinear.toSum();
            }
        }
        // Once a random part exists, the constant moves into it with its sign flipped, so both sit
        // on the side opposite the linear terms.
        if (this.constNonlinear instanceof DiscreteRV) {
            this.constNonlinear = this.constNonlinear.add(-this.constant);
            this.constant = 0.0;
        }
        // Returns null, not an empty list, when no term was a plain Variable.
        return !linear.isEmpty() ? linear : null;
    }
    
    /**
     * Return nonlinear part.
     */
    
    public final Expr
    getNonlinear() {
        return this.nonlinear;
    }
    
    public final Expr
    getConstNonlinear() {
        return this.constNonlinear;
    }
}
