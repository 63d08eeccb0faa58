package sampl.ast;

/**
 * Base of every AST node: the source offsets of its first and last character (end inclusive);
 * -1 stands for no position.
 */
public abstract class Node {
	private final int start;
	/**
	 * The end is not final: subclasses may move it through doSetEnd after construction, but start
	 * stays fixed.
	 */
	private int end;

	protected Node(int start, int end) {
		this.start = start;
		this.end = end;
	}

	public final int getStart() {
		return start;
	}

	public final int getEnd() {
		return end;
	}

	protected final void doSetEnd(int end) {
		this.end = end;
	}

	public abstract void accept(ASTVisitor visitor);
}
