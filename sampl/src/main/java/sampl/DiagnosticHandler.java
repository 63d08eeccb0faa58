package sampl;

/**
 * The interface which defines handler for diagnostic messages.
 */

public interface DiagnosticHandler
{
    /**
     * Handles a diagnostic message.
     * 
     * @param diag diagnostic message
     */
    
    void diagnostic(Diagnostic diag);
}
