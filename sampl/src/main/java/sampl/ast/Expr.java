/*
 * Base for all expressions, holding a mutable type, type tests against the shared type constants,
 * default target and assignability answers, and a bridge from the generic visitor.
 */
package sampl.ast;

import java.util.List;

import sampl.types.MapType;
import sampl.types.Type;
import sampl.types.Types;

public abstract class Expr extends Node {
	private Type type;
	
	/**
	 * Writes the items separated by ", ", so a, b and c give "a, b, c"; an empty list writes
	 * nothing.
	 */
	static void formatList(StringBuilder sb, List<Expr> exprs) {
		if (exprs.isEmpty())
			return;
		exprs.get(0).format(sb);
		for (int i = 1; i < exprs.size(); i++) {
			sb.append(", ");
			exprs.get(i).format(sb);
		}
	}
	
	/**
	 * One shared Indexing with -1 positions and null parts, returned wherever an invalid indexing
	 * is needed.
	 */
	public static final Indexing INVALID = new Indexing(-1, -1, null, null, null);
	

	public Expr(int start, int end, Type t) {
		super(start, end);
		this.type = t;
	}
	
	public final Type getType() {
		return type;
	}

	public final void setType(Type type) {
		this.type = type;
	}

	public final boolean hasNumericType() {
		// The type is compared by identity, so it matches only the shared Types instance; the
		// other tests below work the same way.
		if (type == Types.NUMERIC)
			return true;
		return false;
	}
	
	public final boolean hasNumericOrSymbolicType() {
		if (type == Types.NUMERIC || type == Types.SYMBOLIC)
			return true;
		return false;
	}
	
	public final boolean hasLogicalType() {
		if (type == Types.LOGICAL)
			return true;
		return false;
	}
	
	public final boolean hasMapType() {
		return type instanceof MapType;
	}
	
	public final int getDimension() {
		// Reads the dimension from the type, so the type must be set first or this throws.
		return type.getDimension();
	}
	
	public Referable getTarget() {
		// The default is null; BinaryExpr forwards it for tilde, and ColGroup reads it through
		// getDecl.
		return null;
	}
	
	public Type getOriginalType() {
		// The default returns the current type; subclasses can override it to report a type other
		// than the current one.
		return type;
	}
	
	public boolean isAssignable() {
		return false;
	}
	
	public abstract void format(StringBuilder sb);
	public abstract void accept(ExprVisitor visitor);
	
	@Override
	public final void accept(ASTVisitor visitor) {
		// ASTVisitor extends ExprVisitor, so the cast always succeeds and selects the expression
		// overload.
		accept((ExprVisitor)visitor);
	}

}
