/*
 * Turns an expanded stochastic problem into the three SMPS files: a core MPS file, a stochastic
 * file and a time file. convert orders variables and constraints by stage and replaces random
 * coefficients, constants and bounds with first-scenario values (expected values for stage-1
 * objective terms), saving the random parts in the info arrays. writeExpanded writes the core and
 * then reads those arrays to write the CHANCE, ICC and SCENARIOS sections and the stage of each
 * row and column. restore puts back what the info records saved, and readSolution reads primal
 * values and stage-1 duals, all indexed by the order that convert set.
 */
package sampl.lang;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import sampl.SAMPLException;

class SMPSConnection extends MPSConnection {
	
	/**
	 * Indexed by the sorted variable index; only variables whose stage is not 1 get a record.
	 */
	private VariableInfo [ ] varInfo;
	/**
	 * Only objectives with a nonlinear part get a record; the others are left untouched by
	 * convert.
	 */
	private ObjectiveInfo [ ] objInfo;
	/**
	 * Indexed by constraint position after the stage sort; a null entry is read as an unchanged
	 * stage-1 row everywhere below.
	 */
	private ConstraintInfo [ ] conInfo;
	/**
	 * Highest stage seen among variables and constraints, at least 1.
	 */
	private int numStages;
	/**
	 * Scenario probabilities; entry order sets the scenario numbering and the realization index
	 * used for every random value.
	 */
	private Parameter prob;
	
	/**
	 * Row index and level of a chance constraint; the index is remapped once constraints are
	 * sorted by stage.
	 */
	private class ChanceConstraint {
		int index;
		double rhs;
		
		ChanceConstraint(int index, double rhs) {
			this.index = index;
			this.rhs = rhs;
		}
	}
	
	/**
	 * Written under CHANCE with type G, while iccs go under ICC with type L.
	 */
	private List<ChanceConstraint> chanceCons = new ArrayList<ChanceConstraint>();
	private List<ChanceConstraint> iccs = new ArrayList<ChanceConstraint>();
	
	/**
	 * Keeps the bounds the variable had before convert, so restore can undo the first-scenario
	 * bounds.
	 */
	private static class VariableInfo {
		Variable var;
		double lb, ub;
		DiscreteRV randomlb, randomub;
		
		VariableInfo(Variable v) {
			var = v;
			lb = v.lb();
			ub = v.ub();
		}
	}
	
	private static class ObjectiveInfo {
		Objective obj;
		List<LinearTerm> originalLinear;
		Expr originalNonlinear;
		double constant;
		List<RandomLinearTerm> randomLinear;
		
		ObjectiveInfo(Objective o, List<RandomLinearTerm> randomLinear) {
			obj = o;
			originalLinear = o.getLinear();
			originalNonlinear = o.getNonlinear();
			constant = o.constant();
			this.randomLinear = randomLinear;
		}
	}
	
	/**
	 * Keeps the expressions and bounds from before linearizing for restore; stage defaults to 1
	 * until convert raises it.
	 */
	private static class ConstraintInfo {
		Constraint con;
		List<LinearTerm> originalLinear;
		Expr originalNonlinear;
		List<RandomLinearTerm> randomLinear;
		double lb, ub;
		DiscreteRV randomlb, randomub;
		int stage = 1;
		
		ConstraintInfo(Constraint c, List<RandomLinearTerm> randomLinear) {
			con = c;
			originalLinear = c.getLinear();
			originalNonlinear = c.getNonlinear();
			this.randomLinear = randomLinear;
			lb = c.lb();
			ub = c.ub();
		}
	}
	
	private void writeData(String code, String name1, String name2, double value, String name3) {
		writeData(code, name1, name2, format(value), name3);
	}
	
	/**
	 * Scenario indices are zero-based, so index 0 gives SCEN1.
	 */
	private static String getScenarioName(int index) {
		return String.format("SCEN%d", index + 1);
	}
	
	/**
	 * Returns 2 if the constraint carries any random data and 1 otherwise; convert then raises it
	 * to the highest stage of its variables. A row with no nonlinear part and fixed bounds returns
	 * at once and keeps a null record.
	 */
	private int linearizeConstraint(List<Constraint> cons, int index) {
		Constraint con = cons.get(index);
		Expr nonlinear = con.getNonlinear();
		
		if(!(nonlinear != null || con.hasRandomLB() || con.hasRandomUB()))
			return 1;
		
		// The record is made before the constraint is changed so that restore gets the original
		// body and bounds.
		if(conInfo[index] == null)
			conInfo[index] = new ConstraintInfo(con, null);
		
		int stage = 1;
		double constant = 0.0;
		DiscreteRV randomConstant = null;
		
		if(nonlinear != null) {
			// A nonlinear part that is a call wrapping a comparison is a chance or integrated
			// chance constraint.
			boolean ccOrICC = nonlinear instanceof CallExpr;
			
			if(ccOrICC) {
				CallExpr call = (CallExpr) nonlinear;
				BinaryExpr binary = (BinaryExpr) call.arg();
				// Opcode 6 marks an integrated chance constraint, which is rewritten as rhs - lhs
				// and keeps the upper bound as its level. Any other opcode is a chance constraint,
				// rewritten as lhs - rhs (rhs - lhs for <=, opcode 23), and keeps the lower bound.
				if(binary.getOpCode() == OpCodes.LESS) {
					nonlinear = WeightedSum.newSubtraction(binary.getRHS(), binary.getLHS());
					iccs.add(new ChanceConstraint(index, con.ub()));
				}
				else {
					nonlinear = binary.getOpCode() == OpCodes.LE ? WeightedSum.newSubtraction(binary.getRHS(), binary.getLHS())
							: WeightedSum.newSubtraction(binary.getLHS(), binary.getRHS());
					chanceCons.add(new ChanceConstraint(index, con.lb()));
				}
				// The body becomes a difference that must be at least 0.
				con.setBounds(0.0, Double.POSITIVE_INFINITY);
			}
			
			// Splits the expression into plain linear terms, random linear terms, a fixed and a
			// random constant, and what stays nonlinear.
			RandomExprPartitioner partitioner = new RandomExprPartitioner();
			partitioner.partition(nonlinear);
			
			List<RandomLinearTerm> randomLinear = partitioner.getRandomLinear();
			List<LinearTerm> linear = partitioner.getLinear();
			
			if(randomLinear != null || linear != null) {
				// Random coefficients make it stage 2; the stages of its variables are counted by
				// convert.
				if(randomLinear != null)
					stage = 2;
				// Saved so writeScenarios can write the coefficient of each later scenario.
				conInfo[index].randomLinear = randomLinear;
				List<LinearTerm> oldLinear = con.getLinear();
				
				List<LinearTerm> mergedLinear;
				int numRandomTerms = 0;
				
				if(randomLinear != null)
					numRandomTerms = randomLinear.size();
				if(linear != null)
					numRandomTerms += linear.size();
				if(oldLinear != null) {
					mergedLinear =
							new ArrayList<LinearTerm>(numRandomTerms + oldLinear.size());
					mergedLinear.addAll(oldLinear);
				}
				else
					mergedLinear = new ArrayList<LinearTerm>(numRandomTerms);
				
				if(linear != null) {
					mergedLinear.addAll(linear);
				}
				if(randomLinear != null) {
					for(RandomLinearTerm term : randomLinear) {
						// The core row gets the first realization; later scenarios override it in
						// the stochastic file.
						double coef = term.getCoefficient().getRealization(0);
						mergedLinear.add(new LinearTerm(coef, term.getVariable()));
					}
				}
				con.setLinear(mergedLinear);
				con.setNonlinear(partitioner.getNonlinear());
			}
			
			constant = partitioner.getConstant();
			randomConstant = partitioner.getRandomConstant();
			
			if(ccOrICC) {
				if(randomConstant != null) {
					// The constant moves to the bound side. With a random constant, each scenario
					// shifts by the same fixed constant, and the constraint is stage 2.
					stage = 2;
					// Example: fixed constant 2 and random constant 3 or 5 give lower bounds -5
					// and -7.
					DiscreteRV rv = randomConstant.add(constant).mul(-1.0);
					conInfo[index].randomlb = rv;
					con.setLB(rv.getRealization(0));
				}
				else
					con.setLB(-constant);
			}
			else if(constant != 0.0 || randomConstant != null) {
				// Other constraints must already have their constants on the bound side.
				throw new AssertionError("Constraint expression is not normalized");
			}
		}
		
		// Random bounds also put the first realization into the core and make the row stage 2.
		if(con.hasRandomLB()) {
			stage = 2;
			DiscreteRV rv = con.randomlb();
			conInfo[index].randomlb = rv;
			con.setLB(rv.getRealization(0));
		}
		if(con.hasRandomUB()) {
			stage = 2;
			DiscreteRV rv = con.randomub();
			conInfo[index].randomub = rv;
			con.setUB(rv.getRealization(0));
		}
		
		return stage;
	}
	
	/**
	 * The first probability becomes SCEN1 under ROOT at STAGE1, and each later one branches from
	 * the previous scenario at STAGE2 with all its random values. A null probability raises
	 * NoDataException.
	 */
	private void writeScenarios() throws NoDataException {
		int numVars, numObjs, numCons;
		writeHeader("SCENARIOS", "DISCRETE");
		Iterator<Map.Entry<Object, Object>> it = prob.entrySet().iterator();
		
		if(it.hasNext()) {
			Map.Entry<Object, Object> entry = it.next();
			Double value = (Double) entry.getValue();
			if(value == null)
				throw new NoDataException(prob, entry.getKey());
			writeData("SC", getScenarioName(0), "'ROOT'", value, "STAGE1");
		}
		
		int i = 1;
		while(it.hasNext()) {
			Map.Entry<Object, Object> next = it.next();
			Double value = (Double) next.getValue();
			if(value == null)
				throw new NoDataException(prob, next.getKey());
			writeData("SC", getScenarioName(i), getScenarioName(i - 1), value, "STAGE2");
			
			// Only later-stage variables have records, so only their random bounds appear here.
			numVars = varInfo.length;
			for(int j = 0; j < numVars; j++) {
				VariableInfo info = varInfo[j];
				if(info != null) {
					if(info.randomlb != null) {
						writeData("LO", "BOUND", getColName(j), info.randomlb.getRealization(i), null);
					}
					if(info.randomub != null) {
						writeData("UP", "BOUND", getColName(j), info.randomub.getRealization(i), null);
					}
				}
			}
			numObjs = objInfo.length;
			for(int j = 0; j < numObjs; j++) {
				ObjectiveInfo info = objInfo[j];
				if(info != null && info.randomLinear != null) {
					for(RandomLinearTerm term : info.randomLinear) {
						int index = term.getVariable().index();
						// Objective rows follow the constraint rows, so objective j has row number
						// conInfo.length + j.
						writeData(getColName(index), getRowName(conInfo.length + j),
								term.getCoefficient().getRealization(i));
					}
				}
			}
			numCons = conInfo.length;
			for(int j = 0; j < numCons; j++) {
				ConstraintInfo info = conInfo[j];
				if(info != null) {
					if(info.randomLinear != null) {
						for(RandomLinearTerm term : info.randomLinear) {
							int index = term.getVariable().index();
							writeData(getColName(index), getRowName(j),
									term.getCoefficient().getRealization(i));
						}
					}
					
					// With both bounds random, the row gets B = lb and RANGE = ub - lb. A range of
					// zero is not written unless the core row has a range.
					if(info.randomlb != null) {
						double lb = info.randomlb.getRealization(i);
						writeData("B", getRowName(j), lb);
						if(info.randomub != null) {
							double range = info.randomub.getRealization(i) - lb;
							// If the core row has bounds 1 and 3, a scenario with both at 4 still
							// writes RANGE 0 so that it replaces the core range of 2.
							if(range != 0.0 || info.randomub.getRealization(0) != info.randomlb.getRealization(0))
								writeData("RANGE", getRowName(j), range);
						}
					}
					else if(info.randomub != null) {
						// With only the upper bound random, B carries the upper bound.
						writeData("B", getRowName(j), info.randomub.getRealization(i));
					}
				}
			}
			
			i++;
		}
	}
	
	@Override
	boolean convert(Problem p) throws SAMPLException {
		Problem.Instance pi = p.expand();
		int i = 0, length;
		int [ ] stageOffsets;
		
		// Count up variables by stage
		numStages = 1;
		// Slot s counts stage-s variables; the array grows when a higher stage shows up.
		stageOffsets = new int[numStages + 1];
		for(Variable var : pi.variables()) {
			int stage = var.stage();
			if(stage > numStages) {
				numStages = stage;
				stageOffsets = Arrays.copyOf(stageOffsets, numStages + 1);
			}
			stageOffsets[stage]++;
		}
		// Create cumulative offsets
		for(i = 1; i <= numStages; i++)
			stageOffsets[i] += stageOffsets[i - 1];
		
		// Sort variables by stage and assign them indices
		List<Variable> vars = pi.variables();
		Variable [ ] unorderedVars = new Variable[vars.size()];
		// Iterates over a copy so that writing back into the list does not disturb the loop.
		for(Variable v : vars.toArray(unorderedVars)) {
			// After the cumulative sums, slot s-1 holds the next free index for stage s. Example:
			// stages 1,2,1 give counts 0,2,1 and sums 0,2,3, so the stage-1 variables get 0 and 1
			// and the stage-2 variable gets 2.
			int index = stageOffsets[v.stage() - 1]++;
			v.setIndex(index);
			vars.set(index, v);
		}
		prob = p.probabilities();
		
		// Linearize objectives
		List<Objective> objs = pi.objectives();
		objInfo = new ObjectiveInfo[objs.size()];
		length = objs.size();
		for(i = 0; i < length; i++) {
			Objective obj = objs.get(i);
			Expr nonlinearObj = obj.getNonlinear();
			
			if(nonlinearObj != null) {
				RandomExprPartitioner partitioner = new RandomExprPartitioner();
				nonlinearObj.accept(partitioner);
				List<RandomLinearTerm> randomLinear = partitioner.getRandomLinear();
				objInfo[i] = new ObjectiveInfo(obj, randomLinear);
				
				List<LinearTerm> linearObj = obj.getLinear();
				if(randomLinear != null) {
					// Add the random linear terms to the deterministic part of the objective function.
					// For stage-1 variables, use the expected value.
					// For later-stage variables, use the first scenario, as it will be overwritten
					// per scenario later on
					int numRandomTerms = randomLinear.size();
					
					List<LinearTerm> mergedLinear;
					if(linearObj != null) {
						mergedLinear = new ArrayList<LinearTerm>(numRandomTerms + linearObj.size());
						mergedLinear.addAll(linearObj);
					}
					else {
						mergedLinear = new ArrayList<LinearTerm>(numRandomTerms);
					}
					
					for(int j = 0; j < randomLinear.size(); j++) {
						RandomLinearTerm term = randomLinear.get(j);
						DiscreteRV coef = term.getCoefficient();
						Variable var = term.getVariable();
						if(var.stage() == 1) {
							// Stage-1 terms leave randomLinear, so only later-stage coefficients
							// get per-scenario entries.
							mergedLinear.add(new LinearTerm(coef.computeExpectation(prob), var));
							// Remove the term once it has been taken care of
							randomLinear.remove(j--);
						}
						else
							mergedLinear.add(new LinearTerm(coef.getRealization(0), var));
					}
					// Merges a term that already appeared in the deterministic part.
					mergedLinear = LinearTerm.combineLikeTerms(mergedLinear);
					obj.setLinear(mergedLinear);
				}
				
				// The fixed constant and the expectation of a random one join the objective's constant.
				obj.setConstant(obj.constant() + partitioner.getConstant());
				DiscreteRV random = partitioner.getRandomConstant();
				if(random != null)
					obj.setConstant(obj.constant() + random.computeExpectation(prob));
				obj.setNonlinear(partitioner.getNonlinear());
			}
		}
		
		// Record random bounds of later-stage variables and set them to the first scenario
		varInfo = new VariableInfo[vars.size()];
		length = vars.size();
		for(i = 0; i < length; i++) {
			Variable var = vars.get(i);
			
			// Stage-1 variables get no record, so restore does not touch their bounds.
			if(var.stage() != 1) {
				varInfo[i] = new VariableInfo(var);
				if(var.hasRandomLB()) {
					DiscreteRV rv = var.randomlb();
					varInfo[i].randomlb = rv;
					var.setLB(rv.getRealization(0));
				}
				if(var.hasRandomUB()) {
					DiscreteRV rv = var.randomub();
					varInfo[i].randomub = rv;
					var.setUB(rv.getRealization(0));
				}
			}
		}
		
		// Linearize constraints and move out chance constraints
		stageOffsets = new int[numStages + 1];
		List<Constraint> cons = pi.constraints();
		conInfo = new ConstraintInfo[cons.size()];
		length = cons.size();
		for(i = 0; i < length; i++) {
			// Stage from random data, then raised to the highest stage of any variable in the
			// final linear part.
			int stage = linearizeConstraint(cons, i);
			Constraint con = cons.get(i);
			
			List<LinearTerm> linearExpr = con.getLinear();
			if(linearExpr != null) {
				for(LinearTerm term : linearExpr)
					stage = Math.max(stage, term.getVariable().stage());
			}
			
			// Rows above stage 1 always get a record, since their stage is only kept there.
			if(stage != 1) {
				if(conInfo[i] == null)
					conInfo[i] = new ConstraintInfo(con, null);
				conInfo[i].stage = stage;
			}
			if(stage > numStages) {
				numStages = stage;
				stageOffsets = Arrays.copyOf(stageOffsets, numStages + 1);
			}
			
			stageOffsets[stage]++;
		}
		// Create cumulative offsets
		for(i = 1; i <= numStages; i++)
			stageOffsets[i] += stageOffsets[i - 1];
		
		// Sort constraints by stage
		Constraint [ ] unorderedCons = new Constraint[cons.size()];
		// Records are copied before sorting, because conInfo is overwritten in its new order.
		ConstraintInfo [ ] unorderedInfo = Arrays.copyOf(conInfo, conInfo.length);
		cons.toArray(unorderedCons);
		length = cons.size();
		for(i = 0; i < length; i++) {
			ConstraintInfo info = unorderedInfo[i];
			int stage = info != null ? info.stage : 1;
			// Same slot scheme as for variables; a null record counts as stage 1.
			int index = stageOffsets[stage - 1]++;
			cons.set(index, unorderedCons[i]);
			conInfo[index] = unorderedInfo[i];
		}
		// Chance constraints were recorded by their index before the sort.
		for(ChanceConstraint cc : chanceCons)
			cc.index = Arrays.asList(conInfo).indexOf(unorderedInfo[cc.index]);
		// The lookup compares records by identity, and every chance constraint has a record
		// because linearizeConstraint made one.
		for(ChanceConstraint cc : iccs)
			cc.index = Arrays.asList(conInfo).indexOf(unorderedInfo[cc.index]);
		
		return true;
	}
	
	@Override
	void restore() {
		// Each non-null record restores exactly what convert overwrote.
		for(VariableInfo vi : varInfo) {
			if(vi != null) {
				vi.var.setLB(vi.lb);
				vi.var.setUB(vi.ub);
			}
		}
		for(ObjectiveInfo oi : objInfo) {
			if(oi != null) {
				oi.obj.setLinear(oi.originalLinear);
				oi.obj.setNonlinear(oi.originalNonlinear);
				oi.obj.setConstant(oi.constant);
			}
		}
		for(ConstraintInfo ci : conInfo) {
			if(ci != null) {
				ci.con.setLinear(ci.originalLinear);
				ci.con.setNonlinear(ci.originalNonlinear);
				ci.con.setBounds(ci.lb, ci.ub);
			}
		}
	}
	
	@Override
	void writeExpanded(ExpandedProblem ep, SolverConnection.WriterProvider wp) throws IOException, SAMPLException {
		// The core holds the first-scenario and expected values set by convert; the writer field
		// is then reused for the other two files.
		writeMPS(ep, wp, ".cor", false);
		
		String problemName = wp.filenameWithoutExt();
		Constraint [ ] cons = ep.getConstraints();
		
		writer = new PrintWriter(wp.newWriter(".sto"));
		try {
			// Write SMPS stochastic file
			writeHeader("STOCH", problemName);
			if(!chanceCons.isEmpty()) {
				writeHeader("CHANCE");
				for(ChanceConstraint cc : chanceCons) {
					// Uses the row index after the stage sort.
					writeData("G", "CC1", getRowName(cc.index), cc.rhs, null);
				}
			}
			if(!iccs.isEmpty()) {
				writeHeader("ICC");
				for(ChanceConstraint cc : iccs) {
					writeData("L", "ICC1", getRowName(cc.index), cc.rhs, null);
				}
			}
			// With a single stage no scenario data is written.
			if(numStages > 1)
				writeScenarios();
			writeHeader("ENDATA");
		}
		finally {
			writer.close();
		}
		
		writer = new PrintWriter(wp.newWriter(".tim"));
		try {
			// Write SMPS explicit time file
			writeHeader("TIME", problemName);
			writeHeader("PERIODS", "EXPLICIT");
			for(int i = 0; i < numStages; i++) {
				writeData("", "", "STAGE" + (i + 1));
			}
			
			writeHeader("ROWS");
			int i = 0, numObjs, numCons = cons.length;
			for(i = 0; i < numCons; i++) {
				ConstraintInfo info = conInfo[i];
				int stage = info != null ? info.stage : 1;
				// Rows without a record are written as STAGE1, as are all objective rows below.
				writeData(getRowName(i), "STAGE" + stage, null);
			}
			numObjs = ep.getObjectives().length;
			for(i = 0; i < numObjs; i++)
				writeData(getRowName(cons.length + i), "STAGE1", null);
			
			writeHeader("COLUMNS");
			i = 0;
			for(Variable var : ep.getVariables()) {
				// Column order follows the sorted variable indices that getColName uses.
				writeData(getColName(i++), "STAGE" + var.stage(), null);
			}
			
			writeHeader("ENDATA");
		}
		finally {
			writer.close();
		}
	}
	
	@Override
	void readSolution(Problem p, String filename) throws IOException {		
		SolutionReader reader = new SolutionReader();
		// Both limits set to Integer.MAX_VALUE, so nothing is cut off by the reader.
		reader.read(filename, Integer.MAX_VALUE, Integer.MAX_VALUE);

		if(p.map().getBooleanOption("solver_msg"))
			System.out.print(reader.getMessage());
		
		ExpandedProblem ep = expandedProblem();
		
		// Retrieve solution values for variables
		Variable [ ] vars = ep.getVariables();
		int numPrimals, numVars = vars.length, i = 0;
		double [ ] primal = reader.getVarSolution().values;
		
		// Variables past the end of the solution get 0, and reduced costs are always set to 0.
		numPrimals = Math.min(numVars, primal.length);
		for(Variable var : vars) {
			double value = i < numPrimals ? primal[i] : 0.0;
			i++;
			var.setValue(value);
			var.setLRC(0.0);
			var.setURC(0.0);
		}
		
		// Retrieve solution value for first objective
		Objective obj = null;
		Objective [ ] objs = ep.getObjectives();
		boolean maximization = false;
		if(objs.length != 0) {
			obj = objs[0];
			maximization = obj.map().isMaximization();
			// Only the first objective receives a value.
			obj.setValue(reader.getObjValue());
		}
		
		// Retrieve dual values for stage-1 constraints
		i = 0;
		double [ ] dual = reader.getConSolution().dualValues;
		Constraint [ ] cons = ep.getConstraints();
		int numDual = Math.min(cons.length, dual.length);
		for(Constraint con : cons) {
			ConstraintInfo info = conInfo[i];
			int stage = info != null ? info.stage : 1;
			// Only stage-1 rows get duals; later-stage rows keep their previous values.
			if(stage == 1) {
				con.computeBodyAndDuals(i < numDual ? dual[i] : 0.0, maximization);
			}
			i++;
		}
		
		p.map().sampl().setSolveResult(reader.getResult());
	}
}
