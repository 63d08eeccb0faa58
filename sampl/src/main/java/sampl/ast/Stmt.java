package sampl.ast;

public abstract class Stmt extends Node {

    // special node that is one of the roots on first error
    public static final Stmt INVALID = new EmptyStmt(-1);

    public Stmt(int start, int end) {
	super(start, end);
    }

}
