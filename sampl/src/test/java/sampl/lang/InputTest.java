/*
 * Checks read statements that take values from a file and from standard input. Also checks that
 * streamed input is parsed and run statement by statement, with and without prompts.
 */
package sampl.lang;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** S9 read and S11 interactive input. */
class InputTest {
    @Test
    void readGoesOnWhereItStopped(@TempDir File dir) throws Exception {
        Files.writeString(new File(dir, "in.txt").toPath(), "3 'x y'\n 4.5 z\n 7\n");
        String out = ModelRunner.run(
            "param p; param q symbolic; param r {1..2} symbolic;\n"
            + "read p, q < in.txt; display p, q;\n"
            + "read {i in 1..2}: r[i] < in.txt; display r;\n"
            + "read p < in.txt; display p;\nread p < in.txt;\n", dir);
        assertEquals("p = 3\nq = 'x y'\nr [*] :=\n1  4.5\n2  z\n;\n"
            + "p = 7\nmodel:5: Error: read: unexpected end of input\n", out);
    }

    @Test
    void readFromStandardInput() throws Exception {
        InputStream saved = System.in;
        // System.in is replaced so that a read without a file takes 5 and 6; the finally block
        // restores it.
        System.setIn(new ByteArrayInputStream("5 6\n".getBytes()));
        try {
            assertEquals("p = 5\nq = 6\n", ModelRunner.run("param p; param q; read p, q; display p, q;"));
        } finally {
            System.setIn(saved);
        }
    }

    @Test
    void statementsRunAsTheyAreEntered() throws Exception {
        // The param statement spans two lines, which shows that input is collected until a
        // statement is complete.
        String input = "print 1;\noption prompt1 '> ';\nparam p\n:= 2; print p;\nprint q;\n";
        // With prompting, a prompt comes before each line read. After option prompt1 the prompt is
        // '> ', so the two-line param shows it twice before 2 is printed; the final newline comes
        // at end of input.
        assertEquals("sampl: 1\nsampl: > > 2\n> <input>:5: Error: 'q' is not declared\n> \n",
            ModelRunner.runInput(input, true));
        assertEquals("1\n2\n<input>:5: Error: 'q' is not declared\n\n", ModelRunner.runInput(input, false));
    }

    @Test
    void inputKeepsCharactersOfMoreThanOneByte() throws Exception {
        // Non-ASCII characters pass through the stream reader and come back unchanged in the
        // output.
        assertEquals("Zürich 5 €\n\n", ModelRunner.runInput("print 'Zürich', 5, '€';\n", false));
    }
}
