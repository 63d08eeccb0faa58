/*
 * Attribute node that pairs one Kind with a single argument expression. The kinds cover
 * comparisons, membership, assignment, defaults and several tag-like options, all held in the same
 * two fields.
 */
package sampl.ast;

public class UnaryAttr extends Attr {

    public static enum Kind {
        LT,
        LE,
        EQ,
        GT,
        GE,
        NE,
        IN,
        WITHIN,
        ASSIGN,
        DEFAULT,
        DIMEN,
        TWOSTAGE,
        NWAY,
        MULTIBRANCH,
        TLIST,
        BUNDLES;
    }

    private Kind kind;
    private Expr arg;

    public UnaryAttr(int pos, Kind kind, Expr arg) {
        super(pos);
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public void accept(AttrVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Reference comparison is enough because each enum constant is a single instance; a null kind
     * matches only is(null).
     */
    public boolean is(Kind k) {
        if (kind == k)
            return true;
        return false;
    }

    public Kind getKind() {
        return kind;
    }

    public Expr getArg() {
        return arg;
    }
}
