/*
 * Statement node that pairs a left and a right expression under an optional indexing.
 */
package sampl.ast;

public class FixStmt extends Stmt {
	private Indexing indexing;
	private Expr lhs;
	private Expr rhs;
	
	public FixStmt(int start, int end, Indexing indexing, Expr lhs, Expr rhs) {
		super(start, end);
		// All three parts are stored as given; the span comes from the caller, not from the
		// operands.
		this.indexing = indexing;
		this.lhs = lhs;
		this.rhs = rhs;
	}
	
	public Indexing getIndexing() {
		return indexing;
	}
	
	public Expr getLHS() {
		return lhs;
	}
	
	public Expr getRHS() {
		return rhs;
	}
	
	@Override
	public void accept(ASTVisitor visitor) {
		visitor.visit(this);
	}

}
