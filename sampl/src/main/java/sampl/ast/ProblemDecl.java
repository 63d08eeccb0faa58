/*
 * Declares a named problem that holds a list of member declarations. The list starts empty and is
 * replaced as a whole by setItems.
 */
package sampl.ast;

import java.util.Collections;
import java.util.List;

import sampl.types.Types;

public class ProblemDecl extends Decl {
    private List<Decl> items;

    public ProblemDecl(int start, String name) {
	super(start, Types.PROBLEM, name);
	// Collections.emptyList is immutable, so callers must use setItems rather than adding to this
	// list.
	items = Collections.emptyList();
    }

    public List<Decl> getItems() {
	return items;
    }

    public void setItems(List<Decl> items) {
	this.items = items;
    }

    public String getClassName() {
	return "ProblemMap";
    }

    public int getSuffixTarget() {
	return Suffix.PROBLEM;
    }

    public void accept(DeclVisitor visitor) {
	visitor.visit(this);
    }
}
