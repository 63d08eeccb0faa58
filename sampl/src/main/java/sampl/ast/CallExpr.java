/*
 * Expression node for a call to a built-in function, holding the function constant, the argument
 * list and the result type.
 */
package sampl.ast;

import java.util.Collections;
import java.util.List;

import sampl.types.Type;

public class CallExpr extends Expr {
	private Function func;
	private List<Expr> args;
	
	public CallExpr(int start, int end, Type type, Function f, List<Expr> args) {
		super(start, end, type);
		this.func = f;
		// A null list becomes the immutable empty list, so getArgs never returns null but that
		// list cannot be added to.
		this.args = args != null ? args : Collections.emptyList();
	}

	public List<Expr> getArgs() {
		return args;
	}

	public Function getFunction() {
		return func;
	}
	
	@Override
	public void format(StringBuilder sb) {
		// Prints the name, then the comma-separated arguments in parentheses; max with a and b
		// gives "max(a, b)", and Normal01 with no arguments gives "Normal01()".
		sb.append(func.getName());
		sb.append('(');
		formatList(sb, args);
		sb.append(')');
	}
	
	@Override
	public void accept(ExprVisitor visitor) {
		visitor.visit(this);
	}

}
