/*
 * Holds a numeric literal as a double, always typed Types.NUMERIC, and prints it through
 * Util.format.
 */
package sampl.ast;

import sampl.Util;
import sampl.types.Types;

public class NumericLiteral extends Expr {
    private double value;

    public NumericLiteral(int start, int end, double value) {
	super(start, end, Types.NUMERIC);
	this.value = value;
    }

    public double getValue() {
	return value;
    }

    public void format(StringBuilder sb) {
	sb.append(Util.format(value));
    }

    public void accept(ExprVisitor visitor) {
	visitor.visit(this);
    }
}
