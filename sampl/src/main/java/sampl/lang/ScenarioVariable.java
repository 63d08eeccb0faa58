/*
 * Wraps a variable with a scenario key; value, visitor, writer and evaluation calls all go to the
 * wrapped variable, and no method here reads the scenario.
 */
package sampl.lang;

import java.io.IOException;

/**
 * Represents a scenario-dependent variable.
 * 
 *
 */
public class ScenarioVariable implements IVariable {
	
	private Variable var;
	private Object scenario;
	
	ScenarioVariable(Variable var, Object scenario) {
		this.var = var;
		this.scenario = scenario;
	}
	
	@Override
	public double val() {
		return var.val();
	}
	
	@Override
	public void accept(ExprVisitor v) {
		var.accept(v);
	}
	
	@Override
	public void write(NLConnection c) throws IOException {
		var.write(c);
	}
	
	@Override
	public boolean hasVariables() {
		return true;
	}
	
	/**
	 * Returns the current value of the variable.
	 */
	@Override
	public double eval() {
		return val();
	}
}
