/*
 * Combines the expression and declaration visitors with one callback per statement kind, so a
 * single visitor can walk a whole program tree; each node picks its overload by calling
 * visit(this).
 */
package sampl.ast;

public interface ASTVisitor extends ExprVisitor, DeclVisitor {
	void visit(ColGroup node);
	void visit(EmptyStmt node);
	void visit(BasicStmt node);
	void visit(OptionStmt node);
	void visit(CheckStmt node);
	void visit(LetStmt node);
	void visit(FixStmt node);
	void visit(IfStmt node);
	void visit(ForStmt node);
	void visit(RepeatStmt node);
	void visit(JumpStmt node);
	void visit(CompoundStmt node);
	void visit(OutputStmt node);
	void visit(ReadStmt node);
	void visit(TableIOStmt node);
	/**
	 * Option is not a statement, but it is visited through this same interface.
	 */
	void visit(Option node);
}
