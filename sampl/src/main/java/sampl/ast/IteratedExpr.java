/*
 * Represents an iterated operator of one Kind, such as a sum or a forall, applied over an Indexing
 * with an optional argument expression. It formats as the lowercase kind name, then the indexing,
 * then the argument if there is one.
 */
package sampl.ast;

import sampl.types.Type;

public class IteratedExpr extends Expr {

    public enum Kind { SUM, PROD, MIN, MAX, UNION, EXISTS, FORALL, SETOF,
		       EXPECTATION, PROBABILITY

    };

    private Kind kind;
    private Indexing indexing;
    private Expr arg;

    public IteratedExpr(int start, Type type, Kind kind, Indexing indexing,
			Expr arg) {
	// The node ends where the argument ends, or at the indexing when there is no argument, so
	// indexing must be non-null whenever arg is null.
	super(start, (arg != null ? arg : indexing).getEnd(), type);
	this.kind = kind;
	this.indexing = indexing;
	this.arg = arg;
    }

    public Kind getKind() {
	return kind;
    }

    public Indexing getIndexing() {
	return indexing;
    }

    public Expr getArg() {
	return arg;
    }

    public void format(StringBuilder sb) {
	// For example, SUM prints as "sum" and EXPECTATION as "expectation".
	sb.append(kind.toString().toLowerCase());
	indexing.format(sb);
	if (arg != null) {
	    sb.append(' ');
	    arg.format(sb);
	}
    }

    public void accept(ExprVisitor visitor) {
	visitor.visit(this);
    }
}
