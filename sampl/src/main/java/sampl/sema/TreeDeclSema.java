/*
 * Checks the attributes of a tree declaration and builds its TreeDecl. Each attribute arrives
 * through a DeclSema callback. onUnaryAttr type-checks the argument for its keyword, reports
 * problems through sema, and appends a UnaryAttr only when the check passes. onIndexing always
 * reports an error. hasTreeAttr records whether any tree-structure keyword was seen, so that
 * onEndAttrs can report a missing structure at the declaration start.
 */
package sampl.sema;

import java.util.Iterator;

import sampl.ast.Expr;
import sampl.ast.Indexing;
import sampl.ast.ParenExpr;
import sampl.ast.SetLiteral;
import sampl.ast.TreeDecl;
import sampl.ast.UnaryAttr;
import sampl.parser.Token;
import sampl.types.Types;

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

        // The flag is set before the argument is validated, so a known keyword with a bad argument
        // still counts as a structure, and only the argument error is reported.
        final boolean hadTreeAttr = hasTreeAttr;
        hasTreeAttr = true;

        switch (attr.getKind()) {
        case KW_bundles:
            // bundles needs a two-dimensional set. The first non-numeric pair item reports an
            // error and returns, so the attribute is not added.
            if (!(expr instanceof SetLiteral) ||
                expr.getDimension() != 2) {
                sema.report(expr, "Expected set of pairs");
                return;
            }
            for (Expr e : ((SetLiteral) expr).getMembers()) {
                // Each member of a dimension-2 set literal is taken to be a ParenExpr pair, and
                // both of its items are type-checked.
                for (Expr eltExpr : ((ParenExpr) e).getItems()) {
                    if (eltExpr.getType() != Types.NUMERIC) {
                        sema.report(eltExpr, "Type mismatch");
                        return;
                    }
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
            // nway takes a single numeric expression rather than a set.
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
            // The twostage argument is optional: a null expr passes, and the UnaryAttr is stored
            // with a null expression.
            if (expr != null && expr.getType() != Types.NUMERIC) {
                sema.report(expr, "Type mismatch");
                return;
            }
            kind = UnaryAttr.Kind.TWOSTAGE;
            break;
        default:
            // An invalid attribute doesn't count as a tree structure, but the earlier ones still do.
            hasTreeAttr = hadTreeAttr;
            reportInvalidAttr(attr);
            return;
        }

        // Reached only after the keyword's check has passed.
        decl.addAttr(new UnaryAttr(pos, kind, expr));
    }

    @Override
    public void onEndAttrs() {
        if (!hasTreeAttr) {
            sema.report(decl.getStart(),
                        "Tree structure is not specified");
        }
    }

    /**
     * Used by multibranch and tlist. It needs a one-dimensional set literal with all members
     * numeric, and it reports only the first failing member. Returning false tells the caller to
     * skip adding the attribute.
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
