/*
 * Base for expression nodes that gives each one a printable form: toString runs an ExprPrinter
 * visitor over the node into a StringWriter and returns the text.
 */
package sampl.lang;

import java.io.IOException;
import java.io.StringWriter;

public abstract class AbstractExpr implements Expr {

	 public abstract void accept(ExprVisitor v);
	 public abstract void write(NLConnection c) throws IOException;
	 public abstract boolean hasVariables();


        /**
         * Prints the expression using an ExprPrinter.
         */
        @Override
        public String toString() {
                StringWriter out = new StringWriter();
                this.accept(new ExprPrinter(out));
                return out.toString();
        }

}
