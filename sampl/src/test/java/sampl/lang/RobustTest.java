package sampl.lang;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Robust constraints through option robustform, solved with the stand-in solver, behind the
 * licence check as ModelRunner wires it.
 */
class RobustTest {
    /**
     * max x + y, 0 <= x, y <= 10, a*x + b*y <= 8 with a in [1,3], b in [0,2] (means 2 and 1,
     * deviations 1 and 1). Nominal: 2x + y <= 8, so y = 8. Soyster: 3x + 2y <= 8, so y = 4.
     */
    static final String MODEL = "var x >= 0 <= 10; var y >= 0 <= 10;\n"
        + "random param a dist uniform(1, 3); random param b dist uniform(0, 2);\n"
        + "maximize o: x + y;\n"
        + "s.t. c suffix robustness 0.5: a*x + b*y <= 8;\n";

    /**
     * A fresh directory for each test, which also receives btn.nl.
     */
    @TempDir
    Path dir;

    private String run(String model) throws Exception {
        // SolveTest.SOLVER goes before the shared model and the test's own statements.
        return ModelRunner.run(SolveTest.SOLVER + MODEL + model, dir.toFile());
    }

    @Test
    void nominalProblemWithoutRobustform() throws Exception {
        // Nominal optimum: x = 0, y = 8, so o = 8.
        assertTrue(run("solve;\ndisplay o, y;\n").endsWith("o = 8\ny = 8\n"));
    }

    @Test
    void soysterAndRestore() throws Exception {
        // With Soyster, expand shows each random parameter as its interval; the worst case 3x + 2y
        // <= 8 gives o = y = 4.
        String out = run("option robustform Soyster;\nsolve;\ndisplay o, y;\nexpand c;\n");
        assertTrue(out.endsWith("o = 4\ny = 4\ns.t. c:\n\tsymmetric(1, 3)*x + symmetric(0, 2)*y <= 8;\n"),
            out);
        // the nominal 2z joins the linear z: 3z + |z| <= 8
        assertTrue(ModelRunner.run(SolveTest.SOLVER + "var z >= 0 <= 10; random param a dist uniform(1, 3);\n"
            + "maximize oz: z; s.t. e suffix robustness 1: a*z + z <= 8;\n"
            + "option robustform Soyster;\nsolve;\ndisplay z;\n", dir.toFile()).endsWith("z = 2\n"));
    }

    @Test
    void scaledRandomCoefficient() throws Exception {
        // 2*a*z <= 8 is 4z <= 8 nominally and 6z <= 8 with Soyster
        assertTrue(ModelRunner.run(SolveTest.SOLVER + "var z >= 0 <= 10; random param a dist uniform(1, 3);\n"
            + "maximize oz: z; s.t. e suffix robustness 1: 2*a*z <= 8;\nsolve;\ndisplay z;\n"
            + "option robustform Soyster;\nsolve;\ndisplay z;\n", dir.toFile())
            .matches("(?s).*\nz = 2\n.*\nz = 1\\.33333333333333\n"));
    }

    @Test
    void bertsimasSimWithRobustnessFromLet() throws Exception {
        // Gamma 0.5: 2x + y + min over z of (0.5z + (|x| - z)+ + (|y| - z)+) <= 8 gives y = 16/3.
        // Gamma 1: 2x + y + max(|x|, |y|) <= 8 gives o = 4.
        String out = run("option robustform Bertsimas_Sim;\nsolve;\ndisplay o;\n"
            + "let c.robustness := 1;\nsolve;\ndisplay o, c.robustness;\n");
        // 16/3 may print with a varying number of trailing digits, hence the \d*.
        assertTrue(out.matches("(?s).*o = 5\\.3333333333333\\d*\n.*o = 4\nc.robustness = 1\n"), out);
    }

    @Test
    void bertsimasSimOnARangeUsesTheConstraintsGamma() throws Exception {
        // 2 <= a*x + y <= 8 with y = 1: Gamma 1 covers the one term, 2x + 1 + x <= 8
        assertTrue(ModelRunner.run(SolveTest.SOLVER + "var x >= 0 <= 10; var y >= 0 <= 1;\n"
            + "random param a dist uniform(1, 3); maximize o: x + y;\n"
            + "s.t. c suffix robustness 1: 2 <= a*x + y <= 8;\noption robustform Bertsimas_Sim;\n"
            + "solve;\ndisplay x;\n", dir.toFile()).endsWith("x = 2.33333333333333\n"));
    }

    @Test
    void benTalNemirovskiWritesTheConeConstraint() throws Exception {
        // c becomes 2x + y + u = 8 with (1x)^2 + (1y)^2 - (u/0.5)^2 <= 0, u >= 0 a new column
        run("option robustform BenTal_Nemirovski;\nwrite gbtn;\n");
        String nl = new String(Files.readAllBytes(dir.resolve("btn.nl")));
        // 3 variables (x, y and the new u); the cone and c are the 2 constraints, one of them an
        // equality.
        assertTrue(nl.contains("\n 3 2 1 0 1\t# vars, constraints, objectives, ranges, eqns\n 1 0\t"), nl);
        // The cone term -(u/0.5)^2, written as the negated square of 2 times variable 2.
        assertTrue(nl.contains("\no16\no5\no2\nn2\nv2\nn2\n"), nl);
        // Constraint 0, the cone, is <= 0 and constraint 1, c, equals 8; x and y keep [0, 10] and
        // u has lower bound 0.
        assertTrue(nl.contains("\nr\n1 0\n4 8\nb\n0 0 10\n0 0 10\n2 0\n"), nl);
        // c's linear part: coefficients 2, 1 and 1 on x, y and u.
        assertTrue(nl.contains("\nJ1 3\n0 2\n1 1\n2 1\n"), nl);
    }

    @Test
    void unknownRobustformIsAnError() throws Exception {
        // The unknown name is reported when solve runs.
        assertTrue(run("option robustform Other;\nsolve;\n").contains("Unknown RobustForm 'Other'"));
    }
}
