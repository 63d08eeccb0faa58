/*
 * Builds a TableDecl from parser callbacks during semantic analysis. onIndexing stores a valid
 * indexing, and onTableBody checks and stores the key specification and data columns, then assigns
 * the table type. Problems set hasErrors or are reported through the shared Sema.
 */
package sampl.sema;

import java.util.List;

import sampl.ast.ColGroup;
import sampl.ast.Direction;
import sampl.ast.Expr;
import sampl.ast.Indexing;
import sampl.ast.Referable;
import sampl.ast.SetDecl;
import sampl.ast.TableDecl;
import sampl.parser.Token;
import sampl.types.MapType;
import sampl.types.Type;
import sampl.types.Types;

final class TableDeclSema extends DeclSema {

    private TableDecl decl;

    TableDeclSema(Sema sema, int pos, String name) {
        super(sema);
        decl = new TableDecl(pos, name);
    }

    @Override
    TableDecl getDecl() {
        return decl;
    }

    @Override
    public void onIndexing(Indexing indexing) {
        if (!Sema.isValid(indexing))
            return;

        decl.setIndexing(indexing);
    }

    @Override
    public void onTableBody(
            Token inout, List<Expr> strings,
            Expr keySet, Direction direction, int lbracketPos, List<Expr> keyCols,
            int rbracketPos, Token keyInout,
            Expr inExpr, List<ColGroup> dataCols) {
        // A key inout token overrides any explicit direction; a mismatch is reported, but
        // processing continues with the token's direction.
        if (keyInout != null) {
            Direction inoutDir = sema.convertDirection(keyInout);

            if (direction != null && direction != inoutDir)
                report(keyInout, "'%s' is inconsistent with '%s'", direction, keyInout.getData());

            direction = inoutDir;
        }

        if (keySet != null && !sema.expectSetExpr(keySet))
            hasErrors = true;

        if (inExpr != null && !sema.expectSetExpr(inExpr))
            hasErrors = true;

        boolean hasSetNames = keySet != null;
        // Without a key set, key columns count as set names only if every one targets a SetDecl.
        // One non-set column clears the flag, but the loop goes on so the arity check still runs
        // for the rest.
        if (!hasSetNames && !keyCols.isEmpty()) {
            hasSetNames = true;

            for (Expr keyCol : keyCols) {
                Referable decl = keyCol.getTarget();

                if (!(decl instanceof SetDecl)) {
                    hasSetNames = false;
                    continue;
                }

                // Check for set of arity 1 when declaring table columns defined by
                // sets.
                if (keyInout != null && ((SetDecl) decl).getDimension() != 1)
                    report(keyInout, "'%s' requires set of arity 1", keyInout.getData());
            }
        }

        decl.setKeySpec(keySet, direction, keyCols, inExpr, hasSetNames);
        if (strings != null)
            decl.setStrings(strings);

        // A table needs a key set, set-named key columns with a key inout token, or data columns;
        // otherwise it gets neither data columns nor a type.
        if (keySet == null && (!hasSetNames || keyInout == null) && dataCols == null) {
            hasErrors = true;
            sema.report(decl.getStart(), "Table has no set name and no parameter/variable names");
            return;
        }

        if (dataCols != null)
            decl.setDataCols(dataCols);

        Indexing indexing = decl.getIndexing();
        Type type = Types.TABLE;

        // For example, indexing of dimension 2 gives MapType.get(2, TABLE); the indexing must have
        // been recorded before this callback.
        if (indexing != null)
            type = MapType.get(indexing.getDimension(), type);

        decl.setType(type);
    }

}
