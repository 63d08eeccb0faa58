/*
 * Represents a parenthesized list of expressions, which may hold a single item or a tuple. It
 * prints the items inside round brackets through formatList.
 */
package sampl.ast;

import java.util.List;

import sampl.types.Type;

public class ParenExpr extends Expr {
    private List<Expr> items;

    public ParenExpr(int start, int end, Type type, List<Expr> items) {
	super(start, end, type);
	this.items = items;
    }

    public int getNumItems() {
	return items.size();
    }

    public List<Expr> getItems() {
	return items;
    }

    /**
     * Throws IndexOutOfBoundsException when i is outside 0 to getNumItems() - 1.
     */
    public Expr getItem(int i) {
	return items.get(i);
    }

    public void format(StringBuilder sb) {
	sb.append('(');
	formatList(sb, items);
	sb.append(')');
    }

    public void accept(ExprVisitor visitor) {
	visitor.visit(this);
    }
}
