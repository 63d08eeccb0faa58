/*
 * Writes a purely linear expanded problem as a fixed-column MPS file: NAME, OBJSENSE when the
 * first objective maximizes, ROWS, COLUMNS, RHS, optional RANGES and BOUNDS, then ENDATA.
 * Constraints become rows R0001 onward, objective rows follow them, and variables become columns
 * C0001 onward. writeMPS first builds the column-major coefficient list with a counting sort over
 * colOffsets. It then streams the sections through the writeData and writeBound helpers, which
 * share the writer and the once-only BOUNDS header flag. A nonzero first-objective constant
 * becomes an extra column fixed at that value.
 */
package sampl.lang;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.HashSet;
import java.util.List;

import sampl.Integrality;
import sampl.SAMPLException;

/**
 * Solver connection that writes MPS file.
 */

public class MPSConnection extends SolverConnection {

    PrintWriter writer;

    private boolean hasBounds;

    /**
     * Right-hand side for each constraint row, filled while ROWS is written and read back for the
     * RHS section.
     */
    double[] rhs;

    /**
     * Drops a trailing '.0', and once the text exceeds 12 characters falls back to seven
     * significant digits; e.g. 3.0 gives 3 and 1/3 gives 0.3333333.
     */
    static String
    format(double value) {
        String valueStr = Double.toString(value);
        if (valueStr.endsWith(".0"))
            valueStr = valueStr.substring(0, valueStr.length() - 2);
        if (valueStr.length() > 12)
            valueStr = new BigDecimal(value, MathContext.DECIMAL32)
                .stripTrailingZeros().toString();
        return valueStr;
    }

    static String
    getColName(int index) {
        // One-based and zero-padded to four digits: index 0 gives C0001.
        return String.format("C%04d", index + 1);
    }

    static String
    getRowName(int index) {
        return String.format("R%04d", index + 1);
    }

    void
    writeHeader(String name) {
        this.writer.println(name);
    }

    void
    writeHeader(String name1, String name2) {
        this.writer.format("%-14s%s%n", name1, name2);
    }

    void
    writeData(String code, String name) {
        this.writer.format(" %-2s %s%n", code, name);
    }

    void
    writeData(String code, String name1, String name2, String value, String name3) {
        // The code takes two columns and each name eight, so values line up; name3 is then padded
        // to a fixed column after the value.
        this.writer.format(" %-2s %-8s  %-8s  %s", code, name1, name2, value);
        if (name3 != null) {
            this.writer.format("%" + (15 - value.length()) + "s%s%n",
                               "", name3);
        } else
            this.writer.println();
    }

    void
    writeData(String name1, String name2, double value) {
        writeData("", name1, name2, format(value), null);
    }

    void
    writeData(String name1, String name2, String name3) {
        this.writer.format("    %-8s  %-8s", name1, name2);
        if (name3 != null)
            this.writer.format("                 %s%n", name3);
        else
            this.writer.println();
    }

    /**
     * Writes the BOUNDS header once, before the first bound; a zero value is omitted from the
     * line, except for an upper bound.
     */
    void
    writeBound(String code, int colIndex, double value) {
        if (!this.hasBounds) {
            this.hasBounds = true;
            writeHeader("BOUNDS");
        }
        this.writer.format(" %-2s %-8s  %-8s", code, "BOUND", getColName(colIndex));
        if (value != 0 || code.equals("UP")) {
            this.writer.print("  ");
            this.writer.println(format(value));
        } else
            this.writer.println();
    }

    void
    writeMPS(ExpandedProblem ep, WriterProvider wp,
             String suffix, boolean allowEmptyRHS)
        throws IOException, SAMPLException {
        // Only linear rows and objectives can be expressed, so anything nonlinear is rejected
        // before the file is opened.
        if (ep.numNonlinearCons() != 0 || ep.numNonlinearObjs() != 0)
            throw new SAMPLException("MPS can't be written because problem is nonlinear");
        this.writer = new PrintWriter(wp.newWriter(suffix));
        try {
            writeHeader("NAME", wp.filenameWithoutExt());
            // MPS minimizes unless an OBJSENSE section says otherwise.
            if (ep.getObjectives().length != 0 && ep.getObjectives()[0].map().isMaximization()) {
                writeHeader("OBJSENSE");
                writeHeader("    MAX");
            }
            writeHeader("ROWS");
            Constraint[] cons = ep.getConstraints();
            this.rhs = new double[cons.length];
            int rangeIndex = 0;
            int[] rangeCons = null;
            double[] ranges = null;
            if (ep.numRanges() != 0) {
                rangeCons = new int[ep.numRanges()];
                ranges = new double[ep.numRanges()];
            }
            int i = 0;
            for (Constraint con : cons) {
                double lb = con.lb();
                double ub = con.ub();
                String code;
                // Row type comes from the finite bounds. Only ub gives L with rhs ub, and neither
                // gives the free row N. A finite lb gives G with rhs lb, which becomes E when ub
                // equals lb; a larger ub records a range, e.g. 2 <= c <= 5 is G 2 with range 3.
                // rangeCons exists only when numRanges is nonzero, so that count must match these
                // constraints.
                if (lb == Double.NEGATIVE_INFINITY) {
                    if (ub != Double.POSITIVE_INFINITY) {
                        this.rhs[i] = ub;
                        code = "L";
                    } else
                        code = "N";
                } else {
                    code = "G";
                    this.rhs[i] = lb;
                    if (ub != Double.POSITIVE_INFINITY) {
                        if (lb != ub) {
                            rangeCons[rangeIndex] = i;
                            ranges[rangeIndex++] = ub - lb;
                        } else
                            code = "E";
                    }
                }
                writeData(code, getRowName(i++));
            }
            Objective[] objs = ep.getObjectives();
            i = 0;
            // Objective rows are numbered after all constraint rows.
            for (Objective obj : objs)
                writeData("N", getRowName(cons.length + i++));
            Variable[] vars = ep.getVariables();
            HashSet<Integer> intVars = null;
            int[] numVarLinearTerms = ep.numVarLinearTerms();
            // colOffsets[v+1] first counts column v's entries: constraint ones from
            // numVarLinearTerms plus objective ones. The prefix sum then turns these counts into
            // the start of each column.
            int[] colOffsets = new int[vars.length + 1];
            i = 0;
            for (Variable var : vars) {
                if (var.map().getType() != Integrality.CONTINUOUS) {
                    if (intVars == null)
                        intVars = new HashSet<Integer>();
                    intVars.add(i);
                }
                // colOffsets[0] = 0
                colOffsets[i + 1] = numVarLinearTerms[i];
                ++i;
            }
            double objConst = 0.0;
            i = 0;
            for (Objective obj : objs) {
                List<LinearTerm> linear = obj.getLinear();
                if (linear != null) {
                    for (LinearTerm term : linear) {
                        int varIndex = term.getVariable().index();
                        ++colOffsets[varIndex + 1];
                    }
                }
                // Only the first objective's constant is kept, for the first objective row.
                if (i == 0)
                    objConst = obj.constant();
                ++i;
            }
            for (i = 0; i < vars.length; ++i)
                colOffsets[i + 1] += colOffsets[i];
            // Sized from the problem's nonzero counts, which must equal the terms counted per
            // column.
            int[] rowIndices = new int[ep.numConNonzeros() + ep.numObjNonzeros()];
            double[] values = new double[rowIndices.length];
            i = 0;
            for (Constraint con : cons) {
                List<LinearTerm> linear = con.getLinear();
                if (linear != null) {
                    for (LinearTerm term : con.getLinear()) {
                        // Filling advances each column's offset, so afterwards colOffsets[v] marks
                        // the end of column v; e.g. counts [2, 1] give [0, 2, 3], then [2, 3, 3].
                        // Within a column, constraint rows precede objective rows.
                        int itemIndex = colOffsets[term.getVariable().index()]++;
                        rowIndices[itemIndex] = i;
                        values[itemIndex] = term.getCoefficient();
                    }
                }
                ++i;
            }
            i = 0;
            for (Objective obj : objs) {
                List<LinearTerm> linear = obj.getLinear();
                if (linear != null) {
                    for (LinearTerm term : linear) {
                        int itemIndex = colOffsets[term.getVariable().index()]++;
                        rowIndices[itemIndex] = cons.length + i;
                        values[itemIndex] = term.getCoefficient();
                    }
                }
                ++i;
            }
            writeHeader("COLUMNS");
            int termIndex = 0;
            i = 0;
            for (; i < vars.length; ++i) {
                String colName = getColName(i);
                boolean isInt = intVars != null && intVars.contains(i);
                // Each integer column gets its own INTORG/INTEND marker pair.
                if (isInt) {
                    writeData("INT1", "'MARKER'", "'INTORG'");
                }
                for (; termIndex < colOffsets[i]; ++termIndex) {
                    writeData(colName, getRowName(rowIndices[termIndex]), values[termIndex]);
                }
                if (isInt) {
                    writeData("INT1END", "'MARKER'", "'INTEND'");
                }
            }
            // The constant is modelled as column C(n+1) with coefficient 1 in the first objective
            // row, fixed below by equal LO and UP bounds; e.g. 3 variables, 2 constraints and
            // constant 7 give C0004 in R0003 fixed at 7.
            if (objConst != 0) {
                writeData(getColName(vars.length), getRowName(cons.length), 1.0);
            }
            writeHeader("RHS");
            boolean emptyRHS = true;
            for (i = 0; i < cons.length; ++i) {
                // Zero right-hand sides are the default and are skipped.
                if (this.rhs[i] != 0) {
                    writeData("B", getRowName(i), this.rhs[i]);
                    emptyRHS = false;
                }
            }
            // When every rhs is zero and an empty RHS section is not allowed, one explicit zero is
            // written for the first constraint with lower bound 0; writeExpanded allows the empty
            // section.
            if (emptyRHS && !allowEmptyRHS) {
                for (i = 0; i < cons.length; i++) {
                    if ((cons[i]).lb() == 0.0) {
                        writeData("B", getRowName(i), 0.0);
                        break;
                    }
                }
            }
            if (ep.numRanges() != 0) {
                writeHeader("RANGES");
                for (i = 0; i < ep.numRanges(); ++i)
                    writeData("RANGE", getRowName(rangeCons[i]), ranges[i]);
            }
            int index = -1;
            for (Variable var : vars) {
                ++index;
                double lb = var.lb();
                double ub = var.ub();
                // Both bounds infinite gives FR; a missing lower bound alone gives MI, and its
                // finite upper bound is still written as UP.
                if (lb == Double.NEGATIVE_INFINITY) {
                    if (ub == Double.POSITIVE_INFINITY) {
                        writeBound("FR", index, 0.0);
                    } else {
                        writeBound("MI", index, 0.0);
                    }
                } else if (lb != 0.0) {
                    writeBound("LO", index, lb);
                }
                // Zero lower bounds are the default and not written; finite upper bounds always are.
                if (ub != Double.POSITIVE_INFINITY)
                    writeBound("UP", index, ub);
            }
            if (objConst != 0.0) {
                writeBound("LO", vars.length, objConst);
                writeBound("UP", vars.length, objConst);
            }
            writeHeader("ENDATA");
        } finally {
            // The writer is closed even when writing fails.
            this.writer.close();
        }
    }

    @Override void
    writeExpanded(ExpandedProblem ep, WriterProvider wp)
        throws IOException, SAMPLException {
        writeMPS(ep, wp, ".mps", true);
    }
}
