/*
 * Checked base exception for SAMPL errors; App catches it only after its DiagnosticException
 * subclass and prints just the message.
 */
package sampl;

/**
 * Base class for SAMPL exceptions
 */

public class SAMPLException extends Exception
{
    private static final long serialVersionUID = 1L;

    public SAMPLException(String message)
    {
        super(message);
    }
    
    public SAMPLException(Throwable cause)
    {
        super(cause);
    }
    
    public SAMPLException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
