/*
 * Declaration for a check, which holds one expression under an optional indexing and has no name
 * or type.
 */
package sampl.ast;

public class CheckDecl extends Decl {
	private Expr expr;

	public CheckDecl(int start, int end, Indexing indexing, Expr expr) {
		// The base constructor takes neither end nor indexing, so both are set afterwards through
		// the Decl setters.
		super(start, null, null);
		setEnd(end);
		setIndexing(indexing);
		this.expr = expr;
	}
	
	public Expr getExpr() {
		return expr;
	}
	
	/**
	 * Checks do not have a class name.
	 */
	@Override
	public String getClassName() {
		return null;
	}
	
	@Override
	public void accept(DeclVisitor visitor) {
		visitor.visit(this);
	}
}
