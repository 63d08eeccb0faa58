/*
 * Statement node that groups a list of statements into one block.
 */
package sampl.ast;

import java.util.List;

public class CompoundStmt extends Stmt {
	private List<Stmt> stmts;
	
	public CompoundStmt(int start, int end, List<Stmt> stmts) {
		super(start, end);
		// The list is stored by reference, so later changes by the caller are seen through
		// getStmts.
		this.stmts = stmts;
	}

	public List<Stmt> getStmts() {
		return stmts;
	}
	
	@Override
	public void accept(ASTVisitor visitor) {
		visitor.visit(this);
	}

}
