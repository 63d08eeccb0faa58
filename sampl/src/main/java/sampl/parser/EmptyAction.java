/*
 * A do-nothing implementation of both parser callback interfaces, Action and DeclAction, so a
 * subclass overrides only the callbacks it needs. onDecl returns the same object, so the
 * attributes, indexing and bodies of a declaration go to the same instance that saw it start.
 * Every callback that returns an Expr or an Indexing returns the shared Expr.INVALID placeholder
 * instead of null. Statement, option, column and key-column callbacks return null, and isIndex
 * returns true. The class has no fields, so no state is carried between calls.
 */
package sampl.parser;

import java.util.List;

import sampl.SAMPLException;
import sampl.Source;
import sampl.ast.ColGroup;
import sampl.ast.Condition;
import sampl.ast.Direction;
import sampl.ast.Expr;
import sampl.ast.Indexing;
import sampl.ast.Option;
import sampl.ast.Stmt;

/**
 * An instance of EmptyAction can be used as a base for a more specific
 * action handler class that only needs to redefine a few of the bindings
 * to actions.  Each method simply returns or does nothing.
 */
public class EmptyAction
implements Action, DeclAction {

    public void onSourceStart(Source s) {}
    public void onSourceEnd() {}
    /**
     * Returns this object as the declaration handler, so a subclass receives each declaration's
     * details through its own DeclAction overrides without creating a separate handler.
     */
    public DeclAction onDecl(
        DeclKind kind, Token start, Token name, Token alias
    ) {
        return this;
    }
    /**
     * Keeps the interface's throws clause, so an override may still throw SAMPLException when a
     * declaration ends.
     */
    public void onDeclEnd(int semiPos) throws SAMPLException {}

    public void onCheckDecl(
        int checkPos, Indexing indexing, Expr condition, int semiPos) {}

    /**
     * Returns null, unlike the expression callbacks below, which return a placeholder.
     */
    public Expr onKeyColSpec(Token index, Token columnName) {
        return null;
    }

    /**
     * The DeclAction callbacks below reach this object because onDecl returns it; each one ignores
     * its arguments.
     */
    public void onIndexing(Indexing indexing) {}
    public void onBasicAttr(Token keyword) {}
    public void onUnaryAttr(Token op, Expr expr) {}
    public void onSuffixAttr(int suffixKWPos, Token attName, Expr expr) {}
    public void onArcAttr(Token keyword, Expr ref, Expr expr) {}
    public void onCoeffAttr(Token keyword, Indexing indexing, Expr ref, Expr expr) {}
    public void onDistAttr(
        int distPos, Token distName, List<Expr> params, int rParenPos) {}
    public void onEndAttrs() {}
    public void onDeclExpr(int colonPos, Expr expr) {}

    public void onTableBody(Token inout, List<Expr> strings,
            Expr keySet, Direction direction, int lbracketPos,
            List<Expr> keyCols, int rbracketPos, Token keyInout,
            Expr inExpr, List<ColGroup> dataCols) {}

    /**
     * Returns null rather than a ColGroup, just as onKeyColSpec returns null rather than an Expr.
     */
    public ColGroup onColumn(
            Indexing indexing, Expr expr, Token column, Token inout) {
        return null;
    }

    public void onProblemItems(int colonLoc, List<Token> names) {}

    /**
     * Declares no SAMPLException, unlike the interface method, so a subclass overriding it cannot
     * throw that checked exception either; to throw it, a class must implement Action directly.
     */
    public Expr onNumericLiteral(Token number) {
        return Expr.INVALID;
    }
    /**
     * Every Expr-returning callback from here through onNetExpr returns Expr.INVALID, so callers
     * get a non-null value even when nothing is built.
     */
    public Expr onStringLiteral(Token string) {return Expr.INVALID;}
    public Expr onStringLiteral(List<Token> jointStrings) {return Expr.INVALID;}
    public Expr onSetLiteral(int lbracePos, List<Expr> exprs, int rbracePos) {
        return Expr.INVALID;
    }   
    public Expr onReference(Token name, ReferenceKind kind) {return Expr.INVALID;}
    public Expr onSubscriptExpr(Token name, List<Expr> subscripts,
        int rbracketPos, boolean isTableName) {
        return Expr.INVALID;
    }
    public Expr onSuffixExpr(Expr expr, Token suffix) {return Expr.INVALID;}
    public Expr onCallExpr(Token name, List<Expr> args, int rparen) {
        return Expr.INVALID;
    }
    public Expr onParenExpr(int lparenPos, List<Expr> expr, int rparenPos) {
        return Expr.INVALID;
    }
    public Expr onUnaryExpr(Token operator, Expr expr) {return Expr.INVALID;}
    public Expr onBinaryExpr(Expr left, Token operator, Expr right,
                             boolean hasNot) {
        return Expr.INVALID;
    }
    public Expr onRangeExpr(Expr from, Expr to, Expr by) {return Expr.INVALID;}
    public Expr onIteratedExpr(Token op, Indexing indexing, Expr expr) {
        return Expr.INVALID;
    }

    public Expr onIndexedExpr(Indexing indexing, Expr expr) {
        return Expr.INVALID;
    }

    /**
     * Treats every expression as an index, whatever its form.
     */
    public boolean isIndex(Expr expr) {
        return true;
    }

    public Expr onIndex(Expr expr) {
        return Expr.INVALID;
    }

    /**
     * No scope stack is kept here, so a subclass that tracks scopes must override both enterScope
     * and leaveScope.
     */
    public void enterScope() {}

    public void leaveScope() {}

    public Indexing onIndexingExpr(int lbracePos, List<Expr> exprs,
                                       Expr condition, int rbracePos) {
        // Expr.INVALID is itself an Indexing.
        return Expr.INVALID;
    }

    public Expr onConditionalExpr(int ifPos, Expr condition, Expr then, Expr else_) {
        return Expr.INVALID;
    }

    public Expr onDoubleInequalityExpr(Token op, Expr lhs, Expr mid, Expr rhs) {
        return Expr.INVALID;
    }

    public Expr onPiecewiseLinearExpr(int lessLessPos, List<Expr> breakpoints,
                      List<Expr> slopes, int greaterGreaterPos, Expr expr) {
        return Expr.INVALID;
    }

    public Expr onNetExpr(Token keyword, Token op, Expr expr) {
        return Expr.INVALID;
    }

    /**
     * Discards each finished top-level statement; if the statement callbacks are not overridden,
     * the value it receives is null.
     */
    public void onTopLevelStmt(Stmt stmt) throws SAMPLException {}
    /**
     * Statement and option callbacks from here on return null instead of a placeholder, unlike the
     * expression callbacks above.
     */
    public Stmt onEmptyStmt(Token semi) {return null;}

    public Stmt onJumpStmt(Token keyword, Token label, int semiPos) {return null;}

    public Stmt onBasicStmt(Token keyword, Expr expr, Expr filename, int semiPos) {
        return null;
    }

    /**
     * Omits the interface's throws clause, so a subclass overriding it cannot throw
     * SAMPLException.
     */
    public Stmt onIncludeStmt(Token keyword, Expr filename, Token end) {
        return null;
    }

    public Option onOption(Token name, Token option, Expr value) {return null;}

    public Stmt onOptionStmt(int optionPos, List<Option> options, int semiPos) {return null;}
    public Stmt onCheckStmt(int checkPos, int semiPos) {return null;}

    public Stmt onFixStmt(int fixPos, Indexing indexing,
                              Expr lhs, Expr rhs, int semiPos) {
        return null;
    }
    public Stmt onLetStmt(int letPos, Indexing indexing,
                              Expr lhs, Expr rhs, int semiPos) {
        return null;
    }

    public Stmt onIfStmt(int ifPos, Expr condition, Stmt thenStmt, Stmt elseStmt) {
        return null;
    }

    /**
     * Loop start and end are ignored, and onForStmt and onRepeatStmt likewise discard their body
     * statements.
     */
    public void onLoopStart(Token name) {}
    public void onLoopEnd() {}

    public Stmt onForStmt(int forPos, Indexing indexing, Stmt body) {return null;}

    public Stmt onRepeatStmt(int repeatPos, Condition pre,
                             Stmt body, Condition post, int semiPos) {
        return null;
    }

    public Stmt onCompoundStmt(int leftBrace, List<Stmt> stmts, int rightBrace) {
        return null;
    }

    public Stmt onIOStmt(Token keyword, Indexing indexing, List<Expr> exprs,
                         Redirection redirect, int semiPos) {
        return null;
    }

    public Stmt onProblemStmt(int problemPos, Expr problemRef, int semiPos) {return null;}

    public Stmt onTableIOStmt(Token keyword, int tablePos, Expr ref, int semiPos) {
        return null;
    }

    /**
     * The data callbacks return nothing; both onDataStart overloads and onSetDataStart drop the
     * interface's throws clause, while onDataEnd keeps it.
     */
    public void onSetDataStart(int setPos, Token name, Subscript subscript) {}

    public void onDataStart(Token keyword, Token name, Token defaultValue) {}

    public void onDataStart(Token keyword, Token defaultValue, Token setName, List<Token> paramNames) {}

    public void onObjectList(List<Token> objects) {}

    public void onTableHeader(int trPos, int colonPos, List<Token> objects) {}

    public void onRowList(int colonEqualPos, List<Token> objects) {}

    public void onSetTemplate(int lparenPos, List<Token> items, int rparenPos) {}

    public void onParamTemplate(int lbracketPos, List<Token> items, int rbracketPos) {}

    /**
     * Keeps the throws clause, so a subclass may report an error when a data statement ends.
     */
    public void onDataEnd(int semiPos) throws SAMPLException {}
}
