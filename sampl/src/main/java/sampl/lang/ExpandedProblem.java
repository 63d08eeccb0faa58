/*
 * Flattens a problem into arrays of variables, objectives and constraints, with auxiliary
 * variables and constraints appended, and gathers the counts an .nl header needs. Unless order
 * must be preserved, variables are arranged as continuous, auxiliary, binary, then integer, and
 * constraints as nonlinear before linear, according to bits of the nl_permute option. Variable
 * indices are assigned during layout, before the per-variable linear term counts and the nonlinear
 * variable counter read them. A single counter visits objectives first and constraints second, so
 * the objective-only count can be split from the total.
 */
package sampl.lang;

import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sampl.Integrality;

class ExpandedProblem {
	private Variable[] vars;
	private Objective[] objs;
	private Constraint[] cons;
	private int[] numVarLinearTerms;
	
	// The number of binary variables.
	private int numBinaries;
	
	// The number of integer variables.
	private int numIntegers;
	
	// The number of two-sided constraints.
	private int numRanges;
	
	// The number of equations.
	private int numEquations;
	
	// The number of variables that are used in nonlinear expressions.
	private int numNonlinearVars;

	// The number of non-linear constraints.
	private int numNonlinearCons;
	
	// The number of non-linear objectives.
	private int numNonlinearObjs;
	
	// The number of non-zero elements in the constraint Jacobian (linear part).
	private int numConNonzeros;
	
	// The number of non-zero elements in the objective gradients (linear part).
	private int numObjNonzeros;
	
	// The number of variables used in non-linear expressions only for constraints.
	private int numConNonlinearVars;

	// The number of variables used in non-linear expressions only for objectives.
	private int numObjNonlinearVars;

	/**
	 * Bits tested against the nl_permute integer option.
	 */
	private static final int PERMUTE_CONS = 1;
	private static final int PERMUTE_VARS = 2;

	/**
	 * Counts distinct variables seen in visited expressions; a variable reached again through any
	 * later expression is not counted twice.
	 */
	private static class NonlinearVariableCounter extends AbstractExprVisitor {
		private BitSet varUsed;
		private int numNonlinearVars;
		
		NonlinearVariableCounter(int numVars) {
			varUsed = new BitSet(numVars);
		}
		
		int numNonlinearVars() {
			return numNonlinearVars;
		}
		
		@Override
		public void visit(Variable var) {
			int index = var.index();
			if (!varUsed.get(index)) {
				varUsed.set(index);
				++numNonlinearVars;
			}
		}
	}

	/**
	 * Renumbers each variable to its new slot and returns the next free index.
	 */
	private static int copy(VariableMap from, Variable[] to, int startIndex) {
		for (Map.Entry<Object, Variable> entry : from.entrySet()) {
			Variable v = entry.getValue();
			v.setIndex(startIndex);
			to[startIndex++] = v;
		}
		return startIndex;
	}

	/**
	 * Adds one constraint map's figures into the running totals shared across all maps.
	 */
	private void extractInfo(ConstraintMap map, NonlinearVariableCounter nvc) {
		Set<Map.Entry<Object, Constraint>> entries = map.entrySet();
		for (Map.Entry<Object, Constraint> entry : entries) {
			Constraint con = entry.getValue();
			List<LinearTerm> linear = con.getLinear();
			if (linear != null) {
				numConNonzeros += linear.size();
				for (LinearTerm term : linear) {
					Variable var = term.getVariable();
					++numVarLinearTerms[var.index()];
				}
			}
			Expr nonlinear = con.getNonlinear();
			if (nonlinear != null) {
				++numNonlinearCons;
				nonlinear.accept(nvc);
			}
			// A constraint with equal bounds counts as an equation; one with both bounds finite
			// and different counts as a range; one-sided and free rows count as neither.
			if (Double.compare(con.lb(), con.ub()) == 0)
				++numEquations;
			else if (con.lb() != Double.NEGATIVE_INFINITY && con.ub() != Double.POSITIVE_INFINITY)
				++numRanges;
		}
	}

	ExpandedProblem(Problem p, VariableMap auxVars, ConstraintMap auxCons, boolean preserveOrder) {
		Problem.Instance pi = p.expand();
		List<Variable> unorderedVars = pi.variables();
		// Slots cover both the expanded variables and the auxiliary ones.
		int numVars = unorderedVars.size() + auxVars.size();
		vars = new Variable[numVars];
		ProblemMap map = p.map();
		// In this branch variables keep their expanded order and numBinaries and numIntegers stay
		// zero.
		if (preserveOrder || map.getBooleanOption("relax_integrality") || (map.getIntOption("nl_permute") & PERMUTE_VARS) == 0) {
			vars = unorderedVars.toArray(vars);
			copy(auxVars, vars, unorderedVars.size());
		} else {
			// Order: continuous, auxiliary, binary, then integer variables (the .nl header order).
			int varIndex = 0;
			for (Variable v : unorderedVars) {
				Integrality type = v.map().getType();
				if (type == Integrality.CONTINUOUS) {
					v.setIndex(varIndex);
					vars[varIndex++] = v;
				} else if (type == Integrality.BINARY)
					++numBinaries;
				else
					++numIntegers;
			}
			varIndex = copy(auxVars, vars, varIndex);
			// Without binary or integer variables, the continuous and auxiliary blocks already
			// fill the array.
			if (numBinaries != 0 || numIntegers != 0) {
				// Integers start after the binary block. Example: 3 continuous, 1 auxiliary, 2
				// binary, 2 integer gives binaries at 4-5 and integers at 6-7.
				int binIndex = varIndex;
				varIndex += numBinaries;
				for (Variable v : unorderedVars) {
					Integrality type = v.map().getType();
					if (type == Integrality.CONTINUOUS)
						continue;
					if (type == Integrality.BINARY) {
						v.setIndex(binIndex);
						vars[binIndex++] = v;
					} else {
						v.setIndex(varIndex);
						vars[varIndex++] = v;
					}
				}
			}
		}
		
		// Indexed by var.index(), so the variable layout above must be finished first.
		numVarLinearTerms = new int[numVars];
		NonlinearVariableCounter nvc = new NonlinearVariableCounter(numVars);
		
		List<Objective> objList = pi.objectives();
		for (Objective obj : objList) {
			Expr nonlinear = obj.getNonlinear();
			if (nonlinear != null) {
				++numNonlinearObjs;
				nonlinear.accept(nvc);
			}
			List<LinearTerm> linear = obj.getLinear();
			if (linear != null)
				numObjNonzeros += linear.size();
		}
		
		objs = objList.toArray(new Objective[objList.size()]);
		
		// Captured before any constraint is visited, so it counts variables appearing in objective
		// nonlinear parts.
		numObjNonlinearVars = nvc.numNonlinearVars();
		for (ConstraintMap cons : p.constraints())
			extractInfo(cons, nvc);
		extractInfo(auxCons, nvc);
		
		List<Constraint> unorderedCons = pi.constraints();
		cons = new Constraint[unorderedCons.size() + auxCons.size()];
		// With no nonlinear constraints the permutation would change nothing, so it is skipped.
		if (preserveOrder || numNonlinearCons == 0 || (map.getIntOption("nl_permute") & PERMUTE_CONS) == 0) {
			unorderedCons.toArray(cons);
			int conIndex = unorderedCons.size();
			for (Map.Entry<Object, Constraint> entry : auxCons.entrySet())
				cons[conIndex++] = entry.getValue();
		} else {
			// Nonlinear constraints go first, followed by linear ones.
			int nlIndex = 0, linearIndex = numNonlinearCons;
			for (Constraint con : unorderedCons)
				cons[con.isNonlinear() ? nlIndex++ : linearIndex++] = con;
			for (Map.Entry<Object, Constraint> entry : auxCons.entrySet()) {
				Constraint con = entry.getValue();
				cons[con.isNonlinear() ? nlIndex++ : linearIndex++] = con;
			}
		}
		
		numNonlinearVars = nvc.numNonlinearVars();
		// Variables used nonlinearly in constraints but in no objective. Example: objectives use x
		// and y, constraints use y and z, giving 2 for objectives, 3 in total and 1 here.
		numConNonlinearVars = numNonlinearVars - numObjNonlinearVars;
	}
	
	Variable[] getVariables() {
		return vars;
	}
	
	Objective[] getObjectives() {
		return objs;
	}
	
	Constraint[] getConstraints() {
		return cons;
	}
	
	int[] numVarLinearTerms() {
		return numVarLinearTerms;
	}
	
	int numBinaries() {
		return numBinaries;
	}
	
	int numIntegers() {
		return numIntegers;
	}
	
	int numRanges() {
		return numRanges;
	}
	
	int numEquations() {
		return numEquations;
	}

	int numNonlinearVars() {
		return numNonlinearVars;
	}

	int numNonlinearCons() {
		return numNonlinearCons;
	}
	
	int numNonlinearObjs() {
		return numNonlinearObjs;
	}
	
	int numConNonzeros() {
		return numConNonzeros;
	}
	
	int numObjNonzeros() {
		return numObjNonzeros;
	}
	
	int numConNonlinearVars() {
		return numConNonlinearVars;
	}
	
	int numObjNonlinearVars() {
		return numObjNonlinearVars;
	}
}
