/*
 * Represents a net_in, net_out or to_come term, optionally followed by an added expression, and
 * carries no type.
 */
package sampl.ast;

public class NetExpr extends Expr {

    public enum Kind { NET_IN, NET_OUT, TO_COME };

    private Kind kind;
    private Expr expr;

    public NetExpr(int start, Kind kind, Expr expr) {
	// Without an expression, the end is computed from the kind name's length; NET_IN starting at
	// 10 ends at 10 + 6 - 1 = 15.
	super(start,
	      (expr != null ? expr.getEnd() : start + kind.toString().length()-1),
	      null);
	this.kind = kind;
	this.expr = expr;
    }

    public Kind getKind() {
	return kind;
    }

    public Expr getExpr() {
	return expr;
    }

    public void format(StringBuilder sb) {
	sb.append(kind.toString().toLowerCase());
	if (expr == null)
	    return;
	// An attached expression prints after the keyword, joined by " + ".
	sb.append(" + ");
	expr.format(sb);
    }

    public void accept(ExprVisitor visitor) {
	visitor.visit(this);
    }
}
