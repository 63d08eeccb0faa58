package sampl.parser;

/**
 * Receives each scanned token kind, comments included, with its start offset and length.
 */
public interface TokenHandler {
    /**
     * Callback hook for scanner visitor actions.
     */
    public void token(TokenKind kind, int startPosition, int length);
}
