/*
 * Represents a repeat or while loop with an optional condition checked before and after each pass.
 * The LoopContext names the loop for jump statements.
 */
package sampl.ast;

// repeat over and while statements

public class RepeatStmt extends Stmt {
    private LoopContext context;
    /**
     * Either condition may be absent, depending on which form of loop was written.
     */
    private Condition precondition, postcondition;
    private Stmt body;

    public RepeatStmt(int start, int end, LoopContext context,
		      Condition precondition, Condition postcondition,
		      Stmt body) {
	super(start, end);
	this.context = context;
	this.precondition = precondition;
	this.postcondition = postcondition;
	this.body = body;
    }

    public LoopContext getContext() {
	return context;
    }

    public Condition getPrecondition() {
	return precondition;
    }

    public Condition getPostcondition() {
	return postcondition;
    }

    /**
     * Returns the body through its Node supertype.
     */
    public Node getBody() {
	return body;
    }

    public void accept(ASTVisitor visitor) {
	visitor.visit(this);
    }
}
