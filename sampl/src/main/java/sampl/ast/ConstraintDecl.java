/*
 * Declaration of a constraint with the constraint type, a node flag, two flags that can be raised
 * later, and an expression attached after construction.
 */
package sampl.ast;

import sampl.types.Types;

public class ConstraintDecl extends Decl {
	private boolean node;
	private boolean netOut;
	private boolean toCome;
	private Expr expr;
	
	public ConstraintDecl(int start, String name, boolean node) {
		super(start, Types.CONSTRAINT, name);
		this.node = node;
		// Both flags start false and the expression stays null until setExpr is called.
		this.expr = null;
	}
	
	public boolean isNode() {
		return node;
	}
	
	public boolean hasNetOut() {
		return netOut;
	}
	
	/**
	 * One-way flag: it can be set but never cleared, and the same holds for setToCome.
	 */
	public void setNetOut() {
		netOut = true;
	}
	
	public boolean hasToCome() {
		return toCome;
	}
	
	public void setToCome() {
		toCome = true;
	}

	public Expr getExpr() {
		return expr;
	}

	public void setExpr(Expr expr) {
		this.expr = expr;
	}

	@Override
	public String getClassName() {
		// Fixed class name returned for every constraint, whatever its node flag.
		return "ConstraintMap";
	}
	
	@Override
	public int getSuffixTarget() {
		// Overrides the base default of 0 with the constraint suffix target.
		return Suffix.CONSTRAINT;
	}
	
	@Override
	public void accept(DeclVisitor visitor) {
		visitor.visit(this);
	}
}
