/*
 * Column entry that pairs an expression and optional indexing with a column name and data
 * direction, plus a flag that can be raised once after construction.
 */
package sampl.ast;

public class ColGroup extends Node {
	private Indexing indexing;
	private Expr expr;
	private String colName;
	private Direction dir;
	/**
	 * Starts false; setColGenerator only sets it and nothing here clears it again.
	 */
	private boolean colGenerator;

	public ColGroup(int start, int end, Indexing indexing, Expr expr, String colName, Direction dir) {
		super(start, end);
		this.indexing = indexing;
		this.expr = expr;
		this.colName = colName;
		this.dir = dir;
	}
	
	public Indexing getIndexing() {
		return indexing;
	}
	
	public Expr getExpr() {
		return expr;
	}
	
	public String getName() {
		return colName;
	}
	
	public Direction getDirection() {
		return dir;
	}

	public void setColGenerator() {
		colGenerator = true;
	}
	
	public boolean isColGenerator() {
		return colGenerator;
	}
	
	public Referable getDecl() {
		// Delegates to the expression's target, which is null unless that expression resolves to a
		// referable, such as a tilde expression forwarding its right side.
		return expr.getTarget();
	}
	
	@Override
	public void accept(ASTVisitor visitor) {
		visitor.visit(this);
	}

}
