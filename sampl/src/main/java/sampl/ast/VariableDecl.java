/*
 * Declaration node for a variable, typed as Types.VARIABLE and reported as "VariableMap", with an
 * arc flag fixed at construction.
 */
package sampl.ast;

import sampl.types.Types;

public class VariableDecl extends Decl {

    /**
     * Set only in the constructor and read through isArc.
     */
    private boolean arc;

    public VariableDecl(int start, String name, boolean arc) {
        super(start, Types.VARIABLE, name);
        this.arc = arc;
    }

    public boolean isArc() {
        return arc;
    }

    @Override
    public String getClassName() {
        return "VariableMap";
    }

    /**
     * The suffix bit that Suffix.supports checks for variables.
     */
    @Override
    public int getSuffixTarget() {
        return Suffix.VARIABLE;
    }

    @Override
    public void accept(DeclVisitor visitor) {
        visitor.visit(this);
    }
}
