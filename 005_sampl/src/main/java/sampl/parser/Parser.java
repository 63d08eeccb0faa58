/*
 * Parses model, command and data source text by calling back an Action object, which builds the
 * resulting expressions, statements and declarations. parse reads one token of lookahead and loops
 * on it, sending it either to the declaration and statement parsers or, while parsingData is set,
 * to the set and parameter data parsers. A bare include statement, a token the data parsers do not
 * handle, or error recovery changes that flag. Expressions go through parseUnaryExpr and the
 * precedence-climbing parseRhsOfBinaryExpr, with flag bits deciding whether a name becomes a dummy
 * index, a tuple member or a column name. Dummy-index scopes are opened with action.enterScope and
 * closed in finally blocks. Each token is lexed in a mode the caller picks (DEFAULT, DATA,
 * FILENAME or OPTION), and a DiagnosticException goes to the DiagnosticHandler before parsing
 * resumes at the next token that can start a statement or declaration.
 */
package sampl.parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import sampl.DiagnosticException;
import sampl.DiagnosticHandler;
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
 * Holds one token of lookahead: the token field has only its kind, while the lexer keeps its
 * position, text and identifier. Each parse method starts with its first token current and
 * unconsumed, and returns with the first token after its construct current.
 */
public final class Parser
{
    /**
     * Owns the source position and the current token's data; the parser stores only the token kind
     * and asks the lexer for everything else.
     */
    private Lexer lexer;
    /**
     * Kind of the current lookahead token; it is null until parse performs the first consume.
     */
    private TokenKind token;
    /**
     * Receives every recognized construct, and all Expr, Stmt and Indexing values come from its
     * callbacks; it also tracks dummy-index scopes and loops through enterScope, leaveScope,
     * onLoopStart and onLoopEnd.
     */
    private Action action;
    /**
     * Gets every DiagnosticException caught during recovery, plus the file-open failure in
     * parse(String).
     */
    private DiagnosticHandler diagHandler;
    /**
     * Selects which dispatch switch parse uses: true runs the data-section parsers, false the
     * model and command parsers.
     */
    private boolean parsingData;
    /**
     * When set, parseTemplateItemList consumes template items without keeping them and passes null
     * lists to the action.
     */
    private boolean skipLists;

    /**
     * Offset used where no source position exists, such as the semicolon passed to onDeclEnd after
     * a failed declaration, or a repeat loop without a trailing condition.
     */
    public static int NOPOS = -1;

    //
    // parsing flags
    //

    private static final int OPTIONAL = 0x01; // parse optional expression
    /**
     * Set while parsing indexing members, so that parseNameExpr turns a bare name into an index
     * reference when 'in' follows it, or, inside a tuple, when ',' or ')' follows it.
     */
    private static final int INDEX = 0x02;    // parse single index
    /**
     * Added at the first parenthesis level so tuple members can become indices; a nested
     * parenthesis clears INDEX instead of adding this again.
     */
    private static final int TUPLE = 0x04;    // parse tuple
    /**
     * Makes parseNameExpr return a COLUMN_NAME reference for a bare name; parseUnaryExpr clears it
     * inside parentheses.
     */
    private static final int COLUMN_NAME = 0x08; // parse column name

    //
    // utils
    //

    private void consumeToken() throws SAMPLException {
        // Advances in DEFAULT mode; the lexer keeps the new token's data and only its kind is
        // stored here.
        token = lexer.lex(Lexer.Mode.DEFAULT);
    }

    /**
     * The position is read before lexing the next token, because after that call the lexer reports
     * the new token's position.
     */
    private int consumeAndGetPosition() throws SAMPLException {
        int pos = lexer.getTokenPosition();
        token = lexer.lex(Lexer.Mode.DEFAULT);
        return pos;
    }

    /**
     * Snapshots the current token before advancing, so callers keep its text and position for the
     * action callbacks.
     */
    private Token consumeAndGetToken() throws SAMPLException {
        Token last = lexer.createToken();
        token = lexer.lex(Lexer.Mode.DEFAULT);
        return last;
    }

    /**
     * With recover false this consumes exactly one token. If lexing throws, the diagnostic is
     * reported and the loop switches to recovery, lexing on until it reaches a token that can
     * start a declaration or statement, a ';' or EOF. Recovery also clears parsingData, so parse
     * resumes in model mode.
     */
    private void consumeTokenWithRecovery(boolean recover) throws SAMPLException {
        for (;;) {
            try {
                consumeToken();
                // A normal consume that succeeded ends here, whatever the token kind.
                if (!recover) break;
                parsingData = false;
                switch (token) {
                case EOF:
                case SEMI:
                case S_DOT_T_DOT:
                case KW_arc:
                case KW_check:
                case KW_data:
                case KW_display:
                case KW_delete:
                case KW_end:
                case KW_exit:
                case KW_expand:
                case KW_for:
                case KW_if:
                case KW_let:
                case KW_load:
                case KW_maximize:
                case KW_minimize:
                case KW_model:
                case KW_node:
                case KW_option:
                case KW_param:
                case KW_print:
                case KW_printf:
                case KW_probability:
                case KW_problem:
                case KW_purge:
                case KW_q:
                case KW_quit:
                case KW_random:
                case KW_read:
                case KW_repeat:
                case KW_reset:
                case KW_scenarioset:
                case KW_set:
                case KW_shell:
                case KW_solution:
                case KW_solve:
                case KW_subj:
                case KW_subject:
                case KW_table:
                case KW_tree:
                case KW_var:
                case KW_write:
                case KW_xref:
                    // The synchronizing token is left current so parse can dispatch on it; every
                    // other token is skipped by the loop.
                    return;
                }
            } catch (DiagnosticException e) {
                // A lexing error is reported and turns recovery on, even when recover was false,
                // so the bad input is skipped.
                diagHandler.diagnostic(e);
                recover = true;
            }
        }
    }

    // WARNING: Cannot mix token lexing functions for model and data:
    // a token for model must not be followed by a token for data,
    // and vice versa.
    private Token consumeTokenInData() throws SAMPLException {
        // Lexes the next token in DATA mode; the returned token was lexed in whatever mode the
        // previous call used.
        Token last = lexer.createToken();
        token = lexer.lex(Lexer.Mode.DATA);
        return last;
    }

    /**
     * Positions the diagnostic at the current token.
     */
    private DiagnosticException error(String message) {
        return new DiagnosticException(message, lexer.getSource(), lexer.getTokenPosition());
    }

    /**
     * Positions the diagnostic at an explicit offset, for errors about a token that has already
     * been consumed.
     */
    private DiagnosticException error(int offset, String message) {
        return new DiagnosticException(message, lexer.getSource(), offset);
    }

    /**
     * Checks the kind without consuming and returns the token's position. Statement parsers use it
     * for the closing ';', so the caller decides whether to consume it.
     */
    private int expect(TokenKind kind) throws SAMPLException {
        if (this.token != kind) {
            throw error(String.format("Expected '%s'", kind));
        }
        return lexer.getTokenPosition();
    }

    /**
     * Checks the kind, then consumes and returns the position of the consumed token.
     */
    private int expectAndConsume(TokenKind kind) throws SAMPLException {
        if (this.token != kind) {
            throw error(String.format("Expected '%s'", kind));
        }
        return consumeAndGetPosition();
    }

    /**
     * Keywords pass as well as identifiers, so keyword spellings can serve as names wherever this
     * check is used.
     */
    private void expectKeywordOrIdentifier() throws SAMPLException {
        if (!this.token.isKeywordOrIdentifier()) {
            throw error("Expected identifier");
        }
    }

    /**
     * Compares the current token's text, for words that arrive in FILENAME or DATA mode as a
     * non-keyword kind such as STRING.
     */
    private boolean isTokenEqualTo(String str) {
        return str.equals(lexer.getTokenData());
    }

    /**
     * Returns how tightly a binary operator binds, where higher binds tighter, and 0 for any other
     * token; 0 ends precedence loops because every minimum used is at least 1. From loosest to
     * tightest: or 1, and 3, comparisons 4, in and not-in 5, & 7, union, diff and symdiff 8, cross
     * 9, '..' 10, +, - and less 11, and *, /, div and mod 13.
     */
    private static int getBinOpPrecedence(TokenKind tk) {
        switch (tk) {
        case PLUS: case MINUS: case KW_less:
            return 11;
        case STAR: case SLASH: case KW_div: case KW_mod:
            return 13;
        // Exponentiation never reaches here because parseUnaryExpr consumes it right after its
        // operand; with assertions disabled this case returns 0.
        case CARET: case STAR_STAR: // handled in parseUnaryExpr
            assert(false);
            break;
        case EQUAL: case EQUAL_EQUAL: case EXCL_EQUAL: case LESS_GREATER:
        case LESS: case LESS_EQUAL: case GREATER: case GREATER_EQUAL:
            return 4;
        // KW_not is listed because 'not in' starts with it; parseRhsOfBinaryExpr then requires the
        // 'in'.
        case KW_in: case KW_not:
            return 5;
        case KW_union: case KW_symdiff: case KW_diff: // left assoc
            return 8;
        case KW_cross: // left assoc
            return 9;
        case DOT_DOT:
            return 10;
        case AMP_AMP: case KW_and:
            return 3;
        case PIPE_PIPE: case KW_or:
            return 1;
        case AMP:
            return 7;
        default:
            break;
        }
        return 0;
    }

    //
    // expressions
    //

    private Expr parseString() throws SAMPLException {
        // Yields a literal for a string token, or the value of a parenthesized expression.
        // Otherwise it returns null without consuming, and the caller decides whether that is an
        // error.
        if (this.token == TokenKind.STRING) {
            return action.onStringLiteral(consumeAndGetToken());
        }
        if (this.token == TokenKind.LPAREN) {
            return parseExpr();
        }
        return null;
    }

    private Expr parseFilename() throws SAMPLException {
        // Lexes the next token in FILENAME mode, which also drops the current token, such as the
        // '>' of a redirection.
        this.token = lexer.lex(Lexer.Mode.FILENAME);
        Expr expr = parseString();
        // Unlike parseString, a missing filename is an error here.
        if (expr == null) {
            throw error("Expected filename");
        }
        return expr;
    }

    // unary_expr[flags] {binary_op unary_expr[0]}
    private Expr parseExpr(int minPrec, int flags) throws SAMPLException {
        // With OPTIONAL in flags, parseUnaryExpr may return null; that null is passed back so
        // callers can treat the expression as absent. Only the first operand gets the flags.
        Expr lhs = parseUnaryExpr(flags);
        if (lhs == null) {
            return lhs;
        }
        // Operators whose precedence is below minPrec are left unconsumed; for example, minPrec 5
        // stops before '<' and '>', leaving comparisons and redirections to the caller.
        return parseRhsOfBinaryExpr(lhs, minPrec, false);
    }

    // (KW_net_in | KW_net_out | KW_to_come) (PLUS expr)?
    // | unary_expr[0] {binary_op unary_expr[0]}
    private Expr parseNetExpr(int minPrec) throws SAMPLException {
        // The net-flow keyword form is tried first; any other token takes the ordinary expression
        // path, with net terms allowed after a '+'.
        Token keyword = null;
        switch (token) {
        case KW_net_in: case KW_net_out: case KW_to_come:
            keyword = consumeAndGetToken();
            break;
        }

        if (keyword == null) {
            Expr lhs = parseUnaryExpr(0);
            // Passing true lets parseRhsOfBinaryExpr end the expression at '+ net_in', '+ net_out'
            // or '+ to_come' written after ordinary terms.
            return parseRhsOfBinaryExpr(lhs, minPrec, true);
        }

        Token op = null;
        Expr rhs = null;
        // The term after '+' is parsed at precedence 11, so 'net_out + a*b + c' gets the right
        // side a*b + c.
        if (token == TokenKind.PLUS) {
            op = consumeAndGetToken();
            rhs = parseExpr(11);
        }

        // op and rhs stay null when no '+' follows the keyword.
        return action.onNetExpr(keyword, op, rhs);
    }

    /**
     * Parses without flags; a missing operand is an error.
     */
    private Expr parseExpr(int minPrec) throws SAMPLException {
        return parseExpr(minPrec, 0);
    }

    /**
     * Minimum precedence 1 accepts every binary operator, including 'or'.
     */
    private Expr parseExpr() throws SAMPLException {
        return parseExpr(1, 0);
    }

    // [binary_op unary_expr[0]]*
    // implementation of operator-precedence parsing algorithm
    private Expr parseRhsOfBinaryExpr(Expr lhs, int minPrec, boolean allowNetExpr) throws SAMPLException {
        // Precedence climbing: each loop round consumes one operator whose precedence is at least
        // minPrec, plus its right operand, and a following tighter operator makes that right
        // operand absorb it by recursion. For 'a + b * c', '+' has 11 and b is read; '*' has 13,
        // which is above 11, so recursion with minimum 12 yields b*c, and the result is a + (b*c).
        int nextTokenPrec = getBinOpPrecedence(this.token);

        // Equal precedences do not recurse, so 'a - b - c' first builds (a - b) and the next round
        // subtracts c, which makes the operators left associative.
        while (nextTokenPrec >= minPrec)
        {
            // NOT IN
            boolean hasNot = this.token == TokenKind.KW_not;
            // 'not' counts as an operator only in 'not in'. The 'not' is dropped, the 'in' token
            // becomes the operator, and hasNot tells the action to negate it.
            if (hasNot) {
                consumeToken();
                if (this.token != TokenKind.KW_in) {
                    throw error("Expected 'in'");
                }
            }

            Token op = consumeAndGetToken();

            // NET EXPR
            if (allowNetExpr && op.is(TokenKind.PLUS)) {
                // Returns at once: a net keyword after '+' closes the expression, and the terms
                // parsed so far become the other operand of onNetExpr.
                switch (this.token) {
                case KW_net_in: case KW_net_out: case KW_to_come:
                    return action.onNetExpr(consumeAndGetToken(), op, lhs);
                }
            }

            //
            // rhs of expression
            //

            Expr rhs = parseUnaryExpr(0);

            // The right operand is parsed with no flags, so only an expression's first operand can
            // become an index, a tuple member or a column name.
            int prec = nextTokenPrec;
            nextTokenPrec = getBinOpPrecedence(this.token);
            // The recursion starts at prec+1 so it takes only strictly tighter operators;
            // afterwards the following operator is read again for this level.
            if (prec < nextTokenPrec) {
                rhs = parseRhsOfBinaryExpr(rhs, prec+1, false);
                nextTokenPrec = getBinOpPrecedence(this.token);
            }
            assert(prec >= nextTokenPrec);

            //
            // lhs of expression
            //

            if (op.is(TokenKind.DOT_DOT)) { // BY
                // '..' with an optional 'by' builds a range. The step is parsed at 11, so in '1..n
                // by k+1' the step is k+1, and the next operator is read again because parseExpr
                // moved past it.
                Expr by = null;
                if (this.token == TokenKind.KW_by) {
                    consumeToken();
                    by = parseExpr(11);
                    nextTokenPrec = getBinOpPrecedence(this.token);
                }
                lhs = action.onRangeExpr(lhs, rhs, by);
            } else {
                // hasNot can be true only for 'in', because of the check above.
                lhs = action.onBinaryExpr(lhs, op, rhs, hasNot);
            }
        }
        return lhs;
    }

    // number | string
    // | (PLUS|MINUS) unary_expr[0]
    // | (EXCL|KW_not) expr[4] (binary operators of precedence 4 and up)
    // | LESS_LESS expr_list SEMI expr_list GREATER_GREATER unary_expr[0]
    // | LPAREN expr_list RPAREN
    // | LBRACE (indexing expr? | set_literal)
    // | identifier (LPAREN args RPAREN | LBRACKET expr_list RBRACKET)? (DOT identifier)?
    // | iterated_op indexing expr
    // followed by an optional (CARET|STAR_STAR) unary_expr[0]
    private Expr parseUnaryExpr(int flags) throws SAMPLException {
        Expr expr;
        switch (this.token) {
        // Each branch consumes a whole operand and leaves the token after it current.
        case NUMBER:
            expr = action.onNumericLiteral(consumeAndGetToken());
            break;
        case STRING:
            expr = action.onStringLiteral(consumeAndGetToken());
            break;
        case PLUS: case MINUS: {
            // The operand is another unary expression, so signs can stack as in '- -x' and never
            // take in binary operators.
            expr = action.onUnaryExpr(consumeAndGetToken(), parseUnaryExpr(0));
            break;
        }
        case EXCL: case KW_not: {
            // 'not' binds looser than comparisons and 'in', so 'not i in S' is 'not (i in S)'.
            expr = action.onUnaryExpr(consumeAndGetToken(), parseExpr(4));
            break;
        }
        // Piecewise-linear term: a breakpoint list, ';', a slope list, '>>', then the argument as
        // a unary expression, for example '<<b1; s1,s2>> x'.
        case LESS_LESS: {
            int lessLessPos = consumeAndGetPosition();
            List<Expr> breakpoints = parseExprList();
            expectAndConsume(TokenKind.SEMI);
            List<Expr> slopes = parseExprList();
            int greaterGreaterPos = expectAndConsume(TokenKind.GREATER_GREATER);
            expr = parseUnaryExpr(0);
            expr = action.onPiecewiseLinearExpr(lessLessPos, breakpoints, slopes, greaterGreaterPos, expr);
            break;
        }
        case LPAREN: {
            int lparenPos = consumeAndGetPosition();
            // The first parenthesis level adds TUPLE so that names followed by ',' or ')' may
            // become indices, as in '(i,j) in S'. A nested parenthesis keeps TUPLE but clears
            // INDEX, so its names are ordinary references.
            if ((flags & TUPLE) != 0) { // check whether parsing a tuple
                flags &= ~INDEX;
            } else {
                flags |= TUPLE;
            }
            // Column-name handling does not reach inside parentheses.
            flags &= ~COLUMN_NAME;
            // The items are parsed from minimum precedence 1, and a single item is still passed to
            // onParenExpr as a list.
            List<Expr> items = parseExprList(1, flags);
            int rparenPos = expectAndConsume(TokenKind.RPAREN);
            expr = action.onParenExpr(lparenPos, items, rparenPos);
            break;
        }
        case LBRACE: {
            // The scope opens before the braces, so dummy indices declared through onIndex stay
            // visible to the following argument, as in '{i in S} x[i]'; finally closes it even
            // when parsing fails.
            action.enterScope();
            try {
                expr = parseIndexingOrSetLiteral();
                if (expr instanceof Indexing) {
                    // The argument is optional and parsed at 13, so only '*', '/', div and mod
                    // join it; without an argument, the indexing or set literal stands alone.
                    Expr arg = parseExpr(13, OPTIONAL);
                    if (arg != null) {
                        expr = action.onIndexedExpr((Indexing)expr, arg);
                    }
                }
            } finally {
                action.leaveScope();
            }
            break;
        }
        case IDENTIFIER: {
            // Only IDENTIFIER and the default branch pass flags on; keyword-named operators below
            // call parseNameExpr with 0.
            expr = parseNameExpr(consumeAndGetToken(), flags);
            break;
        }
        // exists and forall act as iterated operators only before '{'; otherwise they are parsed
        // as a plain name, such as a call. Their argument is parsed at 3, so it keeps 'and' but
        // stops before 'or'.
        case KW_exists: case KW_forall: {
            Token op = consumeAndGetToken();
            if (this.token != TokenKind.LBRACE) {
                expr = parseNameExpr(op, 0);
                break;
            }
            expr = parseIteratedExpr(op, 3);
            break;
        }
        // These operators parse their argument at 13, so 'sum {i in S} a[i]*b[i] + c' sums
        // a[i]*b[i] and then adds c once.
        case KW_expectation: case KW_max: case KW_min: case KW_probability: case KW_prod:
        case KW_product: case KW_sum: {
            Token op = consumeAndGetToken();
            if (this.token != TokenKind.LBRACE) {
                expr = parseNameExpr(op, 0);
                break;
            }
            expr = parseIteratedExpr(op, 13);
            break;
        }
        case KW_if: {
            expr = parseConditionalExpr();
            break;
        }
        // setof parses its argument at 11, so '+' and '-' terms belong to it but set operators do
        // not.
        case KW_setof: {
            Token op = consumeAndGetToken();
            if (this.token != TokenKind.LBRACE) {
                expr = parseNameExpr(op, 0);
                break;
            }
            expr = parseIteratedExpr(op, 11);
            break;
        }
        // A prefix union parses its argument at 8, so 'union {i in S} A[i] union B' places B
        // inside the argument.
        case KW_union: {
            Token op = consumeAndGetToken();
            if (this.token != TokenKind.LBRACE) {
                expr = parseNameExpr(op, 0);
                break;
            }
            expr = parseIteratedExpr(op, 8);
            break;
        }
        // A keyword becomes a name only when its identifier already has a declaration, or when its
        // kind reports isStartOnly; any other token falls to the error path.
        default:
            // keyword and identifier
            if (this.token.isKeywordOrIdentifier()
                    && (lexer.getIdentifier().getDecl() != null
                        || token.isStartOnly())) {
                expr = parseNameExpr(consumeAndGetToken(), flags);
                break;
            }
            // error
            if ((flags & OPTIONAL) == 0) {
                throw error("Expected expression");
            }
            // Nothing has been consumed, so the caller sees the same token again.
            return null;
        }

        if ((this.token == TokenKind.CARET) || (this.token == TokenKind.STAR_STAR)) {
            // The power operator has higher precedence than
            // unary minus, i.e., -3^2 is -(3^2), not (-3)^2.
            Token op = consumeAndGetToken();
            // The exponent is parsed by parseUnaryExpr, which handles any further '^' first, so
            // '2^3^2' groups as 2^(3^2).
            expr = action.onBinaryExpr(expr, op, parseUnaryExpr(0), false);
        }
        return expr;
    }

    // identifier + other exprs and tokens
    // identifier[indexing] + other exprs and tokens
    // identifier(args) + other exprs and tokens
    private Expr parseNameExpr(Token name, int flags) throws SAMPLException {
        assert(name.isKeywordOrIdentifier());

        // Dispatches on what follows a name that is already consumed: '(' makes a call, 'card {' a
        // call with one set argument, '[' a subscript; otherwise the flags choose the reference
        // kind.
        if (this.token == TokenKind.LPAREN) {
            consumeToken();

            List<Expr> args = null;
            // 'f()' passes null args, not an empty list.
            if (this.token != TokenKind.RPAREN) {
                args = parseExprList();
            }
            int rparenPos = expectAndConsume(TokenKind.RPAREN);
            return action.onCallExpr(name, args, rparenPos);
        } else if (name.is(TokenKind.KW_card) && this.token == TokenKind.LBRACE) {
            consumeToken(); // consume LBRACE
            ArrayList<Expr> args = new ArrayList<Expr>();
            args.add(parseExpr()); // parse set expr
            int rbracePos = expectAndConsume(TokenKind.RBRACE);
            return action.onCallExpr(name, args, rbracePos);
        }

        Expr expr;
        if (this.token == TokenKind.LBRACKET) {
            expr = parseSubscriptExpr(name, false); // not a table name
        } else {
            // Index references return at once and skip the '.suffix' check. Outside a tuple, only
            // a name followed by 'in' qualifies, as in '{i in S}'; inside a tuple, a name followed
            // by ',' or ')' qualifies, as i and j in '{(i,j) in A}'.
            if ((flags & INDEX) != 0) {
                if ((flags & TUPLE) == 0) {
                    if (this.token == TokenKind.KW_in) {
                        return action.onReference(name, Action.ReferenceKind.ALLOW_INDEX);
                    }
                } else if ((this.token == TokenKind.COMMA) || (this.token == TokenKind.RPAREN)) {
                    return action.onReference(name, Action.ReferenceKind.ALLOW_INDEX);
                }
            } else if ((flags & COLUMN_NAME) != 0) {
                return action.onReference(name, Action.ReferenceKind.COLUMN_NAME);
            }
            // Also reached when INDEX is set but the next token does not allow an index, as with
            // 'i + 1' inside an indexing.
            expr = action.onReference(name, Action.ReferenceKind.DEFAULT);
        }
        // A '.name' suffix applies to both plain and subscripted references, for example 'x.lb' or
        // 'x[i].val'.
        if (this.token == TokenKind.DOT) {
            consumeToken();
            expectKeywordOrIdentifier();
            expr = action.onSuffixExpr(expr, consumeAndGetToken());
        }
        return expr;
    }

    // identifier
    // identifier[indexing] + other exprs and tokens
    private Expr parseRefOrSubscriptExpr(boolean isTableName) throws SAMPLException {
        // Requires a name and, when isTableName is set, marks it as a table name in both the bare
        // and the subscripted form; it never parses calls or suffixes.
        expectKeywordOrIdentifier();
        Token name = consumeAndGetToken();
        if (this.token == TokenKind.LBRACKET) {
            return parseSubscriptExpr(name, isTableName);
        }
        return action.onReference(name,
                isTableName ? Action.ReferenceKind.TABLE_NAME : Action.ReferenceKind.DEFAULT);
    }

    private Expr parseSubscriptExpr(Token name, boolean isTableName) throws SAMPLException {
        assert this.token == TokenKind.LBRACKET;
        consumeToken();
        // Indices are full expressions separated by commas, and at least one is required.
        List<Expr> indices = parseExprList();
        int rbracketPos = expectAndConsume(TokenKind.RBRACKET);
        return action.onSubscriptExpr(name, indices, rbracketPos, isTableName);
    }

    private Expr parseIteratedExpr(Token op, int argPrec) throws SAMPLException {
        assert(op.is(TokenKind.KW_sum) || op.is(TokenKind.KW_prod)
                || op.is(TokenKind.KW_product) || op.is(TokenKind.KW_min)
                || op.is(TokenKind.KW_max) || op.is(TokenKind.KW_exists)
                || op.is(TokenKind.KW_forall) || op.is(TokenKind.KW_union)
                || op.is(TokenKind.KW_setof) || op.is(TokenKind.KW_expectation)
                || op.is(TokenKind.KW_probability));
        assert(this.token == TokenKind.LBRACE);

        // The operator is already consumed. The indexing and the argument are parsed inside one
        // scope so the dummy indices are visible to the argument, and onIteratedExpr runs after
        // that scope is left.
        Indexing indexing;
        Expr arg = null;
        try {
            action.enterScope();
            indexing = parseIndexing();
            // probability takes only an indexing, so arg stays null.
            if (!op.is(TokenKind.KW_probability)) {
                arg = parseExpr(argPrec);
            }
        } finally {
            action.leaveScope();
        }
        return action.onIteratedExpr(op, indexing, arg);
    }

    // {COMMA expr[INDEX]} (COLON expr)? RBRACE
    Indexing parseIndexingTail(int lbracePos, List<Expr> exprs) throws SAMPLException {
        // The caller parsed the first member. onIndex converts it and every later member to index
        // form, and each later member is parsed at 5 with INDEX, so it may use 'in' but stops at
        // ',', ':', '}' and comparisons.
        exprs.set(0, action.onIndex(exprs.get(0)));
        while (this.token == TokenKind.COMMA) {
            consumeToken();
            Expr expr = action.onIndex(parseExpr(5, INDEX));
            exprs.add(expr);
        }
        Expr condition = null;
        // The condition after ':' is a full expression, such as 'i < j' in '{i in S, j in S: i <
        // j}'.
        if (this.token == TokenKind.COLON) {
            consumeToken();
            condition = parseExpr();
        }
        int rbracePos = expectAndConsume(TokenKind.RBRACE);
        return action.onIndexingExpr(lbracePos, exprs, condition, rbracePos);
    }

    // LBRACE (expr_list[NO_COLON] | expr_list[INDEX] (COLON expr)?) RBRACE
    //EXPR (COMMA EXPR)*
    //EXPR COMMA EXPR (COLON EXPR)? // add indices to scope
    private Expr parseIndexingOrSetLiteral() throws SAMPLException {
        assert this.token == TokenKind.LBRACE;
        int lbracePos = consumeAndGetPosition(); // consume LBRACE

        ArrayList<Expr> exprs = new ArrayList<Expr>();

        // '{}' is an empty set literal.
        if (this.token == TokenKind.RBRACE) {
            int rbracePos = consumeAndGetPosition();
            return action.onSetLiteral(lbracePos, exprs, rbracePos);
        }

        Expr expr = parseExpr(5, INDEX);
        exprs.add(expr);
        // action.isIndex on the first member decides the form: '{i in S}' continues as an
        // indexing, '{1, 2, 3}' as a set literal.
        if (action.isIndex(expr)) {
            return parseIndexingTail(lbracePos, exprs);
        }

        // Further set literal members are parsed at 5 without INDEX, so none of them becomes an
        // index.
        while (this.token == TokenKind.COMMA) {
            consumeToken();
            expr = parseExpr(5);
            exprs.add(expr);
        }

        int rbracePos = expectAndConsume(TokenKind.RBRACE);
        return action.onSetLiteral(lbracePos, exprs, rbracePos);
    }

    // LBRACE expr_list[INDEX] (COLON expr)? RBRACE
    // index list for table declaration and iterated expressions
    //EXPR (COMMA EXPR)* (COLON EXPR)? // add indices to scope
    private Indexing parseIndexing() throws SAMPLException {
        assert this.token == TokenKind.LBRACE;
        int lbracePos = consumeAndGetPosition();

        // Unlike parseIndexingOrSetLiteral, '{}' is an error here, reported at the '{'. Every
        // other input goes to parseIndexingTail, so the result is always an Indexing.
        if (this.token == TokenKind.RBRACE) {
            throw error(lbracePos, "Empty indexing");
        }

        ArrayList<Expr> exprs = new ArrayList<Expr>();
        exprs.add(parseExpr(5, INDEX));

        return parseIndexingTail(lbracePos, exprs);
    }

    // IF EXPR THEN EXPR (ELSE EXPR)?
    private Expr parseConditionalExpr() throws SAMPLException {
        assert this.token == TokenKind.KW_if;
        int ifPos = consumeAndGetPosition(); // consume IF

        // The condition is a full expression that ends at 'then'.
        Expr ifExpr = parseExpr();
        expectAndConsume(TokenKind.KW_then);

        // Branches are parsed at 6, so 'and', 'or', comparisons and 'in' end a branch, while '&'
        // and set and arithmetic operators stay inside it; 'if c then a else b + 1' adds 1 in the
        // else branch only.
        Expr thenExpr = parseExpr(6);

        Expr elseExpr = null;
        // Without 'else', elseExpr stays null.
        if (this.token == TokenKind.KW_else) {
            consumeToken();
            elseExpr = parseExpr(6);
        }

        return action.onConditionalExpr(ifPos, ifExpr, thenExpr, elseExpr);
    }

    // basic_constraint_expr (COMPLEMENTS basic_constraint_expr)?
    private Expr parseConstraintExpr() throws SAMPLException {
        // A complementarity pair joins two basic constraints with 'complements' as a binary node;
        // at most one 'complements' is taken.
        Expr expr = parseBasicConstraintExpr();
        if (this.token == TokenKind.KW_complements) {
            Token op = consumeAndGetToken();
            Expr rhs = parseBasicConstraintExpr();
            expr = action.onBinaryExpr(expr, op, rhs, false);
        }
        return expr;
    }

    // net_expr ((EQUAL|EQUAL_EQUAL) net_expr
    // | (LESS_EQUAL|GREATER_EQUAL) net_expr ((LESS_EQUAL|GREATER_EQUAL) expr)?)?
    private Expr parseBasicConstraintExpr() throws SAMPLException {
        // Operands are parsed at 11, so comparisons are left for this method while arithmetic
        // stays inside each side.
        Expr expr = parseNetExpr(11);

        switch (this.token) {
        case EQUAL: case EQUAL_EQUAL: {
            Token op = consumeAndGetToken();
            Expr rhs = parseNetExpr(11);
            expr = action.onBinaryExpr(expr, op, rhs, false);
            break;
        }
        case LESS_EQUAL: case GREATER_EQUAL: {
            Token op = consumeAndGetToken();
            Expr mid = parseNetExpr(11);

            // A double inequality needs the same operator twice: '0 <= x <= 10' passes 0, x and 10
            // to onDoubleInequalityExpr, and its last bound is a plain expression without net
            // terms.
            if (this.token == op.getKind()) { // double inequality
                consumeToken();
                Expr rhs = parseExpr(11);
                expr = action.onDoubleInequalityExpr(op, expr, mid, rhs);
            } else {
                expr = action.onBinaryExpr(expr, op, mid, false);
            }
            break;
        }
        }
        return expr;
    }

    // expr (COMMA expr)*
    private List<Expr> parseExprList(int minPrec, int flags) throws SAMPLException {
        // OPTIONAL applies only to the first item: a missing first item returns null rather than
        // an empty list.
        Expr expr = parseExpr(minPrec, flags);
        if (expr == null) {
            if ((flags & OPTIONAL) != 0) {
                return null;
            }
        }

        ArrayList<Expr> exprs = new ArrayList<Expr>();
        exprs.add(expr);

        // Every item after a comma is required, so a trailing comma is reported by parseUnaryExpr.
        flags &= ~OPTIONAL;
        while (this.token == TokenKind.COMMA) {
            consumeToken();
            expr = parseExpr(minPrec, flags);
            exprs.add(expr);
        }
        return exprs;
    }

    // expr (COMMA expr)*
    private List<Expr> parseExprList() throws SAMPLException {
        // All items are parsed at full precedence with no flags.
        return parseExprList(1, 0);
    }

    //
    // declarations
    //

    // tree_attr :=
    //   (KW_bundles | KW_multibranch | KW_tlist) LBRACE indexing RBRACE
    //   | (KW_nway | KW_twostage) (LBRACE EXPR RBRACE)?
    private boolean parseTreeAttr(DeclAction da) throws SAMPLException {
        // Returns false without consuming when the token starts no tree attribute, letting the
        // caller try other forms.
        switch (this.token) {
        case KW_bundles: case KW_multibranch: case KW_tlist: {
            Token keyword = consumeAndGetToken();
            // The '{' is checked here because parseIndexingOrSetLiteral only asserts it; the
            // braces may hold an indexing or a set literal.
            expect(TokenKind.LBRACE); // check before parsing
            Expr arg = parseIndexingOrSetLiteral();
            da.onUnaryAttr(keyword, arg);
            return true;
        }
        case KW_nway: case KW_twostage: {
            Token keyword = consumeAndGetToken();
            Expr arg = null;
            // The braces hold a full expression; they are optional for twostage and required for
            // nway.
            if (this.token == TokenKind.LBRACE) {
                consumeToken();
                arg = parseExpr();
                expectAndConsume(TokenKind.RBRACE);
            } else if (keyword.is(TokenKind.KW_nway)) {
                throw error("Expected '{'");
            }
            da.onUnaryAttr(keyword, arg);
            return true;
        }
        }
        return false;
    }

    private void parseDecl(Token startToken, DeclKind declKind) throws SAMPLException {
        //parse declaration name and optional alias
        expectKeywordOrIdentifier();
        // The name is consumed after its check; for a top-level identifier declaration, the same
        // token was also passed as startToken.
        Token name = consumeAndGetToken();

        //optional alias given as STRING
        Token alias = null;
        // An alias string may follow the name in every kind except TABLE.
        if (this.token == TokenKind.STRING && declKind != DeclKind.TABLE) {
            alias = consumeAndGetToken();
        }

        //track if entered scope --> only leave it if entered
        boolean enteredScope = false;

        //track if onDeclEnd has to be called
        boolean startedDecl = false;

        //position of the terminating semicolon
        int semiPos = NOPOS;

        try {
            // If onDecl itself fails, neither the scope nor the end callback follows, since both
            // flags are still false.
            DeclAction da = action.onDecl(declKind, startToken, name, alias);

            // optional indexing after the declaration name
            if (this.token == TokenKind.LBRACE) {
                // Declaration indexing opens a scope that stays open through the attributes and
                // body, so its dummy indices are visible there.
                action.enterScope();
                enteredScope = true;
                da.onIndexing(parseIndexing() );
            }

            // From here on onDeclEnd is owed even if parsing fails; semiPos stays NOPOS in that
            // case.
            startedDecl = true;
            for (;;) {

                // A comma between attributes is optional, but a comma followed by something that
                // is not an attribute is an error.
                boolean hasComma = this.token == TokenKind.COMMA;
                if (hasComma) consumeToken();

                switch (this.token) {
                case KW_binary: case KW_circular: case KW_integer: case KW_logical:
                case KW_ordered: case KW_symbolic:
                    // Basic attributes are bare keywords.
                    da.onBasicAttr(consumeAndGetToken());
                    continue;
                case EXCL_EQUAL: case LESS_GREATER: case EQUAL: case EQUAL_EQUAL:
                case LESS: case LESS_EQUAL: case GREATER: case GREATER_EQUAL:
                case KW_by: case KW_default: case KW_dimen: case KW_in: case KW_within:
                    {
                        // floatattr := relop expr1
                        Token op = consumeAndGetToken();
                        // Values are parsed at 6, so a value ends at the next comparison, 'in',
                        // 'and' or 'or'; '>= 0 <= 10' therefore gives two attributes.
                        Expr expr = parseExpr(6);
                        da.onUnaryAttr(op, expr);
                        continue;
                    }
                case COLON_EQUAL:
                    {
                        // floatattr := ":=" (tree_attr | expr1)
                        Token op = consumeAndGetToken();
                        // ':=' is followed either by a tree attribute or by a value expression.
                        if (!parseTreeAttr(da)) { da.onUnaryAttr(op, parseExpr(6)); }
                        continue;
                    }
                case KW_coeff: case KW_cover: case KW_obj:
                    {
                        // coeffattr := (COEFF | COVER | OBJ) (LBRACE indexing RBRACE)? REF expr1?
                        Token keyword = consumeAndGetToken();
                        Indexing attrIndexing = null;
                        if (this.token == TokenKind.LBRACE) {
                            // coeff, cover and obj may carry their own indexing before the
                            // referenced name; it is parsed without opening a new scope here.
                            attrIndexing = parseIndexing();
                        }
                        Expr ref = parseRefOrSubscriptExpr(false);
                        // The coefficient is parsed at 13 and may be missing only after cover.
                        Expr coef = parseExpr(13, keyword.is(TokenKind.KW_cover) ? OPTIONAL : 0);
                        da.onCoeffAttr(keyword, attrIndexing, ref, coef);
                        continue;
                    }
                case KW_dist:
                    {
                        // distattr := DIST NAME LPAREN args RPAREN
                        int distPos = consumeAndGetPosition();
                        expectKeywordOrIdentifier();
                        Token distName = consumeAndGetToken();
                        expectAndConsume(TokenKind.LPAREN);
                        List<Expr> args = parseExprList();
                        int rparenPos = expectAndConsume(TokenKind.RPAREN);
                        da.onDistAttr(distPos, distName, args, rparenPos);
                        continue;
                    }
                case KW_from: case KW_to:
                    { // arc attributes
                        // fromattr: FROM REF expr1
                        // toattr: TO REF expr1
                        Token keyword = consumeAndGetToken();
                        Expr ref = parseRefOrSubscriptExpr(false);
                        // The value after the arc's node reference is optional.
                        Expr expr = parseExpr(13, OPTIONAL);
                        da.onArcAttr(keyword, ref, expr);
                        continue;
                    }
                case KW_suffix:
                    {
                        // suffixattr: SUFFIX suffixname expr1
                        int suffixPos = consumeAndGetPosition();
                        expectKeywordOrIdentifier();
                        Token suffix = consumeAndGetToken();
                        // The suffix value is required and parsed at 6, like other attribute
                        // values.
                        Expr expr = parseExpr(6);

                        da.onSuffixAttr(suffixPos, suffix, expr);
                        continue;
                    }
                default:
                    // Tree attributes written without ':=' are tried last, before the attribute
                    // list ends.
                    if (parseTreeAttr(da)) {
                        continue;
                    }

                    if (hasComma) {
                        throw error("Expected attribute");
                    }

                    // The attribute list is complete, and an optional ':' body may follow.
                    da.onEndAttrs();

                    if (this.token == TokenKind.COLON) {
                        int colonPos;
                        // deal with expression after colon
                        switch(declKind) { // Objective is net_expr.  Constraint,Node are constraint_expr. Problem expects identifiers.
                            case OBJECTIVE: //objective NAMEDEFN: net_expr;
                                colonPos = consumeAndGetPosition();
                                // An objective body is a net expression at full precedence.
                                Expr expr = parseNetExpr(1);
                                da.onDeclExpr(colonPos, expr);
                                break;
                            case CONSTRAINT: case NODE: //constraint ...;  node ...: expr;
                                colonPos = consumeAndGetPosition();
                                // Constraints and nodes take a constraint expression, which may be
                                // a double inequality or a complementarity pair.
                                expr = parseConstraintExpr();
                                da.onDeclExpr(colonPos, expr);
                                break;
                            case PROBLEM: //problem: list;
                                colonPos = consumeAndGetPosition();

                                // at least one name is required
                                ArrayList<Token> names = new ArrayList<Token>();
                                expectKeywordOrIdentifier();
                                // Names are comma-separated, and the list is handed over once no
                                // comma follows.
                                for (;;) {
                                    names.add(consumeAndGetToken());
                                    if (this.token != TokenKind.COMMA) {
                                        da.onProblemItems(colonPos, names);
                                        break;
                                    }
                                    consumeToken();
                                    expectKeywordOrIdentifier();
                                }
                                break;
                            // For other kinds the ':' is not consumed here, so the following check
                            // for ';' reports it.
                            default:
                                break;
                        }
                    } else if (declKind == DeclKind.CONSTRAINT) {
                        // Only constraint declarations require the ':'.
                        throw error("Expected ':'");
                    }

                    // This is the only path that records the semicolon position; every error
                    // leaves by exception through finally.
                    semiPos = expectAndConsume(TokenKind.SEMI);
                    return;
                }
            }
        } finally {
            // The scope is left before onDeclEnd, so the end callback runs outside the
            // declaration's scope.
            if (enteredScope) action.leaveScope();
            if (startedDecl)  action.onDeclEnd(semiPos);
        }
    }

    // KW_problem expr? SEMI | KW_problem declaration
    private Stmt parseProblemDeclOrStmt(boolean allowDecl) throws SAMPLException {
        assert this.token == TokenKind.KW_problem;

        // try to parse problem statement
        Token problem = consumeAndGetToken();

        // Peeks at the name by snapshotting the current token without consuming it, so that
        // parseDecl can still read the name.
        Token name = this.token.isKeywordOrIdentifier() ?
            lexer.createToken() : null;

        // it is declared problem reference: problem NAME;|| problem;
        if (((name != null) && (name.getIdentifier().getDecl() != null))
            || (this.token == TokenKind.SEMI)) {

            // any expression is accepted as the problem reference
            Expr ref = name != null ? parseExpr() : null;
            // A declared name or a bare 'problem;' makes a statement; the reference is parsed as a
            // full expression starting from the still-current name token.
            int semiPos = expectAndConsume(TokenKind.SEMI);
            return action.onProblemStmt(problem.getStartPosition(), ref, semiPos);
        }

        // allowDecl is false for nested statements, so an undeclared name there is an error.
        if (!allowDecl) {
            throw error("Expected ';'");
        }

        // else parse problem declaration
        parseDecl(problem, DeclKind.PROBLEM);
        // Declarations return null, so the top-level loop does not pass them to onTopLevelStmt.
        return null;
    }

    // tableinout := IN | OUT | INOUT
    private Token parseInOut() throws SAMPLException {
        // Returns null without consuming when no direction keyword is present.
        if ((this.token == TokenKind.KW_IN)
                || (this.token == TokenKind.KW_OUT)
                || (this.token == TokenKind.KW_INOUT)) {
            return consumeAndGetToken();
        }
        return null;
    }

    // TABLE name (LBRACE indexing RBRACE)? tableinout? string* COLON
    //      (expr (<- | <-> | ->))? LBRACKET keycols RBRACKET tableinout?
    //      (IN expr)? COMMA? colgroups? SEMI
    private void parseTableDecl() throws SAMPLException {
        assert(this.token == TokenKind.KW_table);
        Token table = consumeAndGetToken();

        // parse name
        expectKeywordOrIdentifier();
        Token name = consumeAndGetToken();

        // onDecl runs before the try, so a failure there skips the scope and end callbacks; tables
        // read no alias.
        DeclAction da = action.onDecl(DeclKind.TABLE, table, name, null);
        boolean enteredScope = false;
        boolean startedDecl = false;
        int  semiPos = NOPOS;

        try {

            // parse indexing
            if (this.token == TokenKind.LBRACE) {
                action.enterScope();
                enteredScope = true;
                da.onIndexing(parseIndexing());
            }

            startedDecl = true;
            // A direction keyword may come before the strings.
            Token inout = parseInOut();

            // parse string token
            ArrayList<Expr> strings = new ArrayList<Expr>();
            Expr expr;
            // Collects strings or parenthesized expressions until something else comes, with
            // optional commas between them; zero strings is allowed.
            for (;;) {
                expr = parseString();
                if (expr == null) {
                    break;
                }
                if (this.token == TokenKind.COMMA) {
                    consumeToken();
                }
                strings.add(expr);
            }

            // parse component
            expectAndConsume(TokenKind.COLON);

            // A key-set expression written before '[' must be followed by an arrow.
            Expr keySet = null;
            Direction direction = null;
            if (this.token != TokenKind.LBRACKET) {
                keySet = parseExpr(14); // no binary operators in key set
                // Arrows arrive as separate tokens: '<-' is LESS then MINUS, '<->' adds GREATER
                // and means INOUT, and '->' is MINUS then GREATER and means OUT.
                if (this.token == TokenKind.LESS) { // check direction
                    consumeToken();
                    expectAndConsume(TokenKind.MINUS);
                    if (this.token == TokenKind.GREATER) {
                        consumeToken();
                        direction = Direction.INOUT;
                    } else {
                        direction = Direction.IN;
                    }
                } else if (this.token == TokenKind.MINUS) {
                    consumeToken();
                    expectAndConsume(TokenKind.GREATER);
                    direction = Direction.OUT;
                } else {
                    throw error("Expected '<-', '<->', or '->'");
                }
            }

            int lbracketPos = expectAndConsume(TokenKind.LBRACKET);

            // key columns
            List<Expr> keyCols = new ArrayList<Expr>();
            // An empty '[]' key list is accepted.
            if (this.token.isKeywordOrIdentifier()) {
                // Key column names go into a scope: one is opened here when the table had no
                // indexing, and finally closes it in either case.
                if (!enteredScope) { // key columns are in scope
                    action.enterScope();
                    enteredScope = true;
                }
                for (;;) {
                    Token keyName = consumeAndGetToken();
                    Expr key;
                    // 'name ~ column' passes both parts to onKeyColSpec; a bare name passes null
                    // as the first.
                    if (keyName.isKeywordOrIdentifier()
                            && (this.token == TokenKind.TILDE)) {
                        consumeToken();
                        key = action.onKeyColSpec(keyName, consumeAndGetToken());
                    } else {
                        key = action.onKeyColSpec(null, keyName);
                    }
                    keyCols.add(key);
                    if (this.token != TokenKind.COMMA) {
                        break;
                    }
                    consumeToken();
                }
            }

            int rbracketPos = expectAndConsume(TokenKind.RBRACKET);

            Token keyInout = parseInOut();

            Expr inExpr = null;
            // The 'in' expression after the key columns is a full expression.
            if (this.token == TokenKind.KW_in) {
                consumeToken();
                inExpr = parseExpr();
            }

            // optional comma before the data columns
            if (this.token == TokenKind.COMMA) {
                consumeToken();
            }

            List<ColGroup> dataCols = null;
            // Data columns are optional, and only ';' may follow them.
            if (this.token != TokenKind.SEMI) { // multiple optional column group list
                dataCols = parseColumnGroupList();
                if (this.token != TokenKind.SEMI) {
                    throw error("Expected ';'");
                }
            }
            assert(this.token == TokenKind.SEMI);

            // semiPos is set only when the whole table has parsed, so onDeclEnd gets NOPOS on
            // failure.
            semiPos = consumeAndGetPosition();
            da.onTableBody(inout, strings, keySet, direction, lbracketPos, keyCols,
                    rbracketPos, keyInout, inExpr, dataCols);
        } finally {
            if (enteredScope) {
                action.leaveScope();
            }
            if (startedDecl) {
                action.onDeclEnd(semiPos);
            }
        }
    }

    /**
     * Groups are comma-separated. The loop also stops when parseColGroup finds no expression,
     * which can happen only for a group without indexing.
     */
    private List<ColGroup> parseColumnGroupList() throws SAMPLException {
        ArrayList<ColGroup> colGroups = new ArrayList<ColGroup>();
        for (;;) {
            ColGroup colGroup = parseColGroup();
            if (colGroup == null) {
                break;
            }
            colGroups.add(colGroup);
            if (this.token != TokenKind.COMMA) {
                break;
            }
            consumeToken();
        }
        // A comma left over after the groups is dropped.
        if (this.token == TokenKind.COMMA) {
            // trailing comma
            consumeToken();
        }
        return colGroups;
    }

    private ColGroup parseColGroup() throws SAMPLException {
        if (this.token != TokenKind.LBRACE) { // has no indexing
            return parseColSpec(null);
        }

        Indexing indexing;
        ColGroup colGroup;
        // The indexing's scope covers the column specifier, so its dummy indices can appear there.
        action.enterScope();
        try {
            Expr expr = parseIndexingOrSetLiteral();
            // A brace form that turns out to be a set literal is rejected at its start.
            if (!(expr instanceof Indexing)) {
                throw error(expr.getStart(), "Expected column specifier");
            }
            indexing = (Indexing)expr;

            // The specifier may be wrapped in '<' and '>'.
            if (this.token == TokenKind.LESS) {
                expectAndConsume(TokenKind.LESS);
                colGroup = parseColSpec(indexing);
                expectAndConsume(TokenKind.GREATER);
            } else {
                colGroup = parseColSpec(indexing);
            }
        } finally {
            action.leaveScope();
        }
        return colGroup;
    }

    private ColGroup parseColSpec(Indexing indexing) throws SAMPLException {
        // Parsed at 5 with COLUMN_NAME, so a bare name becomes a column reference and comparisons
        // are not taken; the expression may be absent only when no indexing precedes it.
        int flags = COLUMN_NAME;
        if (indexing == null) { // EXPR optional if no indexing present
            flags |= OPTIONAL;
        }
        Expr expr = parseExpr(5, flags);
        if (expr == null) {
            return null;
        }

        Token colName = null;
        // 'expr ~ name' names the column; the name may be a keyword, an identifier or a string.
        if (this.token == TokenKind.TILDE) {
            consumeToken();
            if (!this.token.isKeywordOrIdentifier() && (this.token != TokenKind.STRING)) {
                throw error("Expected column name");
            }
            colName = consumeAndGetToken();
        }

        Token inout = null;
        // An optional direction keyword ends the specifier.
        if (      (this.token == TokenKind.KW_IN)
               || (this.token == TokenKind.KW_OUT)
               || (this.token == TokenKind.KW_INOUT)) {
            inout = consumeAndGetToken();
        }

        return action.onColumn(indexing, expr, colName, inout);
    }

    //
    // statements
    //

    // (KW_break | KW_continue) identifier? SEMI
    private Stmt parseJumpStmt() throws SAMPLException {
        assert ((this.token == TokenKind.KW_break) || (this.token == TokenKind.KW_continue));
        Token keyword = consumeAndGetToken();

        // An optional loop name follows, and any keyword is accepted as one.
        Token loopName = null;
        if (this.token.isKeywordOrIdentifier()) {
            loopName = consumeAndGetToken();
        }

        // The ';' is checked but left current for parseStmt or the top-level loop to consume.
        int semiPos = expect(TokenKind.SEMI);
        return action.onJumpStmt(keyword, loopName, semiPos);
    }

    // (KW_shell | KW_solve | KW_reset) expr? (GREATER filename)? SEMI
    private Stmt parseBasicStmt() throws SAMPLException {
        assert((this.token == TokenKind.KW_shell) || (this.token == TokenKind.KW_solve) || (this.token == TokenKind.KW_reset));
        Token keyword = consumeAndGetToken();

        // The optional argument is parsed at 5, so it stops before '>' (precedence 4) and leaves
        // it for the redirection.
        Expr expr = parseExpr(5, OPTIONAL);
        Expr filename = null;
        // reset takes no redirection; for reset a '>' stays current and then fails the ';' check.
        if ((this.token == TokenKind.GREATER) && (!keyword.is(TokenKind.KW_reset))) {
            // parseFilename lexes past the '>' in FILENAME mode.
            filename = parseFilename();
        }

        int semiPos = expect(TokenKind.SEMI);
        return action.onBasicStmt(keyword, expr, filename, semiPos);
    }

    // option: identifier (DOT identifier)? (filename | expr1)
    private List<Option> parseOptionList() throws SAMPLException {
        ArrayList<Option> options = new ArrayList<Option>();
        // An empty list is returned when no name follows 'option', and the caller then requires
        // ';'.
        if (!this.token.isKeywordOrIdentifier()) {
            return options;
        }
        for (;;) {
            // Each option name is snapshotted before the next token is lexed in OPTION mode.
            Token option = lexer.createToken();
            Token name = null;
            this.token = lexer.lex(Lexer.Mode.OPTION);

            Expr value;
            switch (this.token) {
            // In the 'group.option' form the first name becomes the qualifier; if no string value
            // follows, control falls through into the default branch.
            case DOT:
                consumeToken();
                expectKeywordOrIdentifier();
                name = option;
                option = lexer.createToken();
                this.token = lexer.lex(Lexer.Mode.OPTION);
                if (this.token == TokenKind.STRING) {
                    value = action.onStringLiteral(consumeAndGetToken());
                    break;
                }
            // Any other value is an optional expression, so 'option name;' gives a null value.
            default:
                value = parseExpr(1, OPTIONAL);
                break;
            // Adjacent strings are collected into one list value, while a single string becomes an
            // ordinary literal.
            case STRING:
                Token first = lexer.createToken();
                this.token = lexer.lex(Lexer.Mode.OPTION);
                if (this.token != TokenKind.STRING) {
                    value = action.onStringLiteral(first);
                    break;
                }
                List<Token> tokens = new ArrayList<Token>();
                tokens.add(first);
                do {
                    tokens.add(lexer.createToken());
                    this.token = lexer.lex(Lexer.Mode.OPTION);
                } while (this.token == TokenKind.STRING);
                value = action.onStringLiteral(tokens);
                break;
            }
            options.add(action.onOption(name, option, value));
            // Options are comma-separated, and the token after a comma must be a name.
            if (this.token != TokenKind.COMMA) {
                break;
            }
            consumeToken();
            expectKeywordOrIdentifier();
        }
        return options;
    }

    // option option_list SEMI
    private Stmt parseOptionStmt() throws SAMPLException {
        assert(this.token == TokenKind.KW_option);
        int optionPos = consumeAndGetPosition();
        List<Option> options = parseOptionList();
        // The ';' is left current, as in the other statements.
        int semiPos = expect(TokenKind.SEMI);
        return action.onOptionStmt(optionPos, options, semiPos);
    }

    // CHECK ((LBRACE indexing RBRACE)? COLON)? EXPR? SEMI
    private Stmt parseCheckDeclOrStmt(boolean allowDecl) throws SAMPLException {
        assert this.token == TokenKind.KW_check;
        int checkPos = consumeAndGetPosition();

        Indexing indexing = null;
        Expr expr = null;
        boolean enteredScope = false;
        int semiPos;

        try {
            // parse declaration or check statement
            if (allowDecl) {
                // At top level, '{indexing}:' or ':' requires an expression, while a bare 'check'
                // takes an optional one; nested checks skip this and must be 'check;'.
                int flags = 0;
                if (this.token == TokenKind.LBRACE) {
                    action.enterScope();
                    enteredScope = true;
                    indexing = parseIndexing();
                    expectAndConsume(TokenKind.COLON);
                } else if (this.token == TokenKind.COLON) {
                    consumeToken();
                } else {
                    flags = OPTIONAL;
                }

                expr = parseExpr(1, flags);
            }

            semiPos = expect(TokenKind.SEMI);
        } finally {
            if (enteredScope) {
                action.leaveScope();
            }
        }

        // check if declaration
        if (expr == null) {
            // No expression means a check statement.
            return action.onCheckStmt(checkPos, semiPos);
        }

        // A declaration reaches the action after the scope is left, and returns null so it is not
        // treated as a top-level statement.
        action.onCheckDecl(checkPos, indexing, expr, semiPos);
        return null;
    }

    // (FIX|UNFIX|DROP|RESTORE) (LBRACE indexing RBRACE)? EXPR (COLON_EQUAL EXPR)? SEMI
    private Stmt parseFixUnfixStmt() throws SAMPLException {
        assert((this.token == TokenKind.KW_fix) || (this.token == TokenKind.KW_unfix)
                || (this.token == TokenKind.KW_drop) || (this.token == TokenKind.KW_restore));
        int fixPos = consumeAndGetPosition();

        Indexing indexing = null;
        Expr lhs;
        Expr rhs = null;
        boolean enteredScope = false;
        int semiPos;

        try {
            // The indexing scope covers both sides of the assignment.
            if (this.token == TokenKind.LBRACE) {
                action.enterScope();
                enteredScope = true;
                indexing = parseIndexing();
            }

            lhs = parseExpr();

            // Anything other than ';' must start ':= value'.
            if (this.token != TokenKind.SEMI) {
                expectAndConsume(TokenKind.COLON_EQUAL);
                rhs = parseExpr();
            }

            semiPos = expect(TokenKind.SEMI);
        } finally {
            if (enteredScope) {
                action.leaveScope();
            }
        }
        // The action runs after the scope is closed.
        return action.onFixStmt(fixPos, indexing, lhs, rhs, semiPos);
    }

    // LET (LBRACE indexing RBRACE)? EXPR COLON_EQUAL EXPR SEMI
    private Stmt parseLetStmt() throws SAMPLException {
        assert(this.token == TokenKind.KW_let);
        int letPos = consumeAndGetPosition();

        Indexing indexing = null;
        Expr lhs, rhs;
        boolean enteredScope = false;
        int semiPos;

        try {
            if (this.token == TokenKind.LBRACE) {
                action.enterScope();
                enteredScope = true;
                indexing = parseIndexing();
            }

            lhs = parseExpr();
            // Unlike fix, let requires ':=' and the value.
            expectAndConsume(TokenKind.COLON_EQUAL);
            rhs = parseExpr();
            semiPos = expect(TokenKind.SEMI);
        } finally {
            if (enteredScope) {
                action.leaveScope();
            }
        }
        return action.onLetStmt(letPos, indexing, lhs, rhs, semiPos);
    }

    // IF EXPR THEN STMT (ELSE STMT)?
    private Stmt parseIfStmt() throws SAMPLException {
        assert(this.token == TokenKind.KW_if);
        int ifPos = consumeAndGetPosition(); // consume IF
        Expr condition = parseExpr();
        expectAndConsume(TokenKind.KW_then);

        // parseStmt consumes a trailing ';' after the then-branch so that 'else' becomes visible,
        // as in 'if c then let x := 1; else let x := 2;'.
        Stmt thenStmt = parseStmt();

        Stmt elseStmt = null;
        if (this.token == TokenKind.KW_else) {
            consumeToken();
            elseStmt = parseStmt();
        }
        return action.onIfStmt(ifPos, condition, thenStmt, elseStmt);
    }

    // FOR identifier? LBRACE indexing RBRACE STMT
    private Stmt parseForStmt(boolean topLevel) throws SAMPLException {
        assert(this.token == TokenKind.KW_for);
        int forPos = consumeAndGetPosition(); // consume FOR

        Token name = null;
        // An optional loop name comes before the indexing.
        if (this.token.isKeywordOrIdentifier()) {
            name = consumeAndGetToken();
        }
        if (this.token != TokenKind.LBRACE) {
            throw error("Expected indexing");
        }

        // Loop tracking starts before the scope opens and ends after the scope closes, both in
        // finally.
        action.onLoopStart(name);
        try {
            action.enterScope();
            Indexing indexing = parseIndexing();
            // The body is not top level, and its trailing ';' is left for the enclosing parser.
            Stmt body = parseStmt(false, false);
            return action.onForStmt(forPos, indexing, body);
        } finally {
            action.leaveScope();
            action.onLoopEnd();
        }
    }

    // repeat_stmt
    // REPEAT identifier? ((WHILE|UNTIL) EXPR)? compound_stmt ((WHILE|UNTIL) EXPR SEMI)?
    private Stmt parseRepeatStmt() throws SAMPLException {
        assert(this.token == TokenKind.KW_repeat);
        int repeatPos = consumeAndGetPosition(); // consume REPEAT

        Token name = null;
        // until and while pass the keyword check, so they are excluded explicitly from being taken
        // as the loop name.
        if (    this.token.isKeywordOrIdentifier()
             && this.token != TokenKind.KW_until
             && this.token != TokenKind.KW_while) {
            name = consumeAndGetToken(); // consume identifier (optional)
        }

        action.onLoopStart(name);

        try {
            Condition precondition = null;

            // A leading condition is optional; Condition's first argument is true for until and
            // false for while.
            switch (this.token) {
            case KW_until:
                consumeToken();
                precondition = new Condition(true, parseExpr());
                break;
            case KW_while:
                consumeToken();
                precondition = new Condition(false, parseExpr());
                break;
            }

            // The body must be a braced compound statement.
            Stmt body = parseCompoundStmt();

            Condition postcondition = null;
            int semiPos = NOPOS;

            // A trailing condition must end in ';', which is checked but not consumed; without a
            // trailing condition semiPos stays NOPOS.
            switch (this.token) {
            case KW_until:
                consumeToken();
                postcondition = new Condition(true, parseExpr());
                semiPos = expect(TokenKind.SEMI);
                break;
            case KW_while:
                consumeToken();
                postcondition = new Condition(false, parseExpr());
                semiPos = expect(TokenKind.SEMI);
                break;
            }
            return action.onRepeatStmt(repeatPos, precondition, body, postcondition, semiPos);
        } finally {
            action.onLoopEnd();
        }
    }

    // LBRACE stmt* RBRACE
    private Stmt parseCompoundStmt() throws SAMPLException {
        int lbracePos = expectAndConsume(TokenKind.LBRACE);
        ArrayList<Stmt> stmts = new ArrayList<Stmt>();
        // Each statement consumes its own trailing ';'; reaching EOF before '}' makes parseStmt
        // report 'Expected statement'.
        while (this.token != TokenKind.RBRACE) {
            stmts.add(parseStmt());
        }
        int rbracePos = consumeAndGetPosition();
        return action.onCompoundStmt(lbracePos, stmts, rbracePos);
    }

    // (DISPLAY|EXPAND|PRINT|PRINTF|READ|XREF|DELETE|PURGE)
    //     (LBRACE indexing RBRACE COLON?)? exprs ((LESS|GREATER|GREATER_GREATER) filename)? SEMI
    // READ TABLE expr SEMI
    private Stmt parseReadTableOrIOStmt() throws SAMPLException {
        assert(this.token == TokenKind.KW_display || this.token == TokenKind.KW_expand
                || this.token == TokenKind.KW_print || this.token == TokenKind.KW_printf
                || this.token == TokenKind.KW_read || this.token == TokenKind.KW_xref
                || this.token == TokenKind.KW_delete || this.token == TokenKind.KW_purge);

        Token keyword = consumeAndGetToken();
        // 'read table' goes to the table I/O form instead.
        if (keyword.is(TokenKind.KW_read) && (this.token == TokenKind.KW_table)) {
            return parseTableIOStmt(keyword);
        }

        Expr indexing = null;
        Action.Redirection redirection = null;
        List<Expr> exprs = null;
        boolean hasColon = false;
        boolean enteredScope = false;
        int semiPos;

        try {
            // A leading brace is the statement's indexing, an indexed item, or the first item.
            if (this.token == TokenKind.LBRACE) {
                action.enterScope();
                enteredScope = true;
                indexing = parseIndexingOrSetLiteral();
                if (indexing instanceof Indexing) {
                    Expr arg = parseExpr(13, OPTIONAL);
                    if (arg != null) {
                        // '{i in S} x[i]' becomes one item; its scope closes at once and
                        // enteredScope is cleared so finally does not close it twice.
                        indexing = action.onIndexedExpr((Indexing)indexing, arg);
                        enteredScope = false;
                        action.leaveScope();
                    } else if (this.token == TokenKind.COLON){
                        // '{i in S}: items' keeps the scope open so the items can use the dummy
                        // indices.
                        hasColon = true;
                        consumeToken();
                    }
                }
            }

            final int PREC = 5;

            // A brace item may be the left operand of a longer item, as in "{1,2} cross S".
            if (indexing != null && !hasColon) {
                // A brace item still continues with operators of precedence 5 and up.
                indexing = parseRhsOfBinaryExpr(indexing, PREC, false);
            }

            // A comma after such an item means more items follow and are required; otherwise the
            // whole list is optional.
            if (indexing != null && !hasColon && this.token == TokenKind.COMMA) {
                consumeToken();
                exprs = parseExprList(PREC, 0);
            } else {
                // Items are parsed at 5, so '<', '>' and '>>' are left for the redirection.
                exprs = parseExprList(PREC, OPTIONAL);
            }

            Action.Redirection.Op op = null;
            switch (this.token) {
            case LESS: op = Action.Redirection.Op.LESS; break;
            case GREATER: op = Action.Redirection.Op.GREATER; break;
            case GREATER_GREATER: op = Action.Redirection.Op.GREATER_GREATER; break;
            }
            if (op != null) {
                // The redirection records the operator's position, and parseFilename then lexes
                // past it.
                redirection = new Action.Redirection(lexer.getTokenPosition(), op);
                redirection.filename = parseFilename();
            }

            if (exprs == null) {
                exprs = new ArrayList<Expr>();
            }
            // A brace item that is not the statement's indexing moves to the front of the items,
            // so the cast below sees only null or an Indexing.
            if (indexing != null && !hasColon) {
                exprs.add(0, indexing);
                indexing = null;
            }

            semiPos = expect(TokenKind.SEMI);
        } finally {
            if (enteredScope) {
                action.leaveScope();
            }
        }
        return action.onIOStmt(keyword, (Indexing)indexing, exprs, redirection, semiPos);
    }

    // WRITE|SOLUTION filename SEMI
    // WRITE TABLE EXPR (LBRACKET expr RBRACKET)? SEMI
    private Stmt parseWriteStmt() throws SAMPLException {
        assert(this.token == TokenKind.KW_write || this.token == TokenKind.KW_solution);
        // The keyword is snapshotted before the next token is lexed in FILENAME mode, where
        // 'table' is recognized by its text.
        Token keyword = lexer.createToken();
        this.token = lexer.lex(Lexer.Mode.FILENAME);
        if (keyword.is(TokenKind.KW_write) && isTokenEqualTo("table")) {
            return parseTableIOStmt(keyword);
        }
        Expr expr = null;
        // The filename is optional: a string, a parenthesized expression, or nothing before ';'.
        if (this.token == TokenKind.STRING) {
            expr = action.onStringLiteral(consumeAndGetToken());
        } else if (this.token == TokenKind.LPAREN) {
            expr = parseExpr();
        }
        int semiPos = expect(TokenKind.SEMI);
        return action.onBasicStmt(keyword, expr, null, semiPos);
    }

    // (READ | WRITE) TABLE EXPR (LBRACKET expr RBRACKET)? SEMI
    private Stmt parseTableIOStmt(Token keyword) throws SAMPLException {
        assert(keyword.is(TokenKind.KW_read) || keyword.is(TokenKind.KW_write));
        assert(this.token == TokenKind.KW_table || isTokenEqualTo("table"));
        // The table token is consumed in DEFAULT mode, and the name is parsed as a table-name
        // reference, optionally subscripted.
        int tablePos = consumeAndGetPosition(); // consume TABLE
        Expr expr = parseRefOrSubscriptExpr(true); // table name
        int semiPos = expect(TokenKind.SEMI);
        return action.onTableIOStmt(keyword, tablePos, expr, semiPos);
    }

    // MODEL filename? SEMI
    // DATA filename? SEMI
    // COMMANDS filename? SEMI
    // LOAD filename? SEMI
    private Stmt parseIncludeStmt() throws SAMPLException {
        assert(this.token == TokenKind.KW_model || this.token == TokenKind.KW_data ||
               this.token == TokenKind.KW_commands || this.token == TokenKind.KW_load);

        // The keyword is snapshotted and the next token is lexed in FILENAME mode.
        Token keyword = lexer.createToken(); // create keyword token
        this.token = lexer.lex(Lexer.Mode.FILENAME);
        if (this.token == TokenKind.SEMI) {
            // A bare 'data;' switches parse into data mode, and bare forms of the other keywords
            // switch it off.
            parsingData = keyword.is(TokenKind.KW_data);
            return action.onBasicStmt(keyword, null, null, lexer.getTokenPosition());
        }

        Expr expr = null;
        if (this.token == TokenKind.STRING) {
            // The string token is wrapped but not yet consumed; the consume below takes it and
            // returns it as the end token.
            expr = action.onStringLiteral(lexer.createToken());
        } else {
            assert this.token == TokenKind.LPAREN;
            consumeToken();
            expr = parseExpr();
            if (this.token != TokenKind.RPAREN) {
                throw error("Expected ')'");
            }
        }

        // end is the string token or the ')', and a following ';' is left for the top-level loop.
        Token end = consumeAndGetToken();
        return action.onIncludeStmt(keyword, expr, end);
    }

    // SEMI
    // | LBRACE stmt* RBRACE
    // | (BREAK|CONTINUE) identifier? SEMI
    // | CHECK ...
    // | (DISPLAY|EXPAND|PRINT|PRINTF|READ|XREF|DELETE|PURGE) ...
    // | (FIX|UNFIX|DROP|RESTORE) ...
    // | FOR identifier? LBRACE indexing RBRACE stmt
    // | IF EXPR THEN stmt (ELSE stmt)?
    // | LET (LBRACE indexing RBRACE)? EXPR COLON_EQUAL EXPR SEMI
    // | OPTION option_list SEMI
    // | PROBLEM ...
    // | REPEAT ...
    // | (SHELL|SOLVE|RESET) ...
    // | (WRITE|SOLUTION) ...
    private Stmt parseStmt(boolean topLevel, boolean consumeSemi) throws SAMPLException {
        Stmt stmt;
        switch (this.token) {
        case SEMI: // empty statement
            // The empty statement consumes its ';' and returns before the consumeSemi step.
            return action.onEmptyStmt(consumeAndGetToken());
        case LBRACE: // compound statement
            stmt = parseCompoundStmt();
            break;
        case KW_break: case KW_continue:
            stmt = parseJumpStmt();
            break;
        case KW_check:
            stmt = parseCheckDeclOrStmt(topLevel);
            break;
        case KW_display: case KW_expand: case KW_print: case KW_printf:
        case KW_read: case KW_xref: case KW_delete: case KW_purge:
            stmt = parseReadTableOrIOStmt();
            break;
        case KW_drop: case KW_restore: case KW_unfix:
            stmt = parseFixUnfixStmt();
            break;
        case KW_fix:
            stmt = parseFixUnfixStmt();
            break;
        case KW_let:
            stmt = parseLetStmt();
            break;
        case KW_for:
            stmt = parseForStmt(topLevel);
            break;
        case KW_if:
            stmt = parseIfStmt();
            break;
        case KW_problem:
            stmt = parseProblemDeclOrStmt(topLevel);
            break;
        case KW_repeat:
            stmt = parseRepeatStmt();
            break;
        case KW_shell: case KW_solve: case KW_reset:
            stmt = parseBasicStmt();
            break;
        case KW_option:
            stmt = parseOptionStmt();
            break;
        case KW_solution: case KW_write:
            stmt = parseWriteStmt();
            break;
        default:
            // parse handles declarations before calling here, so at top level this message covers
            // both.
            throw error(topLevel ? "Expected declaration or statement" : "Expected statement");
        }
        // Nested callers pass consumeSemi true, so a ';' that a statement left current is
        // consumed; the top-level loop passes false and consumes it after onTopLevelStmt.
        if (consumeSemi && this.token == TokenKind.SEMI) {
            consumeToken();
        }
        return stmt;
    }

    private Stmt parseStmt() throws SAMPLException {
        // Nested statements are not top level, and their trailing ';' is consumed.
        return parseStmt(false, true);
    }

    //
    // data
    //
    private void parseSetData() throws SAMPLException {
        assert this.token == TokenKind.KW_set;
        // 'set' is consumed in DEFAULT mode, so the name is lexed as a model name; every token
        // after the name is lexed in DATA mode.
        int setPos = consumeAndGetPosition();
        expectKeywordOrIdentifier();
        Token name = consumeTokenInData(); // set name

        Action.Subscript sub = null;
        // An optional subscript holds one or more comma-separated data objects.
        if (this.token == TokenKind.LBRACKET) {
            sub = new Action.Subscript();
            sub.lbracketPos = consumeTokenInData().getStartPosition();
            ArrayList<Token> items = new ArrayList<Token>();
            for (;;) {
                if (!this.token.isObject()) {
                    throw error("Expected object");
                }
                items.add(consumeTokenInData()); // set object
                if (this.token != TokenKind.COMMA) {
                    sub.items = items;
                    break;
                }
                consumeTokenInData();
            }
            if (this.token != TokenKind.RBRACKET) {
                throw error("Expected ']'");
            }
            sub.rbracketPos = consumeTokenInData().getStartPosition();
        }

        // An '=' or ':=' before the members is optional.
        if ((this.token == TokenKind.EQUAL) || (this.token == TokenKind.COLON_EQUAL)) {
            consumeTokenInData(); // consume EQUAL | COLONEQUAL
        }

        action.onSetDataStart(setPos, name, sub);

        parseSetSpecList();
        assert this.token == TokenKind.SEMI;
        // The ';' position is read while it is consumed, before onDataEnd runs, and the token
        // after it is lexed in DEFAULT mode.
        action.onDataEnd(consumeAndGetPosition());
    }

    private void parseParameterData() throws SAMPLException {
        assert((this.token == TokenKind.KW_param) || (this.token == TokenKind.KW_var));
        // The keyword is consumed in DEFAULT mode, and the header that follows picks one of three
        // forms.
        Token keyword = consumeAndGetToken();
        Token defaultValue = null;

        // set name MAY be specified
        switch (this.token) {
        // 'param default value :' reads the default, then falls through into the ':' form with the
        // colon still current.
        case KW_default: {
            // param DEFAULT object : ...
            consumeTokenInData();

            if (!this.token.isObject()) {
                throw error("Expected object");
            }
            defaultValue = consumeTokenInData();

            if (this.token != TokenKind.COLON) {
                throw error("Expected ':'");
            }
        }
        // 'param : names :=' or 'param : setname : names :=' gives data for several names at once.
        case COLON: {
            // param (DEFAULT object)? : (SETNAME :)? NAME* :=
            consumeToken();
            expectKeywordOrIdentifier();

            ArrayList<Token> names = new ArrayList<Token>();
            names.add(consumeAndGetToken());
            Token setName = null;

            // A second ':' means the first name was the set name; the list restarts and the COLON
            // case falls through to collect the names.
            switch (this.token) {
            case COLON:
                // first name is the set name
                setName = names.get(0);
                names.clear();
                consumeToken();
                expectKeywordOrIdentifier();
            default:
                while (this.token.isKeywordOrIdentifier()) {
                    names.add(consumeAndGetToken());
                }
                // The names must end at '=' or ':=', and both fall through to the shared consume
                // below.
                if ((this.token != TokenKind.EQUAL) && (this.token != TokenKind.COLON_EQUAL)) {
                    throw error("Expected ':='");
                }
            case EQUAL: case COLON_EQUAL:
                // single name
            }

            // The ':=' is consumed in DATA mode, so the values are lexed as data.
            consumeTokenInData();
            action.onDataStart(keyword, defaultValue, setName, names);
            parseMultiValueList();
            break;

            // catch all: NO SETNAME
        } default: {
            // The first token is taken as the parameter name without a check, and the token after
            // it is lexed in DATA mode.
            Token name = consumeTokenInData(); // parameter name
            switch (this.token) {
            case STRING:
                // In DATA mode 'default' arrives as a STRING token and is recognized by its text;
                // any other string is left as the first value.
                if (!isTokenEqualTo("default")) {
                    break;
                }
                consumeTokenInData();
                if (!this.token.isObject()) {
                    throw error("Expected object");
                }
                defaultValue = consumeTokenInData();
                // With no '=' or ':=' after the default, the values start right away.
                if ((this.token != TokenKind.EQUAL) && (this.token != TokenKind.COLON_EQUAL)) {
                    break;
                }
            case EQUAL: case COLON_EQUAL:
                consumeTokenInData();
            }

            action.onDataStart(keyword, name, defaultValue);

            parseParameterSpecList();
            break;
        } }
        assert this.token == TokenKind.SEMI;

        action.onDataEnd(consumeAndGetPosition());
    }

    private void parseSetSpecList() throws SAMPLException {
        // Repeats member lists, templates and tables until ';', dropping one comma after each.
        for (;;) {
            switch (this.token) {
                case NUMBER: case STRING: // set member list
                    parseValueList();
                    break;

                case LPAREN: case KW_tr: // set template
                    // parseSetTemplate returns NOPOS for an ordinary template, and a position for
                    // '(tr)' or 'tr', which begins a table.
                    int trPos = parseSetTemplate();
                    if (trPos != NOPOS) {
                        parseTable(trPos);
                    }
                    break;
                case COLON: // table
                    // A table without a tr marker passes 0 instead of a position.
                    parseTable(0);
                    break;
                case SEMI: // end of data
                    return;
                default:
                    throw error("Expected ';'");
            }
            if (this.token == TokenKind.COMMA) {
                consumeTokenInData();
            }
        }
    }

    private void parseParameterSpecList() throws SAMPLException {
        // Set when the last item ended in a comma, so a ';' right after a comma is an error.
        boolean hasComma = false;

        for (;;) {
            switch (this.token) {
            case NUMBER: case STRING: // parameter data list
                parseValueList();
                break;

            case LBRACKET:
                parseParameterTemplate();
                break;

            case LPAREN: // table
            {
                // '(tr)' must be spelled out exactly, and the position of '(' is passed as the
                // table's marker.
                int trPos = consumeTokenInData().getStartPosition();
                if (!isTokenEqualTo("tr")) {
                    throw error("Expected 'tr'");
                }
                consumeTokenInData();
                if (this.token != TokenKind.RPAREN) {
                    throw error("Expected ')'");
                }
                consumeTokenInData();
                parseTable(trPos);
                break;
            }

            case COLON: // table
                parseTable(0);
                break;

            case KW_tr: // table
                int trPos = lexer.getTokenPosition();
                consumeTokenInData();
                parseTable(trPos);
                break;

            default:
                if (hasComma) {
                    throw error("Expected parameter data");
                }
                if (this.token != TokenKind.SEMI) {
                    throw error("Expected ';'");
                }
                return; // end of data
            }
            hasComma = this.token == TokenKind.COMMA;
            if (hasComma) {
                consumeTokenInData();
            }
        }
    }

    private void parseMultiValueList() throws SAMPLException {
        // Commas are handled inside parseValueList; templates and value lists may mix until ';'.
        for (;;) {
            switch (this.token) {
            case NUMBER: case STRING:
                parseValueList();
                break;
            case LBRACKET:
                parseParameterTemplate();
                break;
            case SEMI:
                return;
            default:
                throw error("Expected ';'");
            }
        }
    }

    private void parseTable(int trPos) throws SAMPLException {
        // Reads an optional ':', then the column labels as data objects up to ':=', then every
        // following object as one flat row list; row breaks are not marked here.
        int colonPos = NOPOS;
        if (this.token == TokenKind.COLON) {
            colonPos = consumeTokenInData().getStartPosition();
        }

        ArrayList<Token> objects = new ArrayList<Token>();
        while (this.token.isObject()) {
            objects.add(consumeTokenInData());
        }

        action.onTableHeader(trPos, colonPos, objects);

        // The header is reported before ':=' is checked.
        if (this.token != TokenKind.COLON_EQUAL) {
            throw error("Expected ':='");
        }

        int colonEqualPos = consumeTokenInData().getStartPosition();
        objects = new ArrayList<Token>();
        while (this.token.isObject()) {
            objects.add(consumeTokenInData());
        }

        action.onRowList(colonEqualPos, objects);
    }

    private void parseValueList() throws SAMPLException {
        assert this.token.isObject() || this.token == TokenKind.DOT;
        ArrayList<Token> objects = new ArrayList<Token>();
        // Takes at least one item. Objects and '.' tokens may be separated by optional commas, and
        // the list ends at the first token of any other kind.
        do {
            objects.add(consumeTokenInData());
            if (this.token == TokenKind.COMMA) {
                consumeTokenInData();
            }
        } while (this.token.isObject() || (this.token == TokenKind.DOT));

        action.onObjectList(objects);
    }

    private int parseSetTemplate() throws SAMPLException {
        assert((this.token == TokenKind.LPAREN) || (this.token == TokenKind.KW_tr));
        // A bare 'tr' returns its position and begins a table.
        if (this.token == TokenKind.KW_tr) {
            int pos = lexer.getTokenPosition();
            consumeTokenInData();
            return pos;
        }

        int lparenPos = consumeTokenInData().getStartPosition();
        // '(tr)' also begins a table and returns the position of the '('.
        if (isTokenEqualTo("tr")) { // table
            consumeTokenInData();
            if (this.token != TokenKind.RPAREN) {
                throw error("Expected ')'");
            }
            consumeTokenInData();
            return lparenPos;
        }

        // Otherwise the parentheses hold a template, which is reported to the action; an optional
        // ':=' after it is consumed.
        List<Token> items = parseTemplateItemList();
        if (this.token != TokenKind.RPAREN) {
            throw error("Expected ')'");
        }
        int rparenPos = consumeTokenInData().getStartPosition();
        if (this.token == TokenKind.COLON_EQUAL) {
            consumeTokenInData();
        }

        action.onSetTemplate(lparenPos, items, rparenPos);
        return NOPOS;
    }

    private void parseParameterTemplate() throws SAMPLException {
        assert(this.token == TokenKind.LBRACKET);
        // Same shape as a set template but in brackets, and with no tr form.
        int lbracketPos = consumeTokenInData().getStartPosition();
        List<Token> items = parseTemplateItemList();
        if (this.token != TokenKind.RBRACKET) {
            throw error("Expected ']'");
        }
        int rbracketPos = consumeTokenInData().getStartPosition();
        if (this.token == TokenKind.COLON_EQUAL) {
            consumeTokenInData();
        }

        action.onParamTemplate(lbracketPos, items, rbracketPos);
    }

    private List<Token> parseTemplateItemList() throws SAMPLException {
        // Items are numbers, strings, '*' or ':', comma-separated, with at least one; with
        // skipLists they are consumed but not kept.
        ArrayList<Token> items = skipLists ? null : new ArrayList<Token>();
        for (;;) {
            switch (this.token) {
            case NUMBER: case STRING:
            case STAR: case COLON:
                if (!skipLists) {
                    items.add(lexer.createToken());
                }
                consumeTokenInData();
                break;
            default:
                throw error("Expected template item");
            }

            if (this.token != TokenKind.COMMA) {
                break;
            }
            consumeTokenInData();
        }
        return items;
    }

    //
    // public functions
    //
    public Parser(Action act, IdentifierTable identifiers, DiagnosticHandler dh) {
        // The lexer gets the identifier table; no token is read until parse starts.
        lexer = new Lexer(identifiers);
        token = null;
        action = act;
        diagHandler = dh;
    }

    public void setTokenHandler(TokenHandler th) {
        lexer.setTokenHandler(th);
    }

    public void setSkipLists() {
        // Affects only template item lists, which are then consumed while null is passed to the
        // action.
        skipLists = true;
    }

    public void parse(Source source, boolean isData) throws SAMPLException {
        lexer.setSource(source);
        parsingData = isData;
        action.onSourceStart(source);

        // The first token is read through the recovery routine, so a lexing error at the very
        // start is reported and skipped.
        consumeTokenWithRecovery(false);
        for (;;) {
            try {
                Stmt stmt = null;
                // Model mode handles declarations here and sends statements to parseStmt; data
                // mode accepts only data statements, include statements and ';'.
                if (!parsingData) {
                    switch (this.token) {
                    // These end the source without being consumed, and 'exit' needs a ';' first.
                    case EOF:
                    case KW_end:
                    case KW_q:
                    case KW_quit:
                        action.onSourceEnd();
                        return;
                    case KW_exit:
                        consumeToken();
                        expect(TokenKind.SEMI);
                        action.onSourceEnd();
                        return;
                    case S_DOT_T_DOT:
                        parseDecl(consumeAndGetToken(), DeclKind.CONSTRAINT);
                        break;
                    case IDENTIFIER:
                        // A plain identifier at top level starts a constraint declaration; it is
                        // passed unconsumed as the start token, and parseDecl reads it again as
                        // the name.
                        parseDecl(lexer.createToken(), DeclKind.CONSTRAINT);
                        break;
                    case KW_arc:
                        parseDecl(consumeAndGetToken(), DeclKind.ARC);
                        break;
                    case KW_commands: case KW_data: case KW_load: case KW_model:
                        stmt = parseIncludeStmt();
                        break;
                    case KW_maximize: case KW_minimize:
                        parseDecl(consumeAndGetToken(), DeclKind.OBJECTIVE);
                        break;
                    case KW_node:
                        parseDecl(consumeAndGetToken(), DeclKind.NODE);
                        break;
                    case KW_param:
                        parseDecl(consumeAndGetToken(), DeclKind.PARAMETER);
                        break;
                    // 'probability' may be followed by 'param', whereas 'random' requires it.
                    case KW_probability: {
                        Token probability = consumeAndGetToken();
                        if (this.token == TokenKind.KW_param) {
                            consumeToken();
                        }
                        parseDecl(probability, DeclKind.PROBABILITY);
                        break;
                    }
                    case KW_problem:
                        stmt = parseProblemDeclOrStmt(true);
                        break;
                    case KW_random: {
                        Token random = consumeAndGetToken();
                        expectAndConsume(TokenKind.KW_param);
                        parseDecl(random, DeclKind.RANDOM);
                        break;
                    }
                    case KW_scenarioset:
                        parseDecl(consumeAndGetToken(), DeclKind.SCENARIOSET);
                        break;
                    case KW_set:
                        parseDecl(consumeAndGetToken(), DeclKind.SET);
                        break;
                    // 'subject to' needs both words.
                    case KW_subj: case KW_subject: {
                        Token subject = consumeAndGetToken();
                        expectAndConsume(TokenKind.KW_to);
                        parseDecl(subject, DeclKind.CONSTRAINT);
                        break;
                    }
                    case KW_table:
                        parseTableDecl();
                        break;
                    case KW_tree:
                        parseDecl(consumeAndGetToken(), DeclKind.TREE);
                        break;
                    case KW_var:
                        parseDecl(consumeAndGetToken(), DeclKind.VARIABLE);
                        break;
                    default:
                        // Anything else must be a statement; at top level this allows check and
                        // problem declarations.
                        stmt = parseStmt(true, false);
                        break;
                    }
                } else {
                    switch (this.token) {
                    case SEMI:
                        stmt = action.onEmptyStmt(consumeAndGetToken());
                        break;
                    case KW_commands: case KW_data: case KW_load: case KW_model:
                        stmt = parseIncludeStmt();
                        break;
                    case KW_param: case KW_var:
                        parseParameterData();
                        break;
                    case KW_set:
                        parseSetData();
                        break;
                    default:
                        // A token no data parser handles ends data mode without being consumed, so
                        // the next round dispatches it in model mode.
                        parsingData = false;
                        break;
                    }
                }

                // Only statements reach onTopLevelStmt, because declarations and data leave stmt
                // null.
                if (stmt != null) {
                    action.onTopLevelStmt(stmt);
                    // optional SEMI
                    if (this.token == TokenKind.SEMI) {
                        consumeToken();
                    }
                }
            } catch (DiagnosticException e) {
                diagHandler.diagnostic(e);
                // After an error, tokens are skipped up to the next declaration or statement
                // keyword or ';', and data mode ends; at EOF nothing is skipped because the next
                // round ends the source.
                if (this.token != TokenKind.EOF) {
                    consumeTokenWithRecovery(true);
                }
            }
        }
    }

    public void parse(String filename, boolean isData) throws SAMPLException {
        Source source = null;
        try {
            // A file that fails to open is reported without a position, and nothing is parsed, so
            // onSourceStart is not called either.
            source = Source.newFileSource(filename);
        } catch (IOException e) {
            diagHandler.diagnostic(error(NOPOS, e.getMessage()));
            return;
        }
        parse(source, isData);
    }
}
