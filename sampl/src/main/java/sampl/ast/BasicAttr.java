/*
 * Flag-like attribute whose only content is which of the fixed kinds it names.
 */
package sampl.ast;

public class BasicAttr extends Attr {
	public enum Kind {
		BINARY, LOGICAL, INTEGER, SYMBOLIC, ORDERED
	}
	
	private Kind kind;

	public BasicAttr(int pos, Kind kind) {
		super(pos);
		this.kind = kind;
	}
	
	/**
	 * Compares enum constants by identity, so a null kind matches only a null argument.
	 */
	public boolean is(Kind k) {
		if (kind == k)
			return true;
		return false;
	}
	
	public Kind getKind() {
		return kind;
	}
	
	@Override
	public void accept(AttrVisitor visitor) {
		visitor.visit(this);
	}

}
