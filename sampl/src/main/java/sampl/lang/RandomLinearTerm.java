package sampl.lang;

/**
 * Term of a linear expression whose coefficient is random: one realization per scenario.
 */
final class RandomLinearTerm {
	private DiscreteRV coefficient;
	private Variable variable;
	
	/**
	 * Stores both as given, with no null check. One term pairs one random coefficient with one
	 * variable.
	 */
	RandomLinearTerm(DiscreteRV coef, Variable var) {
		this.coefficient = coef;
		this.variable = var;
	}
	
	DiscreteRV getCoefficient() {
		return coefficient;
	}
	
	Variable getVariable() {
		return variable;
	}
}
