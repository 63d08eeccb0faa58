/*
 * A random parameter with finitely many outcomes, held as an array of realizations indexed by
 * scenario. Arithmetic works elementwise by scenario index and returns a new instance, except
 * mulAssign, which rewrites this instance's array. It cannot be evaluated or written as a plain
 * number.
 */
package sampl.lang;

import java.util.Map;

public final class DiscreteRV extends AbstractExpr {
	private double[] realizations;
	
	public DiscreteRV(double... realizations) {
		this.realizations = realizations;
	}
	
	public int numRealizations() {
		return realizations.length;
	}
	
	public double getRealization(int index) {
		return realizations[index];
	}
	
	/**
	 * Result length follows this instance, so other needs at least as many realizations. Example:
	 * [1,2].addScaled(3,[4,5]) gives [13,17].
	 */
	public DiscreteRV addScaled(double coefficient, DiscreteRV other) {
		double[] otherRealizations = other.realizations;
		int numRealizations = realizations.length;
		double[] resultRealizations = new double[numRealizations];
		for (int i = 0; i < numRealizations; i++)
			resultRealizations[i] = realizations[i] + coefficient * otherRealizations[i];
		return new DiscreteRV(resultRealizations);
	}
	
	public DiscreteRV mul(DiscreteRV other) {
		double[] otherRealizations = other.realizations;
		int numRealizations = realizations.length;
		double[] resultRealizations = new double[numRealizations];
		for (int i = 0; i < numRealizations; i++)
			resultRealizations[i] = realizations[i] * otherRealizations[i];
		return new DiscreteRV(resultRealizations);
	}
	
	public DiscreteRV add(double other) {
		int numRealizations = realizations.length;
		double[] resultRealizations = new double[numRealizations];
		for (int i = 0; i < numRealizations; i++)
			resultRealizations[i] = realizations[i] + other;
		return new DiscreteRV(resultRealizations);
	}

	/**
	 * Unlike mul, this overwrites the realizations of this instance in place.
	 */
	public void mulAssign(DiscreteRV other) {
		double[] otherRealizations = other.realizations;
		int n = realizations.length;
		for (int i = 0; i < n; i++)
			realizations[i] *= otherRealizations[i];
	}

	public void mulAssign(double d) {
		int n = realizations.length;
		for (int i = 0; i < n; i++)
			realizations[i] *= d;
	}
	
	/**
	 * Pairs each probability entry, in iteration order, with the realization at the same position.
	 * Example: realizations [10,20] with probabilities 0.3 and 0.7 give 3+14=17.
	 */
	public double computeExpectation(Parameter probabilities) throws NoDataException {
		int i = 0;
		double result = 0;
		for (Map.Entry<Object, Object> entry : probabilities.entrySet()) {
			Double value = (Double)entry.getValue();
			// A parameter entry without a value aborts the whole expectation.
			if (value == null)
				throw new NoDataException(probabilities, entry.getKey());
			result += value * realizations[i++];
		}
		return result;
	}
	
	@Override
	public boolean hasVariables() {
		return false;
	}

	@Override
	public double eval() {
		throw new AssertionError("Random parameter can't be evaluated as a number");
	}

	public DiscreteRV mul(double d) {
		int numRealizations = realizations.length;
		double[] resultRealizations = new double[numRealizations];
		for (int i = 0; i < numRealizations; i++)
			resultRealizations[i] = d * realizations[i];
		return new DiscreteRV(resultRealizations);
	}

	@Override
	public void accept(ExprVisitor v) {
		v.visit(this);
	}

	@Override
	public void write(NLConnection c) {
		throw new AssertionError(".nl format doesn't support random parameters");
	}
}
