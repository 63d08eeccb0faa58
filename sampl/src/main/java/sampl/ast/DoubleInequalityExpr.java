/*
 * Expression node for a chained comparison with three operands and one shared direction.
 */
package sampl.ast;

import sampl.types.Type;

public class DoubleInequalityExpr extends Expr {
	private boolean lessEqual;
	private Expr lhs;
	private Expr mid;
	private Expr rhs;
	
	public DoubleInequalityExpr(Type type, boolean lessEqual, Expr lhs, Expr mid, Expr rhs) {
		// The span runs from the first operand's start to the last one's end, so both must be
		// non-null.
		super(lhs.getStart(), rhs.getEnd(), type);
		this.lessEqual = lessEqual;
		this.lhs = lhs;
		this.mid = mid;
		this.rhs = rhs;
	}

	public boolean isLessEqual() {
		return lessEqual;
	}
	
	public Expr getLHS() {
		return lhs;
	}
	
	public Expr getMid() {
		return mid;
	}
	
	public Expr getRHS() {
		return rhs;
	}
	
	@Override
	public void format(StringBuilder sb) {
		// The same operator sits on both sides, so lessEqual with 0, x and 5 prints "0 <= x <= 5".
		String op = lessEqual ? " <= " : " >= ";
		lhs.format(sb);
		sb.append(op);
		mid.format(sb);
		sb.append(op);
		rhs.format(sb);
	}
	
	@Override
	public void accept(ExprVisitor visitor) {
		visitor.visit(this);
	}

}
