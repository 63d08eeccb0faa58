/*
 * Represents a range from lhs to rhs with an optional step expression, formatted as "a .. b by c".
 */
package sampl.ast;

import sampl.types.Type;

public class RangeExpr extends Expr {
    private Expr lhs, rhs;
    private Expr by;

    public RangeExpr(Type type, Expr lhs, Expr rhs, Expr by) {
	// The span runs from the start of lhs to the end of the step, or to the end of rhs when there
	// is no step, so lhs and rhs must be non-null.
	super(lhs.getStart(), (by != null ? by : rhs).getEnd(), type);
	this.lhs = lhs;
	this.rhs = rhs;
	this.by = by;
    }

    public Expr getLHS() {
	return lhs;
    }

    public Expr getRHS() {
	return rhs;
    }

    public Expr getBy() {
	return by;
    }

    public void format(StringBuilder sb) {
	lhs.format(sb);
	sb.append(" .. ");
	rhs.format(sb);
	if (by == null)
	    return;
	sb.append(" by ");
	by.format(sb);
    }

    public void accept(ExprVisitor visitor) {
	visitor.visit(this);
    }
}
