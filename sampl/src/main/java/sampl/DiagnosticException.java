package sampl;

/**
 * The exception which represents a diagnostic
 */

public class DiagnosticException extends SAMPLException implements Diagnostic
{
    /**
     * With a null source the name stays null and line and column stay 0; a negative offset keeps
     * the name but leaves both at 0.
     */
    private static final long serialVersionUID = 0L;

    /** Name of the input source */
    private String sourceName;
    /** Line number */
    private int lineNumber;
    /** Column number */
    private int columnNumber;

    /**
     * Creates a DiagnosticException given an error message, source and an
     * offset within the source.
     * 
     * @param message error message
     * @param source source where error occured
     * @param offset location within the source where error occured
     */
    
    public DiagnosticException(String message, Source source, int offset)
    {
        super(message);
        if (source == null)
            return;
        sourceName = source.getName();
        if (offset < 0)
            return;
        // TODO different encodings of char might get into consideration
        lineNumber = source.getLineNumber(offset);
        // The column is measured from the start of the line just found, so the line lookup has to
        // come first.
        columnNumber = source.getColumnNumber(offset, lineNumber);
        assert lineNumber >= 0 && columnNumber >= 0;
    }

    /**
     * Creates a DiagnosticException using an error message, source and
     * line/column coordinates within the source.
     * 
     * @param message error message
     * @param source source where error occured
     * @param lineNumber line where error occured
     * @param columnNumber column where error occured
     */
    
    public DiagnosticException(String message, Source source,
        int lineNumber, int columnNumber)
    {
        super(message);
        if (source != null)
            sourceName = source.getName();
        // Coordinates are stored as given, without checks, even when source is null.
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
    }

    public String getSourceName()
    {
        return sourceName;
    }

    public int getLineNumber()
    {
        return lineNumber;
    }

    public int getColumnNumber()
    {
        return columnNumber;
    }
}
