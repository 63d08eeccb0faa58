/*
 * Represents an output statement of one Kind, from DISPLAY to XREF. It holds an optional indexing,
 * the argument expressions and a destination filename expression.
 */
package sampl.ast;

import java.util.List;

public class OutputStmt extends Stmt {

    public enum Kind { DISPLAY, EXPAND, PRINT, PRINTF, XREF };

    private Kind kind;
    private Indexing indexing;
    private List<Expr> args;
    private Expr filename;
    /**
     * When true, output goes to the end of the named file instead of replacing it.
     */
    private boolean append;

    public OutputStmt(int start, int end, Kind kind, Indexing indexing,
		      List<Expr> args, Expr filename, boolean append) {
	super(start, end);
	this.kind = kind;
	this.indexing = indexing;
	this.args = args;
	this.filename = filename;
	this.append = append;
    }

    public Kind getKind() {
	return kind;
    }

    public Indexing getIndexing() {
	return indexing;
    }

    public List<Expr> getArgs() {
	return args;
    }

    public Expr getFilename() {
	return filename;
    }

    public boolean isAppending() {
	return append;
    }

    public void accept(ASTVisitor visitor) {
	visitor.visit(this);
    }
}
