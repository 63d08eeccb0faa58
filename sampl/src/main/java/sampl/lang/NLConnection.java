/*
 * Writes an expanded problem as AMPL .nl text. writeExpanded emits the header lines first. Then
 * come C segments for each constraint's nonlinear part, O segments for each objective, the r and b
 * bound segments, the k column counts, and last the J and G segments holding the linear terms. All
 * output goes through the writer field, which writeExpanded assigns before anything is written.
 * Expression nodes write their own nonlinear parts back through this connection into the same
 * stream, for example Number.write calling writeConstant. The public override opens a ".nl" writer
 * from a WriterProvider and closes it when writing ends or fails.
 */
package sampl.lang;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import sampl.Util;

final class NLConnection extends SolverConnection {

   /**
    * Null after the no-argument constructor until writeExpanded assigns it; every private write
    * goes through it.
    */
   private Writer writer;

   private void write(String s) throws IOException {
      writer.append(s);
   }

   private void write(int n) throws IOException {
      writer.append(Integer.toString(n));
   }

   private void write(char c) throws IOException {
      writer.append(c);
   }

   private void write(double value) throws IOException {
      // Integral values print without a fraction: 3.0 gives "3", -0.0 gives "0" and 2.5 gives
      // "2.5". NaN and the infinities fail this comparison and fall through to Double.toString.
      if ((long) value == value) {
         write(Long.toString((long) value));
      }
      else {
         write(Double.toString(value));
      }
   }

   /**
    * Emits one bound line whose leading code says which bounds follow: 0 for lower and upper, 1
    * for upper only, 2 for lower only, 3 for neither and 4 for equal; NLReader decodes the same
    * codes. An infinite side is what drops a bound, so lower 0 and upper infinity give "2 0".
    */
   private void writeBounds(double lower, double upper) throws IOException {
      if (lower != Double.NEGATIVE_INFINITY) {
         if (upper == Double.POSITIVE_INFINITY) {
            write("2 ");
            write(lower);
            write(Util.NEWLINE);
         }
         else if (Double.compare(lower, upper) == 0) {
            write("4 ");
            write(lower);
            write(Util.NEWLINE);
         }
         else {
            write("0 ");
            write(lower);
            write(' ');
            write(upper);
            write(Util.NEWLINE);
         }
      }
      else if (upper != Double.POSITIVE_INFINITY) {
         write("1 ");
         write(upper);
         write(Util.NEWLINE);
      }
      else {
         write('3');
         write(Util.NEWLINE);
      }
   }

   /**
    * Writes one J or G segment: a header of type letter, row index and term count, then one "index
    * coefficient" line per term. A null list writes nothing, not even the header.
    */
   private void write(int numContinuousVars, List<LinearTerm> linear,
         char type, int index) throws IOException {
      if (linear == null) return;

      write(type);
      write(index);
      write(' ');
      write(linear.size());
      write(Util.NEWLINE);

      /* Continuous variables are written first, integer ones after them */
      List<LinearTerm> intTerms = null;
      for (LinearTerm term : linear) {
         int varIndex = term.getVariable().index();
         // Indices at or above numContinuousVars count as integer variables and are held back.
         // With numContinuousVars 2 and terms on x3 then x0, x0 is written first and x3 after it,
         // while the order within each group is kept.
         if (varIndex >= numContinuousVars) {
            if (intTerms == null) {
               intTerms = new ArrayList<LinearTerm>();
            }
            intTerms.add(term);
         }
         else {
            write(varIndex);
            write(' ');
            write(term.getCoefficient());
            write(Util.NEWLINE);
         }
      }
      if (intTerms == null) return;
      for (LinearTerm term : intTerms) {
         write(term.getVariable().index());
         write(' ');
         write(term.getCoefficient());
         write(Util.NEWLINE);
      }
   }

   void writeConstant(double value) throws IOException {
      write('n');
      write(value);
      write(Util.NEWLINE);
   }

   void write(Variable var) throws IOException {
      write('v');
      write(var.index());
      write(Util.NEWLINE);
   }

   void writeOp(int code) throws IOException {
      write('o');
      write(code);
      write(Util.NEWLINE);
   }

   void writeInt(int value) throws IOException {
      write(value);
      write(Util.NEWLINE);
   }

   /**
    * Assigns writer before the first write, so every later call, including those made by
    * expression nodes, goes to this stream. The arrays taken from ep fix the order: constraint i
    * and objective i here are row i in every segment below.
    */
   void writeExpanded(ExpandedProblem ep, String name, Writer writer)
         throws IOException {
      Variable[] vars = ep.getVariables();
      Objective[] objs = ep.getObjectives();
      Constraint[] cons = ep.getConstraints();
      int numVars = vars.length;
      this.writer = writer;

      // Write format information
      write(linearizedPL() ? "g8 0 1 0 6 20020528 0 4 1" : "g3 0 1 0");
      write("\t# problem ");
      write(name);
      write(Util.NEWLINE);
      write(' ');
      write(numVars);
      write(' ');
      write(cons.length);
      write(' ');
      write(objs.length);
      write(' ');
      write(ep.numRanges());
      write(' ');
      write(ep.numEquations());
      write("\t# vars, constraints, objectives, ranges, eqns");
      write(Util.NEWLINE);

      write(' ');
      write(ep.numNonlinearCons());
      write(' ');
      write(ep.numNonlinearObjs());
      write("\t# nonlinear constraints, objectives");
      write(Util.NEWLINE);

      write(" 0 0\t# network constraints: nonlinear, linear");
      write(Util.NEWLINE);

      write(' ');
      write(ep.numConNonlinearVars());
      write(' ');
      write(ep.numObjNonlinearVars());
      write(" 0\t# nonlinear vars in constraints, objectives, both");
      write(Util.NEWLINE);

      write(" 0 0 0 1\t# linear network variables; functions; arith, flags");
      write(Util.NEWLINE);

      write(' ');
      write(ep.numBinaries());
      write(' ');
      write(ep.numIntegers());
      write(" 0 0 0\t# discrete variables: binary, integer, nonlinear (b,c,o)");
      write(Util.NEWLINE);

      write(' ');
      write(ep.numConNonzeros());
      write(' ');
      write(ep.numObjNonzeros());
      write("\t# nonzeros in Jacobian, gradients");
      write(Util.NEWLINE);

      write(" 0 0\t# max name lengths: constraints, variables");
      write(Util.NEWLINE);

      write(" 0 0 0 0 0\t# common exprs: b,c,o,c1,o1");
      write(Util.NEWLINE);

      // Write nonlinear constraints
      int numCons = cons.length;
      for (int i = 0; i < numCons; i++) {
         write('C');
         write(i);
         write(Util.NEWLINE);
         Expr nonlinear = cons[i].getNonlinear();
         if (nonlinear != null) {
            // The expression writes its own segment lines back through this connection.
            nonlinear.write(this);
         }
         else {
            // purely linear constraints get a zero nonlinear part
            write("n0");
            write(Util.NEWLINE);
         }
      }

      // Write nonlinear objectives
      int numObjs = objs.length;
      for (int i = 0; i < numObjs; i++) {
         Objective obj = objs[i];
         write('O');
         write(i);
         write(' ');
         // Sense 1 marks maximization and 0 minimization; NLReader turns any type 1 back into a
         // maximizing objective map.
         write(obj.map().isMaximization() ? 1 : 0);
         write(Util.NEWLINE);
         Expr nonlinear = obj.getNonlinear();
         // With constant 3 and nonlinear part e, the output is o0 (PLUS), then e, then n3. With
         // constant 0 only e is written. Without a nonlinear part the constant alone is written,
         // n0 included.
         if (nonlinear != null) {
            // A constant beside the nonlinear part is added to it.
            if (obj.constant() != 0)
               writeOp(OpCodes.PLUS);
            nonlinear.write(this);
            if (obj.constant() != 0)
               writeConstant(obj.constant());
         }
         else {
            writeConstant(obj.constant());
         }
      }

      // Write constraint bounds
      if (cons.length != 0) {
         // The r segment is left out when there are no constraints, while b below is always
         // written, one line per variable.
         write('r');
         write(Util.NEWLINE);
         for (Constraint con : cons) {
            writeBounds(con.lb(), con.ub());
         }
      }

      // Write variable bounds
      write('b');
      write(Util.NEWLINE);
      for (Variable var : vars) {
         writeBounds(var.lb(), var.ub());
      }

      // Write cumulative counts of linear terms per variable (Jacobian columns)
      write('k');
      write(numVars - 1);
      write(Util.NEWLINE);
      int cumulativeCount = 0;
      int[] numVarLinearTerms = ep.numVarLinearTerms();
      int numCounts = numVars - 1;
      for (int i = 0; i < numCounts; i++) {
         cumulativeCount += numVarLinearTerms[i];
         write(cumulativeCount);
         write(Util.NEWLINE);
      }

      // Write linear parts of constraints
      int numContinuousVars = numVars - ep.numBinaries() - ep.numIntegers();
      // The J and G writer treats indices from numVars minus the binary and integer counts upward
      // as integer variables.
      int numConsLinear = cons.length;
      for (int i = 0; i < numConsLinear; i++) {
         write(numContinuousVars, cons[i].getLinear(), 'J', i);
      }

      // Write linear parts of objectives
      int numObjsLinear = objs.length;
      for (int i = 0; i < numObjsLinear; i++) {
         write(numContinuousVars, objs[i].getLinear(), 'G', i);
      }
   }

   // Constructors

   public NLConnection() {}

   public NLConnection(Writer w) {
      this.writer = w;
   }

   // Overrides

   @Override
   public void writeExpanded(ExpandedProblem ep, WriterProvider wp)
      throws IOException
   {
      // The writer is closed in finally, so a failure midway still releases it. The problem name
      // in the header is the file name without its extension.
      Writer writer = wp.newWriter(".nl");
      try {
         writeExpanded(ep, wp.filenameWithoutExt(), writer);
      }
      finally {
         writer.close();
      }
   }

}
