package sampl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 
 * Class to represent a specific source of a model or a data.
 * (file, string, etc.).
 */

public final class Source
{
    /**
     * Constructs a Source object given its name and a reader
     * (which can be created from all sorts of inputs: a string, a file, etc.)
     * 
     * @param name source name
     * @param reader reader for source stream
     */
    
    public Source(String name, Reader reader)
    {
        this.name = name;
        this.reader = reader;
        lineStarts.add(0);
    }

    /**
     * Static method to create a source from a string.
     * 
     * @param name name of the source
     * @param input input string
     */
    
    public static Source newStringSource(String name, String input)
    {
        return new Source(name, new StringReader(input));
    }

    /**
     * Static method to create a source from a file.
     * 
     * @param filename file name
     * @throws IOException problem opening file
     */
    
    public static Source newFileSource(String filename) throws IOException
    {
        // InputStreamReader here decodes with the platform default charset.
        return new Source(filename, new InputStreamReader(
            new FileInputStream(filename)));
    }
    
    /**
     * Returns source name.
     * 
     * @return source name
     */
    
    public String getName()
    {
        return name;
    }
    
    /**
     * Returns source reader.
     * 
     * @return source reader
     */
    
    public Reader getReader()
    {
        return reader;
    }
    
    /**
     * Returns line number for the specified offset.
     * Line/column numbering starts from 1.
     * 
     * @param offset offset starting from the beginning of the source 
     * @return line number of the position identified by the given offset 
     */
    
    public int getLineNumber(int offset)
    {
        int lineNumber = Collections.binarySearch(lineStarts, offset);
        return lineNumber >= 0 ? lineNumber + 1 : -lineNumber - 1;
    }

    /**
     * Returns column number for the specified offset.
     * Line/column numbering starts from 1.
     * 
     * @param offset offset starting from the beginning of the source
     * @param lineNumber previously retrieved line number
     * @return column number (within a line)
     */
    
    public int getColumnNumber(int offset, int lineNumber)
    {
        // lineNumber is 1-based, hence the - 1. Offset 12 on a line starting at 10 gives column 3.
        return offset - lineStarts.get(lineNumber - 1) + 1;
    }
    
    /**
     * Declares the end of a line. 
     * 
     * @param length total length of the line (number of UTF-16 code units)
     */
    
    public void endLine(int length)
    {
        if (length < 0)
            throw new IllegalArgumentException("Negative line length");
        // Each start is the previous one plus length, so starts stay ascending as binarySearch
        // requires. A zero length repeats a start, and the search may then match either copy.
        lineStarts.add(lineStarts.get(lineStarts.size() - 1) + length);
    }
    
    private String name;
    private Reader reader;
    
    /** Offsets of beginnings of source's lines */
    private List<Integer> lineStarts = new ArrayList<Integer>();
}
