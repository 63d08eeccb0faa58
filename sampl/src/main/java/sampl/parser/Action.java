package sampl.parser;

import java.util.List;

import sampl.SAMPLException;
import sampl.Source;
import sampl.ast.ColGroup;
import sampl.ast.Condition;
import sampl.ast.Expr;
import sampl.ast.Indexing;
import sampl.ast.Option;
import sampl.ast.Stmt;

/**
 * Action methods are SAMPL parser callbacks.  Expression and statement
 * callbacks return an action-dependent value that the parser passes on
 * to enclosing constructs.
 */
public interface Action {

    // Hooks:
    
    // Called to signal the beginning of a SAMPL source.
    void onSourceStart(Source s);

    // Called to signal the end of a SAMPL source.
    void onSourceEnd();

    // Indicate declaration start and return an action to process its details.
    DeclAction onDecl(DeclKind kind, Token start, Token name, Token alias);

    // Hooks:

    // Indicate declaration end.
    void onDeclEnd(int semiPos) throws SAMPLException;

    void onCheckDecl(int checkPos, Indexing indexing, Expr expr, int semiPos);

    // Hook:

    ColGroup onColumn(Indexing indexing, Expr expr, Token name, Token inout);

    // Hook:
    Expr onKeyColSpec(Token index, Token colName);
    
    // Expressions:

    /// numeric literal, e.g. 1.618
    Expr onNumericLiteral(Token number) throws SAMPLException;

    /// string literal
    Expr onStringLiteral(Token string);

    /**
     * Adjacent string literals joined into one.
     */
    Expr onStringLiteral(List<Token> strings);

    // braces surround the list of set members
    Expr onSetLiteral(int lbracePos, List<Expr> exprs, int rbracePos);

    /// built-in constant or symbolic reference
    Expr onReference(Token name, ReferenceKind kind);

    /// subscripted reference
    Expr onSubscriptExpr(Token subscripted, List<Expr> subscripts,
                         int rbracketPos, boolean isTableName);

    /**
     * Expression followed by a suffix name after a dot.
     */
    Expr onSuffixExpr(Expr expr, Token suffix);

    // function call, e.g. abs(x)
    Expr onCallExpr(Token fname, List<Expr> args, int rparenPos);

    /// parenthesized expression
    Expr onParenExpr(int lparenPos, List<Expr> items, int rparenPos);

    /// unary operator expression
    Expr onUnaryExpr(Token operator, Expr expr);

    /**
     * Binary operator expression; hasNot is true when the operator was preceded by "not", as in
     * "not in".
     */
    Expr onBinaryExpr(Expr left, Token operator, Expr right, boolean hasNot);

    /**
     * Range "from .. to by"; by may be absent.
     */
    Expr onRangeExpr(Expr from, Expr to, Expr by);
    
    /**
     * Iterated operator such as sum or union applied over an indexing.
     */
    Expr onIteratedExpr(Token op, Indexing indexing, Expr expr);

    Expr onIndexedExpr(Indexing indexing, Expr expr);

    /**
     * Return true if expr can serve as an index; EmptyAction always answers true.
     */
    boolean isIndex(Expr expr);

    /**
     * Turns an index expression into the value that is passed on; checked with isIndex first where
     * a candidate may or may not be one.
     */
    Expr onIndex(Expr expr);
    
    /**
     * enterScope and leaveScope bracket parsing of an indexing so its dummy names are visible only
     * inside it; calls must pair up.
     */
    void enterScope();

    void leaveScope();

    /**
     * Indexing expression in braces: the member expressions, an optional condition, and the brace
     * positions.
     */
    Indexing onIndexingExpr(int lbracePos, List<Expr> exprs, Expr condition,
        int rbracePos);

    Expr onConditionalExpr(int ifPos, Expr condition, Expr then, Expr else_);

    /**
     * Chained comparison such as lhs <= mid <= rhs.
     */
    Expr onDoubleInequalityExpr(Token op, Expr lhs, Expr mid, Expr rhs);

    /**
     * Piecewise-linear term: breakpoints and slopes between << and >>, applied to expr.
     */
    Expr onPiecewiseLinearExpr(int lessLessPos, List<Expr> breakpoints,
                               List<Expr> slopes, int greaterGreaterPos, Expr expr);

    /**
     * net_in or net_out expression.
     */
    Expr onNetExpr(Token keyword, Token op, Expr expr);

    // SAMPL statements:

    void onTopLevelStmt(Stmt stmt) throws SAMPLException;
    
    /**
     * Statement made of a lone semicolon.
     */
    Stmt onEmptyStmt(Token semi);

    Stmt onJumpStmt(Token keyword, Token label, int semiPos); // break/continue

    Stmt onBasicStmt(Token keyword, Expr expr, Expr filename, int semiPos);

    /**
     * May throw because an include can fail to read its file.
     */
    Stmt onIncludeStmt(Token keyword, Expr filename, Token end) throws SAMPLException;
    
    Option onOption(Token name, Token option, Expr value);
    
    Stmt onOptionStmt(int optionPos, List<Option> options, int semiPos);
    
    Stmt onCheckStmt(int checkPos, int semiPos);
    
    Stmt onFixStmt(int fixPos, Indexing indexing, Expr lhs, Expr rhs, int semiPos);

    Stmt onLetStmt(int letPos, Indexing indexing, Expr lhs, Expr rhs, int semiPos);
    
    Stmt onIfStmt(int ifPos, Expr condition, Stmt thenStmt, Stmt elseStmt);

    /**
     * onLoopStart and onLoopEnd bracket a loop body so a break or continue label can be matched;
     * name may be null for unlabelled loops.
     */
    void onLoopStart(Token name);
    void onLoopEnd();

    Stmt onForStmt(int forPos, Indexing indexing, Stmt loop);
    
    Stmt onRepeatStmt(int repeatPos, Condition pre, Stmt stmt, Condition post, int semiPos);
    
    Stmt onCompoundStmt(int lbracePos, List<Stmt> stmts, int rbracePos);
    
    Stmt onIOStmt(Token keyword, Indexing indexing, List<Expr> args, Redirection redirection, int semiPos);

    Stmt onProblemStmt(int problemPos, Expr problemRef, int semiPos);

    Stmt onTableIOStmt(Token keyword, int tablePos, Expr tableRef, int semiPos);

    // Data statements:

    void onSetDataStart(int setPos, Token name, Subscript subscript) throws SAMPLException;

    /**
     * Start of a data statement for one named parameter or set.
     */
    void onDataStart(Token keyword, Token name, Token defaultValue) throws SAMPLException;

    /**
     * Start of a data statement that gives a set and several parameters together.
     */
    void onDataStart(Token keyword, Token defaultValue, Token setName, List<Token> paramNames)
            throws SAMPLException;

    void onObjectList(List<Token> objects);

    void onTableHeader(int trPos, int colonPos, List<Token> objects);

    void onRowList(int colonEqualPos, List<Token> objects);

    void onSetTemplate(int leftParen, List<Token> items, int rightParen);

    void onParamTemplate(int leftBracket, List<Token> items, int rightBracket);

    void onDataEnd(int semiPos) throws SAMPLException;

    // Auxiliary structures:

    public enum ReferenceKind {
        // Reference kind arguments for onReference.
        DEFAULT,
        ALLOW_INDEX,
        TABLE_NAME,
        COLUMN_NAME
    }

    /**
     * Positions are source offsets, like Token start positions.
     */
    public static class Subscript {
        // A bracketed list of subscript items.
        public int lbracketPos;
        public List<Token> items;
        public int rbracketPos;
    }

    /**
     * Output redirection of an I/O statement: <, > or >>, with the file name expression filled in
     * after construction.
     */
    public static class Redirection {
        public enum Op {
            LESS, GREATER, GREATER_GREATER
        }
        public Op op;
        public Expr filename;
        public int opPos;
        /**
         * Package-private so only the parser creates redirections.
         */
        Redirection(int opPos, Op op) {this.opPos = opPos; this.op = op;}
    }
}
