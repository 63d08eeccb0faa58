package sampl.parser;

/**
 * A Token represents a terminal symbol produced by the scanner: its kind,
 * the position where it starts in the source, and optional data.
 */
public final class Token {

    /**
     * Kind of token.
     */
    private TokenKind kind;

    /**
     * Offset of token start in source document sequence.
     */
    private int startPosition;

    /**
     * Specialized token data.
     *
     * Scanned identifiers and keywords reference their Identifier.
     */
    private Object data;

    public Token(TokenKind kind, int startPosition, Object data) {
        this.kind = kind;
        this.startPosition = startPosition;
        this.data = data;
    }

    /**
     * Return property denoting syntactical token type.
     */
    public TokenKind getKind()   {return kind;}

    /**
     * Return true if and only if the kind of token at hand is k.
     */

    public boolean is(TokenKind k) {
        if (kind == k)
            return true;
        return false;
    }

    /**
     * Return true if and only if token is a keyword or identifier.
     */
    public boolean isKeywordOrIdentifier() {return kind.isKeywordOrIdentifier();}

    /**
     * Return token's start position.
     */
    public int getStartPosition() {
        return startPosition;
    }

    /**
     * Return token data.
     */
    public Object getData() {
        return data;
    }

    /**
     * Valid only for keyword or identifier tokens; other data causes a ClassCastException.
     */
    public Identifier getIdentifier() {
        return (Identifier) data;
    }

}
