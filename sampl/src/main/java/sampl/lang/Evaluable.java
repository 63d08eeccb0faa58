package sampl.lang;

/**
 * Anything that can be evaluated to a number.
 */
public interface Evaluable {
	/**
	 * Implemented by expressions and by constraints, whose value is their dual.
	 */
	double eval();
}
