package sampl.sema;

import sampl.ast.Expr;
import sampl.ast.Indexing;
import sampl.ast.ParenExpr;
import sampl.ast.SetLiteral;
import sampl.ast.TreeDecl;
import sampl.ast.UnaryAttr;
import sampl.parser.Token;
import sampl.types.Types;

/**
 * Checks the attributes of a tree declaration; at least one tree attribute must be given.
 */
final class TreeDeclSema extends DeclSema {

    private TreeDecl decl;
    private boolean hasTreeAttr;

    TreeDeclSema(Sema sema, int startPos, String name) {
        super(sema);
        this.decl = new TreeDecl(startPos, name);
    }

    @Override
    TreeDecl getDecl() {
        return decl;
    }

    @Override
    public void onIndexing(Indexing indexing) {
        sema.report(indexing,
                    "Tree can't have indexing");
    }

    @Override
    public void onUnaryAttr(Token attr, Expr expr) {
        final int pos = attr.getStartPosition();
        final UnaryAttr.Kind kind;

        // Set before validation, so a known tree attribute with a bad argument still counts as
        // specifying the structure and onEndAttrs adds no second error.
        hasTreeAttr = true;

        switch (attr.getKind()) {
        case KW_bundles:
            if (!(expr instanceof SetLiteral) ||
                expr.getDimension() != 2) {
                sema.report(expr, "Expected set of pairs");
                return;
            }
            for (Expr e : ((SetLiteral) expr).getMembers()) {
                // Dimension 2 is taken to mean every member is a parenthesized pair; only the
                // first item of each pair is type-checked.
                Expr eltExpr = ((ParenExpr) e).getItem(0);
                if (eltExpr.getType() != Types.NUMERIC) {
                    sema.report(eltExpr, "Type mismatch");
                    return;
                }
            }
            kind = UnaryAttr.Kind.BUNDLES;
            break;
        case KW_multibranch:
            if (!checkSetOfNumbers(expr)) {
                return;
            }
            kind = UnaryAttr.Kind.MULTIBRANCH;
            break;
        case KW_nway:
            if (expr.getType() != Types.NUMERIC) {
                sema.report(expr, "Type mismatch");
                return;
            }
            kind = UnaryAttr.Kind.NWAY;
            break;
        case KW_tlist:
            if (!checkSetOfNumbers(expr)) {
                return;
            }
            kind = UnaryAttr.Kind.TLIST;
            break;
        case KW_twostage:
            // The twostage argument is optional, so null passes and is stored as is.
            if (expr != null && expr.getType() != Types.NUMERIC) {
                sema.report(expr, "Type mismatch");
                return;
            }
            kind = UnaryAttr.Kind.TWOSTAGE;
            break;
        default:
            // An unknown attribute does not count; the flag falls back to whether any valid
            // attribute was already added.
            hasTreeAttr = !decl.getAttrs().isEmpty();
            reportInvalidAttr(attr);
            return;
        }

        decl.addAttr(new UnaryAttr(pos, kind, expr));
    }

    /**
     * Runs after all attributes, so it sees the final value of hasTreeAttr.
     */
    @Override
    public void onEndAttrs() {
        if (!hasTreeAttr) {
            sema.report(decl.getStart(),
                        "Tree structure is not specified");
        }
    }

    /**
     * Accepts only a one-dimensional set literal whose members are all numeric, and reports the
     * first offending member.
     */
    private boolean checkSetOfNumbers(Expr expr) {
        if (!(expr instanceof SetLiteral) || expr.getDimension() != 1) {
            sema.report(expr, "Expected set of numeric expressions");
            return false;
        }

        SetLiteral set = (SetLiteral) expr;
        for (Expr e : set.getMembers()) {
            if (e.getType() != Types.NUMERIC) {
                sema.report(e, "Type mismatch");
                return false;
            }
        }

        return true;
    }

}
