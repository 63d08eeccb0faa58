/*
 * Extends map items with the body a solver needs: a linear term list created on first addTerm and
 * a nonlinear expression. It also holds solver statuses and a lazily created map of named suffix
 * values. Statuses are stored as enum ordinals and looked up again through AStatus.map and
 * SStatus.map; both start at ordinal 0 until set.
 */
package sampl.lang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for map items that hold linear and nonlinear expressions.
 */

abstract class MapItemWithExpr<T extends Entity<?>> extends MapItem<T> {

    private Expr nonlinear;
    
    private List<LinearTerm> linear;
    
    private int astatus;
    
    private int sstatus;

    private Map<String, Object> suffixes;
    
    MapItemWithExpr(T map, Object key) {
        super(map, key);
    }

    public boolean
    isNonlinear() {
        if (this.nonlinear != null)
            return true;
        else
            return false;
    }
    
    /**
     * Return the nonlinear part of this item as a formula.
     */
    
    public Expr
    getNonlinear() { return this.nonlinear; }
    
    public void
    setNonlinear(Expr nonlinear) {
        this.nonlinear = nonlinear;
    }
    
    public List<LinearTerm>
    getLinear() { return this.linear; }
    
    void
    setLinear(List<LinearTerm> linear) {
        this.linear = linear;
    }
    
    /**
     * Appends without merging, so repeated variables stay separate terms until something like
     * combineLikeTerms joins them.
     */
    public void
    addTerm(double coef, Variable v) {
        if (this.linear == null)
            this.linear = new ArrayList<LinearTerm>();
        this.linear.add(new LinearTerm(coef, v));
    }

    public final AStatus
    astatus() { return AStatus.map[this.astatus]; }
    
    final void
    setAStatus(AStatus s) {
        this.astatus = s.ordinal();
    }
    
    public final String
    astatusInternal() { return astatus().toString().toLowerCase(); }
    
    public final SStatus
    sstatus() { return SStatus.map[this.sstatus]; }
    
    final void
    setSStatus(SStatus s) {
        this.sstatus = s.ordinal();
    }
   
    public final String
    sstatusInternal() {
        return this.sstatus().toString().toLowerCase();
    }

    /** Sets the solver status by its name, as let c.sstatus := 'bas' gives it. */
    public final void
    sstatusInternal(String s) throws sampl.SAMPLException {
        try {
            // The name is upper-cased before the enum lookup, so 'bas' and 'BAS' find the same
            // constant; unknown names become SAMPLException.
            setSStatus(SStatus.valueOf(s.toUpperCase()));
        } catch (IllegalArgumentException e) {
            throw new sampl.SAMPLException("Invalid sstatus " + s);
        }
    }
    
    /**
     * Solver-specific constant data.
     */
    
    public Object
    getSuffix(String name) {
        // Returns null both when no suffix was ever set and when this name is absent.
        return this.suffixes != null ? this.suffixes.get(name) : null;
    }
    
    public Object 
    setSuffix(String name, Object value) {
        if (this.suffixes == null)
            this.suffixes = new HashMap<String, Object>();
        // Returns the value previously stored under the name, or null.
        return this.suffixes.put(name, value);
    }
}
