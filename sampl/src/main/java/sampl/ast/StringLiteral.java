/*
 * Holds a string literal, always typed Types.STRING, and prints it quoted through Util.quote.
 */
package sampl.ast;

import sampl.Util;
import sampl.types.Types;

public class StringLiteral extends Expr {
    private String value;

    public StringLiteral(int start, int end, String value) {
	super(start, end, Types.STRING);
	this.value = value;
    }

    public String getValue() {
	return value;
    }

    public void format(StringBuilder sb) {
	sb.append(Util.quote(value));
    }

    public void accept(ExprVisitor visitor) {
	visitor.visit(this);
    }
}
