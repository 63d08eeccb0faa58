/*
 * Expression node that applies an indexing to an argument expression, typed by the caller.
 */
package sampl.ast;

import sampl.types.Type;

public class IndexedExpr extends Expr {
	private Indexing indexing;
	private Expr arg;

	public IndexedExpr(Type type, Indexing indexing, Expr arg) {
		// The span runs from the indexing's start to the argument's end, so both must be non-null.
		super(indexing.getStart(), arg.getEnd(), type);
		this.indexing = indexing;
		this.arg = arg;
	}
	
	public Indexing getIndexing() {
		return indexing;
	}
	
	public Expr getArg() {
		return arg;
	}
	
	@Override
	public void format(StringBuilder sb) {
		// Prints the indexing, then a space, then the argument, with no other separator.
		indexing.format(sb);
		sb.append(' ');
		arg.format(sb);
	}
	
	@Override
	public void accept(ExprVisitor visitor) {
		visitor.visit(this);
	}
	
}
