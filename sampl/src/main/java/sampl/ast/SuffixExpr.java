/*
 * Wraps a reference and the suffix applied to it, taking its target from the reference and its
 * assignability from the suffix.
 */
package sampl.ast;

import sampl.types.Type;

// This node represents a reference to an AMPL-specific suffix such as .val

public class SuffixExpr extends Expr {
    private Expr reference;
    private Suffix suffix;

    public SuffixExpr(int end, Type type, Expr reference, Suffix suffix) {
	// The node starts where the referenced expression starts, while the end is supplied by the
	// caller.
	super(reference.getStart(), end, type);
	this.reference = reference;
	this.suffix = suffix;
    }

    public Expr getReference() {
	return reference;
    }

    public Suffix getSuffix() {
	return suffix;
    }

    @Override
    public Referable getTarget() {
	// This resolves to the element the suffix is applied to, not the Suffix itself.
	return reference.getTarget();
    }

    @Override
    public boolean isAssignable() {
	// For example, sstatus and stage can be assigned, while dual and val cannot.
	return suffix.isAssignable();
    }

    public void format(StringBuilder sb) {
	reference.format(sb);
	sb.append('.');
	// Prints, for example, "x.val".
	sb.append(suffix.getName());
    }

    public void accept(ExprVisitor visitor) {
	visitor.visit(this);
    }
}
