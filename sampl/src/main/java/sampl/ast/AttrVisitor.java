/*
 * Double-dispatch interface with one callback per concrete attribute class.
 */
package sampl.ast;

public interface AttrVisitor {
	void visit(BasicAttr attr);
	void visit(UnaryAttr attr);
	void visit(SuffixAttr attr);
	void visit(ArcAttr attr);
	void visit(CoeffAttr attr);
	void visit(DistAttr attr);
}
