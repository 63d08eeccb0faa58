/*
 * Base class for solver back ends. write expands a Problem and temporarily rewrites parts of it
 * into linear form: suitable piecewise-linear objectives, robust nonlinear constraints, and
 * whatever the subclass's convert changes. It then builds an ExpandedProblem, optionally writes
 * .col and .row name files, and calls writeExpanded. Its finally block undoes the rewrites.
 * readSolution later maps a solution file onto the ExpandedProblem kept from write. addAuxVariable
 * and addAuxConstraint are the callbacks the linearization and the robust converters use to add
 * new variables and constraints.
 */
package sampl.lang;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import sampl.SAMPLException;
import sampl.Util;

/**
 * Base class for classes that connect to solvers.
 *
 */
public abstract class SolverConnection implements ProblemExpander {

    /**
     * Saves an objective's original linear list and nonlinear part, so write can put them back
     * after linearizing.
     */
    private static class ObjectiveExpr {
        Objective obj;
        List<LinearTerm> linear;
        Expr nonlinear;

        ObjectiveExpr(Objective obj) {
            this.obj = obj;
            this.linear = obj.getLinear();
            this.nonlinear = obj.getNonlinear();
        }
    }

    private SAMPL sampl;
    private ExpandedProblem ep;

    private VariableMap auxVars;
    private ConstraintMap auxCons;
    private boolean linearizedPL;

    /**
     * Replaces a piecewise-linear objective term with one auxiliary segment variable per slope and
     * adds the constraint x minus the sum of the segments = 0. The first segment is (-inf, b0],
     * middle segments are [0, b_i - b_(i-1)], and the last is [0, +inf). For example, breakpoints
     * 2 and 5 with three slopes give (-inf,2], [0,3] and [0,+inf).
     */
    private void linearize(Objective obj, List<ObjectiveExpr> savedObjExprs) {

        Expr nonlinear = obj.getNonlinear();

        if (!(nonlinear instanceof PiecewiseLinear))
            return;

        ObjectiveMap map = obj.map();
        PiecewiseLinear pl = (PiecewiseLinear)nonlinear;
        // Only convex pieces when minimizing, or concave pieces when maximizing, are linearized.
        // In those cases the optimizer fills the segments in order without integer variables.
        if (!(map.isMaximization() && pl.isConcave() ||
                !map.isMaximization() && pl.isConvex()))
            return;

        linearizedPL = true;

        // Saved before any change, so the finally block in write can restore it.
        savedObjExprs.add(new ObjectiveExpr(obj));

        // A new list is used, so the original linear list saved above is never modified.
        List<LinearTerm> linearObj = new ArrayList<>();
        if (obj.getLinear() != null)
            linearObj.addAll(obj.getLinear());
        obj.setLinear(linearObj);
        obj.setNonlinear(null);

        int numSlopes = pl.getNumSlopes();

        // Bounds 0,0 make the piecewise variable equal the sum of its segment variables.
        Constraint con = addAuxConstraint(0, 0);
        con.addTerm(1, pl.getVariable());

        for (int i = 0; i < numSlopes; ++i) {
            double lb = 0.0;
            double ub;
            if (i == 0) {
                lb = Double.NEGATIVE_INFINITY;
                ub = pl.getBreakpoint(0);
            } else if (i == numSlopes - 1) {
                ub = Double.POSITIVE_INFINITY;
            } else {
                ub = pl.getBreakpoint(i) - pl.getBreakpoint(i - 1);
            }
            Variable var = addAuxVariable(lb, ub);
            obj.addTerm(pl.getSlope(i), var);
            con.addTerm(-1, var);
        }
    }

    ExpandedProblem expandedProblem() {
        return ep;
    }

    boolean linearizedPL() {
        return linearizedPL;
    }

    /**
     * Subclass hook. Its result is passed to ExpandedProblem as preserveOrder; the default changes
     * nothing and returns false.
     */
    boolean convert(Problem p) throws SAMPLException {
        return false;
    }

    /**
     * Subclass hook that undoes convert; write calls it in its finally block.
     */
    void restore() {}

    abstract void writeExpanded(ExpandedProblem ep, WriterProvider wp)
            throws IOException, SAMPLException;

    /** Provides Writer instances for files sharing a base name. */
    static class WriterProvider {

        private String filenameWithoutExt;

        WriterProvider(String filenameWithoutExt) {
            this.filenameWithoutExt = filenameWithoutExt;
        }

        Writer newWriter(String suffix) throws IOException {
            // The file name is the base name plus the suffix, for example "model" + ".col".
            return new BufferedWriter(
                    new FileWriter(filenameWithoutExt + suffix));
        }

        String filenameWithoutExt() {
            // Returns only the last path component of the base name.
            return new File(filenameWithoutExt).getName();
        }
    }

    final void write(Problem p, String filenameWithoutExt)
            throws IOException, SAMPLException {
        write(p, new WriterProvider(filenameWithoutExt));
    }

    final void write(Problem p, WriterProvider wp)
            throws IOException, SAMPLException {

        // The order matters: expand, reset the auxiliary maps, linearize, convert robust
        // constraints, run the subclass convert, then build ep. If wp is null, ep is built but no
        // file is written.
        Problem.Instance pi = p.expand();

        // Counts only the problem's own variables, so auxiliary indices follow them. With 10
        // variables, the first auxiliary variable gets index 10.
        numVars = pi.variables().size();

        if (numVars == 0)
            throw new SAMPLException("Problem has no variables");

        ProblemMap map = p.map();
        sampl = map.sampl();
        auxVars = new VariableMap(sampl, "_x");
        auxCons = new ConstraintMap(sampl, "_c", false);

        List<ObjectiveExpr> savedObjExprs = null;

        RobustConverter robustConverter = null;

        try {
            if (map.getBooleanOption("pl_linearize")) {
                savedObjExprs = new ArrayList<>();
                for (Objective obj: pi.objectives())
                    if (obj.getNonlinear() != null)
                        linearize(obj, savedObjExprs);
            }

            for (Constraint con: pi.constraints()) {
                if (con.isNonlinear() && con.map().isRobust()) {

                    // The converter is picked at the first robust nonlinear constraint and reused
                    // for the rest. A missing or empty robustform selects the base
                    // RobustConverter.
                    if (robustConverter == null) {
                        Object robustForm = map.getOption("robustform");

                        if ("Soyster".equals(robustForm)) {
                            robustConverter = new SoysterConverter(this);
                        } else if ("BenTal_Nemirovski".equals(robustForm)) {
                            robustConverter = new BenTalNemirovskiConverter(this);
                        } else if ("Bertsimas_Sim".equals(robustForm)) {
                            robustConverter = new BertsimasSimConverter(this);
                        } else {

                            robustConverter = new RobustConverter(this);

                            if (robustForm != null && !robustForm.equals("")) {
                                // The base converter was already assigned, so the finally block
                                // still calls its restore.
                                throw new SAMPLException("Unknown RobustForm " +
                                        Util.quote(robustForm.toString()) +
                                        ". Possible values: '', 'Soyster', " +
                                        "'BenTal_Nemirovski', 'Bertsimas_Sim'");
                            }
                        }
                    }

                    robustConverter.convert(con);
                }
            }

            boolean preserveOrder = convert(p);

            boolean writeRowNames = false;
            boolean writeColNames = false;

            Object option = map.getOption("auxfiles");
            // Each 'r' or 'c' in auxfiles turns on row or column name output; other characters are
            // ignored.
            if (option != null) {
                String auxfiles = option.toString();
                for (int i = 0; i < auxfiles.length(); ++i) {
                    char c = auxfiles.charAt(i);
                    if (c == 'r')
                        writeRowNames = true;
                    else if (c == 'c')
                        writeColNames = true;
                }
            }

            // Built after all rewrites, so it includes the auxiliary variables and constraints.
            ep = new ExpandedProblem(p, auxVars, auxCons, preserveOrder);

            if (wp != null) {
                if (writeColNames) {
                    Writer writer = wp.newWriter(".col");
                    try {
                        for (Variable v: ep.getVariables()) {
                            writer.append(v.name());
                            writer.append(Util.NEWLINE);
                        }
                    } finally {
                        writer.close();
                    }
                }

                if (writeRowNames) {
                    Writer writer = wp.newWriter(".row");
                    try {
                        // The .row file lists constraints first and then objectives, in ep order.
                        for (Constraint c: ep.getConstraints()) {
                            writer.append(c.name());
                            writer.append(Util.NEWLINE);
                        }
                        for (Objective o: ep.getObjectives()) {
                            writer.append(o.name());
                            writer.append(Util.NEWLINE);
                        }
                    } finally {
                        writer.close();
                    }
                }

                writeExpanded(ep, wp);
            }

        } finally {
            // Runs even when writing fails. It undoes the subclass conversion first, then the
            // robust conversion, then the saved objectives.
            restore();
            if (robustConverter != null)
                robustConverter.restore();
            if (savedObjExprs != null) {
                for (ObjectiveExpr oe: savedObjExprs) {
                    oe.obj.setLinear(oe.linear);
                    oe.obj.setNonlinear(oe.nonlinear);
                }
            }
        }
    }

    /**
     * Requires a prior write, since ep is used. Missing values default to 0, and the reduced costs
     * are the objective coefficients less each dual times its coefficient. Duals use the first
     * objective's sense.
     */
    void readSolution(Problem p, String filename) throws IOException {

        SolutionReader reader = new SolutionReader();
        // The counts in the file are read without any upper limit.
        reader.read(filename);

        if (p.map().getBooleanOption("solver_msg"))
            System.out.print(reader.getMessage());

        Variable[] vars = ep.getVariables();
        int numVars = vars.length;

        double[] primal = reader.getVarSolution().values;
        // Values beyond the variable count are ignored.
        int numPrimals = Math.min(numVars, primal.length);

        for (int i = 0; i < numVars; ++i) {
            double value = i < numPrimals ? primal[i] : 0;
            Variable var = vars[i];
            var.setValue(value);
            // Reduced costs are reset to 0 here, then built up from the objectives and the row
            // duals.
            var.setLRC(0);
            var.setURC(0);
        }

        for (Objective obj: ep.getObjectives()) {
            obj.computeValue();

            List<LinearTerm> objExpr = obj.getLinear();
            if (objExpr != null) {
                // Coefficients from every objective are added, so a variable appearing in two
                // objectives gets both.
                for (LinearTerm term: objExpr) {
                    Variable var = term.getVariable();
                    var.setLRC(var.lrc() + term.getCoefficient());
                    var.setURC(var.urc() + term.getCoefficient());
                }
            }
        }

        int i = 0;

        Objective[] objs = ep.getObjectives();
        // With no objectives, the duals are computed as for minimization.
        boolean maximization = objs.length != 0 && objs[0].map().isMaximization();

        // These are the first numbers of the constraint lines, because SolutionReader swaps its
        // columns.
        double[] dual = reader.getConSolution().dualValues;
        Constraint[] cons = ep.getConstraints();
        int numDual = Math.min(cons.length, dual.length);

        for (Constraint con: cons) {
            double y = i < numDual ? dual[i] : 0;
            con.computeBodyAndDuals(y, maximization);
            ++i;
            // Each row's dual times its coefficient is taken off the variable's reduced costs.
            if (y != 0 && con.getLinear() != null)
                for (LinearTerm term: con.getLinear()) {
                    Variable var = term.getVariable();
                    var.setLRC(var.lrc() - y * term.getCoefficient());
                    var.setURC(var.urc() - y * term.getCoefficient());
                }
        }

        p.map().sampl().setSolveResult(reader.getResult());
    }

    /**
     * Shared counter: write sets it to the real variable count, and each auxiliary variable then
     * takes the next index.
     */
    private int numVars;

    @Override
    public Variable addAuxVariable(double lb, double ub) {
        int index = numVars++;
        // The key is the 1-based position in auxVars, stored as a Double. It is separate from the
        // global index set below.
        Variable var = auxVars.addVariable(Double.valueOf(auxVars.size() + 1), lb, ub, 0);
        var.setIndex(index);
        return var;
    }

    @Override
    public Constraint addAuxConstraint(double lb, double ub) {
        Constraint con = auxCons.addConstraint((double)(auxCons.size() + 1), 0);
        // The bounds are set after creation instead of being passed to addConstraint.
        con.setBounds(lb, ub);
        return con;
    }
}
