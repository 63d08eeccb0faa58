package sampl.lang;

import java.io.IOException;

/**
 * An expression tree that can be evaluated, visited and written in .nl format.
 */
public interface Expr extends Evaluable {
	/**
	 * Part of the visitor pattern used for traversals such as counting nonlinear variables.
	 */
	void accept(ExprVisitor visitor);
	void write(NLConnection c) throws IOException;
	/**
	 * Random parameters return false here.
	 */
	boolean hasVariables();
}
