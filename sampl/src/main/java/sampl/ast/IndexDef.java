package sampl.ast;

import sampl.parser.Identifier;
import sampl.types.Types;

/**
 * A named index that associates an identifier with the elements of a set,
 * so that later parts of the expression can refer to it.
 */
public class IndexDef extends Expr implements Referable {
	private Identifier id;
	/**
	 * Slot number set later through setVarIndex; it is 0 until then.
	 */
	private int varIndex;
	
	public IndexDef(int start, Identifier id) {
		// The end is inclusive: an identifier of length 3 starting at 10 ends at 12.
		super(start, start+id.length()-1, Types.SYMBOLIC);
		this.id = id;
	}
	
	public Identifier getIdentifier() {
		return id;
	}
	
	public int getVarIndex() {
		return varIndex;
	}
	
	public void setVarIndex(int varIndex) {
		this.varIndex = varIndex;
	}

	@Override
	public String getName() {
		return id.toString();
	}
	
	/**
	 * IndexDefs do not have a class name.
	 */
	@Override
	public String getClassName() {
		return null;
	}
	
	/**
	 * IndexDefs do not have an indexing.
	 */
	@Override
	public Indexing getIndexing() {
		return null;
	}
	
	@Override
	public int getSuffixTarget() {
		return 0;
	}
	
	@Override
	public void format(StringBuilder sb) {
		sb.append(id);
	}
	
	@Override
	public void accept(ExprVisitor visitor) {
		visitor.visit(this);
	}

}
