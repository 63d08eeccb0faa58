/*
 * Represents one option setting, which pairs a name identifier and a value expression with the
 * declaration it applies to. It is dispatched through ASTVisitor.
 */
package sampl.ast;

import sampl.parser.Identifier;

public class Option extends Node {
    private Decl decl;
    private Identifier name;
    private Expr value;

    public Option(int start, int end, Decl decl, Identifier name, Expr value) {
	super(start, end);
	this.decl = decl;
	this.name = name;
	this.value = value;
    }

    public Decl getDecl() {
	return decl;
    }

    public Identifier getName() {
	return name;
    }

    public Expr getValue() {
	return value;
    }

    public void accept(ASTVisitor visitor) {
	visitor.visit(this);
    }
}
