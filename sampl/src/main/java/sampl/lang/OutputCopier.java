/*
 * Copies a child process's standard output and error to this JVM's System.out and System.err on
 * its own thread. It polls both streams until the thread is interrupted, then drains each one to
 * end of stream.
 */
package sampl.lang;

import java.io.IOException;
import java.io.InputStream;

final class OutputCopier implements Runnable
{
    private Process process;

    OutputCopier(Process process)
    {
        this.process = process;
    }

    @Override
    public void run()
    {
        try
        {
            InputStream in = process.getInputStream();
            InputStream err = process.getErrorStream();
            byte[] buffer = new byte[4096];
            int n = 0;
            try
            {
                while (true)
                {
                    // Output is favoured: error is only read when no output bytes are ready.
                    // Between polls the loop sleeps 5 ms rather than blocking on either stream.
                    if (in.available() != 0)
                    {
                        n = in.read(buffer);
                        System.out.write(buffer, 0, n);
                    }
                    else
                    {
                        while (err.available() != 0)
                        {
                            n = err.read(buffer);
                            System.err.write(buffer, 0, n);
                        }
                        // Interrupting the thread ends polling here. If the interrupt arrives
                        // outside the sleep, the next sleep throws at once. The handler then reads
                        // each stream until it returns -1, so it blocks until the process closes
                        // them.
                        Thread.sleep(5);
                    }
                }
            }
            catch (InterruptedException e)
            {
                // drain whatever is left in both streams
                while ((n = in.read(buffer)) != -1)
                {
                    System.out.write(buffer, 0, n);
                }
                while ((n = err.read(buffer)) != -1)
                {
                    System.err.write(buffer, 0, n);
                }
            }
        }
        catch (IOException e)
        {
            System.out.println(e);
        }
    }
}
