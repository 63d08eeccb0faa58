/*
 * One callback per expression node kind, so a visitor such as ExprPrinter dispatches without type
 * tests.
 */
package sampl.lang;

interface ExprVisitor {

    void
    visit(Number num);
    
    void
    visit(Variable var);

    void
    visit(BinaryExpr expr);

    void
    visit(WeightedSum expr);
    
    void
    visit(PiecewiseLinear pl);
    
    void
    visit(CallExpr expr);

    void
    visit(DiscreteRV rv);

    void
    visit(SymmetricRV rv);
}
