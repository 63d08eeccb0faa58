/*
 * Attribute giving a coefficient for a referenced item under an optional indexing, tagged with one
 * of three kinds.
 */
package sampl.ast;

public class CoeffAttr extends Attr {
	public enum Kind {
		COEFF, COVER, OBJ
	}
	
	private Kind kind;
	private Indexing indexing;
	private Expr ref;
	private Expr coeff;

	/**
	 * The indexing, reference and coefficient are stored as given, without null checks.
	 */
	public CoeffAttr(int pos, Kind kind, Indexing indexing, Expr ref, Expr coeff) {
		super(pos);
		this.kind = kind;
		this.indexing = indexing;
		this.ref = ref;
		this.coeff = coeff;
	}
	
	/**
	 * Compares enum constants by identity, so the result is true for exactly the stored kind.
	 */
	public boolean is(Kind k) {
		if (kind == k)
			return true;
		return false;
	}
	
	public Indexing getIndexing() {
		return indexing;
	}
	
	public Expr getReference() {
		return ref;
	}
	
	public Expr getCoeff() {
		return coeff;
	}
	
	@Override
	public void accept(AttrVisitor visitor) {
		visitor.visit(this);
	}

}
