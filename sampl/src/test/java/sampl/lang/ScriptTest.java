/*
 * Runs short scripts through ModelRunner.run and compares the whole printed output, so each
 * expected string fixes both the text and the order of every message. Some tests pass a directory
 * that file names in the script resolve against: a temp directory for model, commands and shell,
 * or a fixed path that option ampl_include echoes back. Errors appear inline in the output as
 * model:line: Error lines rather than as exceptions.
 */
package sampl.lang;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** S4: script control, options, reset, problems, includes, shell, expand, xref and fix. */
class ScriptTest {
    @Test
    void scriptStatements(@TempDir File dir) throws Exception {
        // inc.mod sets k to 5 before the loops run, so c1 later expands with 5 on its right side
        // and xref reports c1 as the one entity using k.
        Files.writeString(new File(dir, "inc.mod").toPath(), "param k := 5;\n");
        // cmd.run appends y with >> after the script has truncated out.txt with > and written x,
        // so cat prints x and then y.
        Files.writeString(new File(dir, "cmd.run").toPath(), "printf \"%s\\n\", \"y\" >> out.txt;\n");
        // The for loop skips j = 2 and breaks at 4, printing only 1 and 3. The three repeat forms
        // take s from 0 up to 3, then up to k = 5, then down by 2 through 3 and 1 to -1.
        String out = ModelRunner.run(
            "model inc.mod;\n"
            + "for {j in 1..4} { if j == 2 then continue; if j > 3 then break; print 'j', j; }\n"
            + "param s default 0;\n"
            + "repeat { let s := s + 1; if s >= 3 then break; } display s;\n"
            + "repeat while s < k { let s := s + 1; }; display s;\n"
            + "repeat { let s := s - 2; } until s < 0; display s;\n"
            + "var y {1..2} >= 1 <= 4; var x >= 0 := 2;\n"
            + "maximize obj: 3 * x + sum {j in 1..2} y[j]; s.t. c1: x + y[1] <= k;\n"
            + "fix y; display y; fix {j in 1..2: j > 1} y[j] := 3; display y;\n"
            + "expand y, c1; xref k;\n"
            + "problem P: x, obj; problem P; problem; expand; problem Initial;\n"
            + "printf \"%s\\n\", \"x\" > out.txt; commands cmd.run; shell 'cat out.txt';\n", dir);
        // After fix y, both items stay at their lower bound 1. The filtered fix sets only y[2] to
        // 3. The problem P line lists x and obj, and its expand shows only the objective.
        assertEquals("j 1\nj 3\ns = 3\ns = 5\ns = -1\n"
            + "y [*] :=\n1  1\n2  1\n;\ny [*] :=\n1  1\n2  3\n;\n"
            + "var y[1] >= 1 <= 4;\nvar y[2] >= 1 <= 4;\ns.t. c1:\n\ty[1] + x <= 5;\n"
            + "# 1 entity depends on k:\nc1\n\n"
            + "problem P;\nmaximize obj:\n\ty[1] + 3*x + y[2];\n\n"
            + "x\ny\n", out);
    }

    @Test
    void optionDefaultsAndEnvironment() throws Exception {
        String out = ModelRunner.run(
            "option solver, relax_integrality, prompt1; option ampl_include;\n"
            + "option solver_msg 0, foo 'a b'; option solver_msg, foo; option HOME;\n"
            + "option nl_permute 'x';\n", new File("/some/dir"));
        assertEquals("option solver lpsolve;\noption relax_integrality 0;\noption prompt1 'sampl: ';\n"
            + "option ampl_include '/some/dir';\n"
            + "option solver_msg 0;\noption foo 'a b';\noption HOME "
            + SAMPL.formatKey(System.getenv("HOME")) + ";\n"
            + "model:3: Error: Non-numeric value for option nl_permute: x\n", out);
        // A bare option lists every option, including the multi-line solve_result_table with its
        // escaped line ends.
        assertTrue(ModelRunner.run("option;").contains(
            "option solve_result_table '\\\n0\tsolved\\\n100\tsolved?\\\n"), "option lists all");
    }

    @Test
    void resetClearsEntitiesAndOptions() throws Exception {
        // reset drops p, S and the solver setting, so p can be declared again, solver prints its
        // default, and S is undeclared.
        String out = ModelRunner.run(
            "param p := 1; set S := {1}; option solver foo;\n"
            + "reset; param p := 2; option solver; display p; display S;\n");
        assertEquals("option solver lpsolve;\np = 2\nmodel:2: Error: 'S' is not declared\n", out);
    }

    @Test
    void letOnAnIndexSetDropsTheKeysThatLeftIt() throws Exception {
        // Before the let, key 1 is live, printing 2 5 5 1 0. After n becomes 1 and S becomes {2},
        // q keeps only key 1. w, x, T, o and k are rebuilt for key 2, with w back at its default 5
        // and x at 1.
        assertEquals("2 5 5 1 0\nq [*] :=\n1  1\n;\nw [*] :=\n2  5\n;\nx [*] :=\n2  1\n;\n"
            + "set T[2] := 3;\n"
            + "minimize o[2]:\n\tx[2];\n\ns.t. k[2]:\n\tx[2] <= 5;\n\n", ModelRunner.run(
            "param n := 2; param q {i in 1..n} := i; set S := {1}; param w {S} default 5;\n"
            + "var x {S} := 1; s.t. k {i in S}: x[i] <= w[i]; set T {i in S} := {i + 1};\n"
            + "minimize o {i in S}: x[i]; print q[2], w[1], k[1].ub, card(T[1]), o[1];\n"
            + "let n := 1; let S := {2}; display q, w, x, T; expand;\n"));
    }

    @Test
    void letOnAnItemReachesWhatUsesItBySubscript() throws Exception {
        // q uses c[1] by subscript, giving 3 * 2 = 6 before and 1 * 2 = 2 after the let, and the
        // objective coefficient 1 expands as plain x.
        assertEquals("q = 6\nminimize o:\n\tx;\nq = 2\n", ModelRunner.run("param c {1..2} := 3;\n"
            + "param q := c[1] * 2; var x; minimize o: c[1] * x;\n"
            + "display q; let c[1] := 1; expand o; display q;\n"));
    }
}
