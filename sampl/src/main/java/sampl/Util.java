package sampl;

/** Useful utility functions */

public final class Util
{
    /** Restrict instantiation */
    
    private Util()
    {
    }
    
    /** Newline string */
    
    public static final String NEWLINE =
        System.getProperty("line.separator");
    
    /**
     * Returns string representation of a number.
     * Differs from {@link java.lang.Double#toString(double)} in that
     * trailing zeros are suppressed (for example, prints <tt>42</tt>
     * instead of <tt>42.0</tt>).
     * 
     * @param d number
     * @return number formatted
     */
    
    public static String format(double d)
    {
        // Double.toString always gives "42.0" for whole numbers in plain notation; that case drops
        // ".0".
        String s = Double.toString(d);
        int length = s.length();
        if (s.charAt(length - 1) == '0')
        {
            if (s.charAt(length - 2) == '.')
                return s.substring(0, length - 2);
            double absValue = Math.abs(d);
            // Outside this range Double.toString uses E-notation, where a trailing 0 belongs to
            // the exponent, e.g. 1.0E-10, and must stay.
            if (absValue >= 1e-3 && absValue < 1e8)
                return s.substring(0, length - 1);
        }
        return s;
    }
    
    /**
     * Returns string representation of an object. Numbers of type
     * <code>Double</code> are formatted with {@link #format(double)}.
     * 
     * @param obj value as <code>Object</code>
     * @return value formatted
     */
    
    public static String format(Object obj)
    {
        // Other types use toString(); a null obj throws NullPointerException.
        if (obj instanceof Double)
            return Util.format(((Double)obj).doubleValue());
        else
            return obj.toString();
    }
    
    /**
     * Surrounds string with quotes, doubling quotes inside it.
     * 
     * @param str string to quote
     * @return quoted string
     */
    
    public static String quote(String str)
    {
        // A single quote is doubled and a newline gets a backslash before it: it's becomes
        // 'it''s'.
        final char QUOTE = '\'';
        int length = str.length();
        StringBuilder sb = new StringBuilder(length + 2);
        sb.append(QUOTE);
        for (int i = 0; i < length; ++i)
        {
            char c = str.charAt(i);
            if (c == QUOTE)
                sb.append(QUOTE);
            else if (c == '\n') // escaping of end-of-string
                sb.append('\\');
            sb.append(c);
        }
        sb.append(QUOTE);
        return sb.toString();
    }
    
    /**
     * Removes quotes of string literal.
     * 
     * @param str string literal
     * @return string without quotes
     */
    
    public static String unquote(String str)
    {
        final String MESSAGE = "Argument is not a valid AMPL string";
        int length = str.length();
        if (length < 2)
            throw new IllegalArgumentException(MESSAGE);
        char quote = str.charAt(0);
        // Either quote character may delimit, but both ends must match.
        if ((quote != '\'' && quote != '"') || str.charAt(length - 1) != quote)
            throw new IllegalArgumentException(MESSAGE);
        StringBuilder sb = new StringBuilder(length - 2);
        for (int i = 1; i < length - 1; ++i)
        {
            // Newline (escaping). This character sequence might be inserted
            // in a case of string literal defined on several lines. 
            if (str.charAt(i) == quote ||
                str.charAt(i) == '\\' && str.charAt(i + 1) == '\n')
                ++i;
            // After a doubled quote or backslash-newline the first character is skipped and the
            // second kept, so 'it''s' becomes it's. i + 1 stays in range since i < length - 1.
            sb.append(str.charAt(i));
        }
        return sb.toString();
    }
    
    /**
     * Decided once at class load.
     */
    private static final boolean replaceLineSep =
        !NEWLINE.equals("\n");
    
    /**
     * Converts string with newlines (\n) to string with system newlines.
     * 
     * @param s string to convert
     * @return converted string
     */
    
    public static String toSystemNewlines(String s)
    {
        // Where the separator is "\r\n", "a\nb" becomes "a\r\nb".
        return replaceLineSep ? s.replace("\n", NEWLINE) : s;
    }
    
    /**
     * Integer division
     * 
     * @param x devident
     * @param y divisor
     * @return value rounded to integer toward zero
     */
    
    public static double intdiv(double x, double y)
    {
        x /= y;
        // Truncates toward zero: 7 / 2 gives 3 and -7 / 2 gives -3. y = 0 yields an infinity, or
        // NaN when x is also 0.
        return x >= 0 ? Math.floor(x) : Math.ceil(x);
    }
}
