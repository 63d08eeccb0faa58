/*
 * Expression node for an if-then with an optional else branch, carrying the result type.
 */
package sampl.ast;

import sampl.types.Type;

public class ConditionalExpr extends Expr {
	private Expr condition;
	private Expr thenExpr;
	private Expr elseExpr;

	public ConditionalExpr(int start, Type type, Expr condition, Expr thenExpr, Expr elseExpr) {
		// The end comes from the else branch when present, otherwise from the then branch, so
		// thenExpr must be non-null.
		super(start, (elseExpr != null ? elseExpr : thenExpr).getEnd(), type);
		this.condition = condition;
		this.thenExpr = thenExpr;
		this.elseExpr = elseExpr;
	}
	
	public Expr getCondition() {
		return condition;
	}
	
	public Expr getThen() {
		return thenExpr;
	}
	
	public Expr getElse() {
		return elseExpr;
	}

	@Override
	public void format(StringBuilder sb) {
		// Prints "if c then a else b" in source form; with no else branch, the output stops after
		// the then part.
		sb.append("if ");
		condition.format(sb);
		sb.append(" then ");
		thenExpr.format(sb);
		if (elseExpr != null) {
			sb.append(" else ");
			elseExpr.format(sb);
		}
	}
	
	@Override
	public void accept(ExprVisitor visitor) {
		visitor.visit(this);
	}

}
