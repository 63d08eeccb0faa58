/*
 * Drives solve, write and solution through ModelRunner, with option solver naming a solver
 * executable under ../stubs. Each test gets a fresh temp directory that run passes as the base
 * directory, so written files and solution files land there and read fetches them back. Most
 * checks use endsWith, since the solver prints its own messages before the displayed values.
 */
package sampl.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * solve, write and solution behind the licence check as ModelRunner wires it, with the stand-in
 * solver of stubs/lpsolve (built before this module) set through option solver.
 */
class SolveTest {
    /**
     * getAbsolutePath resolves the relative path against the working directory of the test JVM, so
     * these tests expect to start from the module directory.
     */
    static final String SOLVER = "option solver '"
        + new File("../stubs/lpsolve/lpsolve").getAbsolutePath() + "';\n";

    /** max 3x + 2y, x + y <= 4, x + 3y <= 7, 0 <= x <= 3, y >= 0: x = 3, y = 1, 11, duals 2 and 0, x.rc 3 - 2. */
    static final String LP = "var x >= 0 <= 3; var y >= 0;\n"
        + "maximize profit: 3*x + 2*y;\n"
        + "s.t. c0: x + y <= 4;\ns.t. c1: x + 3*y <= 7;\n";

    @TempDir
    Path dir;

    /**
     * Prepends SOLVER and runs in the temp directory, returning everything printed.
     */
    private String run(String model) throws Exception {
        return ModelRunner.run(SOLVER + model, dir.toFile());
    }

    /**
     * Reads back a file the run wrote into the temp directory, decoded with the platform charset.
     */
    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(dir.resolve(name)));
    }

    @Test
    void solvesAnLpAndDisplaysValuesObjectiveAndDuals() throws Exception {
        // x.rc is expected as 1: x's coefficient 3 in profit less c0's dual 2 times x's
        // coefficient 1 in c0. _varname[2] is y, the second declared variable.
        String out = run(LP + "solve;\n"
            + "display x, y, profit, c0.dual, c1.dual, x.rc, solve_result, solve_result_num, _nvars, _varname[2];\n");
        assertTrue(out.contains("optimal solution; objective 11\n"), out);
        assertTrue(out.endsWith("x = 3\ny = 1\nprofit = 11\nc0.dual = 2\nc1.dual = 0\nx.rc = 1\n"
            + "solve_result = solved\nsolve_result_num = 0\n_nvars = 2\n_varname[2] = y\n"), out);
    }

    @Test
    void writesNlAndMps() throws Exception {
        // binary after integer in the model: the .nl lists binaries first, as its header counts them
        run(LP + "var i integer >= 0 <= 5; var b binary;\ns.t. c2: i + b <= 4;\nwrite gw;\nwrite mw;\n");
        // write gw and write mw produce w.nl and w.mps, named by the text after the first letter.
        String nl = read("w.nl");
        assertTrue(nl.startsWith("g3 0 1 0\t# problem w\n 4 3 1 0 0\t"), nl);
        assertTrue(nl.contains("\n 1 1 0 0 0\t# discrete"), nl);
        assertTrue(nl.contains("\nb\n0 0 3\n2 0\n0 0 1\n0 0 5\nk3\n"), nl);
        String mps = read("w.mps");
        // The MPS header declares a maximization, with R0001 as a less-or-equal row. x's upper
        // bound 3 goes under BOUNDS, and the integer columns are wrapped in INTORG markers.
        assertTrue(mps.startsWith("NAME          w\nOBJSENSE\n    MAX\nROWS\n L  R0001\n"), mps);
        assertTrue(mps.contains(" UP BOUND     C0001     3\n"), mps);
        assertTrue(mps.contains("'INTORG'"), mps);
        // an upper bound of zero is written (MPS would take it as infinite), 0 <= z <= 0 and w <= 0
        run("var z >= 0 <= 0; var w <= 0; minimize o: z - w; s.t. c: z + w >= -1;\nwrite mz;\n");
        // Both z and w get an explicit UP bound of 0; w has no lower bound, so it also gets an MI
        // line before it.
        assertTrue(read("z.mps").endsWith("BOUNDS\n UP BOUND     C0001     0\n"
            + " MI BOUND     C0002   \n UP BOUND     C0002     0\nENDATA\n"), read("z.mps"));
        // An unknown leading letter in the write argument gives a Can't write message in the
        // output rather than an exception.
        assertTrue(run(LP + "write xw;\n").contains("Can't write 'xw'"));
    }

    @Test
    void readsASolutionFile() throws Exception {
        // Reading this file must set the same values, dual and solve_result that a solve of LP
        // gives.
        Files.write(dir.resolve("s.sol"), ("lpsolve: optimal solution; objective 11\n\nOptions\n3\n1\n1\n0\n"
            + "2\n2\n2\n2\n2\n0\n3\n1\nobjno 0 0\n").getBytes());
        assertTrue(run(LP + "solution 's.sol';\ndisplay x, y, profit, c0.dual, solve_result;\n")
            .endsWith("x = 3\ny = 1\nprofit = 11\nc0.dual = 2\nsolve_result = solved\n"));
    }

    @Test
    void infeasibleAndUnboundedProblemsGiveTheirSolveResult() throws Exception {
        // x <= 1 against x >= 2 has no solution and gives code 200; maximizing x with no upper
        // bound gives 300.
        assertTrue(run("var x >= 0 <= 1; minimize o: x; s.t. c: x >= 2;\nsolve;\n"
            + "display solve_result, solve_result_num;\n")
            .endsWith("solve_result = infeasible\nsolve_result_num = 200\n"));
        assertTrue(run("var x >= 0; maximize o: x; s.t. c: x >= 2;\nsolve;\n"
            + "display solve_result, solve_result_num;\n")
            .endsWith("solve_result = unbounded\nsolve_result_num = 300\n"));
    }

    /**
     * 2x + 2y + 2b <= 5 limits the integer sum x + y + b to 2, so o = 2 with b = 1 and x + y = 1.
     */
    @Test
    void mipGivesIntegerValues() throws Exception {
        // the LP relaxation has 2.5; the MIP optimum is 2 with b = 1
        assertTrue(run("var x integer >= 0; var y integer >= 0; var b binary;\n"
            + "maximize o: x + y + b; s.t. c: 2*x + 2*y + 2*b <= 5;\nsolve;\n"
            + "display o, b, x + y;\n").endsWith("o = 2\nb = 1\nx + y = 1\n"));
    }

    /**
     * o = 0.5 + 4 + 1 = 5.5, although c alone would leave 6 - 1.5 = 4.5 for z[2]. astatus reports
     * fix for the item fixed with a value.
     */
    @Test
    void fixOfOneItemHoldsItInTheSolve() throws Exception {
        // z[3] fixed at its value, z[1] at 0.5: z[2] reaches its bound 4
        assertTrue(run("var z {1..3} >= 0 <= 4; maximize o: sum {i in 1..3} z[i];\n"
            + "s.t. c: sum {i in 1..3} z[i] <= 6;\nlet z[3] := 1; fix z[3]; fix z[1] := 0.5;\nsolve;\n"
            + "display o, z[1].astatus;\n").endsWith("o = 5.5\nz[1].astatus = fix\n"));
    }

    @Test
    void problemWithoutObjectiveIsSolved() throws Exception {
        // Without an objective, solve still reports solved and x lands on 2, the bound set by c.
        assertTrue(run("var x >= 0; s.t. c: x >= 2;\nsolve;\ndisplay solve_result, x;\n")
            .endsWith("solve_result = solved\nx = 2\n"));
    }

    @Test
    void solveRedirectsTheSolverOutputToAFile() throws Exception {
        // With > and a file name, the solver's statistics line goes to solver.txt in the temp
        // directory and not to the returned output.
        String out = run(LP + "solve > 'solver.txt';\n");
        assertFalse(out.contains("2 variables"), out);
        assertTrue(read("solver.txt").contains("2 variables (0 integer), 2 constraints"));
    }

    @Test
    void missingSolverGivesAnError() throws Exception {
        // A solver that cannot be found is reported inline and leaves solve_result as '?'.
        String out = run(LP + "option solver 'no-such-solver';\nsolve;\ndisplay solve_result;\n");
        assertTrue(out.contains("Can't find solver no-such-solver"), out);
        assertTrue(out.endsWith("solve_result = '?'\n"), out);
    }
}
