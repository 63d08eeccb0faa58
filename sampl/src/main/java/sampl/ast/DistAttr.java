/*
 * Attribute holding two bound expressions, a lower and an upper.
 */
package sampl.ast;

public class DistAttr extends Attr {
	private Expr lower;
	private Expr upper;

	public DistAttr(int pos, Expr lower, Expr upper) {
		super(pos);
		this.lower = lower;
		this.upper = upper;
	}
	
	public Expr getLower() {
		return lower;
	}
	
	public Expr getUpper() {
		return upper;
	}
	
	@Override
	public void accept(AttrVisitor visitor) {
		visitor.visit(this);
	}

}
