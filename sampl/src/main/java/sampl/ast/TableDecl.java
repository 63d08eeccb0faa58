/*
 * AST node for a table declaration, typed as Types.TABLE and reported under the class name
 * "TableMap". Its parts are set separately through setStrings, setKeySpec and setDataCols. The two
 * lists start empty, so their getters return an empty list rather than null before their setters
 * run. The key-spec fields stay null (and the flag false) until setKeySpec is called.
 */
package sampl.ast;

import java.util.Collections;
import java.util.List;

import sampl.types.Types;

public class TableDecl extends Decl {
    private List<Expr> strings = Collections.emptyList();
    private Expr keySet;
    private Direction dir;
    private List<Expr> keyCols = Collections.emptyList();
    private Expr inExpr;
    private boolean hasSetNames;
    private List<ColGroup> dataCols = Collections.emptyList();

    public TableDecl(int start, String name) {
        super(start, Types.TABLE, name);
    }

    public List<Expr> getStrings() {
        return strings;
    }

    public void setStrings(List<Expr> strings) {
        this.strings = strings;
    }

    public Expr getKeySet() {
        return keySet;
    }

    public Direction getDirection() {
        return dir;
    }

    public List<Expr> getKeyCols() {
        return keyCols;
    }

    public Expr getInExpr() {
        return inExpr;
    }

    public boolean hasSetNames() {
        return hasSetNames;
    }

    /**
     * All five key fields are replaced together, so a later call overwrites every earlier value,
     * including keyCols, which takes whatever list is passed.
     */
    public void setKeySpec(Expr keySet, Direction dir, List<Expr> keyCols, Expr inExpr, boolean hasSetNames) {
        this.keySet = keySet;
        this.dir = dir;
        this.keyCols = keyCols;
        this.inExpr = inExpr;
        this.hasSetNames = hasSetNames;
    }

    public List<ColGroup> getDataCols() {
        return dataCols;
    }

    public void setDataCols(List<ColGroup> cols) {
        this.dataCols = cols;
    }

    @Override
    public String getClassName() {
        return "TableMap";
    }

    @Override
    public void accept(DeclVisitor visitor) {
        visitor.visit(this);
    }
}
