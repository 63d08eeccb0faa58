/*
 * An immutable numeric constant in expression trees: eval returns the stored value, hasVariables
 * is false, and write emits it to an NLConnection as an n line. Equality uses Double.compare, so
 * NaN equals NaN while 0.0 and -0.0 differ, and hashCode is derived from the same bit pattern.
 */
package sampl.lang;

import java.io.IOException;

import sampl.Util;

public final class Number extends AbstractExpr {

   private double value;

   public static final Number ZERO = new Number(0.0);

   public Number(double value) {
      this.value = value;
   }

   /**
    * Always allocates a new instance; ZERO is the only shared one.
    */
   public static Number valueOf(double d) {
      return new Number(d);
   }

   public double value() {
      return value;
   }

   @Override
   public String toString() {
      return Util.format(value);
   }

   @Override
   public boolean equals(Object obj) {
      if (obj instanceof Number &&
          Double.compare(((Number) obj).value, value) == 0) {
         return true;
      }
      return false;
   }

   @Override
   public int hashCode() {
      long bits = Double.doubleToLongBits(value);
      return (int) (bits ^ (bits >>> 32));
   }

   @Override
   public boolean hasVariables() {
      return false;
   }

   @Override
   public double eval() {
      return value;
   }

   @Override
   public void accept(ExprVisitor v) {
      v.visit(this);
   }

   @Override
   public void write(NLConnection c) throws IOException {
      c.writeConstant(value);
   }

}
