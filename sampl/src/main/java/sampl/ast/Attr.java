/*
 * Base for declaration attributes, which carry only a source position and a visitor hook.
 */
package sampl.ast;

public abstract class Attr {
	private int pos;
	
	public Attr(int pos) {
		this.pos = pos;
	}
	
	public final int getPosition() {
		return pos;
	}
	
	public abstract void accept(AttrVisitor visitor);
}
