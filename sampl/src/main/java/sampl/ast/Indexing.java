/*
 * Represents an indexing expression as a list of parts plus an optional condition, and formats it
 * as the parts inside braces with the condition after a colon. The scenario indices start at -1,
 * meaning none has been found, until setScenarioIndices records which part holds the scenario set.
 * copyWithoutScenarioSet depends on those indices to drop that part and build a smaller indexing
 * with the same source span and condition.
 */
package sampl.ast;

import java.util.ArrayList;
import java.util.List;

import sampl.types.SetType;
import sampl.types.Type;

public class Indexing extends Expr {
    private List<Expr> parts;
    private Expr condition;
    /**
     * Both are -1 until set, so hasScenarioIndex reports false on a fresh node.
     */
    private int scenarioPartIndex, scenarioSubIndex;

    public Indexing(int start, int end, Type type, List<Expr> parts,
		    Expr condition) {
	super(start, end, type);
	this.parts = parts;
	this.condition = condition;
	scenarioPartIndex = -1;
	scenarioSubIndex = -1;
    }

    public int getNumParts() {
	return parts.size();
    }

    public List<Expr> getParts() {
	return parts;
    }

    public Expr getPart(int i) {
	return parts.get(i);
    }

    public Expr getCondition() {
	return condition;
    }

    public boolean hasScenarioIndex() {
	return scenarioPartIndex >= 0;
    }

    public int getScenarioPartIndex() {
	return scenarioPartIndex;
    }

    public int getScenarioSubIndex() {
	return scenarioSubIndex;
    }

    public void setScenarioIndices(int partIndex, int subIndex) {
	scenarioPartIndex = partIndex;
	scenarioSubIndex = subIndex;
    }

    /**
     * A one-part indexing yields null because removing its scenario part would leave nothing.
     * Otherwise it copies the list so this node keeps all its parts, and gives the copy the set
     * type one dimension lower than this node's.
     */
    public Indexing copyWithoutScenarioSet() {
	if (parts.size() == 1)
	    return null;
	List<Expr> parts = new ArrayList<>(this.parts);
	// assume this.setScenarioIndices has already been called
	parts.remove(scenarioPartIndex);
	Type type = SetType.get(getDimension() - 1);
	return new Indexing(getStart(), getEnd(), type, parts, condition);
    }

    public void format(StringBuilder sb) {
	sb.append('{');
	formatList(sb, parts);
	if (condition != null) {
	    sb.append(": ");
	    condition.format(sb);
	}
	sb.append('}');
    }

    public void accept(ExprVisitor visitor) {
	visitor.visit(this);
    }
}
