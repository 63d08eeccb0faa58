/*
 * Groups the Option settings from a single statement so that visitors process them together.
 */
package sampl.ast;

import java.util.List;

public class OptionStmt extends Stmt {
    private List<Option> options;

    public OptionStmt(int start, int end, List<Option> options) {
	super(start, end);
	this.options = options;
    }

    public List<Option> getOptions() {
	return options;
    }

    public void accept(ASTVisitor visitor) {
	visitor.visit(this);
    }
}
