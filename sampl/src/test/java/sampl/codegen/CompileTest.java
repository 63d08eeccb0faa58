/*
 * Checks compile mode, where ModelRunner writes class files to a temporary folder that the test
 * then loads and runs. Also checks, through the interpreter, that a set literal with 99 members
 * keeps every member.
 */
package sampl.codegen;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sampl.lang.ModelRunner;
import sampl.lang.Translator;

/** S10: -c writes the block and entity classes; their main runs the model through SAMPL.execute. */
class CompileTest {
    @Test
    void compiledModelRuns(@TempDir File dir) throws Exception {
        Translator.Options opt = new Translator.Options();
        opt.compile = true;
        // Compiling prints nothing, because the statements run only later through the compiled
        // main.
        assertEquals("", ModelRunner.run(
            "set S; param c {S} default 1; param n := card(S);\n"
            + "data;\nset S := a b;\nparam c := a 2;\nmodel;\n"
            + "display n; for {s in S} printf \"%s=%g\\n\", s, c[s];\n"
            + "check: n > 5; check; print 'not reached';\n", dir, opt));
        // Parameter c gets its own class under entities.
        assertTrue(new File(dir, "entities/c.class").exists());
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream saved = System.out;
        // System.out is redirected so the compiled model's output can be compared; the finally
        // block restores it even if invoke throws.
        System.setOut(new PrintStream(buffer, true));
        try (URLClassLoader loader = new URLClassLoader(new URL[] {dir.toURI().toURL()},
                getClass().getClassLoader())) {
            // The cast to Object passes the empty array as main's single argument rather than
            // spreading it as varargs.
            loader.loadClass("model").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        } finally {
            System.setOut(saved);
        }
        // S has two members, so n = 2; c['b'] falls back to default 1; the failed check stops the
        // run before print.
        assertEquals("n = 2\na=2\nb=1\ncheck failed: n > 5\n", buffer.toString());
    }

    @Test
    void setLiteralOfManyMembers() throws Exception {
        StringBuilder members = new StringBuilder("1");
        // Builds the member list 1, 2, ..., 99.
        for (int i = 2; i <= 99; i++)
            members.append(", ").append(i);
        assertEquals("99\n", ModelRunner.run("set S := {" + members + "};\nprint card(S);\n"));
    }
}
