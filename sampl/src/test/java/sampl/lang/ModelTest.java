/*
 * End-to-end checks of model statements through ModelRunner, each comparing the exact printed
 * text. They cover data from data sections and files, display and printf formatting, set
 * operations and their member order, how expand and display print expressions and suffixes, and
 * the messages of failed checks.
 */
package sampl.lang;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** S3: models with data, display, print, printf, let and check; the rules they rest on. */
class ModelTest {
    @Test
    void modelWithDataSectionAndDataFile(@TempDir File dir) throws Exception {
        // m.dat holds a table that reads J together with w and v, a transposed table for t, and u
        // with a default of 9 and a dot for a missing entry.
        Files.writeString(new File(dir, "m.dat").toPath(),
            "param: J: w v :=\n 1 2 3\n 2 4 5 ;\nparam t (tr): a b :=\n 1 1 3\n 2 2 4 ;\n"
            + "param u default 9 := 1 . 2 7;\n");
        String out = ModelRunner.run(
            "set S; param n integer > 0; set R := 1..n;\n"
            + "param c {S} >= 0 default 1; param d {i in R} := i * 2;\n"
            + "set J; param w {J}; param v {J}; param t {{'a','b'}, J}; param u {J};\n"
            + "var x {S} >= 0;\n"
            + "minimize cost: sum {s in S} c[s] * x[s];\n"
            + "s.t. lim {s in S}: x[s] <= 10;\n"
            + "data;\nset S := a b c;\nparam n := 3;\nparam c := a 2 b 5;\n"
            + "data m.dat;\nmodel;\n"
            + "display S, n, c;\n"
            + "print card(S), sum {i in R} d[i], sum {j in J} w[j] * v[j];\n"
            + "printf \"%d items, total %.2f\\n\", card(S), sum {s in S} c[s];\n"
            + "let c['a'] := 7;\n"
            + "display c['a'], t, u;\n"
            + "expand cost;\n", dir);
        // c['c'] takes the default 1; the sum of d over 1..3 is 2+4+6 = 12; the sum of w times v
        // is 2*3 + 4*5 = 26; the sum of c before let is 2+5+1 = 8. After let, expand shows 7*x[a].
        assertEquals("set S := a b c;\nn = 3\nc [*] :=\na  2\nb  5\nc  1\n;\n"
            + "3 12 26\n3 items, total 8.00\nc['a'] = 7\n"
            + "t :=\na 1  1\nb 1  3\na 2  2\nb 2  4\n;\n"
            + "u [*] :=\n1  9\n2  7\n;\n"
            + "minimize cost:\n\t7*x[a] + 5*x[b] + x[c];\n", out);
    }

    @Test
    void displayFormats() throws Exception {
        String out = ModelRunner.run(
            "set A := {'a', 'b c', '12'}; set B {i in 1..2} := {i, i + 0.5};\n"
            + "param p {i in 1..2, A} := i / 4; param s symbolic := 'it''s';\n"
            + "var x {1..2} >= 1e-3 := 2;\n"
            + "display A, B, s, 1/3, 1e20, x.lb, {i in 1..2} p[i, 'a'];\n");
        // Symbolic members are quoted only when needed, so '12' keeps its quotes, 'b c' is quoted
        // and a is not; s shows its quote doubled; 1e20 prints as 1.0E20.
        assertEquals("set A := a 'b c' '12';\nset B[1] := 1 1.5;\nset B[2] := 2 2.5;\n"
            + "s = 'it''s'\n1 / 3 = 0.3333333333333333\n1.0E20 = 1.0E20\n"
            + "x.lb [*] :=\n1  0.001\n2  0.001\n;\n"
            + "p[i, 'a'] [*] :=\n1  0.25\n2  0.5\n;\n", out);
    }

    @Test
    void printfConversions() throws Exception {
        String out = ModelRunner.run(
            "printf \"%d|%5.1f|%-4s|%g|%g|%e|%x|%%|%s|%q\\n\", 3.7, 2.25, 'ab', 0.0001, 1234567,"
            + " 12.5, 255, 1.5, 'a';\n"
            + "printf \"[%8.3g][%08.2f][%+d][%G][%.0g][%#g][%.1f]\\n\", 3.14159, -3.5, 4, 1e-7, 123, 1, 0.05;\n"
            + "printf \"%d,\", 1, 2, 3; print;\n"
            + "printf {i in 1..2}: \"%d-%s\\t\", i, i & 'x'; print;\n"
            + "printf \"%d %d\", 1;\nvar x {i in 1..2} := i; param q {1..2} default 'a'; print x, q;\n");
        assertEquals("3|  2.2|ab  |0.0001|1.23457e+06|1.250000e+01|ff|%|1.5|'a'\n"
            + "[    3.14][-0003.50][+4][1E-07][1e+02][1.00000][0.1]\n"
            + "1,2,3,\n1-1x\t2-2x\t\nmodel:5: Error: printf: not enough arguments\n1 2 a a\n", out);
    }

    @Test
    void setOperationsKeepOrder() throws Exception {
        String out = ModelRunner.run(
            "set A := {'c', 'a', 'b'}; set B := {'b', 'd'};\n"
            + "display A union B, A diff B, B symdiff A, A cross (1..4 by 2), 10..1 by -4;\n"
            + "display card(2..2.5), 3 in 1..5 by 2, 4 in 1..5 by 2, union {i in 1..2} {i, -i};\n"
            + "display setof {k in A} (k & k); display {i in 1..3, j in 1..3: i < j};\n");
        // Results keep first-seen order: the union adds d after A's members, symdiff lists B's
        // part first, and 10..1 by -4 gives 10 6 2. card(2..2.5) is 1, and 4 is not in 1..5 by 2.
        assertEquals("set A union B := c a b d;\nset A diff B := c a;\nset B symdiff A := d c a;\n"
            + "set A cross (1 .. 4 by 2) := (c,1) (c,3) (a,1) (a,3) (b,1) (b,3);\n"
            + "set 10 .. 1 by -4 := 10 6 2;\n"
            + "card(2 .. 2.5) = 1\n3 in 1 .. 5 by 2 = 1\n4 in 1 .. 5 by 2 = 0\n"
            + "set union{i in 1 .. 2} {i, -i} := 1 -1 2 -2;\n"
            + "set setof{k in A} (k & k) := cc aa bb;\n"
            + "set {i in 1 .. 3, j in 1 .. 3: i < j} := (1,2) (1,3) (2,3);\n", out);
    }

    @Test
    void expressionsAndSuffixesOfVariables() throws Exception {
        String out = ModelRunner.run(
            "var x >= 0 := 3; var y {1..2} <= 4; minimize o: x;\n"
            + "s.t. e: x mod 2 + (x less 1) + 2 ^ x + x ^ y[1] + 3 * x ^ 2 >= 5 - y[2];\n"
            + "expand e; let {i in 1..2} y[i].sstatus := 'low';\n"
            + "display x.sstatus, y.sstatus, x.status, e.slack, o.exitcode, o.message, Initial.result;\n"
            + "let x.sstatus := 'foo';\n");
        assertEquals("s.t. e:\n\tx mod 2 + x less 1 + 2^x + x^y[1] + 3*x^2 + y[2] >= 5;\n"
            + "x.sstatus = none\ny.sstatus [*] :=\n1  low\n2  low\n;\nx.status = none\n"
            + "e.slack = Infinity\no.exitcode = -1\no.message = '?'\nInitial.result = '?'\n"
            + "model:5: Error: Invalid sstatus foo\n", out);
    }

    @Test
    void sumsInsideOperatorsIntegerDivisionAndSuffixesOfItems() throws Exception {
        String out = ModelRunner.run(
            "var x; var y {1..2} <= 4; minimize o: x;\n"
            + "s.t. e: x * (y[1] - (x + 1)) + -(y[2] + x) * x + x div 2\n"
            + "  + x * sum {i in 1..2} (y[i] + 1) >= 1;\n"
            + "expand e; let e.sstatus := 'bas'; let o.sstatus := 'low';\n"
            + "display e.sstatus, o.sstatus, y[2].ub;\n");
        // The sum over y is expanded in place to y[1] + y[2] + 2, and the negated sum is
        // parenthesized.
        assertEquals("s.t. e:\n\tx*(y[1] - (x + 1)) + (-(y[2] + x))*x + x div 2 + x*(y[1] + y[2] + 2) >= 1;\n"
            + "e.sstatus = bas\no.sstatus = low\ny[2].ub = 4\n", out);
    }

    @Test
    void aConditionalOrASumScalesAVariableAndAnIndexGivesItsValue() throws Exception {
        // With p = 2 the conditional gives 3, and y / (2 + 2) becomes 0.25*y.
        assertEquals("minimize o:\n\t3*x + 0.25*y;\nz[2] = 2\n", ModelRunner.run("param p := 2; var x; var y;\n"
            + "minimize o: (if p > 1 then 3 else 1) * x + y / sum {i in 1..2} p;\nexpand o;\n"
            + "var z {i in 1..2} := i; display z[2];\n"));
    }

    @Test
    void failedChecksGiveTheirMessage() throws Exception {
        String out = ModelRunner.run(
            "set A := {'a', 'b'}; param p {1..3} >= 0 < 5; param q symbolic in A;\n"
            + "param r integer; param b binary; param z != 0; param m {1..2};\n"
            + "set T within A; param n := 2; check {i in 1..2}: n > i;\n"
            + "data;\nparam p := 1 1 2 -2; param q := zz; param r := 2.5; param b := 0.5;\n"
            + "param z := 0; param m := 3 1; set T := a c;\nmodel;\n"
            + "display p; display q; display r; display b; display z; display m;\n"
            + "display T; check; let p[2] := 5; print p[1];\n");
        // display p starts its table, then stops at p[2] = -2. Each later display reports its own
        // failed check, and m's data for subscript 3 is invalid. T fails on c, the check fails
        // when i = 2, and let p[2] := 5 fails the < 5 check when p is used.
        assertEquals("p [*] :=\nmodel:8: Error: Failed check: param p[2] = -2 is not >= 0\n"
            + "model:8: Error: Failed check: param q = zz is not in A\n"
            + "model:8: Error: Failed check: param r = 2.5 is not integer\n"
            + "model:8: Error: Failed check: param b = 0.5 is not binary\n"
            + "model:8: Error: Failed check: param z = 0 is not != 0\n"
            + "m [*] :=\nmodel:8: Error: Invalid subscript m[3]\n"
            + "model:9: Error: Error in set T: element c is not in A\n"
            + "model:9: Error: check failed: n > i\n"
            + "model:9: Error: Failed check: param p[2] = 5 is not < 5\n", out);
    }

    @Test
    void dataForADeclarationInErrorIsSkipped() throws Exception {
        // Both declarations that use the undeclared c are reported; their data statements are then
        // skipped without further errors, and the model goes on to print ok.
        assertEquals("model:1: Error: 'c' is not declared\nmodel:1: Error: 'c' is not declared\nok\n",
            ModelRunner.run("set S; param p {S} := c; param b := c;\ndata;\nparam: S: p := 1 2;\n"
                + "param b := 3;\nmodel;\nprint 'ok';\n"));
    }
}
