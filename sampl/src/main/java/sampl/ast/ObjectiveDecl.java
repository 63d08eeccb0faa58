/*
 * Declares an objective, either minimized or maximized, whose expression is filled in after
 * construction through setExpr. When setToCome marks it, a separate base expression is also kept.
 */
package sampl.ast;

import sampl.types.Types;

public class ObjectiveDecl extends Decl {
    private boolean max;
    private boolean toCome;
    private Expr expr;  // may be null
    private Expr baseExpr;  // not null if hasToCome is true

    public ObjectiveDecl(int start, String name, boolean max) {
	super(start, Types.OBJECTIVE, name);
	this.max = max;
	// The expression starts null and stays null until setExpr supplies it.
	expr = null;
    }

    public boolean hasToCome() {
	return toCome;
    }

    /**
     * This is one-way: nothing resets the flag once it is set.
     */
    public void setToCome() {
	toCome = true;
    }

    public String getClassName() {
	return "ObjectiveMap";
    }

    /**
     * Because this returns the OBJECTIVE bit, Suffix.supports accepts only suffixes whose mask
     * includes OBJECTIVE, such as val, astatus or result.
     */
    public int getSuffixTarget() {
	return Suffix.OBJECTIVE;
    }

    public void accept(DeclVisitor visitor) {
	visitor.visit(this);
    }

    public boolean isMinimization() {
	return !max;
    }

    public boolean isMaximization() {
	return max;
    }

    public Expr getExpr() {
	return expr;
    }

    public void setExpr(Expr expr) {
	this.expr = expr;
    }

    public Expr getBaseExpr() {
	return baseExpr;
    }

    public void setBaseExpr(Expr expr) {
	this.baseExpr = expr;
    }
}
