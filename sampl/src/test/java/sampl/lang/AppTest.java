/*
 * Calls App.main in the same JVM to check the help and version text. Also starts a separate JVM to
 * check that a model is not run when the licence variable is absent from its environment.
 */
package sampl.lang;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sampl.App;

/** S1 and S2: App's help, version and licence check. */
class AppTest {
    /**
     * Captures everything App.main writes to System.out; the finally block restores the stream.
     */
    private static String app(String... args) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream saved = System.out;
        System.setOut(new PrintStream(buffer, true));
        try {
            App.main(args);
        } finally {
            System.setOut(saved);
        }
        return buffer.toString();
    }

    @Test
    void helpAndVersion() throws Exception {
        String help = app("--help");
        assertTrue(help.startsWith("usage: sampl [options] [file [file] ...]"), help);
        assertTrue(help.contains("--no-codegen"), help);
        // The version must be three dotted numbers, then an optional suffix without spaces, then
        // trailing whitespace.
        assertTrue(app("-v").matches("SAMPL version \\d+\\.\\d+\\.\\d+\\S*\\s*"));
    }

    @Test
    void noLicenceTranslatesNothing(@TempDir File dir) throws Exception {
        Files.writeString(new File(dir, "model.mod").toPath(), "print 1 > out.txt;\n");
        // The child process uses the same java home and class path, with the temporary folder as
        // its working directory.
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), "sampl.App", "model.mod");
        // Removing this variable from the child's environment makes the licence missing; stderr is
        // merged into the output that is read.
        pb.directory(dir).redirectErrorStream(true).environment().remove("LICFORTMP");
        Process p = pb.start();
        String output = new String(p.getInputStream().readAllBytes());
        assertNotEquals(0, p.waitFor());
        assertTrue(output.contains("License not found"), output);
        // The model would have created out.txt, so its absence shows that nothing ran.
        assertFalse(new File(dir, "out.txt").exists());
    }
}
