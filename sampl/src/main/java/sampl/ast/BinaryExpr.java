/*
 * Expression node for an infix operator applied to two operand expressions, carrying its result
 * type and able to print itself in source form.
 */
package sampl.ast;

import sampl.types.Type;

public class BinaryExpr extends Expr {
	public enum Kind {
		EXP("^"), MUL("*"), DIV("/"), IDIV("div"), MOD("mod"),
		ADD("+"), SUB("-"), LESS("less"), UNION("union"), DIFF("diff"), SYMDIFF("symdiff"), CROSS("cross"), CONCAT("&"),
		IN("in"), NOTIN("not in"),
		LT("<"), GT(">"), LE("<="), GE(">="), EQ("=="), NE("!="),
		OR("||"), AND("&&"),
		COMPLEMENTS("complements"),
		TILDE("~");

		/**
		 * Source spelling of the operator, which toString returns and format prints.
		 */
		private String op;

		private Kind(String op) {
			this.op = op;
		}

		public String toString() {
			return op;
		}
	}

	private Kind kind;
	private Expr lhs;
	private Expr rhs;
	
	public BinaryExpr(Type type, Kind kind, Expr lhs, Expr rhs) {
		// The span runs from the left operand's start to the right operand's end, so both operands
		// must be non-null.
		super(lhs.getStart(), rhs.getEnd(), type);
		this.kind = kind;
		this.lhs = lhs;
		this.rhs = rhs;
	}
	
	public Kind getKind() {
		return kind;
	}
	
	public Expr getLHS() {
		return lhs;
	}
	public Expr getRHS() {
		return rhs;
	}
	
	@Override
	public void format(StringBuilder sb) {
		// No parentheses are added; for example ADD with operands x and 1 prints "x + 1", so
		// grouping appears only if the operands print it themselves.
		lhs.format(sb);
		sb.append(' ');
		sb.append(kind.toString());
		sb.append(' ');
		rhs.format(sb);
	}
	
	@Override
	public void accept(ExprVisitor visitor) {
		visitor.visit(this);
	}
	
	@Override
	public Referable getTarget() {
		// Only the tilde form forwards to its right operand's target; every other operator yields
		// null.
		return (kind == Kind.TILDE) ? rhs.getTarget() : null;
	}

	
}
