package sampl.parser;

/**
 * Receives each scanned token kind with its start and end offsets.
 */
public interface TokenHandler {
    /**
     * Callback hook for scanner visitor actions.
     */
    public void token(TokenKind kind, int startPosition, int endPosition);
}
