/*
 * Mutable holder pairing a loop test expression with the flag that marks it as an until test.
 */
package sampl.ast;

public class Condition {
	public boolean until;	// true = until
	public Expr expr;
	
	public Condition(boolean until, Expr expr) {
		this.until = until;
		this.expr = expr;
	}
}
