package sampl.lang;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

import sampl.Util;

/**
 * A constraint component of a SAMPL model.
 */
public final class Constraint extends MapItemWithExpr<ConstraintMap> implements Evaluable {
	/**
	 * Bounds default to an unbounded (free) row; NaN marks a bound held as a random parameter.
	 */
	private double lb = Double.NEGATIVE_INFINITY;
	private double ub = Double.POSITIVE_INFINITY;
	private double dual;
	private double dinit;
	private double body;
	private int defvar;
	private double robustness;
	private int dualFlags;
	
	/**
	 * Bits of dualFlags; at most one is set, choosing which side ldual() or udual() reports the
	 * dual on.
	 */
	private static int LDUAL_FLAG = 1;
	private static int UDUAL_FLAG = 2;
	
	Constraint(ConstraintMap map, Object key, double dinit) {
		super(map, key);
		this.dual = dinit;
		this.dinit = dinit;
	}
	
	public double lb() {
		return lb;
	}
	
	void setLB(double lb) {
		this.lb = lb;
	}
	
	DiscreteRV randomlb() {
		return (DiscreteRV)getSuffix("randomlb");
	}
	
	void setLB(DiscreteRV lb) {
		// TODO: what about lb being zero?
		this.lb = Double.NaN;
		setSuffix("randomlb", lb);
	}
	
	boolean hasRandomLB() {
		return Double.isNaN(lb);
	}
	
	public double ub() {
		return ub;
	}
	
	void setUB(double ub) {
		this.ub = ub;
	}
	
	DiscreteRV randomub() {
		return (DiscreteRV)getSuffix("randomub");
	}
	
	void setUB(DiscreteRV ub) {
		// TODO: what about ub being zero?
		this.ub = Double.NaN;
		setSuffix("randomub", ub);
	}
	
	boolean hasRandomUB() {
		return Double.isNaN(ub);
	}

	/**
	 * Returns the lower bound.
	 * @see #lb()
	 */
	public double lbs() {
		return lb();
	}

	/**
	 * Returns the upper bound.
	 * @see #ub()
	 */
	public double ubs() {
		return ub();
	}
	
	/**
	 * Sets both the lower and upper bound on the constraint body.
	 */
	public void setBounds(double lb, double ub) {
		this.lb = lb;
		this.ub = ub;
	}

	/**
	 * Returns the dual variable associated with the lower limit of the constraint.
	 */
	public double ldual() {
		// The dual belongs to one side only; the other side reads as 0.
		return (dualFlags & LDUAL_FLAG) != 0 ? dual : 0;
	}

	/**
	 * Returns the dual variable associated with the upper limit of the constraint.
	 */
	public double udual() {
		return (dualFlags & UDUAL_FLAG) != 0 ? dual : 0;
	}
	
	/**
	 * Returns the dual variable.
	 */
	public double dual() {
		return dual;
	}

	/**
	 * Returns the initial value of the dual variable.
	 */
	public double dinit(){
		return dinit;
	}

	/**
	 * Returns the initial value of the dual variable.
	 */
	public double dinit0(){
		return dinit;
	}

	/**
	 * Returns the value of the constraint body.
	 */
	public double body(){
		return body;
	}

	/**
	 * Returns the value of the lower slack of the constraint.
	 */
	public double lslack(){
		// Both slacks use the body from the last computeBodyAndDuals call, not a fresh evaluation.
		return body - lb;
	}

	/**
	 * Returns the value of the upper slack of the constraint.
	 */
	public double uslack(){
		return ub - body;
	}

	/**
	 * Returns the worst value between the upper and lower slack of the constraint,
	 * i.e. **min(uslack(), lslack())**.
	 */
	public double slack(){
		// Example: lb 0, ub 10, body 3 gives lslack 3, uslack 7, slack 3; a negative result means
		// a bound is violated.
		return Math.min(lslack(), uslack());
	}
	
	/**
	 * Returns the index of the defining variable of the constraint.
	 */
	public int defvar() {
		return defvar;
	}
	
	public double defvarInternal() {
		return defvar;
	}
	
	void setDefVar(int index) {
		this.defvar = index;
	}

	/**
	 * Returns the status of the constraint: the astatus unless it is "in",
	 * otherwise the sstatus.
	 */
	public Object status() {
		AStatus s = astatus();
		// An astatus of IN defers to the solver status.
		return s != AStatus.IN ? s : sstatus();
	}
	
	public String statusInternal() {
		return status().toString().toLowerCase();
	}
	
	/**
	 * Returns the robustness value of the constraint.
	 */
	public double robustness() {
		return robustness;
	}

	public void setRobustness(double robustness) {
		this.robustness = robustness;
	}

	/** The setter that `let c.robustness := v` calls. */
	public void robustness(double robustness) {
		setRobustness(robustness);
	}
	
	/**
	 * Sets the constraint expression and bounds from the given builder.
	 * A constant nonlinear part moves into the bounds as random parameters.
	 */
	public void setExpr(ExprBuilder eb, double lb, double ub) {
		setLinear(eb.getLinear(true));
		setNonlinear(eb.getNonlinear());
		double constant = eb.getConstant();
		// The builder's constant is moved to the bounds: lb 5 with constant 2 becomes 3 <= expr.
		lb -= constant;
		ub -= constant;
		Expr constNonlinear = eb.getConstNonlinear();
		if (constNonlinear != null) {
			// An infinite side stays infinite and is not turned into a random parameter.
			if (lb != Double.NEGATIVE_INFINITY)
				setLB(((DiscreteRV) constNonlinear).add(lb));
			if (ub != Double.POSITIVE_INFINITY)
				setUB(((DiscreteRV) constNonlinear).add(ub));
		} else {
			// Plain bounds are stored only when no random part exists, so setLB/setUB above leave
			// NaN markers instead.
			this.lb = lb;
			this.ub = ub;
		}
	}

	void computeBodyAndDuals(double dual, boolean maximization) {
		this.dual = dual;
		computeBodyAndDuals(maximization);
	}
	
	void computeBodyAndDuals(boolean maximization) {
		double body = 0;
		List<LinearTerm> linear = getLinear();
		if (linear != null)
			for (LinearTerm term : linear)
				body += term.getCoefficient() * term.getVariable().val();
		Expr nonlinear = getNonlinear();
		if (nonlinear != null)
			body += nonlinear.eval();
		this.body = body;
		
		// Which side the dual belongs to: a one-sided row uses that side; a range uses the side
		// nearer the body; an equation uses the dual's sign, reversed for maximization.
		if (lb == Double.NEGATIVE_INFINITY) {
			dualFlags = ub != Double.POSITIVE_INFINITY ? UDUAL_FLAG : 0;
		} else if (ub == Double.POSITIVE_INFINITY) {
			dualFlags = LDUAL_FLAG;
		} else if (lb != ub) {
			// Ties go to the upper side: lb 0, ub 10, body 5 sets UDUAL_FLAG.
			dualFlags = body - lb >= ub - body ? UDUAL_FLAG : LDUAL_FLAG;
		} else if (maximization) {
			dualFlags = dual > 0 ? UDUAL_FLAG : LDUAL_FLAG;
		} else {
			dualFlags = dual < 0 ? UDUAL_FLAG : LDUAL_FLAG;
		}
	}

	private void printHead(Writer writer) throws IOException {
		writer.append("s.t. ").append(name()).append(':');
	}
	
	private void writelb(Writer writer) throws IOException {
		writer.append(hasRandomLB() ? randomlb().toString() : Util.format(lb));
	}
	
	private void expandExpr(Writer writer) throws IOException {
		boolean printUB = ub != Double.POSITIVE_INFINITY;
		// A lower bound is printed first only for a true range; equations print as "= ub".
		if (printUB && lb != Double.NEGATIVE_INFINITY && lb != ub) {
			writelb(writer);
			writer.append(" <= ");
		}
		ExprPrinter.print(writer, getNonlinear(), getLinear(), 0);
		if (printUB) {
			// Print a range or an equality.
			writer.append(lb != ub ? " <= " : " = ");
			writer.append(hasRandomUB() ? randomub().toString() : Util.format(ub));
		} else if (lb != Double.NEGATIVE_INFINITY) {
			writer.append(" >= ");
			writelb(writer);
		} else {
			// A row with both bounds infinite has no relation, so it is written as a comment.
			writer.append(" /* = free row */");
		}
	}
	
	/**
	 * Writes SAMPL text representation of the constraint to given writer.
	 */
	public void expand(Writer writer) throws IOException {
		printHead(writer);
		writer.append(Util.NEWLINE).append('\t');
		expandExpr(writer);
		writer.append(';').append(Util.NEWLINE);
	}
	
	@Override
	public String toString() {
		StringWriter writer = new StringWriter();
		try {
			printHead(writer);
			writer.append(' ');
			expandExpr(writer);
		} catch (IOException e) {
			// StringWriter does not throw IOException, so reaching here means an internal error.
			throw new AssertionError(e);
		}
		writer.append(';');
		return writer.toString();
	}
	
	@Override
	public double eval() {
		// The value of a constraint is its dual, as used by ConstraintMap.getValue.
		return dual;
	}
}
