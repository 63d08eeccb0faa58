package sampl.ast;

import sampl.parser.Identifier;
import sampl.types.Type;

// This node represents a reference to a named model element, i.e.:
// set, parameter, variable, objective, or constraint.

public class Reference extends Expr {
    private Identifier id;
    private Referable target;  // Decl or implicit suffix expression

    public Reference(int start, Type type, Identifier id, Referable target) {
	// The end is computed from the identifier length, e.g. start 5 with length 3 ends at 7.
	super(start, start + id.length() - 1, type);
	this.id = id;
	this.target = target;
    }

    public Identifier getIdentifier() {
	return id;
    }

    public String toString() {
	return id.toString();
    }

    @Override
    public Referable getTarget() {
	return target;
    }

    @Override
    public Type getOriginalType() {
	// Uses the target's declared type rather than this node's own type.
	return target.getType();
    }

    @Override
    public boolean isAssignable() {
	return true;
    }

    public void format(StringBuilder sb) {
	// Prints the target's name, not the identifier text as written.
	sb.append(target.getName());
    }

    public void accept(ExprVisitor visitor) {
	visitor.visit(this);
    }
}
