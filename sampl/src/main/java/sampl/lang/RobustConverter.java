package sampl.lang;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts robust constraints: each term w * a * x with a symmetric random coefficient a is
 * replaced by its nominal term w * mean(a) * x, and the uncertain terms are handed to
 * convert(Constraint, List) which adds the worst case. This base class keeps the nominal
 * problem only; restore() puts every converted constraint back.
 */
class RobustConverter {

    /** Original state of a converted constraint. */
    private static final class Saved {
        final Constraint con;
        final List<LinearTerm> linear;
        final Expr nonlinear;
        final double lb;
        final double ub;

        /**
         * Keeps the original list object itself. convert() installs a copy right after, leaving
         * this one for restore().
         */
        Saved(Constraint con) {
            this.con = con;
            this.linear = con.getLinear();
            this.nonlinear = con.getNonlinear();
            this.lb = con.lb();
            this.ub = con.ub();
        }
    }

    /** Product k * rv * var of a term; rv or var is null when absent. */
    private static final class Product {
        double k = 1;
        SymmetricRV rv;
        Variable var;
    }

    private final ProblemExpander pe;
    private final List<Saved> saved = new ArrayList<>();

    RobustConverter(ProblemExpander pe) {
        this.pe = pe;
    }

    /** Splits a product of numbers, at most one random coefficient and one variable. */
    private static boolean split(Expr e, Product p) {
        if (e instanceof Number) {
            p.k *= ((Number)e).value();
            return true;
        }
        if (e instanceof SymmetricRV && p.rv == null) {
            p.rv = (SymmetricRV)e;
            return true;
        }
        if (e instanceof Variable && p.var == null) {
            p.var = (Variable)e;
            return true;
        }
        if (e instanceof BinaryExpr) {
            BinaryExpr be = (BinaryExpr)e;
            return be.getOpCode() == BinaryOp.MUL.opcode() &&
                split(be.getLHS(), p) && split(be.getRHS(), p);
        }
        // A one-term weighted sum counts as its weight times its expression.
        if (e instanceof WeightedSum && ((WeightedSum)e).size() == 1) {
            p.k *= ((WeightedSum)e).getWeight(0);
            return split(((WeightedSum)e).getExpr(0), p);
        }
        return false;
    }

    void convert(Constraint con) {
        saved.add(new Saved(con));
        List<LinearTerm> linear = new ArrayList<>();
        if (con.getLinear() != null)
            linear.addAll(con.getLinear());
        con.setLinear(linear);

        Expr nonlinear = con.getNonlinear();
        WeightedSum sum = nonlinear instanceof WeightedSum ? (WeightedSum)nonlinear : null;
        // A body that is not a WeightedSum is handled as one term of weight 1. A null body goes to
        // rest and comes out as null again.
        int size = sum != null ? sum.size() : 1;
        WeightedSum.Builder rest = new WeightedSum.Builder();
        List<UncertainTerm> terms = new ArrayList<>();
        for (int i = 0; i < size; ++i) {
            double w = sum != null ? sum.getWeight(i) : 1;
            Expr e = sum != null ? sum.getExpr(i) : nonlinear;
            Product p = new Product();
            // Only a product with both a random coefficient and a variable becomes uncertain.
            // Everything else, including a random constant alone, stays in the nonlinear part
            // unchanged.
            if (split(e, p) && p.rv != null && p.var != null) {
                double k = w * p.k;
                con.addTerm(k * p.rv.getMean(), p.var);
                // A negative k swaps the ends. For example, k = -2 on [1, 3] gives a = -2 and b =
                // -6, hence [-6, -2] after min and max.
                double a = k * p.rv.lb(), b = k * p.rv.ub();
                terms.add(new UncertainTerm(new SymmetricRV(Math.min(a, b), Math.max(a, b)), p.var));
            } else {
                rest.addTerm(w, e);
            }
        }
        // A nominal term may share its variable with a linear one; the writers want one term each.
        if (!linear.isEmpty())
            con.setLinear(LinearTerm.combineLikeTerms(linear));
        // An empty rest drops the nonlinear part. A lone rest term of weight 1 is kept bare
        // instead of wrapped in a sum.
        con.setNonlinear(rest.size() == 0 ? null : rest.size() == 1 && rest.getWeight(0) == 1 ?
                rest.getExpr(0) : rest.toSum());
        // Runs last, so a subclass sees the constraint already in nominal form.
        convert(con, terms);
    }

    /** Adds the protection against the uncertain terms; the base class adds none. */
    void convert(Constraint con, List<UncertainTerm> terms) {}

    /**
     * Replays the saved states in order and then forgets them. Auxiliary variables and constraints
     * made through pe are not removed here.
     */
    void restore() {
        for (Saved s: saved) {
            s.con.setLinear(s.linear);
            s.con.setNonlinear(s.nonlinear);
            s.con.setBounds(s.lb, s.ub);
        }
        saved.clear();
    }

    Constraint addConstraint(double lb, double ub) {
        return pe.addAuxConstraint(lb, ub);
    }

    Variable addVariable(double lb, double ub) {
        return pe.addAuxVariable(lb, ub);
    }

    /** Returns an auxiliary y >= |t.var|, through y - x >= 0 and y + x >= 0. */
    Variable buildAbsConstraints(UncertainTerm t) {
        Variable y = addVariable(0, Double.POSITIVE_INFINITY);
        Constraint c = addConstraint(0, Double.POSITIVE_INFINITY);
        c.addTerm(1, y);
        c.addTerm(-1, t.var);
        c = addConstraint(0, Double.POSITIVE_INFINITY);
        c.addTerm(1, y);
        c.addTerm(1, t.var);
        return y;
    }

    /**
     * Rewrites lb <= body <= ub as body - r = 0 with a free auxiliary r and returns r; the caller
     * bounds r.
     */
    Variable convertRangeConstraint(Constraint con) {
        Variable r = addVariable(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
        con.addTerm(-1, r);
        // The old bounds are replaced by 0..0 here, so the caller must read lb and ub before
        // calling. restore() brings them back.
        con.setBounds(0, 0);
        return r;
    }
}
