/*
 * Loop statement that runs a body statement under an indexing, within a loop context.
 */
package sampl.ast;

public class ForStmt extends Stmt {
	private LoopContext context;
	private Indexing indexing;
	private Stmt body;
	
	public ForStmt(int start, LoopContext ctx, Indexing indexing, Stmt body) {
		// The end is taken from the body, so the body must be non-null when the loop is built.
		super(start, body.getEnd());
		this.context = ctx;
		this.indexing = indexing;
		this.body = body;
	}

	public LoopContext getContext() {
		return context;
	}
	
	public Indexing getIndexing() {
		return indexing;
	}
	
	/**
	 * The body is declared as Stmt but returned as the wider Node type.
	 */
	public Node getBody() {
		return body;
	}
	
	@Override
	public void accept(ASTVisitor visitor) {
		visitor.visit(this);
	}

}
