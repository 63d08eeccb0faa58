/*
 * Attribute that ties a declaration to an arc, holding the direction flag, a reference expression
 * and an optional amount expression.
 */
package sampl.ast;

public class ArcAttr extends Attr {
	private boolean to;
	private Expr ref;
	private Expr expr;

	public ArcAttr(int pos, boolean to, Expr ref, Expr expr) {
		super(pos);
		this.to = to;
		this.ref = ref;
		this.expr = expr;
	}
	
	/**
	 * A single boolean stores the direction, so every instance is exactly one of from or to and
	 * the two getters always disagree.
	 */
	public boolean isFrom() {
		return !to;
	}
	
	public boolean isTo() {
		return to;
	}
	
	public Expr getReference() {
		return ref;
	}
	
	public Expr getExpr() {
		return expr;
	}
	
	@Override
	public void accept(AttrVisitor visitor) {
		visitor.visit(this);
	}
	
}
