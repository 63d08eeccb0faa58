/*
 * Statement node for the keyword-led commands, with an optional argument and file name beside the
 * kind.
 */
package sampl.ast;

public class BasicStmt extends Stmt {
	public enum Kind {
		MODEL, DATA, SHELL, SOLUTION, SOLVE, WRITE, PROBLEM, RESET
	}

	private Kind kind;
	/**
	 * Nothing here checks arg or filename against kind, so either can be null and readers must
	 * test before use.
	 */
	private Expr arg;
	private Expr filename;

	public BasicStmt(int start, int end, Kind kind, Expr arg, Expr filename) {
		super(start, end);
		this.kind = kind;
		this.arg = arg;
		this.filename = filename;
	}

	public Kind getKind() {
		return kind;
	}

	public Expr getArg() {
		return arg;
	}

	public Expr getFilename() {
		return filename;
	}

	@Override
	public void accept(ASTVisitor visitor) {
		visitor.visit(this);
	}

}
