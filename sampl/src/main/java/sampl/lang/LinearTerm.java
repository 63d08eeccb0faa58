/*
 * Pairs a coefficient with a Variable, ordered by the variable's index so that terms on the same
 * variable can be sorted together and merged. toString prints coefficients 1 and -1 as a bare or
 * negated variable.
 */
package sampl.lang;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Term of a linear expression.
 */

public final class LinearTerm implements Comparable<LinearTerm> {
    
    private double coefficient;
    
    private Variable variable;
    
    public
    LinearTerm(double coef, Variable var) {
        this.coefficient = coef;
        this.variable = var;
    }
    
    public double
    getCoefficient() {
        return this.coefficient;
    }
    
    public Variable
    getVariable() {
        return this.variable;
    }
    
    /**
     * Sorts the given list in place by variable index, then merges neighbours on the same Variable
     * object into a new term with the summed coefficient; zero sums are kept. The list must be
     * non-empty. E.g. [3x2, x0, -x2] sorts to [x0, 3x2, -x2] and yields [x0, 2x2].
     */
    public static List<LinearTerm>
    combineLikeTerms(List<LinearTerm> linear) {
        Collections.sort(linear);
        int size = linear.size();
        List<LinearTerm> combined = new ArrayList<>(size);
        LinearTerm last = linear.get(0);
        combined.add(last);
        for (int i = 1; i < size; ++i) {
            LinearTerm term = linear.get(i);
            if (last.variable != term.variable) {
                combined.add(term);
                last = term;
            } else {
                double coef = term.coefficient + last.coefficient;
                last = new LinearTerm(coef, term.variable);
                combined.set(combined.size() - 1, last);
            }
        }
        return combined;
    }
    
    @Override public String
    toString() {
        if (this.coefficient == 1.0)
            return this.variable.toString();
        else if (this.coefficient == -1.0)
            return new StringBuilder().append('-')
                .append(this.variable).toString();
        else
            return new StringBuilder()
                .append(this.coefficient).append(" * ")
                .append(this.variable).toString();
    }

    @Override public int
    compareTo(LinearTerm lt) {
        return this.variable.index() - lt.variable.index();
    }
}
