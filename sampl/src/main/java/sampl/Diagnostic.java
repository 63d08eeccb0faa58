package sampl;

/**
 * The interface which describes diagnostics produced following some
 * problems in input files. 
 */

public interface Diagnostic
{
    /**
     * Returns diagnostic message.
     * 
     * @return diagnostic message
     */
    
    String getMessage();
    
    /**
     * Returns name of the input source where a problem was discovered.
     * 
     * @return input source name
     */
    
    String getSourceName();
    
    /**
     * Returns line number of the input source where a problem was discovered.
     * 
     * @return line number
     */ 
    
    int getLineNumber();
    
    /**
     * Returns column number of the input source where a problem was discovered.
     * 
     * @return column number
     */
    
    int getColumnNumber();
}
