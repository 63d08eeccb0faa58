package sampl.lang;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import sampl.Integrality;
import sampl.SAMPLException;
import sampl.Util;

/**
 * A variable in AMPL problem.
 **/
//TODO: Consider refactoring by adding two subclasses
// StochasticVariable and DeterministicVariable
public final class Variable implements IVariable {
    private VariableMap map;
    private Object key;
    private int index;

    private double val;
    private double init;
    private double lb, ub;
    private double lrc, urc;
    private int defeqn;
    private int stage = 1;
    private int astatus;
    private int sstatus;
    private Map<String, Object> suffixes;

    /**
     * The status is stored as an ordinal and compared against these cached values; astatus() maps
     * it back through AStatus.map.
     */
    private static final int ASTATUS_FIX = AStatus.FIX.ordinal();
    private static final int ASTATUS_UNUSED = AStatus.UNUSED.ordinal();

    Variable(VariableMap map, Object key, double lb, double ub, double init) {
        if (map == null)
            throw new NullPointerException("map is null"); //TODO: Make sure all throw SAMPLExceptions
        this.map = map;
        this.key = key;
        this.lb = lb;
        this.ub = ub;
        // A new variable starts at its initial value, and init is remembered separately for
        // init().
        this.init = this.val = init;
        this.astatus = ASTATUS_UNUSED;
    }

    Variable(VariableMap map, Object key, double value) {
        if (map == null)
            throw new NullPointerException("map is null"); //TODO: Make sure all throw SAMPLExceptions
        this.map = map;
        this.key = key;
        // This constructor creates a variable with both bounds equal to the value, fixed in effect
        // while its status stays UNUSED; its init is 0.
        this.lb = this.ub = this.val = value;
        this.init = 0;
        this.astatus = ASTATUS_UNUSED;
    }

    int index() {
        return index;
    }

    void setIndex(int index) {
        this.index = index;
    }

    /**
     * Returns a variable map this variable belongs to.
     */
    public VariableMap map() {
        return map;
    }

    /* ============ Variable's methods ============ */

    /**
     * Returns the current value of this AMPL variable.
     */
    @Override
    public double val() {
        return val;
    }

    /**
     * Sets the current value of this AMPL variable.
     */
    public void setValue(double val) {
        this.val = val;
    }

    /**
     * Returns initial value for this variable.
     */
    public double init() {
        return init;

        //TODO: Provision for init[n] (non-zero horizon)
    }

    /**
     * Returns initial value for this variable when n=0.
     */
    public double init0() {
        return init;
    }

    /**
     * Returns the current lower bound for this variable.
     * If this variable is fixed, the lower bound is equal to the value
     * of the variable.
     */
    public double lb() {
        // A FIX status overrides the stored bound with the current value; lb0() returns the stored
        // bound instead.
        return astatus != ASTATUS_FIX ? lb : val;
    }

    /**
     * Assign lower bound value that is deterministic.
     */
    void setLB(double lb) {
        this.lb = lb;
    }

    DiscreteRV randomlb() {
        return (DiscreteRV)getSuffix("randomlb");
    }

    /**
     * Assign lower bound value that is a discrete random variable.
     */
    void setLB(DiscreteRV lb) {
        // NaN in lb marks a random lower bound, and hasRandomLB tests for it. The distribution
        // itself lives in the "randomlb" suffix, so a later setLB(double) clears the mark but
        // leaves the suffix in place.
        this.lb = Double.NaN;
        setSuffix("randomlb", lb);
    }

    boolean hasRandomLB() {
        return Double.isNaN(lb);
    }

    /**
     * Returns the current upper bound for this variable
     * If this variable is fixed, the upper bound is equal to the value
     * of the variable.
     */
    public double ub() {
        return astatus != ASTATUS_FIX ? ub : val;
    }

    /**
     * Assign upper bound value that is deterministic.
     */
    void setUB(double ub) {
        this.ub = ub;
    }

    DiscreteRV randomub() {
        return (DiscreteRV)getSuffix("randomub");
    }

    /**
     * Assign upper bound value that is a discrete random variable.
     */
    void setUB(DiscreteRV ub) {
        // NaN in ub marks a random upper bound, the same way as for the lower bound, with the
        // distribution kept in the "randomub" suffix.
        this.ub = Double.NaN;
        setSuffix("randomub", ub);
    }

    boolean hasRandomUB() {
        return Double.isNaN(ub);
    }

    /**
     * Returns lower bound for this variable when n=0,
     * regardless of whether the variable is fixed.
     */
    public double lb0() {
        return lb;
    }

    /**
     * Returns upper bound for this variable when n=0,
     * regardless of whether the variable is fixed.
     */
    public double ub0() {
        return ub;
    }

    /**
     * Returns the lower bound for this variable when n=1.
     */
    public double lb1() {
        return lb();
    }

    /**
     * Returns the upper bound for this variable when n=1.
     */
    public double ub1() {
        return ub();
    }

    /**
     * Returns the lower bound for this variable when n=2.
     */
    public double lb2() {
        return lb();
    }

    /**
     * Returns the upper bound for this variable when n=2.
     */
    public double ub2() {
        return ub();
    }

    /**
     * Returns the distance of this variable's value from its
     * lower bound.
     */
    public double lslack() {
        // This uses the stored bound, not lb(), so a fixed variable still reports its distance
        // from the original bound.
        return val - lb;
    }

    /**
     * Returns the distance of this variable's value from its
     * upper bound.
     */
    public double uslack() {
        return ub - val;
    }

    /**
     * Returns the minimum of lslack() and uslack().
     */
    public double slack() {
        return Math.min(lslack(), uslack());
    }

    /**
     * Returns the lower reduced cost for this variable.
     */
    public double lrc() {
        return lrc;
    }

    void setLRC(double value) {
        lrc = value;
    }

    /**
     * Returns the upper reduced cost for this variable.
     */
    public double urc() {
        return urc;
    }

    void setURC(double value) {
        urc = value;
    }

    /**
     * The reduced cost is the value returned by rc() evaluates either
     * the lower or the upper reduced cost, depending upon which of the
     * lower or upper bound is nearest the final solution: lrc is used if
     * (val - lb) <= (ub - val), urc is used otherwise.
     */
    public double rc() {
        // A tie goes to lrc. For example, with val 5, lb 0 and ub 10, lslack equals uslack, so lrc
        // is returned.
        return val - lb <= ub - val ? lrc : urc;
        // TODO: take homogen into account, more precise than above?
    }

    /**
     * Returns the index of constraint defining this variable.
     */
    public int defeqn() {
        return defeqn;
    }

    public double defeqnInternal() {
        return defeqn;
    }

    /* Assign index of constraint defining this variable. */
    void setDefEqn(int index) {
        defeqn = index;
    }

    /**
     * Returns the value of the dual variable associated with this free variable.
     **/
    // TODO: needed for nonlinear solvers
    public double dual() throws SAMPLException {
        // A defeqn of 0 means no defining constraint, and the dual is then 0. Otherwise the
        // constraint is looked up in "_con" by a double key.
        return defeqn != 0 ? map.sampl()._con.get(defeqnInternal()).dual() : 0;
    }

    /**
     * Returns the AMPL status of this variable.
     */
    public AStatus astatus() {
        return AStatus.map[astatus];
    }

    public String astatusInternal() {
        return astatus().toString().toLowerCase();
    }

    void setAStatus(AStatus s) {
        astatus = s.ordinal();
    }

    /**
     * Returns solver status for this variable.
     */
    public SStatus sstatus() {
        return SStatus.map[sstatus];
    }

    public String sstatusInternal() {
        return sstatus().toString().toLowerCase();
    }

    void setSStatus(SStatus s) {
        sstatus = s.ordinal();
    }

    /**
     * Sets the solver status by its name, as let x.sstatus := 'bas' gives it.
     */
    public void sstatusInternal(String s) throws SAMPLException {
        try {
            setSStatus(SStatus.valueOf(s.toUpperCase()));
        } catch (IllegalArgumentException e) {
            throw new SAMPLException("Invalid sstatus " + s);
        }
    }

    /**
     * Returns the AMPL status of this variable, or its solver status
     * if the AMPL status is IN.
     */
    public Object status() {
        AStatus s = astatus();
        // Only the IN status defers to the solver status; every other AMPL status is reported as
        // it is.
        return s != AStatus.IN ? s : sstatus();
    }

    public String statusInternal() {
        return status().toString().toLowerCase();
    }

    /**
     * Returns the value of stage for this variable.
     */
    public int stage() {
        return stage;
    }

    public void setStage(int value) {
        stage = value;
    }

    public double stageInternal() {
        return stage;
    }

    public void stageInternal(double value) {
        stage = (int)value;
    }

    /**
     * Fixes this variable at its current value, moved onto a bound
     * if it lies at or beyond that bound.
     */
    public void fix() {
        // The value is clamped onto the bound it reaches or crosses; a value inside the bounds is
        // kept as it is. For example, with bounds [0, 10], 12 becomes 10.
        if (val <= lb)
            val = lb;
        else if (val >= ub)
            val = ub;
        astatus = ASTATUS_FIX;
    }

    /**
     * Fixes variable to a value and sets astatus to FIX.
     */
    public void fix(double value) {
        val = value;
        fix();
    }

    /**
     * Frees this variable (sets UNUSED astatus).
     */
    public void unfix() {
        astatus = ASTATUS_UNUSED;
    }

    /**
     * Frees this variable (sets UNUSED astatus)
     * and assigns value, limited to the bounds, to this variable.
     */
    public void unfix(double value) {
        val = value;
        // The same clamping as fix(), but the status becomes UNUSED instead of FIX.
        if (val <= lb)
            val = lb;
        else if (val >= ub)
            val = ub;
        astatus = ASTATUS_UNUSED;
    }

    /**
     * Returns the name of this variable.
     */
    public String name() {
        return MapItem.name(map, key, map.getScenarioIndex());
    }

    /* User-defined suffix getter and setter */
    //TODO: Maybe used static RV properties and make it simpler
    public Object getSuffix(String name) {
        return suffixes != null ? suffixes.get(name) : null;
    }

    public Object setSuffix(String name, Object value) {
        // The suffix map is created lazily, so variables without suffixes carry no map. put
        // returns the previous value, or null if there was none.
        if (suffixes == null)
            suffixes = new HashMap<String, Object>();
        return suffixes.put(name, value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("var ").append(name());
        // Equal bounds print as "= value". Infinite bounds are omitted, so a free variable prints
        // only its name and type.
        if (lb != ub) {
            if (lb != Double.NEGATIVE_INFINITY)
                sb.append(" >= ").append(Util.format(lb));
            if (ub != Double.POSITIVE_INFINITY)
                sb.append(" <= ").append(Util.format(ub));
        } else sb.append(" = ").append(Util.format(lb));
        Integrality integrality = map().getType();
        if (integrality == Integrality.INTEGER)
            sb.append(" integer");
        else if (integrality == Integrality.BINARY)
            sb.append(" binary"); //TODO: Is random integer (semi-integer? or discrete-valued)
        sb.append(";");
        return sb.toString();
    }

    /**
     * Writes the declaration of this variable, as toString gives it.
     */
    public void expand(Writer writer) throws IOException {
        writer.write(toString());
        writer.write(Util.NEWLINE);
    }

    /* Implementation of Expr interface */

    @Override
    public boolean hasVariables() {
        return true;
    }

    @Override
    public double eval() {
        return val;
    }

    @Override
    public void accept(ExprVisitor v) {
        v.visit(this);
    }

    @Override
    public void write(NLConnection c) throws IOException {
        c.write(this);
    }
}
