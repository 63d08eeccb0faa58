package sampl.ast;

// This node represents either:
//  * a variable declaration combined with assignment
//  * assignment to an existing variable or indexed collection
// In both cases, the LHS is always an Expr.

public class LetStmt extends Stmt {
    /**
     * Null when the assignment is not iterated over an indexing.
     */
    private Indexing indexing;  // may be null
    /**
     * The LHS may be a new variable, an existing one or an indexed element.
     */
    private Expr lhs, rhs;

    public LetStmt(int start, int end, Indexing indexing, Expr lhs, Expr rhs) {
	super(start, end);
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

    public void accept(ASTVisitor visitor) {
	visitor.visit(this);
    }
}
