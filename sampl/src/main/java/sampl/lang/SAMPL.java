/*
 * Holds the state of one running SAMPL program and the functions its generated code calls.
 * Entities are kept by name in declaration order. The field problem is the current problem:
 * variable, objective and constraint maps are added to it when registered, and solving and writing
 * act on it. Files opened for output or input stay open by name until close, so later statements
 * continue the same stream. Static helpers handle display, print and printf formatting, set
 * operators, data checks and token reading, and all format values the same way through formatKey
 * and value.
 */
package sampl.lang;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import sampl.Environment;
import sampl.SAMPLException;
import sampl.Tuple;
import sampl.Util;
import sampl.lang.asl.AMPLExports;

/**
 * The runtime environment of a SAMPL program: the entities by name, the current problem with its
 * options, the input and output streams and the functions the generated code calls.
 */
public class SAMPL {

    /**
     * The placeholder for the scenario position in the keys of scenario-indexed items.
     */
    public static final class Scenario {
        /**
         * The only instance, since the constructor is private.
         */
        public static final Scenario INSTANCE = new Scenario();

        private Scenario() {}

        @Override
        public String toString() {
            // A formatted key shows ? where the scenario goes.
            return "?";
        }
    }

    /** Iterated instead of the scenario set while scenario-indexed items are built. */
    public static final Set<Object> SCENARIO_SET = Collections.<Object>singleton(Scenario.INSTANCE);

    /** The installation directory: system property sampl.dir, else environment variable SAMPL_DIR. */
    public static String SAMPL_DIR = System.getProperty("sampl.dir", System.getenv().getOrDefault("SAMPL_DIR", "."));

    /**
     * The current problem. solve(Problem, String) replaces it only for the length of the call and
     * puts the old one back even when the solve fails.
     */
    public Problem problem;
    /**
     * Autoflush is on, so each println reaches standard output at once.
     */
    public PrintWriter out = new PrintWriter(new OutputStreamWriter(System.out), true);
    public BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    public PromptHandler promptHandler;
    /**
     * Run in the order added by runChecks; reset empties the list.
     */
    public List<Block> checks = new ArrayList<>();

    /**
     * Set by init to the same map that is registered under the name _con.
     */
    public ConstraintMap _con;
    public SetMap _HANDLERS;
    public Parameter _handler_desc, _handler_lib, _default_handler_path;

    private final Environment environment;
    private Map<String, Entity<?>> entities = new LinkedHashMap<>();
    private Runnable resetHandler;
    /**
     * Cached by the file name as given, not by the resolved path, so two spellings of one file get
     * two separate writers.
     */
    private Map<String, PrintWriter> writers = new HashMap<>();
    /**
     * Also cached by the name as given, so repeated reads from one name continue where the
     * previous read stopped.
     */
    private Map<String, BufferedReader> readers = new HashMap<>();
    /**
     * Unseeded, so Normal and Uniform draw different values on each run.
     */
    private Random random = new Random();
    /**
     * Made on first table use by exports(), not in the constructor.
     */
    private AMPLExports exports;

    public SAMPL() {
        this(new Environment());
    }

    public SAMPL(Environment environment) {
        this.environment = environment;
        init();
    }

    /** Registers the initial problem and the built-in entities. */
    private void init() {
        // problem is cleared before the initial problem map supplies the new current problem, so
        // nothing is left over from a previous problem when reset calls init.
        problem = null;
        ProblemMap initial = new ProblemMap(this, "Initial");
        problem = initial.addProblem(null);
        addEntity(initial);
        // solve_result and solve_result_num are read back by name and cast to Parameter in
        // setSolveResult, so they must stay scalar parameters.
        addScalar("solve_result", "?");
        addScalar("solve_result_num", -1.0);
        addScalar("solve_exitcode", 0.0);
        for (String name : new String[] {"_nvars", "_nobjs", "_ncons"})
            addScalar(name, 0.0);
        for (String name : new String[] {"_varname", "_objname", "_conname"})
            addEntity(new Parameter(this, name, true));
        // Put straight into entities rather than through addEntity, so these built-in maps can be
        // found by name but are never added to the current problem.
        entities.put("_var", new VariableMap(this, "_var"));
        entities.put("_obj", new ObjectiveMap(this, "_obj", false));
        entities.put("_con", _con = new ConstraintMap(this, "_con", false));
        _HANDLERS = SetMap.newSet(this, "_HANDLERS");
        // The key null is the key of an unindexed item, so _HANDLERS starts as one empty set. The
        // LinkedHashSet keeps handlers in the order they are added.
        _HANDLERS.put(null, new LinkedHashSet<>());
        addEntity(_HANDLERS);
        addEntity(_handler_desc = new Parameter(this, "_handler_desc", true));
        addEntity(_handler_lib = new Parameter(this, "_handler_lib", true));
        // Registered with a null value, so the parameter exists from the start but holds no path.
        _default_handler_path = addScalar("_default_handler_path", null);
    }

    /**
     * Stores the value under the key null, the single key of an unindexed parameter, before
     * registering it by name.
     */
    private Parameter addScalar(String name, Object value) {
        Parameter p = Parameter.newParameter(this, name);
        p.insert(null, value);
        addEntity(p);
        return p;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public Problem getCurrentProblem() {
        return problem;
    }

    public Entity<?> getEntity(String name) {
        return entities.get(name);
    }

    /**
     * A later entity with the same name replaces the earlier one. LinkedHashMap keeps the first
     * position of that name.
     */
    public void addEntity(SetMap e) {
        entities.put(e.name(), e);
    }

    public void addEntity(Parameter e) {
        entities.put(e.name(), e);
    }

    /**
     * Unlike sets, parameters, problems, tables and trees, variable, objective and constraint maps
     * also join the current problem, so they must be declared after the problem they belong to is
     * made current.
     */
    public void addEntity(VariableMap e) {
        entities.put(e.name(), e);
        problem.add(e);
    }

    public void addEntity(ObjectiveMap e) {
        entities.put(e.name(), e);
        problem.add(e);
    }

    public void addEntity(ConstraintMap e) {
        entities.put(e.name(), e);
        problem.add(e);
    }

    public void addEntity(ProblemMap e) {
        entities.put(e.name(), e);
    }

    public void addEntity(TableMap e) {
        entities.put(e.name(), e);
    }

    public void addEntity(Tree e) {
        entities.put(e.name(), e);
    }

    /**
     * Once a problem has probabilities, solve, write and solution use the SMPS connection for it.
     */
    public void addProbability(Parameter p) {
        entities.put(p.name(), p);
        problem.setProbabilities(p);
    }

    public void setResetHandler(Runnable handler) {
        resetHandler = handler;
    }

    /** Drops all entities and checks and starts again with the initial problem. */
    public void reset() {
        // Open writers and readers are not touched here, so files stay open across a reset.
        entities.clear();
        checks.clear();
        // init runs before the handler, so the handler sees the fresh built-in entities and the
        // new initial problem.
        init();
        if (resetHandler != null)
            resetHandler.run();
    }

    /** Makes p the current problem, or prints the current problem if p is null. */
    public void problem(Problem p) {
        if (p != null)
            problem = p;
        else
            out.println(problem);
    }

    /**
     * A null map stands for the options of the current problem's map.
     */
    private ProblemMap options(ProblemMap pm) {
        return pm != null ? pm : problem.map();
    }

    private void printOption(String name, Object value) {
        // A null value prints as ''; any other value goes through formatKey, so a non-identifier
        // string comes out quoted.
        out.println("option " + name + " " + (value != null ? formatKey(value) : "''") + ";");
    }

    /** Lists all options. */
    public void option() {
        // The TreeMap lists options sorted by name, whatever order the map keeps them in.
        Map<String, Object> sorted = new TreeMap<>();
        for (Map.Entry<String, ProblemMap.Option> e : options(null).options())
            sorted.put(e.getKey(), e.getValue().getValue());
        for (Map.Entry<String, Object> e : sorted.entrySet())
            printOption(e.getKey(), e.getValue());
    }

    public void option(ProblemMap pm, String name) {
        printOption(name, options(pm).getOption(name));
    }

    public void option(ProblemMap pm, String name, Object value) throws SAMPLException {
        options(pm).setOption(name, value);
    }

    public void runChecks() throws SAMPLException {
        // The first check that throws stops the rest.
        for (Block check : checks)
            check.execute(this);
    }

    public void expand(Writer writer) throws SAMPLException {
        try {
            // Objectives are expanded before constraints. An IOException from the writer is
            // wrapped in a SAMPLException.
            for (ObjectiveMap o : problem.objectives())
                o.expand(writer);
            for (ConstraintMap c : problem.constraints())
                c.expand(writer);
        } catch (IOException e) {
            throw new SAMPLException(e);
        }
    }

    private File file(String name) {
        File f = new File(name);
        // Relative names resolve against the environment's working directory, not the directory
        // the JVM was started in.
        return f.isAbsolute() ? f : new File(environment.getWorkingDir(), name);
    }

    /** Runs a command, or an interactive shell if command is null. */
    public void shell(String command) throws SAMPLException {
        // All buffered output is flushed first, so text printed before the command appears before
        // the command's own output.
        out.flush();
        for (PrintWriter w : writers.values())
            w.flush();
        // A backslash separator is taken to mean Windows, which picks cmd instead of sh.
        boolean windows = File.separatorChar == '\\';
        ProcessBuilder pb;
        if (command != null)
            pb = windows ? new ProcessBuilder("cmd", "/c", command) : new ProcessBuilder("sh", "-c", command);
        else {
            // The interactive shell comes from COMSPEC or SHELL in the environment. With inheritIO
            // the child uses this process's console streams directly.
            String shell = environment.getVariable(windows ? "COMSPEC" : "SHELL");
            pb = new ProcessBuilder(shell != null ? shell : windows ? "cmd" : "sh").inheritIO();
        }
        // The command runs in the environment's working directory, the same base that file() uses.
        pb.directory(new File(environment.getWorkingDir()));
        try {
            Process process = pb.start();
            Thread copier = null;
            if (command != null) {
                // For a single command, the child's standard input is closed at once, so a command
                // that reads input sees end of file instead of waiting.
                process.getOutputStream().close();
                // An OutputCopier for the process runs on its own thread while this thread waits
                // for the process to end.
                copier = new Thread(new OutputCopier(process));
                copier.start();
            }
            process.waitFor();
            if (copier != null) {
                // After the process ends, the copier is interrupted and joined, so it has finished
                // before the call returns.
                copier.interrupt();
                copier.join();
            }
        } catch (IOException e) {
            throw new SAMPLException("Can't run shell command: " + e.getMessage());
        } catch (InterruptedException e) {
            throw new SAMPLException(e);
        }
    }

    /** Returns the writer of the file, opening it on first use; it stays open until close. */
    public PrintWriter getWriter(String filename, boolean append) throws SAMPLException {
        // append only matters when the file is first opened. A later call with a different append
        // flag gets the writer that is already open.
        PrintWriter w = writers.get(filename);
        if (w == null) {
            try {
                w = new PrintWriter(new FileWriter(file(filename), append));
            } catch (IOException e) {
                throw new SAMPLException("Can't open file " + filename);
            }
            writers.put(filename, w);
        }
        return w;
    }

    /** Returns the reader of the file, opening it on first use, so reading goes on where it stopped. */
    public BufferedReader getReader(String filename) throws SAMPLException {
        BufferedReader r = readers.get(filename);
        if (r == null) {
            try {
                // Opened once per name, so a second read statement continues after the tokens the
                // first one consumed.
                r = new BufferedReader(new FileReader(file(filename)));
            } catch (IOException e) {
                throw new SAMPLException("Can't open file " + filename);
            }
            readers.put(filename, r);
        }
        return r;
    }

    public void close() {
        // out is only flushed and not closed, since it wraps System.out. The file writers are
        // closed.
        out.flush();
        for (PrintWriter w : writers.values())
            w.close();
        // After the maps are cleared, a later getWriter or getReader opens the file again, using
        // the append flag given then.
        writers.clear();
        for (BufferedReader r : readers.values()) {
            try {
                r.close();
            } catch (IOException e) {
                // nothing more can be done
            }
        }
        readers.clear();
    }

    /** The main method of a compiled model runs its block through this. */
    public static void execute(Block block) {
        // Each compiled run gets a fresh environment with its own entities and files.
        SAMPL sampl = new SAMPL();
        try {
            block.execute(sampl);
        } catch (SAMPLException e) {
            // out is flushed before the error message goes to System.out, so the message appears
            // after the output that came before it. Other exceptions propagate, but the finally
            // block still closes files.
            sampl.out.flush();
            System.out.println(e.getMessage());
        } finally {
            sampl.close();
        }
    }

    /* ---------------- solve, write and tables ---------------- */

    /** Solves p (null: the current problem) with the solver program of option solver. */
    public void solve(Problem p, String filename) throws SAMPLException {
        Problem saved = problem;
        if (p != null)
            problem = p;
        try {
            // A problem with probabilities goes through the SMPS connection, any other through the
            // NL connection.
            SolverProcess.solve(this, problem.probabilities() != null ? new SMPSConnection()
                    : new NLConnection(), problem, filename);
        } finally {
            problem = saved;
        }
    }

    /** Solves the current problem with o's objective in place of its objectives. */
    public void solve(Objective o, String filename) throws SAMPLException {
        // Builds a temporary problem from the current problem's variables and constraints plus the
        // whole map that holds o. Probabilities are copied, so the choice of connection stays the
        // same. The map is not registered, so it leaves no named entity behind.
        Problem p = new ProblemMap(this, "_solve").addProblem(null);
        for (VariableMap v : problem.variables())
            p.add(v);
        for (ConstraintMap c : problem.constraints())
            p.add(c);
        p.add(o.map());
        p.setProbabilities(problem.probabilities());
        solve(p, filename);
    }

    /**
     * Writes the current problem: gstub writes stub.nl (text), mstub stub.mps, either one SMPS for a
     * stochastic problem; no stub takes option outopt.
     */
    public void write(String stub) throws SAMPLException {
        // With no stub, the option outopt is used with a leading -o removed. For example, -ogdiet
        // becomes gdiet. An unset option becomes the string null and fails below.
        if (stub == null)
            stub = String.valueOf(options(null).getOption("outopt")).replaceFirst("^-o", "");
        // The first character chooses the format, and the rest is the file stub resolved against
        // the working directory. For example, gdiet writes the .nl form to diet and mdiet writes
        // MPS. With probabilities either letter writes SMPS. A stub of one letter, such as g, is
        // rejected.
        char kind = stub.isEmpty() ? ' ' : stub.charAt(0);
        SolverConnection conn = kind == 'g' ? new NLConnection() : kind == 'm' ? new MPSConnection() : null;
        if (conn != null && problem.probabilities() != null)
            conn = new SMPSConnection();
        if (conn == null || stub.length() < 2)
            throw new SAMPLException("Can't write " + Util.quote(stub) +
                    ": expected g (text .nl) or m (MPS) followed by the file stub");
        try {
            conn.write(problem, file(stub.substring(1)).getPath());
        } catch (IOException e) {
            throw new SAMPLException(e.getMessage());
        }
    }

    /** Reads a solver's .sol file into the current problem. */
    public void solution(String filename) throws SAMPLException {
        SolverConnection conn = problem.probabilities() != null ? new SMPSConnection() : new NLConnection();
        try {
            // The problem first goes through write with no writer provider, then the solution file
            // is read. fillBuiltins afterwards takes the expanded problem from this same
            // connection.
            conn.write(problem, (SolverConnection.WriterProvider) null);
            conn.readSolution(problem, file(filename).getPath());
        } catch (IOException e) {
            throw new SAMPLException(e.getMessage());
        }
        SolverProcess.fillBuiltins(this, conn.expandedProblem());
    }

    /** Sets solve_result_num and, through option solve_result_table, solve_result. */
    public void setSolveResult(int solveResultNum) {
        String result = "?";
        for (String line : String.valueOf(options(null).getOption("solve_result_table")).split("\n")) {
            String[] items = line.trim().split("\\s+", 2);
            if (items.length == 2 && items[0].matches("-?\\d+") && Integer.parseInt(items[0]) <= solveResultNum)
                result = items[1];
        }
        ((Parameter) entities.get("solve_result")).insert(null, result);
        ((Parameter) entities.get("solve_result_num")).insert(null, (double) solveResultNum);
        problem.setResult(result);
    }

    /** Loads the table-handler library when a table is first used. */
    private AMPLExports exports() {
        // The handler library is only loaded when a table is first read or written.
        if (exports == null)
            exports = new AMPLExports(this);
        return exports;
    }

    public void read(Table table) throws SAMPLException {
        // true means read and false means write.
        exports().invokeTableHandlers(table, true);
    }

    public void read(TableMap table) throws SAMPLException {
        // Each table of the indexed table map is read in turn, and the first failure stops the
        // rest.
        for (Map.Entry<Object, Table> e : table.entrySet())
            read(e.getValue());
    }

    public void write(Table table) throws SAMPLException {
        exports().invokeTableHandlers(table, false);
    }

    public void write(TableMap table) throws SAMPLException {
        for (Map.Entry<Object, Table> e : table.entrySet())
            write(e.getValue());
    }

    /* ---------------- formatting and output ---------------- */

    /** Formats a key or a symbolic value: numbers as numbers, strings quoted where needed. */
    public static String formatKey(Object key) {
        if (key instanceof String) {
            String s = (String) key;
            // A name made of letters, digits, underscores and dots that does not start with a
            // digit or dot is printed bare. For example, abc_1.x stays as it is, while a b or 2x
            // is quoted.
            if (s.matches("[A-Za-z_][A-Za-z0-9_.]*"))
                return s;
            return Util.quote(s);
        }
        if (key instanceof Tuple) {
            // Tuple elements are formatted one by one and joined with commas inside parentheses.
            // For example, the tuple of a and 2 prints as (a,2), with 2 formatted by Util.format.
            StringBuilder sb = new StringBuilder("(");
            Tuple t = (Tuple) key;
            for (int i = 0; i < t.size(); ++i)
                sb.append(i != 0 ? "," : "").append(formatKey(t.get(i)));
            return sb.append(')').toString();
        }
        return Util.format(key);
    }

    /** The displayed value of an item: a variable's or objective's value, a constraint's dual. */
    private static String value(Object item) {
        // Model items show their solution value: val for variables and objectives, and the dual
        // for constraints. Booleans show as 1 or 0, sets as their members, and anything else
        // through formatKey.
        if (item instanceof Variable)
            return Util.format(((Variable) item).val());
        if (item instanceof Objective)
            return Util.format(((Objective) item).val());
        if (item instanceof Constraint)
            return Util.format(((Constraint) item).dual());
        if (item instanceof Boolean)
            return (Boolean) item ? "1" : "0";
        if (item instanceof Set)
            return setMembers((Set<?>) item);
        return formatKey(item);
    }

    private static String setMembers(Set<?> set) {
        StringBuilder sb = new StringBuilder();
        // Members are separated by single spaces with no braces. An empty set gives the empty
        // string.
        for (Object o : set)
            sb.append(sb.length() != 0 ? " " : "").append(formatKey(o));
        return sb.toString();
    }

    /** The key of a display line: tuple elements separated by spaces. */
    private static String keyColumns(Object key) {
        // Unlike formatKey, a tuple key prints without parentheses or commas, as columns. For
        // example, (a,2) becomes a 2.
        if (!(key instanceof Tuple))
            return formatKey(key);
        Tuple t = (Tuple) key;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < t.size(); ++i)
            sb.append(i != 0 ? " " : "").append(formatKey(t.get(i)));
        return sb.toString();
    }

    private static void displayLine(PrintWriter out, Object key, String value) {
        out.print(keyColumns(key));
        // Two spaces separate the key columns from the value.
        out.print("  ");
        out.println(value);
    }

    /**
     * The overloads are picked by static type at the call site. The double form formats directly;
     * every other form goes through value.
     */
    public static void display(PrintWriter out, Object key, double value) {
        displayLine(out, key, Util.format(value));
    }

    public static void display(PrintWriter out, Object key, Object value) {
        displayLine(out, key, value(value));
    }

    /**
     * A string value goes through value and so through formatKey, which quotes it unless it is a
     * bare name. print, by contrast, writes strings unchanged.
     */
    public static void display(PrintWriter out, Object key, String value) {
        displayLine(out, key, value(value));
    }

    public static void display(PrintWriter out, Object key, boolean value) {
        displayLine(out, key, value(value));
    }

    public static void display(PrintWriter out, Object key, Set<?> value) {
        displayLine(out, key, value(value));
    }

    public static void display(PrintWriter out, Object key, Variable value) {
        displayLine(out, key, value(value));
    }

    public static void display(PrintWriter out, Object key, Objective value) {
        displayLine(out, key, value(value));
    }

    public static void display(PrintWriter out, Object key, Constraint value) {
        displayLine(out, key, value(value));
    }

    public static void display(PrintWriter out, String prefix, double value) {
        out.println(prefix + Util.format(value));
    }

    public static void display(PrintWriter out, String prefix, Object value) {
        out.println(prefix + value(value));
    }

    public static void display(PrintWriter out, String prefix, String value) {
        out.println(prefix + value(value));
    }

    public static void display(PrintWriter out, String prefix, boolean value) {
        out.println(prefix + value(value));
    }

    public static void display(PrintWriter out, String prefix, Set<?> value) {
        // Only the set form with a prefix ends the line with a semicolon.
        out.println(prefix + setMembers(value) + ";");
    }

    public static void display(PrintWriter out, String prefix, Variable value) {
        out.println(prefix + value(value));
    }

    public static void display(PrintWriter out, String prefix, Objective value) {
        out.println(prefix + value(value));
    }

    public static void display(PrintWriter out, String prefix, Constraint value) {
        out.println(prefix + value(value));
    }

    public static void display(PrintWriter out, String prefix, Entity<?> entity) throws SAMPLException {
        display(out, prefix, entity, null);
    }

    /** Displays each set of an indexed set. */
    public static void display(PrintWriter out, SetMap set) throws SAMPLException {
        for (Map.Entry<Object, Set<Object>> e : set.entrySet()) {
            // One line per key in the form set name := members;.
            out.print("set " + MapItem.name(set, e.getKey()) + " := ");
            out.println(setMembers(set.get(e.getKey())) + ";");
        }
    }

    /** Displays all items of an entity, or the given suffix of each, one line a key. */
    public static void display(PrintWriter out, String prefix, Entity<?> entity, String suffix)
            throws SAMPLException {
        out.println(prefix);
        // Variable, objective and constraint maps are expanded first, so their items exist before
        // the keys are listed.
        if (entity instanceof ConstraintMap)
            ((ConstraintMap) entity).expand();
        else if (entity instanceof ObjectiveMap)
            ((ObjectiveMap) entity).expand();
        else if (entity instanceof VariableMap)
            ((VariableMap) entity).expand();
        // The keys are collected before any item is fetched, so the loop does not iterate the
        // entry set while get runs.
        List<Object> keys = new ArrayList<>();
        for (Map.Entry<Object, ?> e : entity.entrySet())
            keys.add(e.getKey());
        for (Object key : keys) {
            Object item = entity.get(key);
            displayLine(out, key, suffix != null ? value(suffix(item, suffix)) : value(item));
        }
        // A lone semicolon ends the listing.
        out.println(';');
    }

    private static Object suffix(Object item, String suffix) throws SAMPLException {
        // The suffix names a public method with no arguments. The name with Internal appended is
        // tried first, then the plain name. For example, lb tries lbInternal() and then lb(). An
        // exception thrown inside the method is reported through its cause.
        for (String name : new String[] {suffix + "Internal", suffix}) {
            try {
                Method m = item.getClass().getMethod(name);
                return m.invoke(item);
            } catch (NoSuchMethodException e) {
                continue;
            } catch (ReflectiveOperationException e) {
                throw new SAMPLException(e.getCause() != null ? e.getCause() : e);
            }
        }
        // Reached only when neither method exists.
        throw new SAMPLException("Invalid suffix " + suffix);
    }

    public static void print(PrintWriter out, double value) {
        out.print(Util.format(value));
    }

    public static void print(Writer out, Object value) throws SAMPLException {
        // An indexed entity prints the values of all its items.
        if (value instanceof Entity) {
            Entity<?> e = (Entity<?>) value;
            StringBuilder sb = new StringBuilder();
            // Iterates a copy of the entries. Item values are joined by single spaces.
            for (Map.Entry<Object, ?> item : new ArrayList<>(e.entrySet()))
                sb.append(sb.length() != 0 ? " " : "").append(value(e.get(item.getKey())));
            value = sb.toString();
        }
        try {
            // A string, including the joined entity values, is written exactly as is. Other values
            // go through value.
            out.write(value instanceof String ? (String) value : value(value));
        } catch (IOException e) {
            throw new SAMPLException(e);
        }
    }

    /**
     * C-style formatted output. The format is repeated while arguments remain; %d and %i take the
     * integer part of a number, %s formats numbers as print does.
     */
    public static void printf(PrintWriter out, String format, Object[] args) throws SAMPLException {
        // next is the index of the next unused argument. Each pass of the outer loop formats the
        // whole string once. For example, %d\n with arguments 1, 2 and 3 prints three lines.
        int next = 0;
        do {
            int start = next;
            StringBuilder sb = new StringBuilder();
            int n = format.length();
            for (int i = 0; i < n; ++i) {
                char c = format.charAt(i);
                // Backslash escapes are handled here, before any conversion. \n and \t become a
                // newline and a tab; any other escaped character is kept as itself, so \% gives a
                // plain percent sign.
                if (c == '\\' && i + 1 < n) {
                    char e = format.charAt(++i);
                    sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e);
                    continue;
                }
                if (c != '%') {
                    sb.append(c);
                    continue;
                }
                int j = i + 1;
                // Flags, width, precision and * are skipped to reach the conversion letter. If the
                // string ends inside a spec, the format is rejected.
                while (j < n && "-+ #0123456789.*".indexOf(format.charAt(j)) >= 0)
                    ++j;
                if (j == n)
                    throw new SAMPLException("Invalid printf format: " + format);
                char conv = format.charAt(j);
                // spec runs from the percent sign up to, but not including, the conversion letter.
                // It is what String.format receives below.
                String spec = format.substring(i, j);
                i = j;
                if (conv == '%') {
                    sb.append('%');
                    continue;
                }
                // Each * takes the next argument as a number and puts it into the spec. For
                // example, %*.*f with arguments 8, 2 and x becomes %8.2f applied to x.
                while (spec.indexOf('*') >= 0) {
                    int width = (int) number(arg(args, next++), conv);
                    spec = spec.replaceFirst("\\*", Integer.toString(width));
                }
                Object arg = arg(args, next++);
                switch (conv) {
                case 'd':
                case 'i':
                    // The cast to long truncates toward zero, so 3.9 prints 3 and -3.9 prints -3.
                    sb.append(String.format(spec + "d", (long) number(arg, conv)));
                    break;
                case 'o':
                case 'x':
                case 'X':
                    // The # flag is dropped for o, x and X before String.format sees it.
                    sb.append(String.format(spec.replace("#", "") + conv, (long) number(arg, conv)));
                    break;
                case 'c':
                    // The number is taken as a character code, so 65 prints A.
                    sb.append(String.format(spec + "c", (char) number(arg, conv)));
                    break;
                case 'e':
                case 'E':
                case 'f':
                case 'F':
                    char lower = Character.toLowerCase(conv);
                    // Java formats the lowercase conversion of the exactly rounded BigDecimal. For
                    // E the whole result is then upper-cased, exponent letter included.
                    String formatted = String.format(spec + lower, exact(number(arg, conv), lower, precision(spec)));
                    sb.append(conv == 'E' ? formatted.toUpperCase() : formatted);
                    break;
                case 'g':
                case 'G':
                    sb.append(formatG(spec, number(arg, conv), conv == 'G'));
                    break;
                case 'q':
                case 's':
                    // A string argument is used as is. Anything else is formatted as display does,
                    // and q adds quotes around the result.
                    String s = arg instanceof String ? (String) arg : value(arg);
                    sb.append(String.format(spec + "s", conv == 'q' ? Util.quote(s) : s));
                    break;
                default:
                    throw new SAMPLException("Invalid printf format: %" + conv);
                }
            }
            out.print(sb);
            // A pass that used no argument would repeat forever while arguments remain, so the
            // loop stops after printing once.
            if (next == start)
                break;
        } while (next < args.length);
    }

    private static Object arg(Object[] args, int index) throws SAMPLException {
        // Covers both a missing value and a missing * width.
        if (index >= args.length)
            throw new SAMPLException("printf: not enough arguments");
        return args[index];
    }

    private static double number(Object arg, char conv) throws SAMPLException {
        // Variables give their value and booleans give 1 or 0. Anything else must parse as a
        // number from its text.
        if (arg instanceof Double)
            return (Double) arg;
        if (arg instanceof Variable)
            return ((Variable) arg).val();
        if (arg instanceof Boolean)
            return (Boolean) arg ? 1 : 0;
        try {
            return Double.parseDouble(arg.toString());
        } catch (NumberFormatException e) {
            throw new SAMPLException("printf: %" + conv + " needs a number, not " + formatKey(arg));
        }
    }

    /** %g as C has it: %e or %f by the exponent, trailing zeros removed unless the # flag is given. */
    private static String formatG(String spec, double d, boolean upper) {
        // Flags start right after the percent sign. The width runs up to the dot or the end of the
        // spec.
        int f = 1;
        while (f < spec.length() && "-+ #0".indexOf(spec.charAt(f)) >= 0)
            ++f;
        String flags = spec.substring(1, f);
        int dot = spec.indexOf('.');
        String width = spec.substring(f, dot >= 0 ? dot : spec.length());
        // A precision of 0 counts as 1, as in C.
        int precision = Math.max(precision(spec), 1);
        String s;
        if (Double.isNaN(d) || Double.isInfinite(d))
            s = Double.toString(d);
        else {
            // Rounding to precision significant digits in e form first fixes the exponent after
            // rounding. For example, 9.9999 with precision 2 gives 1.0e+01, so the exponent is 1.
            // Because 1 is below 2, the value is then formatted with %.0f and prints 10.
            String e = String.format("%." + (precision - 1) + "e", exact(d, 'e', precision - 1));
            int exp = Integer.parseInt(e.substring(e.indexOf('e') + 1).replace("+", ""));
            s = exp < -4 || exp >= precision ? e
                : String.format("%." + (precision - 1 - exp) + "f", exact(d, 'f', precision - 1 - exp));
            // Without #, trailing zeros and a bare dot are stripped from the mantissa only, and
            // any exponent is kept. For example, 0.500000 becomes 0.5 and 1.50000e+10 becomes
            // 1.5e+10.
            if (flags.indexOf('#') < 0 && s.indexOf('.') >= 0) {
                int i = s.indexOf('e');
                String mantissa = i >= 0 ? s.substring(0, i) : s;
                s = mantissa.replaceAll("0+$", "").replaceAll("\\.$", "") + (i >= 0 ? s.substring(i) : "");
            }
        }
        if (flags.indexOf('+') >= 0 && d >= 0)
            s = "+" + s;
        else if (flags.indexOf(' ') >= 0 && d >= 0)
            s = " " + s;
        int w = width.isEmpty() ? 0 : Integer.parseInt(width);
        // Padding grows one character at a time up to the width. The - flag pads on the right. The
        // 0 flag puts zeros after any sign, so -1.5 with %08g gives -00001.5. Otherwise spaces go
        // on the left.
        while (s.length() < w)
            s = flags.indexOf('-') >= 0 ? s + " " : flags.indexOf('0') >= 0 ? zeroPad(s) : " " + s;
        // Upper case applies to the whole text, including the exponent letter and NaN or Infinity.
        return upper ? s.toUpperCase() : s;
    }

    private static int precision(String spec) {
        int dot = spec.indexOf('.');
        // Without a dot the precision is 6. A dot with no digits reads as 0, since 0 is put in
        // front of the empty text.
        return dot >= 0 ? Integer.parseInt("0" + spec.substring(dot + 1)) : 6;
    }

    /** The number rounded as C rounds it: the exact binary value, ties to even. */
    private static Object exact(double d, char conv, int precision) {
        if (Double.isNaN(d) || Double.isInfinite(d))
            return d;
        // new BigDecimal(double) holds the exact binary value, so 2.675, which is stored slightly
        // below 2.675, gives 2.67 with %.2f. A true tie such as 0.125 with %.2f rounds to even,
        // giving 0.12.
        BigDecimal b = new BigDecimal(d);
        // f keeps precision digits after the point. e keeps precision + 1 significant digits, one
        // before the point and precision after it.
        return conv == 'f' ? b.setScale(precision, RoundingMode.HALF_EVEN)
            : b.round(new MathContext(precision + 1, RoundingMode.HALF_EVEN));
    }

    private static String zeroPad(String s) {
        // A leading sign or space stays first, and the zero goes right after it.
        int i = s.length() > 0 && "+- ".indexOf(s.charAt(0)) >= 0 ? 1 : 0;
        return s.substring(0, i) + "0" + s.substring(i);
    }

    public static String convertToString(double value) {
        return Util.format(value);
    }

    public static String convertToString(Object value) {
        return value instanceof String ? (String) value : value(value);
    }

    public static boolean convertToBoolean(Object value) {
        // A number is true when nonzero. Any other value is true when its text is not empty.
        if (value instanceof Double)
            return (Double) value != 0;
        return !value.toString().isEmpty();
    }

    /* ---------------- sets ---------------- */

    public static Set<Object> union(Set<?> a, Set<?> b) {
        // The result keeps a's order, followed by the members of b that are not already in a.
        Set<Object> result = new LinkedHashSet<>(a);
        result.addAll(b);
        return result;
    }

    public static Set<Object> diff(Set<?> a, Set<?> b) {
        Set<Object> result = new LinkedHashSet<>(a);
        result.removeAll(b);
        return result;
    }

    public static Set<Object> symdiff(Set<?> a, Set<?> b) {
        // First the members of a not in b, then the members of b not in a, in b's order.
        Set<Object> result = diff(a, b);
        for (Object o : b)
            if (!a.contains(o))
                result.add(o);
        return result;
    }

    /** The set of tuples (x, y) for x in a and y in b, with tuple members flattened. */
    public static Set<Object> cross(Set<?> a, Set<?> b, int dimA, int dimB) {
        Set<Object> result = new LinkedHashSet<>();
        for (Object x : a) {
            for (Object y : b) {
                // The dimensions say how many slots each side fills. For example, the tuple (1,2)
                // from a with dimA 2 and x from b with dimB 1 give the tuple (1,2,x).
                Object[] items = new Object[dimA + dimB];
                put(items, 0, x, dimA);
                put(items, dimA, y, dimB);
                result.add(new Tuple(items));
            }
        }
        return result;
    }

    private static void put(Object[] items, int offset, Object member, int dim) {
        // A dimension of 1 stores the member itself. A larger one copies the first dim elements of
        // the member, which must be a Tuple.
        if (dim == 1)
            items[offset] = member;
        else
            System.arraycopy(((Tuple) member).elements(), 0, items, offset, dim);
    }

    public static double card(Set<?> set) {
        // Returned as a double, like the other numeric values the generated code works with.
        return set.size();
    }

    /* ---------------- checks ---------------- */

    public static void check(boolean value, String text) throws SAMPLException {
        if (!value)
            throw new SAMPLException("check failed: " + text);
    }

    public static void checkWithin(SetMap set, Object key, Set<?> superset, String text)
            throws SAMPLException {
        // A key with no data has nothing to check.
        Set<?> value = set.getUnchecked(key);
        if (value == null)
            return;
        for (Object member : value)
            if (!superset.contains(member))
                throw new SAMPLException("Error in set " + MapItem.name(set, key) + ": element "
                    + formatKey(member) + " is not in " + text);
    }

    private static void failedCheck(Parameter p, Object key, Object value, String condition)
            throws SAMPLException {
        throw new SAMPLException("Failed check: param " + MapItem.name(p, key) + " = "
            + formatKey(value) + " is not " + condition);
    }

    private static Double numeric(Parameter p, Object key) throws SAMPLException {
        // A null value passes through as no data, and the callers then skip the check. A
        // non-numeric value is an error rather than a failed check.
        Object value = p.getUnchecked(key);
        if (value == null || value instanceof Double)
            return (Double) value;
        throw new SAMPLException("Non-numeric value " + formatKey(value) + " for param "
            + MapItem.name(p, key));
    }

    public static void checkInteger(Parameter p, Object key) throws SAMPLException {
        Double v = numeric(p, key);
        if (v != null && v != Math.rint(v))
            failedCheck(p, key, v, "integer");
    }

    public static void checkBinary(Parameter p, Object key) throws SAMPLException {
        Double v = numeric(p, key);
        if (v != null && v != 0 && v != 1)
            failedCheck(p, key, v, "binary");
    }

    /** Every key with data must belong to the declared indexing. */
    public static void checkIndexing(Parameter p, Set<?> keys) throws SAMPLException {
        // Only keys with a non-null value count. Any such key outside the declared indexing raises
        // NoDataException.
        for (Map.Entry<Object, Object> e : p.map.entrySet())
            if (e.getValue() != null && !keys.contains(e.getKey()))
                throw new NoDataException(p, e.getKey(), true);
    }

    public static void checkLess(Parameter p, Object key, double bound) throws SAMPLException {
        Double v = numeric(p, key);
        // The test is written as not less than, so a NaN value fails every bound check.
        if (v != null && !(v < bound))
            failedCheck(p, key, v, "< " + Util.format(bound));
    }

    public static void checkLessEqual(Parameter p, Object key, double bound) throws SAMPLException {
        Double v = numeric(p, key);
        if (v != null && !(v <= bound))
            failedCheck(p, key, v, "<= " + Util.format(bound));
    }

    public static void checkGreater(Parameter p, Object key, double bound) throws SAMPLException {
        Double v = numeric(p, key);
        if (v != null && !(v > bound))
            failedCheck(p, key, v, "> " + Util.format(bound));
    }

    public static void checkGreaterEqual(Parameter p, Object key, double bound) throws SAMPLException {
        Double v = numeric(p, key);
        if (v != null && !(v >= bound))
            failedCheck(p, key, v, ">= " + Util.format(bound));
    }

    public static void checkNotEqual(Parameter p, Object key, double value) throws SAMPLException {
        Double v = numeric(p, key);
        if (v != null && v == value)
            failedCheck(p, key, v, "!= " + Util.format(value));
    }

    public static void checkNotEqual(Parameter p, Object key, Object value) throws SAMPLException {
        Object v = p.getUnchecked(key);
        // Symbolic values are compared with equals. A value with no data passes.
        if (v != null && v.equals(value))
            failedCheck(p, key, v, "!= " + formatKey(value));
    }

    public static void checkIn(Parameter p, Object key, Set<?> set, String text) throws SAMPLException {
        Object v = p.getUnchecked(key);
        if (v != null && !set.contains(v))
            failedCheck(p, key, v, "in " + text);
    }

    /* ---------------- read ---------------- */

    private static String readToken(BufferedReader reader) throws SAMPLException {
        try {
            int c;
            do {
                // Leading whitespace is skipped. End of input before a token is an error.
                c = reader.read();
            } while (c != -1 && Character.isWhitespace(c));
            if (c == -1)
                throw new SAMPLException("read: unexpected end of input");
            StringBuilder sb = new StringBuilder();
            if (c == '\'' || c == '"') {
                int quote = c;
                sb.append((char) c);
                while ((c = reader.read()) != -1) {
                    sb.append((char) c);
                    if (c == quote) {
                        // A one-character lookahead: a doubled quote is kept in the token, both
                        // characters, and scanning goes on. Any other character is pushed back
                        // with reset, so it starts the next token.
                        reader.mark(1);
                        if (reader.read() != quote) {
                            reader.reset();
                            return sb.toString();
                        }
                        sb.append((char) c);
                    }
                }
                throw new SAMPLException("read: unterminated string");
            }
            do {
                sb.append((char) c);
                // The character that ends an unquoted token, usually whitespace, is pushed back
                // for the next read. At end of input the reset is harmless.
                reader.mark(1);
                c = reader.read();
            } while (c != -1 && !Character.isWhitespace(c));
            reader.reset();
            return sb.toString();
        } catch (IOException e) {
            throw new SAMPLException(e);
        }
    }

    public static double readNumeric(BufferedReader reader) throws SAMPLException {
        String token = readToken(reader);
        try {
            return Double.parseDouble(token);
        } catch (NumberFormatException e) {
            throw new SAMPLException("read: expected a number, not " + token);
        }
    }

    public static Object readSymbolic(BufferedReader reader) throws SAMPLException {
        String token = readToken(reader);
        // A quoted token is unquoted and stays a string. An unquoted token becomes a Double if it
        // parses as one, for example 12 becomes 12.0, and otherwise stays a string, for example
        // abc.
        char c = token.charAt(0);
        if (c == '\'' || c == '"')
            return Util.unquote(token);
        try {
            return Double.parseDouble(token);
        } catch (NumberFormatException e) {
            return token;
        }
    }

    /* ---------------- functions ---------------- */

    public static double[] listToArray(List<Double> list) {
        double[] result = new double[list.size()];
        Iterator<Double> it = list.iterator();
        // The values are unboxed in list order.
        for (int i = 0; i < result.length; ++i)
            result[i] = it.next();
        return result;
    }

    public static double piecewiseLinear(double[] breakpoints, double[] slopes, double x) {
        // The intercepts are computed again on every call from the breakpoints and slopes.
        return PiecewiseLinear.getValue(breakpoints, slopes,
            PiecewiseLinear.computeIntercepts(breakpoints, slopes), x);
    }

    public double Normal(double mean, double deviation) {
        // Scales a standard normal draw, so the result has the given mean and standard deviation.
        return mean + deviation * random.nextGaussian();
    }

    public double Normal01() {
        return random.nextGaussian();
    }

    public double Uniform(double a, double b) {
        // A draw from [0, 1) scaled to the interval, so when a < b the result can equal a but
        // never b.
        return a + (b - a) * random.nextDouble();
    }

    public double Uniform01() {
        return random.nextDouble();
    }
}
