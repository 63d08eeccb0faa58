package stubs.lpsolve;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.ojalgo.optimisation.Expression;
import org.ojalgo.optimisation.ExpressionsBasedModel;
import org.ojalgo.optimisation.Optimisation;
import org.ojalgo.optimisation.Variable;
import org.ojalgo.optimisation.Optimisation.ConstraintType;

/**
 * Stand-in for the solver program "lpsolve", the default of sampl's option solver. Run as
 * {@code lpsolve stub -AMPL}, it reads the text stub.nl that sampl's NLConnection writes (linear
 * parts, bounds, ranges, objective constant, binary and integer counts), solves the LP or MIP with
 * ojAlgo and writes stub.sol in the text form that sampl's SolutionReader reads: a message, the
 * Options block, constraint duals (continuous problems only), primal values and the solve result
 * number (0 solved, 200 infeasible, 300 unbounded, 500 failure). Nonlinear parts are refused.
 */
public final class LPSolve {

    private final BufferedReader in;
    private int numVars, numCons;
    private double[] varLB, varUB, conLB, conUB, conConst;
    private final List<double[]> conTerms = new ArrayList<>(), objTerms = new ArrayList<>();
    private double objConst;
    private int objSense = -1, numIntegral;

    private LPSolve(BufferedReader in) {
        this.in = in;
    }

    private String line() throws IOException {
        String line = in.readLine();
        if (line == null)
            throw new IOException("unexpected end of .nl file");
        int comment = line.indexOf('#');
        return (comment >= 0 ? line.substring(0, comment) : line).trim();
    }

    private int[] ints() throws IOException {
        String[] items = line().split("\\s+");
        int[] result = new int[items.length];
        for (int i = 0; i < items.length; ++i)
            result[i] = Integer.parseInt(items[i]);
        return result;
    }

    /** Reads one expression of a C or O segment; only a constant is accepted. */
    private double constant() throws IOException {
        String line = line();
        if (!line.startsWith("n"))
            throw new IOException("nonlinear expressions are not supported");
        return Double.parseDouble(line.substring(1));
    }

    private void bounds(double[] lb, double[] ub, int i) throws IOException {
        String[] items = line().split("\\s+");
        lb[i] = Double.NEGATIVE_INFINITY;
        ub[i] = Double.POSITIVE_INFINITY;
        switch (items[0]) {
        case "0": lb[i] = Double.parseDouble(items[1]); ub[i] = Double.parseDouble(items[2]); break;
        case "1": ub[i] = Double.parseDouble(items[1]); break;
        case "2": lb[i] = Double.parseDouble(items[1]); break;
        case "3": break;
        case "4": lb[i] = ub[i] = Double.parseDouble(items[1]); break;
        default: throw new IOException("unsupported bound code " + items[0]);
        }
    }

    private double[] terms(int count) throws IOException {
        double[] terms = new double[2 * count];
        for (int k = 0; k < count; ++k) {
            String[] items = line().split("\\s+");
            terms[2 * k] = Integer.parseInt(items[0]);
            terms[2 * k + 1] = Double.parseDouble(items[1]);
        }
        return terms;
    }

    private void read() throws IOException {
        // Only the text form of .nl, whose header starts with g, is read here, unlike solvers
        // built on the AMPL Solver Library, which also read the binary form whose header starts
        // with b.
        if (!line().startsWith("g"))
            throw new IOException("only text .nl files are supported");
        int[] sizes = ints();
        numVars = sizes[0];
        numCons = sizes[1];
        int[] nonlinear = ints();
        if (nonlinear[0] != 0 || nonlinear[1] != 0)
            throw new IOException("nonlinear problems are not supported");
        ints(); ints(); ints();
        int[] discrete = ints();
        numIntegral = discrete[0] + discrete[1];
        ints(); ints(); ints();
        varLB = new double[numVars];
        varUB = new double[numVars];
        conLB = new double[numCons];
        conUB = new double[numCons];
        conConst = new double[numCons];
        for (int i = 0; i < numCons; ++i)
            conTerms.add(new double[0]);
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty())
                continue;
            String[] items = line.substring(1).trim().split("\\s+");
            switch (line.charAt(0)) {
            case 'C': conConst[Integer.parseInt(items[0])] = constant(); break;
            case 'O':
                double constant = constant();
                if (objSense < 0) {
                    objSense = Integer.parseInt(items[1]);
                    objConst = constant;
                }
                break;
            case 'r': for (int i = 0; i < numCons; ++i) bounds(conLB, conUB, i); break;
            case 'b': for (int i = 0; i < numVars; ++i) bounds(varLB, varUB, i); break;
            case 'k': for (int i = Integer.parseInt(items[0]); i > 0; --i) line(); break;
            case 'J': conTerms.set(Integer.parseInt(items[0]), terms(Integer.parseInt(items[1]))); break;
            case 'G':
                double[] terms = terms(Integer.parseInt(items[1]));
                objTerms.add(terms);
                break;
            // Initial primal or dual guesses (x and d segments) and suffixes (S segments) end the
            // run with this error here, while AMPL Solver Library readers accept these segments.
            default: throw new IOException("unsupported .nl segment " + line);
            }
        }
    }

    /** Solves and writes the .sol; returns the message. */
    private String solve(PrintWriter sol) {
        ExpressionsBasedModel.clearPresolvers();
        ExpressionsBasedModel model = new ExpressionsBasedModel();
        Variable[] x = new Variable[numVars];
        for (int j = 0; j < numVars; ++j) {
            x[j] = model.addVariable("x" + j);
            if (varLB[j] != Double.NEGATIVE_INFINITY) x[j].lower(varLB[j]);
            if (varUB[j] != Double.POSITIVE_INFINITY) x[j].upper(varUB[j]);
            // Binary and integer variables are the last ones of the .nl column order.
            x[j].integer(j >= numVars - numIntegral);
        }
        Expression[] rows = new Expression[numCons];
        for (int i = 0; i < numCons; ++i) {
            rows[i] = model.addExpression("c" + i);
            double[] t = conTerms.get(i);
            for (int k = 0; k < t.length; k += 2)
                rows[i].set(x[(int)t[k]], t[k + 1]);
            if (conLB[i] != Double.NEGATIVE_INFINITY) rows[i].lower(conLB[i] - conConst[i]);
            if (conUB[i] != Double.POSITIVE_INFINITY) rows[i].upper(conUB[i] - conConst[i]);
        }
        Expression obj = model.addExpression("objective").weight(1);
        if (objSense >= 0 && !objTerms.isEmpty()) {
            double[] t = objTerms.get(0);
            for (int k = 0; k < t.length; k += 2)
                obj.set(x[(int)t[k]], t[k + 1]);
        }
        Optimisation.Result result = objSense == 1 ? model.maximise() : model.minimise();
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
            message = "optimal solution";
            if (objSense >= 0)
                message += "; objective " + format(result.getValue() + objConst);
        } else {
            code = 500;
            message = "solver failure (" + state + ")";
        }
        boolean primal = code == 0;
        boolean dual = primal && numIntegral == 0;
        sol.print("lpsolve: " + message + "\n\nOptions\n3\n1\n1\n0\n");
        sol.print(numCons + "\n" + (dual ? numCons : 0) + "\n" + numVars + "\n" + (primal ? numVars : 0) + "\n");
        if (dual) {
            double[] y = duals(result, rows);
            for (int i = 0; i < numCons; ++i)
                sol.print(format(y[i]) + "\n");
        }
        if (primal)
            for (int j = 0; j < numVars; ++j)
                sol.print(format(result.doubleValue(j)) + "\n");
        sol.print("objno 0 " + code + "\n");
        return message;
    }

    /**
     * ojAlgo's multipliers are magnitudes on the LOWER and UPPER sides and, for an equation, the
     * negated derivative of the minimised objective; the .sol wants d objective / d bound.
     */
    private double[] duals(Optimisation.Result result, Expression[] rows) {
        Map<Object, Integer> index = new IdentityHashMap<>();
        for (int i = 0; i < rows.length; ++i)
            index.put(rows[i], i);
        double[] y = new double[rows.length];
        for (var m: result.getMatchedMultipliers()) {
            Integer i = index.get(m.getKey().getKey());
            if (i != null)
                y[i] += (m.getKey().getValue() == ConstraintType.LOWER ? 1 : -1) *
                    (objSense == 1 ? -1 : 1) * m.doubleValue();
        }
        return y;
    }

    private static String format(double value) {
        return value == Math.rint(value) && Math.abs(value) < 1e15 ? Long.toString((long)value) : Double.toString(value);
    }

    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("usage: lpsolve stub [-AMPL]");
            System.exit(2);
        }
        String stub = args[0].endsWith(".nl") ? args[0].substring(0, args[0].length() - 3) : args[0];
        try (BufferedReader in = new BufferedReader(new FileReader(stub + ".nl"))) {
            LPSolve solver = new LPSolve(in);
            solver.read();
            System.out.println("lpsolve (ojAlgo stand-in): " + solver.numVars + " variables (" +
                    solver.numIntegral + " integer), " + solver.numCons + " constraints");
            try (PrintWriter sol = new PrintWriter(stub + ".sol")) {
                String message = solver.solve(sol);
                if (args.length < 2 || !args[1].equals("-AMPL"))
                    System.out.println(message);
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("lpsolve: " + e.getMessage());
            System.exit(1);
        }
    }
}
