package sampl.lang;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Splits an expression with random parameters into random linear terms (random coefficient times
 * variable), deterministic linear terms, a constant, a random constant and what is left
 * (the nonlinear part). Use partition(e) or e.accept(partitioner), then the getters.
 */
class RandomExprPartitioner implements ExprVisitor {
	// Weight and random factor that multiply the node being visited; no random factor is null.
	private double weight = 1.0;
	private DiscreteRV factor;
	
	private List<RandomLinearTerm> randomLinear = new ArrayList<RandomLinearTerm>();
	private List<LinearTerm> linear = new ArrayList<LinearTerm>();
	/**
	 * Variables are matched by identity, not equals. Each map holds an index into its matching
	 * term list.
	 */
	private Map<Variable, Integer> randomIndex = new IdentityHashMap<Variable, Integer>();
	private Map<Variable, Integer> linearIndex = new IdentityHashMap<Variable, Integer>();
	private double constant;
	private DiscreteRV randomConstant;
	private WeightedSum.Builder nonlinear = new WeightedSum.Builder();
	private Expr nonlinearExpr;
	
	void partition(Expr e) {
		e.accept(this);
	}
	
	List<RandomLinearTerm> getRandomLinear() {
		return randomLinear.isEmpty() ? null : randomLinear;
	}
	
	List<LinearTerm> getLinear() {
		return linear.isEmpty() ? null : linear;
	}
	
	Expr getNonlinear() {
		// Call this only after partitioning. The builder is set to null, so visiting afterwards
		// throws NullPointerException, and later calls return the cached result.
		if(nonlinear != null) {
			int size = nonlinear.size();
			// A single term of weight 1 is returned unwrapped. With no terms the result stays
			// null.
			if(size == 1 && nonlinear.getWeight(0) == 1.0)
				nonlinearExpr = nonlinear.getExpr(0);
			else if(size != 0)
				nonlinearExpr = nonlinear.toSum();
			nonlinear = null;
		}
		return nonlinearExpr;
	}
	
	double getConstant() {
		return constant;
	}
	
	DiscreteRV getRandomConstant() {
		return randomConstant;
	}
	
	private void addNonlinear(Expr e) {
		nonlinear.addTerm(weight, factor == null ? e : BinaryExpr.mul(factor, e));
	}
	
	private void addConstant(double value, DiscreteRV rv) {
		// value * rv, or value alone when rv is null, scaled by the current weight and factor
		if(rv == null && factor == null)
			constant += weight * value;
		else {
			// Example: with weight 2, factor F and Number 3, F*3*2 is added to the random
			// constant.
			DiscreteRV term = rv == null ? factor.mul(value) :
					factor == null ? rv.mul(value) : factor.mul(rv).mul(value);
			randomConstant = randomConstant == null ? term.mul(weight) :
					randomConstant.addScaled(weight, term);
		}
	}
	
	/**
	 * Visits e scaled by a variable-free factor. Returns false, leaving this unchanged, if the
	 * factor is not a sum of constants and random parameters.
	 */
	private boolean visitScaled(Expr scale, Expr e) {
		RandomExprPartitioner p = new RandomExprPartitioner();
		scale.accept(p);
		// The scale has no variables, so a partition of it yields only constants, or else
		// something nonlinear.
		if(p.getNonlinear() != null)
			return false;
		double oldWeight = weight;
		DiscreteRV oldFactor = factor;
		// Example: visiting 3*x under weight 2 sets weight to 6 for x, giving the term 6x.
		if(p.randomConstant == null)
			weight *= p.constant;
		else {
			// A random scale R + c is folded into the factor as (R + c) times any factor already
			// in effect.
			DiscreteRV rv = p.randomConstant.add(p.constant);
			factor = factor == null ? rv : factor.mul(rv);
		}
		e.accept(this);
		// Restored so sibling terms are not scaled by this product.
		weight = oldWeight;
		factor = oldFactor;
		return true;
	}
	
	public void visit(Number num) {
		addConstant(num.value(), null);
	}
	
	public void visit(DiscreteRV rv) {
		addConstant(1.0, rv);
	}
	
	public void visit(Variable var) {
		if(factor == null) {
			Integer i = linearIndex.get(var);
			if(i == null) {
				linearIndex.put(var, linear.size());
				linear.add(new LinearTerm(weight, var));
			}
			else
				linear.set(i, new LinearTerm(linear.get(i).getCoefficient() + weight, var));
		}
		else {
			Integer i = randomIndex.get(var);
			if(i == null) {
				randomIndex.put(var, randomLinear.size());
				randomLinear.add(new RandomLinearTerm(factor.mul(weight), var));
			}
			else {
				// The result is the old coefficient plus weight * factor.
				DiscreteRV coef = randomLinear.get(i).getCoefficient().addScaled(weight, factor);
				randomLinear.set(i, new RandomLinearTerm(coef, var));
			}
		}
	}
	
	public void visit(BinaryExpr expr) {
		Expr lhs = expr.getLHS(), rhs = expr.getRHS();
		if(expr.getOpCode() == OpCodes.MULT) { // multiplication
			// The left side is tried first, so when both sides are variable-free it becomes the
			// scale.
			if(!lhs.hasVariables() && visitScaled(lhs, rhs))
				return;
			if(!rhs.hasVariables() && visitScaled(rhs, lhs))
				return;
		}
		// Other operators, and products whose scale side is not constant or random, are kept whole
		// under the current weight and factor.
		addNonlinear(expr);
	}
	
	public void visit(WeightedSum expr) {
		double oldWeight = weight;
		for(int i = 0, n = expr.size(); i < n; i++) {
			// Nested weights multiply. Example: weight 2 with an inner weight 0.5 gives x a
			// coefficient of 1.0.
			weight = oldWeight * expr.getWeight(i);
			expr.getExpr(i).accept(this);
		}
		weight = oldWeight;
	}
	
	public void visit(PiecewiseLinear pl) {
		addNonlinear(pl);
	}
	
	public void visit(CallExpr expr) {
		addNonlinear(expr);
	}
	
	public void visit(SymmetricRV rv) {
		addNonlinear(rv);
	}
}
