/*
 * Rewrites a constraint with uncertain terms into a robust form, using one second-order-cone
 * constraint per finite bound. buildSOCPConstraint adds a new variable u >= 0 and the constraint
 * sum of (deviation*x)^2 - (u/robustness)^2 <= 0, so u is at least robustness times the square
 * root of the summed squares. For example, robustness 2 and a sum of 9 force u >= 6. convert then
 * adds u to each finite side of the constraint.
 */
package sampl.lang;

import java.util.List;

final class BenTalNemirovskiConverter extends RobustConverter {

	 BenTalNemirovskiConverter(ProblemExpander pe) {
		super(pe);
	}

	/**
	 * Builds the SOCP constraint for the uncertain terms.
	 * @return the auxiliary variable bounding the uncertainty
	 */
	private Variable buildSOCPConstraint(List<UncertainTerm> terms, double robustness) {
		// Add robustness*sqrt(uncertainty)
		Constraint socp = addConstraint(Double.NEGATIVE_INFINITY, 0);
		ExprBuilder eb = new ExprBuilder();
		for (UncertainTerm term : terms) {
			Expr mul = new BinaryExpr(BinaryOp.MUL,
                                new Number(term.coeff.getDeviation()), term.var);
			eb.add(1, new BinaryExpr(BinaryOp.POW, mul, new Number(2)));
		}
		// Add sqrt(credibility)
		Variable u = addVariable(0, Double.POSITIVE_INFINITY);
		// A robustness of 0 makes this coefficient infinite.
		Expr mul = new BinaryExpr(BinaryOp.MUL, new Number(1 / robustness), u);
		eb.add(-1, new BinaryExpr(BinaryOp.POW, mul, new Number(2)));
		socp.setNonlinear(eb.toExpr());
		return u;
	}

	@Override
	 void convert(Constraint con, List<UncertainTerm> terms) {
		double robustness = con.robustness();
		double lb = con.lb();
		double ub = con.ub();
		// Finite upper bound.
		if (ub != Double.POSITIVE_INFINITY) {
			// Upper bound only: the constraint gains +u.
			if (lb == Double.NEGATIVE_INFINITY) {
				con.addTerm(1.0, buildSOCPConstraint(terms, robustness));
                con.setLB(ub);
			} else {
				// Range: the constraint body goes into rangeVar, and each bound gets its own
				// equality constraint with its own u, added as +u at the upper bound and -u at the
				// lower bound.
				Variable rangeVar = convertRangeConstraint(con);
                Constraint auxCon = addConstraint(ub, ub);
                auxCon.addTerm(1.0, rangeVar);
                auxCon.addTerm(1.0, buildSOCPConstraint(terms, robustness));
                auxCon = addConstraint(lb, lb);
                auxCon.addTerm(1.0, rangeVar);
                auxCon.addTerm(-1.0, buildSOCPConstraint(terms, robustness));
			}
		} // Lower bound only.
		else if (lb != Double.NEGATIVE_INFINITY) {
			// Lower bound only: the constraint gains -u; if both bounds are infinite, nothing
			// changes.
			con.addTerm(-1.0, buildSOCPConstraint(terms, robustness));
			con.setUB(lb);
		}
	}
}
