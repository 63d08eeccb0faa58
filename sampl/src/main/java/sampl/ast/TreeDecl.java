/*
 * Declaration node reported as "Tree". Its type is passed to Decl as null, unlike the table and
 * variable declarations.
 */
package sampl.ast;

public class TreeDecl extends Decl {

    public TreeDecl(int start, String name) {
        super(start, null, name);
    }

    @Override
    public String getClassName() {
        return "Tree";
    }

    @Override
    public void accept(DeclVisitor visitor) {
        visitor.visit(this);
    }
}
