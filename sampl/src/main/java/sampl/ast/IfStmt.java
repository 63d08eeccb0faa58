/*
 * Statement node for an if-then with an optional else statement.
 */
package sampl.ast;

public class IfStmt extends Stmt {
	private Expr condition;
	private Stmt thenStmt;
	private Stmt elseStmt;
	
	public IfStmt(int start, Expr condition, Stmt thenStmt, Stmt elseStmt) {
		// The end comes from the else statement when present, otherwise from the then statement,
		// which must then be non-null.
		super(start, (elseStmt != null ? elseStmt : thenStmt).getEnd());
		this.condition = condition;
		this.thenStmt = thenStmt;
		this.elseStmt = elseStmt;
	}
	
	public Expr getCondition() {
		return condition;
	}
	
	public Node getThen() {
		return thenStmt;
	}
	
	public Node getElse() {
		return elseStmt;
	}
	
	@Override
	public void accept(ASTVisitor visitor) {
		visitor.visit(this);
	}

}
