/*
 * Declares a set that may be ordered, circular or a scenario set, with its type assigned after
 * construction.
 */
package sampl.ast;

import sampl.types.MapType;
import sampl.types.Type;

public class SetDecl extends Decl {
    private boolean ordered;
    private boolean circular;
    /**
     * Fixed when the node is built; there is no setter.
     */
    private boolean scenarioset;

    public SetDecl(int start, String name, boolean scenarioset) {
	super(start, null, name);
	this.scenarioset = scenarioset;
    }

    /**
     * For an indexed collection of sets, whose type is a MapType, this reports the dimension of
     * each member set rather than the map itself. getType() must already be non-null when this is
     * called.
     */
    public int getDimension() {
	Type type = getType();
	return (type instanceof MapType
		? ((MapType) type).getValueType().getDimension()
		: type.getDimension());
    }

    public boolean isOrdered() {
	return ordered;
    }

    public void setOrdered() {
	ordered = true;
    }

    public void setCircular() {
	circular = true;
    }

    public boolean isCircular() {
	return circular;
    }

    public boolean isScenarioSet() {
	return scenarioset;
    }

    public String getClassName() {
	return "SetMap";
    }

    public void accept(DeclVisitor visitor) {
	visitor.visit(this);
    }
}
