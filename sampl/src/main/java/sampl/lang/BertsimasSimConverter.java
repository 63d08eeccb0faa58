/*
 * Rewrites a constraint with uncertain terms into a linear robust form. For each finite side, the
 * private convert adds a variable z >= 0 with coefficient coef*robustness. For each term it also
 * adds a variable p >= 0 with coefficient coef and the constraint z + p - deviation*y >= 0, where
 * y comes from buildAbsConstraints. coef is 1 for an upper side and -1 for a lower side, and a
 * range constraint is split through rangeVar into one constraint per bound, each with its own z
 * and p.
 */
package sampl.lang;

import java.util.List;

class BertsimasSimConverter extends RobustConverter {

    BertsimasSimConverter(ProblemExpander pe) {
	super(pe);
    }

    private void convert(Constraint con, List<UncertainTerm> terms, double coef, double robustness) {
	Variable z = addVariable(0, Double.POSITIVE_INFINITY);
	con.addTerm(coef * robustness, z);
	for (UncertainTerm term : terms) {
	    Variable y = buildAbsConstraints(term);
	    Variable p = addVariable(0, Double.POSITIVE_INFINITY);
	    Constraint auxCon = addConstraint(0.0, Double.POSITIVE_INFINITY);
	    auxCon.addTerm(1, z);
	    auxCon.addTerm(1, p);
	    auxCon.addTerm(-term.coeff.getDeviation(), y);
	    con.addTerm(coef, p);
	}
    }

    @Override
    void convert(Constraint con, List<UncertainTerm> terms) {
	double lb = con.lb();
	double ub = con.ub();
	// Finite upper bound.
	if (ub != Double.POSITIVE_INFINITY) {
	    if (lb == Double.NEGATIVE_INFINITY) {
		convert(con, terms, 1, con.robustness());
	    } else {
		Variable rangeVar = convertRangeConstraint(con);
		Constraint auxCon = addConstraint(Double.NEGATIVE_INFINITY, ub);
		auxCon.addTerm(1, rangeVar);
		convert(auxCon, terms, 1, con.robustness());
		auxCon = addConstraint(lb, Double.POSITIVE_INFINITY);
		auxCon.addTerm(1, rangeVar);
		convert(auxCon, terms, -1, con.robustness());
	    }
	} // Lower bound only.
	else if (lb != Double.NEGATIVE_INFINITY) {
	    convert(con, terms, -1, con.robustness());
	}
    }
}
