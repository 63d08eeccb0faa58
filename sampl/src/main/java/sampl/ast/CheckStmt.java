/*
 * Statement node that has only a source span and carries no operands.
 */
package sampl.ast;

public class CheckStmt extends Stmt {
	public CheckStmt(int start, int end) {
		super(start, end);
	}

	@Override
	public void accept(ASTVisitor visitor) {
		visitor.visit(this);
	}

}
