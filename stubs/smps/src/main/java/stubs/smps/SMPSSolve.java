package stubs.smps;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ojalgo.optimisation.Expression;
import org.ojalgo.optimisation.ExpressionsBasedModel;
import org.ojalgo.optimisation.Optimisation;
import org.ojalgo.optimisation.Variable;

/**
 * Stand-in for a stochastic solver program that reads SMPS; no such solver can be had here. Run as
 * {@code smps stub -AMPL}, it reads stub.cor (fixed MPS), stub.tim (PERIODS EXPLICIT) and stub.sto
 * (CHANCE, ICC and SCENARIOS DISCRETE blocks) as sampl's SMPSConnection writes them, builds the
 * deterministic equivalent over the scenarios (a scenario shares the columns of the periods
 * before its branching period with its parent), solves it with ojAlgo and writes stub.sol in the
 * text form that sampl's SolutionReader reads: a message with the expected objective, the Options
 * block, no duals, the column values of the first scenario and the solve result number (0
 * solved, 200 infeasible, 300 unbounded, 500 failure). The objective is minimized unless the
 * core's OBJSENSE section says MAX. A chance constraint P(row holds) >= level is solved by trying
 * each set of scenarios allowed to violate the row (their probabilities summing to at most 1 -
 * level) and keeping the best; an integrated chance constraint gets a shortfall column t >= lb -
 * row per scenario and sum p*t <= level.
 */
public final class SMPSSolve {

    /** Data of the core or of a scenario; whatever a scenario does not set comes from its parent. */
    private static final class Data {
        final Data parent;
        final Map<Long, Double> coef = new HashMap<>();
        final Map<Integer, Double> rhs = new HashMap<>(), range = new HashMap<>();
        final Map<Integer, Double> lb = new HashMap<>(), ub = new HashMap<>();
        double prob;
        int period;
        Variable[] cols;

        Data(Data parent) {
            this.parent = parent;
        }

        private static <K> Double find(Data d, K key, int which) {
            for (; d != null; d = d.parent) {
                Map<K, Double> map = (Map<K, Double>) (which == 0 ? d.coef : which == 1 ? d.rhs
                        : which == 2 ? d.range : which == 3 ? d.lb : d.ub);
                Double value = map.get(key);
                if (value != null)
                    return value;
            }
            return null;
        }

        double coef(long key) { Double v = find(this, key, 0); return v == null ? 0 : v; }
        double rhs(int row) { Double v = find(this, row, 1); return v == null ? 0 : v; }
        Double range(int row) { return find(this, row, 2); }
        double lb(int col) { Double v = find(this, col, 3); return v == null ? 0 : v; }
        double ub(int col) { Double v = find(this, col, 4); return v == null ? Double.POSITIVE_INFINITY : v; }
    }

    private final Map<String, Integer> rowIndex = new HashMap<>(), colIndex = new HashMap<>();
    private final List<Character> rowType = new ArrayList<>();
    private final List<Set<Integer>> rowCols = new ArrayList<>();
    private final List<Boolean> integer = new ArrayList<>();
    private final Map<String, Integer> periods = new HashMap<>();
    private int[] rowPeriod, colPeriod;
    private int objRow = -1;
    private boolean maximize;
    private final Data core = new Data(null);
    private final List<Data> scenarios = new ArrayList<>();
    private final Map<Integer, Double> chance = new HashMap<>(), icc = new HashMap<>();

    private static List<String[]> lines(String file) throws IOException {
        List<String[]> lines = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isBlank() || line.startsWith("*"))
                    continue;
                String[] items = line.trim().split("\\s+");
                // Section headers start in the first column; a leading null marks them.
                lines.add(Character.isWhitespace(line.charAt(0)) ? items : prepend(null, items));
            }
        }
        return lines;
    }

    private static String[] prepend(String first, String[] items) {
        String[] result = new String[items.length + 1];
        result[0] = first;
        System.arraycopy(items, 0, result, 1, items.length);
        return result;
    }

    private int row(String name) throws IOException {
        Integer i = rowIndex.get(name);
        if (i == null)
            throw new IOException("unknown row " + name);
        return i;
    }

    private int col(String name) throws IOException {
        Integer j = colIndex.get(name);
        if (j == null)
            throw new IOException("unknown column " + name);
        return j;
    }

    private long key(int row, int col) {
        return (long) row * colIndex.size() + col;
    }

    /** Sets an entry of an MPS COLUMNS/RHS/RANGES/BOUNDS line or of a scenario. */
    private void entry(Data d, String[] l) throws IOException {
        if (l.length == 4) {
            int j = col(l[2]);
            double value = Double.parseDouble(l[3]);
            switch (l[0]) {
            case "LO": d.lb.put(j, value); break;
            case "UP": d.ub.put(j, value); break;
            case "FX": d.lb.put(j, value); d.ub.put(j, value); break;
            // Only the bound types LO, UP, FX, FR and MI are read here. Other common MPS bound
            // types, such as BV, LI, UI or PL, stop the run with this IOException, whereas MPS
            // readers that support them would set the column's bounds or integrality.
            default: throw new IOException("unsupported bound " + l[0]);
            }
        } else if (l[0].equals("B"))
            d.rhs.put(row(l[1]), Double.parseDouble(l[2]));
        else if (l[0].equals("RANGE"))
            d.range.put(row(l[1]), Double.parseDouble(l[2]));
        else {
            int i = row(l[1]), j = col(l[0]);
            rowCols.get(i).add(j);
            d.coef.put(key(i, j), Double.parseDouble(l[2]));
        }
    }

    private void readCore(String file) throws IOException {
        String section = "";
        boolean intMarker = false;
        List<String[]> columns = new ArrayList<>(), rest = new ArrayList<>();
        for (String[] l : lines(file)) {
            if (l[0] == null) {
                section = l[1];
                continue;
            }
            switch (section) {
            case "ROWS":
                if (l[0].equals("N") && objRow < 0)
                    objRow = rowType.size();
                rowIndex.put(l[1], rowType.size());
                rowType.add(l[0].charAt(0));
                rowCols.add(new LinkedHashSet<>());
                break;
            case "COLUMNS":
                if (l[1].equals("'MARKER'")) {
                    intMarker = l[2].equals("'INTORG'");
                    break;
                }
                if (!colIndex.containsKey(l[0])) {
                    colIndex.put(l[0], colIndex.size());
                    integer.add(intMarker);
                }
                columns.add(l);
                break;
            case "BOUNDS":
                // A bound written without its value is 0; FR and MI free the column.
                if (l[0].equals("FR") || l[0].equals("MI")) {
                    core.lb.put(col(l[2]), Double.NEGATIVE_INFINITY);
                    if (l[0].equals("FR"))
                        core.ub.put(col(l[2]), Double.POSITIVE_INFINITY);
                } else
                    rest.add(l.length == 3 ? new String[] { l[0], l[1], l[2], "0" } : l);
                break;
            case "OBJSENSE":
                maximize = l[0].equals("MAX");
                break;
            case "RHS":
            case "RANGES":
                rest.add(new String[] { section.equals("RHS") ? "B" : "RANGE", l[1], l[2] });
                break;
            default:
                break;
            }
        }
        // Row and column keys need the column count, so the entries are read last.
        for (String[] l : columns)
            entry(core, l);
        for (String[] l : rest)
            entry(core, l);
    }

    private void readTime(String file) throws IOException {
        rowPeriod = new int[rowType.size()];
        colPeriod = new int[colIndex.size()];
        String section = "";
        for (String[] l : lines(file)) {
            if (l[0] == null)
                section = l[1];
            else if (section.equals("PERIODS"))
                periods.put(l[0], periods.size());
            else if (section.equals("ROWS"))
                rowPeriod[row(l[0])] = period(l[1]);
            else if (section.equals("COLUMNS"))
                colPeriod[col(l[0])] = period(l[1]);
        }
    }

    private int period(String name) throws IOException {
        Integer p = periods.get(name);
        if (p == null)
            throw new IOException("unknown period " + name);
        return p;
    }

    private void readStoch(String file) throws IOException {
        String section = "";
        Map<String, Data> byName = new HashMap<>();
        Data current = null;
        for (String[] l : lines(file)) {
            if (l[0] == null)
                section = l[1];
            else if (section.equals("CHANCE") || section.equals("ICC"))
                (section.equals("ICC") ? icc : chance).put(row(l[2]), Double.parseDouble(l[3]));
            else if (section.equals("SCENARIOS")) {
                if (l[0].equals("SC")) {
                    Data parent = l[2].equals("'ROOT'") ? core : byName.get(l[2]);
                    if (parent == null)
                        throw new IOException("unknown scenario " + l[2]);
                    current = new Data(parent);
                    current.prob = Double.parseDouble(l[3]);
                    current.period = period(l[4]);
                    byName.put(l[1], current);
                    scenarios.add(current);
                } else if (current == null)
                    throw new IOException("scenario data before SC");
                else
                    entry(current, l);
            }
        }
        if (scenarios.isEmpty()) {
            // Without scenarios the core is the only one.
            Data only = new Data(core);
            only.prob = 1;
            scenarios.add(only);
        }
    }

    private double[] bounds(Data d, int row) {
        double rhs = d.rhs(row);
        Double range = d.range(row);
        double r = range == null ? 0 : range;
        switch (rowType.get(row)) {
        case 'G': return new double[] { rhs, range == null ? Double.POSITIVE_INFINITY : rhs + Math.abs(r) };
        case 'L': return new double[] { range == null ? Double.NEGATIVE_INFINITY : rhs - Math.abs(r), rhs };
        default: return new double[] { Math.min(rhs, rhs + r), Math.max(rhs, rhs + r) };
        }
    }

    /**
     * Builds and solves the deterministic equivalent in which scenario s may violate chance row
     * chanceRows[k] where bit s of dropped[k] is set; the scenarios' columns are left in cols.
     */
    private Optimisation.Result solve(int[] chanceRows, long[] dropped) {
        ExpressionsBasedModel.clearPresolvers();
        ExpressionsBasedModel model = new ExpressionsBasedModel();
        int numCols = colIndex.size(), numRows = rowType.size();
        Map<Variable, Double> weight = new IdentityHashMap<>();
        Map<Integer, Expression> iccSums = new HashMap<>();
        for (int s = 0; s < scenarios.size(); ++s) {
            Data d = scenarios.get(s);
            d.cols = new Variable[numCols];
            for (int j = 0; j < numCols; ++j) {
                if (d.parent != core && colPeriod[j] < d.period) {
                    d.cols[j] = d.parent.cols[j];
                } else {
                    Variable x = model.addVariable("x" + s + "_" + j).integer(integer.get(j));
                    double lb = d.lb(j), ub = d.ub(j);
                    if (lb != Double.NEGATIVE_INFINITY) x.lower(lb);
                    if (ub != Double.POSITIVE_INFINITY) x.upper(ub);
                    d.cols[j] = x;
                }
                if (objRow >= 0)
                    weight.merge(d.cols[j], d.prob * d.coef(key(objRow, j)), Double::sum);
            }
            rows:
            for (int i = 0; i < numRows; ++i) {
                // A row of a period before the branching one is the parent's, except for chance
                // rows, which are counted in every scenario.
                if (rowType.get(i) == 'N' || (d.parent != core && rowPeriod[i] < d.period
                        && !chance.containsKey(i) && !icc.containsKey(i)))
                    continue;
                for (int k = 0; k < chanceRows.length; ++k)
                    if (chanceRows[k] == i && (dropped[k] & 1L << s) != 0)
                        continue rows;
                double[] b = bounds(d, i);
                Expression e = model.addExpression("r" + s + "_" + i);
                for (int j : rowCols.get(i))
                    e.add(d.cols[j], d.coef(key(i, j)));
                if (icc.containsKey(i)) {
                    // The shortfall t >= lb - row enters sum p*t <= level.
                    Variable t = model.addVariable("t" + s + "_" + i).lower(0);
                    e.add(t, 1);
                    iccSums.computeIfAbsent(i, r -> model.addExpression("icc" + r).upper(icc.get(r)))
                            .add(t, d.prob);
                }
                if (b[0] != Double.NEGATIVE_INFINITY) e.lower(b[0]);
                if (b[1] != Double.POSITIVE_INFINITY && !icc.containsKey(i)) e.upper(b[1]);
            }
        }
        weight.forEach((x, w) -> x.weight(w));
        Optimisation.Result result = maximize ? model.maximise() : model.minimise();
        if (result.getState().isFeasible())
            for (Data d : scenarios)
                for (int j = 0; j < numCols; ++j)
                    d.cols[j].setValue(result.get(model.indexOf(d.cols[j])));
        return result;
    }

    /**
     * Tries every choice of scenarios whose chance rows may be violated, as far as the sum of
     * their probabilities stays within 1 - level for each row, and keeps the best result.
     */
    private Optimisation.Result solve(int[] chanceRows, long[] dropped, int k, Optimisation.Result best,
            double[] values) {
        if (k == chanceRows.length) {
            Optimisation.Result result = solve(chanceRows, dropped);
            if (result.getState().isFeasible() && (best == null || !best.getState().isFeasible()
                    || (maximize ? best.getValue() - result.getValue() : result.getValue() - best.getValue()) < 0)) {
                for (int j = 0; j < values.length; ++j)
                    values[j] = scenarios.get(0).cols[j].getValue().doubleValue();
                return result;
            }
            return best == null ? result : best;
        }
        double allowed = 1 - chance.get(chanceRows[k]) + 1e-9;
        for (long mask = 0; mask < 1L << scenarios.size(); ++mask) {
            double p = 0;
            for (int s = 0; s < scenarios.size(); ++s)
                if ((mask & 1L << s) != 0)
                    p += scenarios.get(s).prob;
            if (p <= allowed) {
                dropped[k] = mask;
                best = solve(chanceRows, dropped, k + 1, best, values);
            }
        }
        return best;
    }

    private String solve(PrintWriter sol) {
        int[] chanceRows = chance.keySet().stream().mapToInt(Integer::intValue).toArray();
        if (chanceRows.length != 0 && scenarios.size() > 20)
            throw new IllegalStateException("chance constraints over more than 20 scenarios");
        int numCols = colIndex.size();
        double[] values = new double[numCols];
        Optimisation.Result result = solve(chanceRows, new long[chanceRows.length], 0, null, values);
        Optimisation.State state = result.getState();
        int code;
        String message;
        if (state == Optimisation.State.INFEASIBLE) {
            code = 200;
            message = "infeasible problem";
        } else if (state == Optimisation.State.UNBOUNDED) {
            code = 300;
            message = "unbounded problem";
        } else if (state.isOptimal() || state.isFeasible()) {
            code = 0;
            message = "optimal solution; objective " + format(result.getValue());
        } else {
            code = 500;
            message = "solver failure (" + state + ")";
        }
        int numCons = rowType.size() - (objRow >= 0 ? 1 : 0);
        boolean primal = code == 0;
        sol.print("smps: " + message + "\n\nOptions\n3\n1\n1\n0\n");
        sol.print(numCons + "\n0\n" + numCols + "\n" + (primal ? numCols : 0) + "\n");
        if (primal)
            for (double x : values)
                sol.print(format(x) + "\n");
        sol.print("objno 0 " + code + "\n");
        return message;
    }

    private static String format(double value) {
        return value == Math.rint(value) && Math.abs(value) < 1e15 ? Long.toString((long) value) : Double.toString(value);
    }

    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("usage: smps stub [-AMPL]");
            System.exit(2);
        }
        String stub = args[0];
        try {
            SMPSSolve solver = new SMPSSolve();
            solver.readCore(stub + ".cor");
            solver.readTime(stub + ".tim");
            solver.readStoch(stub + ".sto");
            System.out.println("smps (ojAlgo stand-in): " + solver.colIndex.size() + " columns, " +
                    solver.rowType.size() + " rows, " + solver.scenarios.size() + " scenarios");
            try (PrintWriter sol = new PrintWriter(stub + ".sol")) {
                String message = solver.solve(sol);
                if (args.length < 2 || !args[1].equals("-AMPL"))
                    System.out.println(message);
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("smps: " + e.getMessage());
            System.exit(1);
        }
    }
}
