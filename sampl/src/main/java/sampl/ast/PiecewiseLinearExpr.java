/*
 * Represents a piecewise-linear term made of a breakpoint list and a slope list applied to an
 * argument expression.
 */
package sampl.ast;

import java.util.List;

import sampl.types.Type;

public class PiecewiseLinearExpr extends Expr {
    private List<Expr> breakpoints;
    private List<Expr> slopes;
    private Expr arg;

    public PiecewiseLinearExpr(int start, int end, Type type,
			       List<Expr> breakpoints, List<Expr> slopes,
			       Expr arg) {
	super(start, end, type);
	this.breakpoints = breakpoints;
	this.slopes = slopes;
	this.arg = arg;
    }

    public List<Expr> getBreakpoints() {
	return breakpoints;
    }

    public List<Expr> getSlopes() {
	return slopes;
    }

    public Expr getArg() {
	return arg;
    }

    /**
     * Prints as "<<", then the breakpoints, "; ", the slopes, ">> " and the argument, so arg must
     * not be null.
     */
    public void format(StringBuilder sb) {
	sb.append("<<");
	formatList(sb, breakpoints);
	sb.append("; ");
	formatList(sb, slopes);
	sb.append(">> ");
	arg.format(sb);
    }

    public void accept(ExprVisitor visitor) {
	visitor.visit(this);
    }

}
