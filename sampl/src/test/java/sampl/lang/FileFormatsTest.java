/*
 * Covers three things: the text that NLReader dumps from .nl input, a round trip from a model's
 * write statement back through that dump, and Translator's private splitSMPS, called by
 * reflection.
 */
package sampl.lang;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sampl.DiagnosticException;
import sampl.Source;

/** S12 .nl dump and S13 .smps split, through the calls Translator.run makes for them. */
class FileFormatsTest {
    /**
     * Reads the text as a source named p.nl into a new SAMPL and returns the dump as a string.
     */
    private static String dumpNL(String text) throws Exception {
        SAMPL sampl = new SAMPL();
        StringWriter out = new StringWriter();
        NLReader reader = new NLReader();
        reader.read(sampl, Source.newStringSource("p.nl", text));
        reader.dump(out);
        return out.toString();
    }

    @Test
    void nlDumpWithRangesAndBounds() throws Exception {
        // The second header line gives 3 variables, 2 constraints, 1 objective, 1 range and 0
        // equations, matching x[0..2], c[0..1] and o[0] in the dump.
        String header = "g3 0 1 0\n 3 2 1 1 0\n 0 0\n 0 0\n 0 0 0\n 0 0 0 1\n 0 0 0 0 0\n 4 2\n 0 0\n"
            + " 0 0 0 0 0\n";
        // In the r section, "0 1 4" makes c[0] two-sided and "2 2" gives c[1] a lower bound of 2.
        // In the b section, x[0] gets 0 and 10, x[1] a lower bound of 1, and x[2] stays free.
        assertEquals("var x[0] >= 0 <= 10;\nvar x[1] >= 1;\nvar x[2];\n\n"
            + "minimize o[0]:\n\t3*x[0] + 2*x[2] + 1.5;\n\n"
            + "s.t. c[0]:\n\t1 <= x[0] + x[1] <= 4;\n\ns.t. c[1]:\n\tx[1] - x[2] >= 2;\n\n",
            dumpNL(header + "C0\nn0\nC1\nn0\nO0 0\nn1.5\nr\n0 1 4\n2 2\nb\n0 0 10\n2 1\n3\nk2\n1\n2\n"
                + "J0 2\n0 1\n1 1\nJ1 2\n1 1\n2 -1\nG0 2\n0 3\n2 2\n"));
        // The same header with a range code of 7 fails with a DiagnosticException.
        DiagnosticException e = assertThrows(DiagnosticException.class,
            () -> dumpNL(header + "r\n7 1\n"));
        assertEquals("Invalid range code 7", e.getMessage());
    }

    @Test
    void nlRoundTripKeepsNonlinearSumsTheObjectiveConstantAndSense(@TempDir File dir) throws Exception {
        // write gr produces r.nl in the folder, and that file is then read back through dumpNL.
        ModelRunner.run("var u >= 0; var k >= 0;\nmaximize a: u^2 + u*k - 2;\n"
            + "s.t. c: (u + 1)*k + k^2 - u/k <= 3;\nwrite gr;\n", dir);
        String out = dumpNL(Files.readString(new File(dir, "r.nl").toPath()));
        // Variables are numbered in declaration order, u as x[0] and k as x[1]; the maximize sense
        // and the constant -2 are kept.
        assertTrue(out.contains("maximize o[0]:\n\tx[0]^2 + x[0]*x[1] + -2;\n"), out);
        assertTrue(out.contains("\t(x[0] + 1)*x[1] + x[1]^2 + -x[0]/x[1] <= 3;\n"), out);
    }

    @Test
    void smpsSplitWithAMissingPart(@TempDir File dir) throws Exception {
        // splitSMPS is private and static, so it is reached by reflection and invoked with a null
        // receiver.
        Method split = Translator.class.getDeclaredMethod("splitSMPS", String.class);
        split.setAccessible(true);
        String smps = new File(dir, "m.smps").getPath();
        // The input has a TIME part and a core part but no stochastic part.
        Files.writeString(new File(smps).toPath(), "TIME m\nENDATA\nNAME m\nROWS\nENDATA\n");
        split.invoke(null, smps);
        assertEquals("TIME m\nENDATA\n", Files.readString(new File(dir, "m.tim").toPath()));
        assertEquals("NAME m\nROWS\nENDATA\n", Files.readString(new File(dir, "m.cor").toPath()));
        // The missing part still produces a .sto file, which is empty.
        assertEquals("", Files.readString(new File(dir, "m.sto").toPath()));
    }
}
