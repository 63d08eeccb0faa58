package sampl.ast;

// continue or break statement
// Break is used to exit one or more loops and optionally
// is labelled with the name of the outermost loop to terminate.
// Continue is used to prematurely end an iteration of the named loop
// ("this loop" if not specified).

public class JumpStmt extends Stmt {
    /**
     * A single flag tells the two kinds apart, so isBreak is always the negation of isContinue.
     */
    private boolean isContinue;
    /**
     * The loop this jump refers to; both kinds of jump are resolved against a LoopContext.
     */
    private LoopContext target;

    public JumpStmt(int start, int end, boolean isContinue, LoopContext target) {
	super(start, end);
	this.isContinue = isContinue;
	this.target = target;
    }

    public boolean isBreak() {
	return !isContinue;
    }

    public boolean isContinue() {
	return isContinue;
    }

    public LoopContext getTarget() {
	return target;
    }

    public void accept(ASTVisitor visitor) {
	visitor.visit(this);
    }
}
