package sampl.ast;

import java.util.List;

import sampl.types.Type;

/**
 * This node represents a singleton or nonempty set of members enclosed
 * in curly braces {}.
 */

public class SetLiteral extends Expr {
    /**
     * The list may not be null, as the assertion checks.
     */
    private List<Expr> members;  // elements must be scalar Expr

    public SetLiteral(int start, int end, Type type, List<Expr> members) {
	super(start, end, type);
	// The assertion holds only when assertions are enabled.
	assert members != null;
	this.members = members;
    }

    public int getNumMembers() {
	return members.size();
    }

    public List<Expr> getMembers() {
	return members;
    }

    public void format(StringBuilder sb) {
	sb.append('{');
	formatList(sb, members);
	sb.append('}');
    }

    public void accept(ExprVisitor visitor) {
	visitor.visit(this);
    }
}
