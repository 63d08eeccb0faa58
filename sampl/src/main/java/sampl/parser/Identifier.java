/*
 * Holds one scanned name with its token kind and the declaration it currently refers to; the kind
 * is fixed at construction, while setDecl lets the binding change.
 */
package sampl.parser;

import sampl.ast.Referable;

public final class Identifier {

    private String name;
    private TokenKind kind;

    /**
     * Declaration the name currently refers to, or null.
     */
    private Referable decl;

    /**
     * The assertion admits only kinds ordered at or after IDENTIFIER; package-private, so only
     * parser-package code creates instances.
     */
    Identifier(String name, TokenKind kind, Referable decl) {
        assert kind.isKeywordOrIdentifier();
        this.name = name;
        this.kind = kind;
        this.decl = decl;
    }
    
    public String getName() {
        return name;
    }
    
    public TokenKind getKind() {
        return kind;
    }

    public Referable getDecl() {
        return decl;
    }

    public void setDecl(Referable decl) {
        this.decl = decl;
    }

    public int length() {
    	return name.length();
    }
    
    public String toString() {
        return name;
    }
    
}
