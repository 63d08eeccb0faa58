/*
 * Renders expressions as model-language text on a Writer through the visitor methods and adds only
 * the parentheses that precedence requires. The precedence field holds the binding strength of the
 * enclosing context; each node replaces it on entry, restores it on exit and writes parentheses
 * when the context binds tighter. The static print renders a body as nonlinear part, signed linear
 * terms and constant, wrapping long lines through FixedPrinter. The visit methods declare no
 * exceptions, so IOExceptions on those paths are rethrown as RuntimeException.
 */
package sampl.lang;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import sampl.Util;

class ExprPrinter implements ExprVisitor {
    
    private Writer writer;
    
    /**
     * Counts the characters written on the current line and breaks before a piece once the line
     * would reach 72. For example, at 65 characters an 8-character piece starts a new tab-indented
     * line. A piece is never moved off an empty line, and the tab itself is not counted.
     */
    private static class
    FixedPrinter {
        
        private Writer writer;
        
        private int lineLength;
        
        FixedPrinter(Writer w) {
            this.writer = w;
        }
        
        void
        print(Object o) throws IOException {
            String s = o.toString();
            int newLength = this.lineLength + s.length();
            if (newLength >= 72 && this.lineLength != 0) {
                this.writer.write(Util.NEWLINE);
                this.writer.write('\t');
                newLength = s.length();
            }
            this.writer.write(s);
            this.lineLength = newLength;
        }
    }

    /**
     * Writes the sign and, unless the magnitude is 1, the formatted magnitude followed by '*'. The
     * first term gets a bare '-' and no '+'; later terms get ' - ' or ' + '. E.g. -2.5 on a later
     * term gives ' - ', the formatted 2.5 and '*'.
     */
    private static void
    printCoef(Writer out, double coef, boolean first) {
        try {
            if (coef < 0.0) {
                out.write(first ? "-" : " - ");
                coef = -coef;
            } else if (!first) {
                out.write(" + ");
            }
            if (coef != 1.0) {
                out.write(Util.format(coef));
                out.write("*");
            }
        } catch(IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    static void
    print(Writer out, Expr nonlinear, List<LinearTerm> linear, double constant)
        throws IOException
    {
        FixedPrinter printer = new FixedPrinter(out);
        if (nonlinear != null)
            printer.print(nonlinear);
        if (linear != null) {
            // A leading nonlinear part makes the first linear term print with ' + ' or ' - ';
            // linear terms are written to out directly, outside FixedPrinter's length count.
            boolean first = nonlinear == null;
            for (int i = 0, n = linear.size(); i != n; ++i) {
                LinearTerm term = linear.get(i);
                printCoef(out, term.getCoefficient(), first);
                out.write(term.getVariable().name());
                first = false;
            }
        }
        // An empty body still prints its constant, even zero; otherwise the constant is added only
        // when it is not +0.0, since Double.compare treats -0.0 as nonzero.
        if (linear == null && nonlinear == null) {
            printer.print(Util.format(constant));
        } else if (Double.compare(constant, 0.0) != 0) {
            printer.print(" + ");
            printer.print(Util.format(constant));
        }
    }
    
    private void
    printTerm(WeightedSum expr, int index) {
        printCoef(this.writer, expr.getWeight(index), index == 0);
        // A term with a sign or coefficient binds as a product, so a nested sum gets parentheses.
        int savedPrecedence = this.precedence;
        // For example, weight -1 on x + y prints -(x + y), while weight 1 leaves the inner sum
        // unbracketed.
        this.precedence = expr.getWeight(index) == 1.0 ? 11 : 13;
        expr.getExpr(index).accept(this);
        this.precedence = savedPrecedence;
    }
    
    private void
    write(String s) {
        try {
            this.writer.append(s);
        } catch(IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    private void
    write(double d) {
        write(Util.format(d));
    }
    
    private int precedence;

    /**
     * Starts a node of the given precedence and returns the context's precedence; the caller must
     * pass that value to leave so the parentheses pair up and the context is restored.
     */
    private int
    enter(int newPrecedence) {
        int savedPrecedence = this.precedence;
        if (savedPrecedence > newPrecedence)
            write("(");
        this.precedence = newPrecedence;
        return savedPrecedence;
    }
    
    private void
    leave(int savedPrecedence) {
        if (savedPrecedence > this.precedence)
            write(")");
        this.precedence = savedPrecedence;
    }
    
    ExprPrinter(Writer w) {
        this.writer = w;
    }
    
    @Override
    public void
    visit(Number num) {
        write(num.toString());
    }
    
    @Override
    public void
    visit(Variable var) {
        write(var.name());
    }
    
    @Override
    public void
    visit(BinaryExpr expr) {
        int savedPrecedence = enter(expr.precedence());
        expr.getLHS().accept(this);
        // Word operators (mod, less) need spaces around them.
        String op = expr.getOpStr();
        write(Character.isLetter(op.charAt(0)) ? " " + op + " " : op);
        expr.getRHS().accept(this);
        leave(savedPrecedence);
    }
    
    @Override
    public void
    visit(WeightedSum expr) {
        int savedPrecedence = enter(11); /* Precedence of addition/subtraction.
                                            Coefficients can be negative
                                            so multiplication is not needed. */
        printTerm(expr, 0);
        for (int i = 1, n = expr.size(); i < n; ++i) {
            printTerm(expr, i);
        }
        leave(savedPrecedence);
    }
    
    @Override
    public void
    visit(PiecewiseLinear pl) {
        write("<<");
        int numSlopes = pl.getNumSlopes();
        write(pl.getBreakpoint(0));
        // Breakpoints number one fewer than slopes; the output has the form <<b1, ...; s1, ...>>
        // followed by the variable.
        for (int i = 1, n = numSlopes - 1; i < n; ++i) {
            write(", "); write(pl.getBreakpoint(i));
        }
        write("; ");
        write(pl.getSlope(0));
        for (int i = 1; i < numSlopes; ++i) {
            write(", "); write(pl.getSlope(i));
        }
        write(">> ");
        visit(pl.getVariable());
    }
    
    @Override
    public void
    visit(CallExpr expr) {
        write("probability("); expr.arg().accept(this); write(")");
    }
    
    @Override
    public void
    visit(DiscreteRV rv) {
        write("random(");
        int numRealizations = rv.numRealizations();
        // No realizations prints random().
        if (numRealizations != 0) {
            write(rv.getRealization(0));
            for (int i = 1; i < numRealizations; ++i) {
                write(", ");
                write(rv.getRealization(i));
            }
        }
        write(")");
    }
    
    @Override
    public void
    visit(SymmetricRV rv) {
        write("symmetric(");
        write(rv.lb());
        write(", ");
        write(rv.ub());
        write(")");
    }
}
