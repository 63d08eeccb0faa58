package sampl.lang;

import java.io.IOException;
import java.io.Writer;

import sampl.Integrality;
import sampl.SAMPLException;

//TODO Change "expand", maybe a boolean, but still may be exp complex

//TODO: Maybe it is better to use Object as key type.
//TODO: Maybe it is better to have subclasses RandomVariable and Variable
//TODO: If possible, declare "type" of this variable as Variable, so, it will be possible to add a custom hashCode, name, and/or other methods to it.
public class VariableMap extends Entity<Variable> {
    private Integrality type;
    private int scenarioIndex;
    private boolean needsExpand, expanded;

    protected void doExpand() {
    }

    /**
     * Returns the scenario index. -1 means no scenario index.
     */
    int getScenarioIndex() {
        return scenarioIndex;
    }

    public VariableMap(SAMPL sampl, String name, Integrality integrality, int scenarioIndex) {
        super(sampl, name);

        //TODO What is happening if the entity is CHAR_strng, for ex. nodes, arcs, etc

        type = integrality;
        this.scenarioIndex = scenarioIndex;
    }

    public VariableMap(SAMPL sampl, String name, Integrality integrality) {
        this(sampl, name, integrality, -1);
    }

    /**
     * Create a continuous real-valued variable map.
     */
    public VariableMap(SAMPL sampl, String name) //Maybe Object is better
    {
        this(sampl, name, Integrality.CONTINUOUS, -1);
    }

    /* ============ VariableMap's methods ============ */

    public final Variable addVariable(Object key, double lb, double ub, double init) {
        Variable v = new Variable(this, key, lb, ub, init);
        // An existing entry under the same key is replaced by the new variable.
        map.put(key, v);
        return v;
    }

    public final Variable addVariable(Object key, double value) {
        Variable v = new Variable(this, key, value);
        map.put(key, v);
        return v;
    }

    public static Variable newVariable(SAMPL sampl, String name,
            double lb, double ub, double init) {
        return newVariable(sampl, name, lb, ub, init, Integrality.CONTINUOUS);
    }

    public static Variable newVariable(SAMPL sampl,
            String name, double lb, double ub, double init,
            Integrality integrality) {
        VariableMap map = new VariableMap(sampl, name, integrality);
        // A standalone variable is stored under a null key in its own new map.
        return map.addVariable(null, lb, ub, init);
    }

    public void setNeedsExpand() {
        needsExpand = true;
    }

    public boolean needsExpand() {
        return needsExpand;
    }

    /**
     * Returns the integrality of the variables of this variable map.
     **/
    public Integrality getType() {
        return type;
    }

    public boolean hasType() {
        if (type != null)
            return true;
        return false;
    }

    /**
     * Returns the current value of the given variable.
     *
     * @throws SAMPLException if failed getting a function variable during
     * evaluation.
     */
    public double getValue(Object key) throws SAMPLException {
        return get(key).val();
    }

    /**
     * @param key the key of the variable to be replaced.
     * @param value the value to replace.
     * @return true if the operation succeeds, otherwise false;
     */
    public boolean put(Object key, double value) {
        // update() runs before the lookup so the map is current. An absent key returns false
        // rather than creating a variable.
        update();
        Variable var = map.get(key);
        if (var != null) {
            var.setValue(value);
            return true;
        } else
            return false;
    }

    // Experimental: TODO Move it elsewhere
    public final void expand() {
        // Guarded so that doExpand runs at most once until invalidate resets the flag.
        if (expanded)
            return;

        doExpand();
        expanded = true;
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // After invalidation, a map that does not need expanding counts as already expanded, so
        // expand() does nothing for it.
        expanded = !needsExpand; //TODO: Change for false when variable map is expanded (cloned)
        // init adds every item again, so an item whose key left the indexing does not stay.
        map.clear();
    }

    /**
     * Writes the declarations of all variables of this map.
     */
    public void expand(Writer writer) throws IOException {
        update();
        expand();
        for (Variable var : map.values())
            var.expand(writer);
    }

    public void fix() { //TODO: Make sure fix operation is valid for some type of variables
        for (Variable var : map.values())
            var.fix();
    }

    /**
     * The same value is applied to every variable, each clamped to its own bounds by
     * Variable.fix().
     */
    public void fix(double value) {
        for (Variable var : map.values())
            var.fix(value);
    }

    public void unfix() {
        for (Variable var : map.values())
            var.unfix();
    }

    public void unfix(double value) {
        for (Variable var : map.values())
            var.unfix(value);
    }
}
