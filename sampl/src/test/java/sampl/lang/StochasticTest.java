package sampl.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Stochastic programming behind the licence check as ModelRunner wires it: the problem is written
 * as SMPS and solved by the stand-in of stubs/smps (built before this module) set through option
 * solver.
 */
class StochasticTest {
    /**
     * Resolved against the working directory, as in SolveTest.
     */
    static final String SOLVER = "option solver '"
        + new File("../stubs/smps/smps").getAbsolutePath() + "';\n";

    /**
     * Buy x now at 1, buy the shortfall y later at 1.5; demand 2, 3, 5 with probabilities 1/4, 1/2,
     * 1/4. The slope of x + 1.5 E(d - x)+ is 1 - 1.5 P(d > x), positive from x = 3 on: x = 3, cost
     * 3 + 1.5 * 2/4 = 3.75.
     */
    static final String MODEL = "scenarioset S; probability P{S}; random param d{S}; param dem{S};\n"
        + "tree T := twostage;\n"
        + "var x >= 0; var y{S} >= 0, suffix stage 2;\n"
        + "minimize cost: sum{s in S} P[s] * (x + 1.5*y[s]);\n"
        + "s.t. demand{s in S}: x + y[s] >= d[s];\n";
    /**
     * dem repeats the values of d as a plain param, so expressions over it are not random.
     */
    static final String DATA = "data;\nset S := 1 2 3;\nparam P := 1 0.25 2 0.5 3 0.25;\n"
        + "param d := 1 2 2 3 3 5;\nparam dem := 1 2 2 3 3 5;\nmodel;\n";

    @TempDir
    Path dir;

    private String run(String model) throws Exception {
        return ModelRunner.run(SOLVER + MODEL + model, dir.toFile());
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(dir.resolve(name)));
    }

    @Test
    void solvesATwoStageModel() throws Exception {
        String out = run(DATA + "solve;\ndisplay x, cost, expectation{s in S} dem[s], solve_result;\n");
        assertTrue(out.contains("optimal solution; objective 3.75\n"), out);
        // dem has the values of d, so its expectation is 0.25*2 + 0.5*3 + 0.25*5 = 3.25.
        assertTrue(out.endsWith("x = 3\ncost = 3.75\nexpectation{s in S} dem[s] = 3.25\n"
            + "solve_result = solved\n"), out);
    }

    /** A let between solves is seen: P = 1/4, 1/4, 1/2 gives x = 3, cost 3 + 1.5 * 2/2 = 4.5. */
    @Test
    void aLetBetweenSolvesIsSeen() throws Exception {
        // P[1] stays 0.25, so the probabilities still sum to 1.
        String out = run(DATA + "solve;\nlet P[2] := 0.25; let P[3] := 0.5;\nsolve;\ndisplay cost;\n");
        assertTrue(out.endsWith("cost = 4.5\n"), out);
    }

    /** max E(6y - 2x), y <= x, y <= d: the slope -2 + 6 P(d > x) is negative from x = 3 on, 10.5. */
    @Test
    void maximizesThroughTheObjectiveSense() throws Exception {
        // Built without MODEL and without a tree statement; y takes stage 2 from its suffix.
        String out = ModelRunner.run(SOLVER + "scenarioset S; probability P{S}; random param d{S};\n"
            + "param dem{S}; var x >= 0 <= 10; var y{S} >= 0, suffix stage 2;\n"
            + "maximize profit: sum{s in S} P[s] * (-2*x + 6*y[s]);\ns.t. sell{s in S}: y[s] <= x;\n"
            + "s.t. demand{s in S}: y[s] <= d[s];\n" + DATA + "solve;\ndisplay x, profit;\n", dir.toFile());
        assertTrue(out.endsWith("x = 3\nprofit = 10.5\n"), out);
    }

    @Test
    void writesTheThreeSmpsFiles() throws Exception {
        run(DATA + "write gst;\n");
        // The core is scenario 1. Demand has right side 2, the objective row comes last, and x and
        // y have coefficients 1 and 1.5 with P factored out.
        assertEquals("NAME          st\nROWS\n G  R0001\n N  R0002\nCOLUMNS\n"
            + "    C0001     R0001     1\n    C0001     R0002     1\n"
            + "    C0002     R0001     1\n    C0002     R0002     1.5\n"
            + "RHS\n    B         R0001     2\nENDATA\n", read("st.cor"));
        String tim = read("st.tim");
        assertTrue(tim.startsWith("TIME          st\nPERIODS       EXPLICIT\n"), tim);
        // Lines may carry trailing blanks, which are dropped before comparing. demand is stage 2
        // since it holds y; the objective row is stage 1.
        assertTrue(tim.replaceAll(" +\n", "\n").endsWith("ROWS\n    R0001     STAGE2\n    R0002     STAGE1\n"
            + "COLUMNS\n    C0001     STAGE1\n    C0002     STAGE2\nENDATA\n"), tim);
        // Each scenario lists only what differs from its parent: SCEN1 lists nothing, while SCEN2
        // and SCEN3 give demand 3 and 5.
        assertEquals("STOCH         st\nSCENARIOS     DISCRETE\n"
            + " SC SCEN1     'ROOT'    0.25           STAGE1\n"
            + " SC SCEN2     SCEN1     0.5            STAGE2\n    B         R0001     3\n"
            + " SC SCEN3     SCEN2     0.25           STAGE2\n    B         R0001     5\nENDATA\n",
            read("st.sto"));
    }

    @Test
    void scenarioIndexingAndItsRules() throws Exception {
        String out = run("s.t. more{s in S}: y[s] - d[s] >= 1;\n" + DATA
            + "expand demand, more;\ndisplay y.stage;\n");
        // [?] stands for the scenario index. y[s] - d[s] >= 1 becomes y >= d + 1, that is
        // random(3, 4, 6).
        assertTrue(out.endsWith("s.t. demand[?]:\n\tx + y[?] >= random(2, 3, 5);\n\n"
            + "s.t. more[?]:\n\ty[?] >= random(3, 4, 6);\n\ny.stage [*] :=\n?  2\n;\n"), out);
        out = run("s.t. total: sum{s in S} y[s] >= 1;\ntree U;\n"
            + "minimize other: sum{s in S} y[s];\n");
        assertTrue(out.contains("model:7: Error: Stochastic constraint is not indexed over scenario set\n"), out);
        assertTrue(out.contains("model:8: Error: Redefinition of scenario tree\n"), out);
        assertTrue(out.contains("model:8: Error: Tree structure is not specified\n"), out);
        assertTrue(out.contains("model:9: Error: Expected probability multiplier\n"), out);
    }

    /**
     * P(x >= d) >= 0.9 leaves no scenario to violate: x = 5 and cost 5, also when written as d <= x.
     * E(d - x)+ <= 0.25 needs x >= 4, which t*x <= 8 with t up to 2 allows: cost 4 + 1.5 * 1/4 =
     * 4.375. Writing first must leave the model as it was.
     */
    @Test
    void chanceConstraintsAreWrittenToTheStoAndSolved() throws Exception {
        String out = run("s.t. cc: probability{s in S: x >= d[s]} >= 0.9;\n"
            + "s.t. cc2: probability{s in S: d[s] <= x} >= 0.9;\n" + DATA
            + "write gcc;\nsolve;\ndisplay x, cost;\n");
        // Leaving out any one scenario keeps at most 0.75, which is below 0.9, so x must cover d =
        // 5.
        assertTrue(out.endsWith("x = 5\ncost = 5\n"), out);
        String sto = read("cc.sto");
        assertTrue(sto.startsWith("STOCH         cc\nCHANCE\n G  CC1       R0002     0.9\n"
            + " G  CC1       R0003     0.9\nSCENARIOS"), sto);
        // SCEN2 changes both demand's and cc's right side to its d = 3.
        assertTrue(sto.contains(" SC SCEN2     SCEN1     0.5            STAGE2\n"
            + "    B         R0001     3\n    B         R0002     3\n"), sto);
        out = run("random param t{S};\ns.t. icc: expectation{s in S} (d[s] less x) <= 0.25;\n"
            + "s.t. cap{s in S}: t[s]*x <= 8;\n" + DATA + "data;\nparam t := 1 1 2 1.5 3 2;\nmodel;\n"
            + "write gicc;\nsolve;\ndisplay x, cost;\n");
        // x = 4 is the least x with 0.25 * (5 - x) <= 0.25 and the most that t = 2 allows in 2x <=
        // 8.
        assertTrue(out.endsWith("x = 4\ncost = 4.375\n"), out);
        sto = read("icc.sto");
        assertTrue(sto.startsWith("STOCH         icc\nICC\n L  ICC1      R0002     0.25\n"), sto);
        // SCEN3 gives demand and icc d = 5, and gives cap the x coefficient t = 2.
        assertTrue(sto.endsWith("    B         R0001     5\n    B         R0002     5\n"
            + "    C0001     R0003     2\nENDATA\n"), sto);
    }

    /**
     * Rows are sorted by stage and the CHANCE section names them after it: cd, deterministic on x,
     * and cap are stage 1. P(x >= d) >= 0.75 lets scenario 3 go: x = 3, cost 3.75.
     */
    @Test
    void chanceRowsAreNamedInStageOrder() throws Exception {
        String model = "s.t. cc: probability{s in S: x >= d[s]} >= 0.75;\n"
            + "s.t. cd: probability{s in S: x >= 1} >= 0.9;\ns.t. cap: x <= 10;\n" + DATA;
        String out = run(model + "solve;\ndisplay x, cost;\n");
        assertTrue(out.endsWith("x = 3\ncost = 3.75\n"), out);
        run(model + "write gso;\n");
        String sto = read("so.sto");
        // The declared order is demand, cc, cd, cap. By stage, cd and cap come first as R0001 and
        // R0002, then demand and cc as R0003 and R0004.
        assertTrue(sto.startsWith("STOCH         so\nCHANCE\n G  CC1       R0004     0.75\n"
            + " G  CC1       R0001     0.9\nSCENARIOS"), sto);
        String tim = read("so.tim").replaceAll(" +\n", "\n");
        // R0005, stage 1, is the objective row, written last as in the .cor.
        assertTrue(tim.contains("ROWS\n    R0001     STAGE1\n    R0002     STAGE1\n    R0003     STAGE2\n"
            + "    R0004     STAGE2\n    R0005     STAGE1\n"), tim);
    }

    @Test
    void readsASolutionFileInStageOrder() throws Exception {
        // One row with dual 0, then two columns in stage order: x = 3, and 0 for the stage 2
        // column.
        Files.write(dir.resolve("st.sol"), ("smps: optimal solution; objective 3.75\n\nOptions\n3\n1\n1\n0\n"
            + "1\n1\n2\n2\n0\n3\n0\nobjno 0 0\n").getBytes());
        assertTrue(run(DATA + "solution 'st.sol';\ndisplay x, cost;\n").endsWith("x = 3\ncost = 3.75\n"));
    }

    /** 1.5 q x >= 6 with q = 1, 1, 2 needs x >= 4; x <= d + 3 is -x >= -5, -6, -8. */
    @Test
    void chanceConstraintsWithScaledRandomAndShiftedBound() throws Exception {
        String out = run("random param q{S};\ns.t. cq: probability{s in S: 1.5*q[s]*x >= 6} >= 0.9;\n"
            + "s.t. cd: probability{s in S: x <= d[s] + 3} >= 0.9;\n" + DATA
            + "data;\nparam q := 1 1 2 1 3 2;\nmodel;\nwrite gq;\nsolve;\ndisplay x, cost;\n");
        // With every scenario required, q = 1 needs x >= 4, and d = 2 allows x <= 5.
        assertTrue(out.endsWith("x = 4\ncost = 4.375\n"), out);
        String sto = read("q.sto");
        // A <= row is written negated: SCEN2 and SCEN3 give cd's right side -6 and -8, and SCEN3
        // gives cq the x coefficient 1.5 * 2 = 3.
        assertTrue(sto.contains("    B         R0003     -6\n") && sto.contains("    C0001     R0002     3\n"
            + "    B         R0003     -8\n"), sto);
    }
}
