package sampl.codegen;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

import sampl.lang.ModelRunner;
import sampl.lang.Translator;

/** S14: the diagnostic options, wired as Translator wires them. */
class OptionsTest {
    private static final String MODEL = "param p := 2;\nprint p + q;\nprint p * 3;\n";

    /**
     * Each flag sets the Translator.Options field of the same name; compile stays off, so
     * ModelRunner uses the Interpreter or an EmptyASTConsumer.
     */
    private static String run(String text, boolean noSema, boolean noCodegen, boolean noExec,
            boolean dump) throws Exception {
        Translator.Options opt = new Translator.Options();
        opt.noSema = noSema;
        opt.noCodegen = noCodegen;
        opt.noExec = noExec;
        opt.dumpBytecode = dump;
        return ModelRunner.run(text, new File("."), opt);
    }

    @Test
    void eachOptionStopsWhereItSays() throws Exception {
        String error = "model:2: Error: 'q' is not declared\n";
        assertEquals(error + "6\n", run(MODEL, false, false, false, false));
        // Without sema the text is only parsed, so neither the error nor the 6 appears, yet a
        // syntax error is still reported.
        assertEquals("", run(MODEL, true, false, false, false));
        assertEquals("model:1: Error: Expected ';'\n", run("print 1 2;", true, false, false, false));
        // noCodegen and noExec each keep the semantic error but suppress the printed 6.
        assertEquals(error, run(MODEL, false, true, false, false));
        assertEquals(error, run(MODEL, false, false, true, false));
        // dumpBytecode together with noExec prints the generated classes as text without running
        // them.
        String dump = run(MODEL, false, false, true, true);
        assertTrue(dump.contains("class entities/p extends sampl/lang/Parameter"), dump);
        assertTrue(dump.contains("INVOKESTATIC sampl/lang/SAMPL.print (Ljava/io/PrintWriter;D)V"), dump);
        assertFalse(dump.contains("\n6\n"), dump);
    }

    @Test
    void noExecPassesOverParameterData() throws Exception {
        String data = "set S;\nparam p{S};\nparam q;\nvar x{S} >= 0;\n"
            + "data;\nset S := a b;\nparam p default 0 := a 1;\nparam q := 3;\n";
        // With noExec the data section is still read without any error; when the model is
        // executed, p['b'] takes the default 0.
        assertEquals("", run(data, false, false, true, false));
        assertEquals("1 0 3\n", run(data + "model;\nprint p['a'], p['b'], q;\n", false, false, false, false));
    }
}
