/*
 * Applies Soyster's worst-case rewrite: for each uncertain term, it adds the term's deviation
 * times an absolute-value variable from buildAbsConstraints. The sign of the added terms depends
 * on which bound of the constraint is finite.
 */
package sampl.lang;

import java.util.List;

/**
 * Soyster's transformation of robust constraints to linear program.
 *
 */
final class SoysterConverter extends RobustConverter {

    SoysterConverter(ProblemExpander pe) {
        super(pe);
    }

    /**
     * coef is +1 to push the body up against an upper bound and -1 to push it down against a lower
     * bound.
     */
    private void convert(Constraint con, List<UncertainTerm> terms, double coef) {
        for (UncertainTerm term: terms) {
            double deviation = term.coeff.getDeviation();
            con.addTerm(coef * deviation, buildAbsConstraints(term));
        }
    }

    @Override
    void convert(Constraint con, List<UncertainTerm> terms) {

        double lb = con.lb();
        double ub = con.ub();

        // An upper bound alone gets +1 and a lower bound alone gets -1. A range is split in two,
        // and a constraint with both bounds infinite is left unchanged.
        if (ub != Double.POSITIVE_INFINITY) {
            if (lb == Double.NEGATIVE_INFINITY) {
                convert(con, terms, 1);
            } else {
                // For 1 ≤ e ≤ 4, this gives rangeVar + sum ≤ 4 and rangeVar - sum ≥ 1 on two new
                // constraints.
                Variable rangeVar = convertRangeConstraint(con);

                Constraint auxCon = addConstraint(Double.NEGATIVE_INFINITY, ub);
                auxCon.addTerm(1, rangeVar);

                convert(auxCon, terms, 1);

                auxCon = addConstraint(lb, Double.POSITIVE_INFINITY);
                auxCon.addTerm(1, rangeVar);

                convert(auxCon, terms, -1);
            }
        } else {
            if (lb != Double.NEGATIVE_INFINITY) {
                convert(con, terms, -1);
            }
        }
    }
}
