/*
 * Statement with zero width, whose start and end are the same position.
 */
package sampl.ast;

public class EmptyStmt extends Stmt {
	public EmptyStmt(int start) {
		super(start, start);
	}

	@Override
	public void accept(ASTVisitor visitor) {
		visitor.visit(this);
	}

}
