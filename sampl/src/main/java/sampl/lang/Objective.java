/*
 * One objective of an ObjectiveMap, holding a linear part, a nonlinear part and a separate
 * constant that setExpr takes from an ExprBuilder. computeValue combines them with the current
 * variable values into the stored value that val and eval return, so both report the last
 * computation rather than a fresh one. Until setters fill them, the solver status fields hold
 * exitcode -1 and "?". expand and toString print the objective in model syntax, reading the sense
 * from the owning map.
 */
package sampl.lang;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

import sampl.Util;

public final class Objective
                  extends MapItemWithExpr<ObjectiveMap>
                  implements Evaluable {

   private double constant;
   private double value;
   private int exitcode = -1;
   private String message = "?";
   private String result = "?";

   Objective(ObjectiveMap map, Object key) {
      super(map, key);
   }

   public double val() {
      return value;
   }

   @Deprecated
   void setValue(double value) {
      this.value = value;
   }

   public int exitcode() {
      return exitcode;
   }

   public double exitcodeInternal() {
      return exitcode;
   }

   void setExitcode(int exitcode) {
      this.exitcode = exitcode;
   }

   public String message() {
      return message;
   }

   void setMessage(String message) {
      this.message = message;
   }

   public String result() {
      return result;
   }

   void setResult(String result) {
      this.result = result;
   }

   public void setExpr(ExprBuilder eb) {
      setLinear(eb.getLinear(false));
      setNonlinear(eb.getNonlinear());
      constant = eb.getConstant();
   }

   public double constant() {
      return constant;
   }

   public void setConstant(double c) {
      this.constant = c;
   }

   /**
    * A constant of 1 and a term of 2 times a variable whose val is 3, with no nonlinear part, give
    * 7; a null linear or nonlinear part adds nothing.
    */
   void computeValue() {
      value = constant;
      List<LinearTerm> linear = getLinear();
      if (linear != null) {
         for (LinearTerm term : linear) {
            value += term.getCoefficient() * term.getVariable().val();
         }
      }
      Expr nonlinear = getNonlinear();
      if (nonlinear != null) {
         value += nonlinear.eval();
      }
   }

   private void printHead(Writer writer) throws IOException {
      writer.append(map().isMaximization() ? "maximize " : "minimize ");
      writer.append(name()).append(':');
   }

   /**
    * Unlike toString, this puts the expression on its own tab-indented line and ends the statement
    * with a newline.
    */
   public void expand(Writer writer) throws IOException {
      printHead(writer);
      writer.append(Util.NEWLINE).append('\t');
      ExprPrinter.print(writer, getNonlinear(), getLinear(), constant);
      writer.append(';').append(Util.NEWLINE);
   }

   /**
    * Returns a full description of this objective in .mod syntax.
    */
   @Override
   public String toString() {
      // StringWriter does not throw here, so the checked exception is rethrown as an
      // AssertionError.
      StringWriter writer = new StringWriter();
      try {
         printHead(writer);
         writer.append(' ');
         ExprPrinter.print(writer, getNonlinear(), getLinear(), constant);
      }
      catch (IOException e) {
         throw new AssertionError(e);
      }
      writer.append(';');
      return writer.toString();
   }

   // From Evaluable

   @Override
   public double eval() {
      return val();
   }

}
