/*
 * Emits code for a tree declaration with runtime parent sampl/lang/Tree. It adds no item
 * initialization and ignores unary attributes.
 */
package sampl.codegen;

import sampl.ast.Decl;
import sampl.ast.TreeDecl;
import sampl.ast.UnaryAttr;

final class TreeDeclCompiler
    extends DeclCompiler {

    private TreeDecl decl;

    public TreeDeclCompiler(AbstractASTCompiler compiler, TreeDecl decl) {
	super(compiler);
	this.decl = decl;
    }

    Decl getDecl() {
	return decl;
    }

    String getParentName() {
	return "sampl/lang/Tree";
    }

    void emitItem(MethodEmitter initEmitter) {}

    public void visit(UnaryAttr attr) {}
}
