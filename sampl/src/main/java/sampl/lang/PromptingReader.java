/*
 * Adapts a line source to a Reader. Subclasses supply readLine, setPrompt and doClose; read hands
 * out each line with a newline appended and fetches the next line only once the current one is
 * used up. One subclass reads through a jline console; the other reads raw bytes from a stream and
 * writes the prompt itself when interactive. close sets line to null and position to -1, which
 * read tells apart from plain end of input.
 */
package sampl.lang;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;

import jline.ConsoleReader;
import jline.CursorBuffer;

public abstract class PromptingReader
    extends Reader
    implements PromptHandler
{
    /**
     * Starting with an empty line at position 0 makes the first read fetch a line. Null means end
     * of input or closed, and position -1 marks closed.
     */
    private String line = ""; // empty line
    private int position;

    private static final class ConsolePromptingReader
        extends PromptingReader
    {
        private ConsoleReader consoleReader;

        ConsolePromptingReader(InputStream in, Writer out)
            throws IOException
        {
            consoleReader = new ConsoleReader(in, out);
        }

        @Override
        public void setPrompt(String prompt)
        {
            consoleReader.setDefaultPrompt(prompt);
        }

        @Override
        void doClose()
            throws IOException
        {
            consoleReader.getInput().close();
        }

        @Override
        String readLine()
            throws IOException
        {
            // When jline returns null but text was typed before end of input, that partial line is
            // returned, the buffer cleared and the prompt removed. Only an empty buffer yields
            // null.
            String line = consoleReader.readLine();
            if (line != null)
            {
                return line;
            }
            else
            {
                CursorBuffer buffer = consoleReader.getCursorBuffer();
                if (buffer.length() == 0)
                    return null;
                line = buffer.toString();
                buffer.clearBuffer();
                consoleReader.setDefaultPrompt(null);
                return line;
            }
        }
    }

    private static final class StreamPromptingReader
        extends PromptingReader
    {
        private String prompt;
        // The bytes of the line, decoded in the default charset once it is complete; bytes are
        // read one at a time so that nothing past the line is taken from the stream.
        private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        private InputStream in;
        private Writer out;
        private boolean interactive;

        StreamPromptingReader(InputStream in, Writer out, boolean interactive)
        {
            this.in = in;
            this.out = out;
            this.interactive = interactive;
        }

        @Override
        public void setPrompt(String prompt)
        {
            if (interactive)
                this.prompt = prompt;
        }

        @Override
        void doClose()
            throws IOException
        {
            in.close();
        }

        @Override
        String readLine()
            throws IOException
        {
            if (prompt != null)
            {
                out.write(prompt);
                out.flush();
            }
            buffer.reset();
            while (true)
            {
                int c = in.read();
                switch (c)
                {
                // At end of input the prompt is cleared so it is not written again, and a partial
                // line without a newline is still returned. Only an empty one means end. A '\r'
                // stays part of the line.
                case -1:
                    prompt = null;
                    return buffer.size() != 0 ? buffer.toString() : null;
                case '\n':
                    return buffer.toString();
                default:
                    buffer.write(c);
                }
            }
        }
    }

    abstract void doClose()
        throws IOException;

    abstract String readLine()
        throws IOException;

    static PromptingReader newConsoleReader(InputStream in, Writer out)
        throws IOException
    {
        return new ConsolePromptingReader(in, out);
    }

    static PromptingReader newStreamReader(InputStream in, Writer out, boolean interactive)
        throws IOException
    {
        return new StreamPromptingReader(in, out, interactive);
    }

    final boolean isEOF()
    {
        if (line == null)
            return true;
        else
            return false;
    }

    @Override
    public final void close()
        throws IOException
    {
        line = null;
        position = -1;
        doClose();
    }

    @Override
    public final int read(char[] cbuf, int off, int len)
        throws IOException
    {
        if (line == null)
        {
            if (position == -1)
            {
                throw new IOException("Trying to read from a closed stream.");
            }
            else
            {
                return -1;
            }
        }

        // A fully consumed line triggers the next readLine. The appended '\n' restores the
        // terminator that readLine strips, and end of input sets line to null so later reads
        // return -1.
        if (position == line.length())
        {
            line = readLine();
            if (line == null)
                return -1;
            line += '\n';
            position = 0;
        }

        if (len < 0)
        {
            throw new IndexOutOfBoundsException();
        }

        // At most the rest of the current line is copied, so one call never spans two lines. For
        // example, a 10-character line plus its newline, read with len 4, returns 4, 4 and 3.
        int count = Math.min(line.length() - position, len);
        int end = position + count;
        while (position < end)
        {
            cbuf[off] = line.charAt(position);
            position++;
            off++;
        }

        return count;
    }
}
