/*
 * Expression node wrapping one argument: whether it has variables depends only on that argument,
 * and eval throws a RuntimeException.
 */
package sampl.lang;

public class CallExpr extends AbstractExpr {

    private Expr arg;
    
    public CallExpr(Expr arg) {
        this.arg = arg;
    }
    
    public Expr arg() {
        return arg;
    }

    public boolean hasVariables() {
        return arg.hasVariables();
    }
    
    public double eval() {
        throw new RuntimeException("Not implemented");
    }
    
    public void accept(ExprVisitor v) {
        v.visit(this);
    }
    
    public void write(NLConnection c) {
    }
    
}
