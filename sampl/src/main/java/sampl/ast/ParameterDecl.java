/*
 * Declares a parameter that is deterministic, random or a probability. Its type is passed as null
 * at construction, and its numeric integrality is supplied later through setNumericType.
 */
package sampl.ast;

import sampl.Integrality;

public final class ParameterDecl extends Decl {

    public enum Kind { DETERMINISTIC, RANDOM, PROBABILITY };

    /**
     * Stays null until setNumericType is called.
     */
    private Integrality numericType;
    private Kind kind;
    private boolean hasDistAttr;  // true iff using deprecated .dist suffix

    public ParameterDecl(int start, String name, Kind kind) {
	super(start, null, name);
	this.kind = kind;
    }

    // This may differ from the value type of getType()
    public Integrality getNumericType() {
	return numericType;
    }

    public void setNumericType(Integrality t) {
	numericType = t;
    }

    /**
     * Both RANDOM and PROBABILITY count as stochastic; only DETERMINISTIC does not.
     */
    public boolean isStochastic() {
	return kind != Kind.DETERMINISTIC;
    }

    public boolean isProbability() {
	return kind == Kind.PROBABILITY;
    }

    public boolean isRandom() {
	return kind == Kind.RANDOM;
    }

    public boolean hasDistAttr() {
	return hasDistAttr;
    }

    /**
     * One-way flag; it is never cleared after being set.
     */
    public void setDistAttr() {
	hasDistAttr = true;
    }

    @Override public String getClassName() {
	return "Parameter";
    }

    @Override public void accept(DeclVisitor visitor) {
	visitor.visit(this);
    }
}
