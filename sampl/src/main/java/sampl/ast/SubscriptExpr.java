/*
 * Represents a declaration subscripted by a list of expressions, such as x[i, j].
 */
package sampl.ast;

import java.util.List;

import sampl.types.MapType;
import sampl.types.Type;

public class SubscriptExpr extends Expr {
    private Decl decl;
    private List<Expr> subscripts;

    public SubscriptExpr(int start, int end, Type type, Decl decl,
			 List<Expr> subscripts) {
	super(start, end, type);
	this.decl = decl;
	this.subscripts = subscripts;
    }

    public int getNumSubscripts() {
	return subscripts.size();
    }

    public List<Expr> getSubscripts() {
	return subscripts;
    }

    public Expr getSubscript(int index) {
	return subscripts.get(index);
    }

    @Override
    public Decl getTarget() {
	return decl;
    }

    @Override
    public Type getOriginalType() {
	// The cast requires the declaration's type to be a MapType; the result is the type of one
	// element, not the whole collection.
	return ((MapType) decl.getType()).getValueType();
    }

    @Override
    public boolean isAssignable() {
	// A subscripted element can appear on the left-hand side of an assignment.
	return true;
    }

    public void format(StringBuilder sb) {
	sb.append(decl.getName());
	sb.append('[');
	formatList(sb, subscripts);
	sb.append(']');
    }

    public void accept(ExprVisitor visitor) {
	visitor.visit(this);
    }
}
