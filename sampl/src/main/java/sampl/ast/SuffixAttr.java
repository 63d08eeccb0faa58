/*
 * Represents a suffix attribute given in a declaration, holding the identifier as written, the
 * resolved Suffix and its value expression.
 */
package sampl.ast;

import sampl.parser.Identifier;

public class SuffixAttr extends Attr {
    private Identifier id;
    private Suffix suffix;
    private Expr value;

    public SuffixAttr(int pos, Identifier id, Suffix suffix, Expr value) {
	super(pos);
	this.id = id;
	this.suffix = suffix;
	this.value = value;
    }

    public Identifier getID() {
	return id;
    }

    public Suffix getSuffix() {
	return suffix;
    }

    public Expr getValue() {
	return value;
    }

    public void accept(AttrVisitor visitor) {
	visitor.visit(this);
    }
}
