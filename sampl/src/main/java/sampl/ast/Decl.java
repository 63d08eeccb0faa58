/*
 * Base for all named declarations, holding type, name, indexing, attributes, references to other
 * declarations and a validity flag, and routing generic visitors to the declaration overloads.
 */
package sampl.ast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sampl.types.Type;

public abstract class Decl extends Node implements Referable {
	private Type type;
	private String name;
	private Indexing indexing;
	private List<Attr> attrs;
	private List<Decl> references;
	private boolean invalid;

	protected Decl(int start, Type type, String name) {
		// The end starts at -1 and stays so until setEnd, because the end is only known once the
		// whole declaration has been read.
		super(start, -1);
		this.type = type;
		this.name = name;
		// Attributes go into a mutable list, and getAttrs returns that live list rather than a
		// copy.
		this.attrs = new ArrayList<>();
		// References start as the immutable empty list, so adding to getReferences fails until
		// setReferences supplies another list.
		this.references = Collections.emptyList();
	}
	
	public void setEnd(int end) {
		doSetEnd(end);
	}
	
	public final void setType(Type type) {
		this.type = type;
	}

	public final boolean isValid() {
		return !invalid;
	}
	
	/**
	 * Declarations start valid; this only marks them invalid and nothing here undoes it.
	 */
	public final void setInvalid() {
		invalid = true;
	}
	
	public final void setIndexing(Indexing indexing) {
		this.indexing = indexing;
	}
	
	public final List<Attr> getAttrs() {
		return attrs;
	}
	
	public final void addAttr(Attr a) {
		attrs.add(a);
	}
	
	public final List<Decl> getReferences() {
		return references;
	}
	
	public final void setReferences(List<Decl> refs) {
		this.references = refs;
	}
	
	public abstract void accept(DeclVisitor visitor);
	
	@Override
	public final void accept(ASTVisitor visitor) {
		// ASTVisitor extends DeclVisitor, so the cast always succeeds and sends the call to the
		// subclass's declaration overload.
		accept((DeclVisitor)visitor);
	}

	@Override
	public final String getName() {
		return name;
	}
	
	@Override
	public final Type getType() {
		return type;
	}

	@Override
	public final Indexing getIndexing() {
		return indexing;
	}
	
	@Override
	public int getSuffixTarget() {
		// The default is 0; ConstraintDecl overrides it.
		return 0;
	}
}
