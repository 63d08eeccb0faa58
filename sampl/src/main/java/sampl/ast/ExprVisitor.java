/*
 * Double-dispatch interface with one callback per concrete expression class, including IndexDef
 * and Indexing, which also act as expressions.
 */
package sampl.ast;

public interface ExprVisitor {
	void visit(NumericLiteral node);
	void visit(StringLiteral node);
	void visit(SetLiteral node);
	void visit(Reference node);
	void visit(IndexDef node);
	void visit(SubscriptExpr node);
	void visit(SuffixExpr node);
	void visit(CallExpr node);
	void visit(ParenExpr node);
	void visit(UnaryExpr node);
	void visit(BinaryExpr node);
	void visit(RangeExpr node);
	void visit(IteratedExpr node);
	void visit(IndexedExpr node);
	void visit(Indexing node);
	void visit(ConditionalExpr node);
	void visit(DoubleInequalityExpr node);
	void visit(PiecewiseLinearExpr node);
	void visit(NetExpr node);
}
