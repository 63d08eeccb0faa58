/*
 * Double-dispatch interface with one callback per concrete declaration class.
 */
package sampl.ast;

public interface DeclVisitor {
	void visit(SetDecl node);
	void visit(ParameterDecl node);
	void visit(VariableDecl node);
	void visit(ObjectiveDecl node);
	void visit(ConstraintDecl node);
	void visit(ProblemDecl node);
	void visit(CheckDecl node);
	void visit(TableDecl node);
	void visit(TreeDecl node);
}
