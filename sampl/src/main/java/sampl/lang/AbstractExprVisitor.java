/*
 * Default expression visitor that walks every subexpression and does nothing at the leaves, so
 * subclasses override only the node kinds they handle.
 */
package sampl.lang;

class AbstractExprVisitor implements ExprVisitor {

	public void visit(Number num) {}
	
	public void visit(Variable var) {}
	
	public void visit(BinaryExpr expr) {
		// Children are visited left then right through accept, so each child dispatches to its own
		// overload.
		expr.getLHS().accept(this);
		expr.getRHS().accept(this);
	}
	
	public void visit(WeightedSum expr) {
            final int n = expr.size();
            for(int i=0;i<n;i++) {
                expr.getExpr(i).accept(this);
            }
	}
        
        public void visit(PiecewiseLinear pl) {
            // The variable is handed to visit directly rather than through accept.
            visit(pl.getVariable());
        }
        
        public void visit(CallExpr expr) {
            expr.arg().accept(this);
        }
        
        public void visit(DiscreteRV rv) {}
        
        public void visit(SymmetricRV rv) {}
}
