/*
 * Exercises table declarations with read table and write table through ModelRunner. Each test's
 * temp directory serves both as the base directory and as the text that replaces DIR in table file
 * names. Input files are written with file before the run, and outputs are read back with read,
 * both relative to that directory. The expected text fixes the .tab layout: a header row of column
 * names, then one row per key. Symbolic values and keys with spaces are quoted.
 */
package sampl.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * read table and write table through the table-handler library (the stand-in from stubs/tablehandler,
 * found through the sampl.dir setting), behind the licence check as ModelRunner wires it.
 */
class TableTest {
    @TempDir
    Path dir;

    private String run(String model) throws Exception {
        // replace substitutes every DIR, so a model can name files in the temp directory without
        // knowing its path.
        return ModelRunner.run(model.replace("DIR", dir.toString()), dir.toFile());
    }

    private void file(String name, String text) throws Exception {
        Files.write(dir.resolve(name), text.getBytes());
    }

    @Test
    void readsIndexedParamsAndTheirSet() throws Exception {
        // The ITEM column fills the set ITEMS through <- [ITEM], and the quoted 'x y' is read as
        // one value.
        file("items.tab", "ITEM cost name\na 1.5 'x y'\nb 2 z\n");
        assertEquals("a 1.5 x y\nb 2 z\n", run("set ITEMS; param cost {ITEMS}; param name {ITEMS} symbolic;\n"
            + "table T IN 'DIR/items.tab': ITEMS <- [ITEM], cost, name;\n"
            + "read table T;\n"
            + "printf {i in ITEMS}: '%s %g %s\\n', i, cost[i], name[i];\n"));
    }

    @Test
    void writesParamsOverTheirSetWithNoKeySetAndIndexed() throws Exception {
        // V names its key column K, which is no declared set, yet still writes p over I. S is
        // indexed, so write table S writes s1.tab and s2.tab with equal contents.
        run("set I := {'a', 'b c'}; param p {i in I} := if i = 'a' then 2.25 else 20; param q {I} symbolic := '7';\n"
            + "table W OUT 'DIR/w.tab': [I], p, q;\n"
            + "table V OUT 'DIR/v.tab': [K], p;\n"
            + "table S {k in 1..2} OUT ('DIR/s' & k & '.tab'): [I], p;\n"
            + "write table W; write table V; write table S;\n");
        assertEquals("I p q\na 2.25 '7'\n'b c' 20 '7'\n", read("w.tab"));
        assertEquals("K p\na 2.25\n'b c' 20\n", read("v.tab"));
        assertEquals(read("s1.tab"), read("s2.tab"));
        assertEquals("", run("set I := {'a'}; set A dimen 2 := {(1, 'x'), (2, 'y')}; param r {I, A} := 1;\n"
            + "table R OUT 'DIR/r.tab': [I, A], r;\nwrite table R;\n"));
    }

    @Test
    void readsAKeyOfTwoSets() throws Exception {
        file("c.tab", "J I c\nx 1 10\ny 1 20\nx 2 30\n");
        assertEquals("1 x 10\n1 y 20\n2 x 30\n2 y 0\n", run("set I; set J; param c {I, J} default 0;\n"
            + "table C IN 'DIR/c.tab': [I, J] IN, c;\n"
            + "read table C;\n"
            + "printf {i in I, j in J}: '%g %s %g\\n', i, j, c[i, j];\n"));
        file("d.tab", "B A d\nx 1 10\ny 2 20\n");
        // ~ maps file columns A and B to the index names i and j, and column d to d[i, j], so d[1,
        // 'x'] gets 10 and d[2, 'y'] gets 20.
        assertEquals("10 20\n", run("param d {1..2, {'x', 'y'}};\n"
            + "table D IN 'DIR/d.tab': [i ~ A, j ~ B], d[i, j] ~ d;\nread table D;\n"
            + "printf '%g %g\\n', d[1, 'x'], d[2, 'y'];\n"));
    }

    @Test
    void refusedMissingAndTableDir() throws Exception {
        String model = "set I; param p {I};\n";
        // A .csv name finds no handler and a missing .tab file cannot be opened. A table with no
        // file name reads D.tab from option table_dir.
        assertTrue(run(model + "table R IN 'DIR/r.csv': [I] IN, p;\nread table R;\n")
            .contains("Error: No suitable table handler found"));
        assertTrue(run(model + "table M IN 'DIR/none.tab': [I] IN, p;\nread table M;\n")
            .contains("Error: Cannot open " + dir + File.separator + "none.tab"));
        file("D.tab", "I p\n3 4\n");
        assertEquals("3 4\n", run("option table_dir 'DIR';\n" + model
            + "table D IN: [I] IN, p;\nread table D;\nprintf {i in I}: '%g %g\\n', i, p[i];\n"));
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(dir.resolve(name)));
    }
}
