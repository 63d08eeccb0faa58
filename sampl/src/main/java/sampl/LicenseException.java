package sampl;

/**
 * The exception class the represents exceptions which happen during
 * license processing.
 */

public class LicenseException extends RuntimeException
{
    /**
     * Unchecked, so it needs no throws clause and is not caught by handlers for IOException.
     */
    private static final long serialVersionUID = 1L;
    
    /** Location of the license which is being used */
    
    private String location;
    
    /** 
     * Creates an LicenseException with given error message.
     * 
     * @param message error message
     */
    
    public LicenseException(String message)
    {
        super(message);
    }

    /** 
     * Creates an LicenseException with given location of the license being
     * used and error message.
     * 
     * @param location location of the license being used 
     * @param message error message
     */
    
    public LicenseException(String location, String message)
    {
        super(message);
        this.location = location;
    }
    
    /** 
     * Creates a LicenseException from the base exception.
     * 
     * @param e base exception
     */
    
    public LicenseException(Exception e)
    {
        super(e);
    }
    
    public String getMessage()
    {
        // A null or empty location leaves the message unprefixed; the Exception constructor never
        // sets location, so its message is the cause's toString().
        if (location != null && location.length() > 0)
            return "Using license in: " + location +
                ", " + super.getMessage();
        else
            return super.getMessage();
    }
}
