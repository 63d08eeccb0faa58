/*
 * Parses SAMPL model, command and data text by recursive descent and turns it into calls on an
 * Action object, which builds the expressions, statements and declarations. The parser itself
 * keeps only the current token kind and a few mode flags. Tokens come from a Lexer that is driven
 * in different modes (default, data, filename, option), depending on the syntactic context. The
 * public parse method loops over top-level items and switches between model/command parsing and
 * data parsing through parsingData. It reports each DiagnosticException to the handler, then skips
 * ahead to a token that can start a new item. Binary expressions use precedence climbing driven by
 * getBinOpPrecedence, and scopes opened with enterScope are closed in finally blocks, so an error
 * in mid-parse does not leave a scope open.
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

/** The SAMPL parser. */

public final class Parser {

	/** Lexer. */
	private Lexer lexer;

	/** Current token. */
	private TokenKind token;

	/** Action to be performed while parsing. */
	private Action action;

	/** Handler for diagnostic messages. */
	private DiagnosticHandler diagHandler;

	/** In data mode? */
	private boolean parsingData;

	/** Skip template item lists? */
	private boolean skipLists;
	
	/** No position specified in a diagnostic. */
	public static int NOPOS = -1;

	/** Flags for binary expressions (see {@link #parseExpr(int, int)}). */
	private static final int
		OPTIONAL = 1,
		INDEX = 2,
		TUPLE = 4,
		COLUMN_NAME = 8;

	/*-----------------------------------------------------------------*
	 * Consuming tokens
	 *-----------------------------------------------------------------*/

	/** Consume the current token. */
	private void consumeToken() throws SAMPLException {
		// The next token is always lexed in the default mode, whatever mode produced the current
		// one. Callers inside data sections use consumeTokenInData instead, so that the following
		// token gets the data-mode rules.
		token = lexer.lex(Lexer.Mode.DEFAULT);
	}

	/** Consume the current token and return its position. */
	private int consumeAndGetPosition() throws SAMPLException {
		// The position must be read before lexing, because after the lex call the lexer reports
		// the position of the following token.
		int pos = lexer.getTokenPosition();
		token = lexer.lex(Lexer.Mode.DEFAULT);
		return pos;
	}

	/** Consume the current token and return a copy. */
	private Token consumeAndGetToken() throws SAMPLException {
		// The copy has to be taken before the next lex call, which replaces the lexer's current
		// token data. Callers hand this copy to the Action as the operator, literal or name.
		Token last = lexer.createToken();
		token = lexer.lex(Lexer.Mode.DEFAULT);
		return last;
	}

	/** Consume token with recovery. */
	private void consumeTokenWithRecovery(boolean recover)
			throws SAMPLException {
		// With recover false, exactly one token is consumed. If the lexer throws a diagnostic, it
		// is reported and the loop switches to recovery. In recovery, tokens are skipped until one
		// that can begin a new top-level item, a semicolon or EOF becomes current. That token is
		// left unconsumed so the parse loop can resume on it.
		while (true) {
			try {
				consumeToken();
				if (!recover)
					break;
				// Recovery always returns to model mode, so after an error inside a data section
				// the next keyword is read as a command or declaration.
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
					return;
				}
			} catch (DiagnosticException e) {
				// Lexer errors raised while skipping are reported too, and they force recovery
				// even if the caller asked for a plain single-token consume.
				diagHandler.diagnostic(e);
				recover = true;
			}
		}
	}

	/**
	 * Consume a symbol while in data mode.
	 * Pre-condition: the current token is in data mode. 
	 */
	private Token consumeTokenInData() throws SAMPLException {
		// Same as consumeAndGetToken, except that the token after this one is lexed with the
		// data-mode rules.
		Token last = lexer.createToken();
		token = lexer.lex(Lexer.Mode.DATA);
		return last;
	}

	/*-----------------------------------------------------------------*
	 * Errors
	 *-----------------------------------------------------------------*/

	/** Return a new exception using the current source position. */
	private DiagnosticException error(String message) {
		// The exception is only built here, not reported. Callers throw it, and it is reported
		// where it is caught: in parse or in consumeTokenWithRecovery.
		return new DiagnosticException(message, lexer.getSource(),
				lexer.getTokenPosition());
	}

	/** Return an exception using an explicit position. */
	private DiagnosticException error(int offset, String message) {
		// Used when the error belongs to an earlier token, such as the '{' of an empty indexing,
		// or with NOPOS when no position applies.
		return new DiagnosticException(message, lexer.getSource(), offset);
	}

	/*-----------------------------------------------------------------*
	 * Utility functions
	 *-----------------------------------------------------------------*/

	/** Check the current token. */
	private int expect(TokenKind kind) throws SAMPLException {
		// Unlike expectAndConsume, this leaves the token current. Statement parsers use it for
		// their closing ';' so that the caller decides whether to consume it.
		if (token != kind)
			throw error(String.format("Expected '%s'", kind));
		return lexer.getTokenPosition();
	}

	/** Require and consume specified token. */
	private int expectAndConsume(TokenKind kind) throws SAMPLException {
		if (token != kind)
			throw error(String.format("Expected '%s'", kind));
		return consumeAndGetPosition();
	}

	/** Check whether the current token is a keyword or identifier. */
	private void expectKeywordOrIdentifier() throws SAMPLException {
		if (!token.isKeywordOrIdentifier())
			throw error("Expected identifier");
	}

	/** Check whether the token equals the specified string. */
	private boolean isTokenEqualTo(String str) {
		// Compares the token's text rather than its kind. It is used for words such as tr, table
		// and default in data and filename modes.
		return str.equals(lexer.getTokenData());
	}

	/** Return precedence of binary operator. */
	private static int getBinOpPrecedence(TokenKind tk) {
		// Higher numbers bind tighter. Zero marks a token that is not a binary operator; it always
		// stops parseRhsOfBinaryExpr, because every caller passes a minimum precedence of at least
		// 1. For a + b * c, '+' has 11 and '*' has 13, so b * c is grouped first. KW_not has 5
		// here for its 'not in' operator form.
		switch (tk) {
		default:
			return 0;
		case DOT_DOT:
			return 10;
		case STAR:
		case SLASH:
		case KW_div:
		case KW_mod:
			return 13;
		// Exponentiation is consumed directly in parseUnaryExpr, so after any operand these kinds
		// are no longer the current token when precedence is looked up.
		case CARET:
		case STAR_STAR:
			assert (false);
			return 0;
		case KW_less:
		case PLUS:
		case MINUS:
			return 11;
		case AMP:
			return 7;
		case KW_diff:
		case KW_symdiff:
		case KW_union:
			return 8;
		case KW_cross:
			return 9;
		case KW_in:
		case KW_not:
			return 5;
		case EXCL_EQUAL:
		case LESS_GREATER:
		case EQUAL:
		case EQUAL_EQUAL:
		case LESS:
		case LESS_EQUAL:
		case GREATER:
		case GREATER_EQUAL:
			return 4;
		case AMP_AMP:
		case KW_and:
			return 3;
		case PIPE_PIPE:
		case KW_or:
			return 1;
		}
	}

	/*-----------------------------------------------------------------*
	 * Operator expressions
	 *-----------------------------------------------------------------*/

	/**
	 * Parse a possible string literal or parenthesized expression.
	 * This is used in places where a filename is expected.
	 * Note: This method is not used for parsing general expressions.
	 */
	private Expr parseString() throws SAMPLException {
		// Returns null instead of throwing when neither form is present. This lets parseTableDecl
		// end its list of strings and lets parseFilename report its own error. The parenthesized
		// form is parsed as a full expression that starts at '('.
		if (token == TokenKind.STRING)
			return action.onStringLiteral(consumeAndGetToken());
		if (token == TokenKind.LPAREN)
			return parseExpr();
		return null;
	}

	/**
	 * Parse a filename expression: a string or a parenthesized expression,
	 * lexed in filename mode.
	 */
	private Expr parseFilename() throws SAMPLException {
		// Assigning the token here drops the current one (the redirection operator or keyword
		// before the name) and lexes the next token with the filename rules.
		token = lexer.lex(Lexer.Mode.FILENAME);
		Expr expr = parseString();
		if (expr != null)
			return expr;
		throw error("Expected filename");
	}

	/**
	 * Parse an expression without commas.
	 *
	 * @param minPrec      Minimum precedence operator to consume.
	 * @param flags        Flags specifying the kind of expression to parse.
	 */
    private Expr parseExpr(int minPrec, int flags) throws SAMPLException {
		// A null operand only comes back when OPTIONAL is set. It is returned unchanged so callers
		// can tell that no expression was present.
		Expr lhs = parseUnaryExpr(flags);
		return lhs != null ? parseRhsOfBinaryExpr(lhs, minPrec, false) : lhs;
    }

	/**
	 * Parse an expression which may be a net_in, net_out or to_come expression
	 * @param minPrec      Minimum precedence operator to consume.
	 */
    private Expr parseNetExpr(int minPrec) throws SAMPLException {
		Token keyword=null;
		switch(token)
		{
			case KW_net_in:
			case KW_net_out:
			case KW_to_come:
				keyword=consumeAndGetToken();
				break;
			default:
				break;
		}

		// Without a leading net keyword, this is an ordinary expression at this level, and
		// parseRhsOfBinaryExpr watches for '+ net_in' style endings. With a keyword, an optional
		// '+ expr' follows, and the expr is parsed at precedence 11 so it takes additive and
		// multiplicative operators. For example, net_in + a * b gives onNetExpr(net_in, '+', a*b),
		// and without '+' both op and rhs are null.
		if (keyword==null)
		{
			Expr lhs = parseUnaryExpr(0);
			return parseRhsOfBinaryExpr(lhs, minPrec, true);
		}
		else
		{
			Token op=null;
			Expr rhs=null;
			if (token == TokenKind.PLUS) {
				op = consumeAndGetToken();
				rhs=parseExpr(11);
			}
			return action.onNetExpr(keyword,op,rhs);
		}
    }

	/*
	 * Parse an expression.
	 * @param minPrec      Minimum precedence operator to consume.
	 */
	private Expr parseExpr(int minPrec) throws SAMPLException {
		return parseExpr(minPrec, 0);
	}

	/** Parse an expression. */
	private Expr parseExpr() throws SAMPLException {
		// A minimum precedence of 1 admits every binary operator down to 'or', so this parses a
		// complete expression that stops only at commas and non-operator tokens.
		return parseExpr(1, 0);
	}

	/**
	 * Parse the right-hand side of a binary expression (continued).
	 * Pre-condition: lhs is the sequence of operators parsed so far.
	 *
	 * @param lhs          Left-hand side expression.
	 * @param minPrec      Minimum precedence operator to consume.
	 */
	private Expr parseRhsOfBinaryExpr(Expr lhs, int minPrec, boolean allowNetExpr)
		throws SAMPLException {
		// Precedence climbing: each iteration folds one operator into lhs and recurses when the
		// next operator binds tighter. For a * b + c with minPrec 1, '*' (13) is taken with rhs b.
		// The next '+' (11) is not tighter, so lhs becomes a*b. Then '+' is taken with rhs c, and
		// the loop ends at a token of precedence 0.
		int nextTokenPrec = getBinOpPrecedence(token);
		while (true) {
			if (nextTokenPrec < minPrec)
				break;

			// Consume 'not in' or the operator
			boolean hasNot = (token == TokenKind.KW_not);
			// In operator position, 'not' must be followed by 'in'. Both tokens are consumed, but
			// op records only the 'in' token, and hasNot carries the negation to onBinaryExpr.
			if (hasNot) {
				consumeToken();
				if (token != TokenKind.KW_in)
					throw error("Expected 'in'");
			}
			Token op = consumeAndGetToken();

			// Only the outermost level of a net expression allows this. 'lhs + net_in' ends the
			// whole expression at once with onNetExpr(keyword, '+', lhs), so nothing after the
			// keyword is consumed here. Recursive calls pass false.
			if (allowNetExpr && op.is(TokenKind.PLUS)) 
			{
				switch(token)
				{
					case KW_net_in:
					case KW_net_out:
					case KW_to_come:
						return action.onNetExpr(consumeAndGetToken(),op,lhs);
					default:
						break;
				}
			}
			
			
			// Parse the right-hand side of this operator.
			Expr rhs = parseUnaryExpr(0);
			// If rhs binds more tightly with the following operator,
			// make rhs the lhs of the next expression.
			int prec = nextTokenPrec;
			nextTokenPrec = getBinOpPrecedence(token);
			// Recursing with prec+1 absorbs only operators strictly tighter than op. This keeps
			// operators of equal precedence left-associative: a - b - c becomes (a - b) - c, not a
			// - (b - c).
			if (prec < nextTokenPrec) {
				rhs = parseRhsOfBinaryExpr(rhs, prec+1, false);
				nextTokenPrec = getBinOpPrecedence(token);
			}
			assert (prec >= nextTokenPrec);

			// Accumulate the left-hand operator into lhs
			if (op.is(TokenKind.DOT_DOT)) {
				// Check for the 'by' (step) expression
				Expr by = null;
				// 'by' has precedence 0, so it ends the upper bound of '..' and is handled here.
				// The step is parsed at 11, so 1..n by k+1 steps by k+1. nextTokenPrec is
				// refreshed because the token after the step decides whether the loop goes on.
				if (token == TokenKind.KW_by) {
					consumeToken();
					by = parseExpr(11);
					nextTokenPrec = getBinOpPrecedence(token);
				}
				lhs = action.onRangeExpr(lhs, rhs, by);
			}
			else
			lhs = action.onBinaryExpr(lhs, op, rhs, hasNot);
		}
		return lhs;
	}

	/**
	 * Parse unary expression.
	 *
	 * @param flags       Flags specifying the kind of expression to parse.
	 */
	private Expr parseUnaryExpr(int flags) throws SAMPLException {
		// Parses one operand chosen by the current token, then applies at most one trailing '^' or
		// '**'. The caller's flags reach only names and parenthesized lists; every other
		// sub-operand is parsed with flags chosen here.
		Expr expr;
		switch (token) {
		case NUMBER:
			expr = action.onNumericLiteral(consumeAndGetToken());
			break;
		case STRING:
			expr = action.onStringLiteral(consumeAndGetToken());
			break;
		case PLUS:
		case MINUS:
			// A sign takes a single unary operand, so -a*b is (-a)*b. In contrast, -x^2 is -(x^2),
			// because the operand call absorbs the exponent before returning.
			expr = action.onUnaryExpr(consumeAndGetToken(),
					parseUnaryExpr(0));
			break;
		case EXCL:
		case KW_not:
			// 'not' binds looser than comparisons and 'in', so 'not i in S' is 'not (i in S)'.
			expr = action.onUnaryExpr(consumeAndGetToken(),
					parseExpr(4));
			break;
		case LESS_LESS: {
			// Piecewise-linear form: '<<' breakpoints ';' slopes '>>' followed by its argument.
			// The argument is one unary operand, so in <<...>> x + 1 only x is the argument and '+
			// 1' applies to the result.
			int lessLessPos = consumeAndGetPosition();
			List<Expr> breakpoints = parseExprList();
			expectAndConsume(TokenKind.SEMI);
			List<Expr> slopes = parseExprList();
			int greaterGreaterPos = expectAndConsume(TokenKind.GREATER_GREATER);
			expr = parseUnaryExpr(0);
			expr = action.onPiecewiseLinearExpr(lessLessPos, breakpoints,
					slopes, greaterGreaterPos, expr);
			break;
		}
		case LPAREN: {
			int lparenPos = consumeAndGetPosition();
            // Inside an enclosing tuple, INDEX is dropped, so only names directly inside the first
            // level of parentheses can become dummy indices, like i and j in {(i,j) in S}.
            // COLUMN_NAME never reaches into parentheses.
            if ((flags&TUPLE) != 0)
                flags &= ~INDEX;
            else
                flags |= TUPLE;
			flags &= ~COLUMN_NAME;
			// OPTIONAL lets '()' through with a null item list instead of an error.
			List<Expr> items = parseExprList(OPTIONAL, flags);
			int rparenPos = expectAndConsume(TokenKind.RPAREN);
			expr = action.onParenExpr(lparenPos, items, rparenPos);
			break;
		}
		case LBRACE: {
			// The scope makes names introduced by the indexing visible in the expression it
			// governs, and it is dropped afterward. When the braces hold an indexing, an operand
			// at precedence 13 that follows is its argument, as in {i in S} x[i]. With no such
			// operand, the indexing itself is the value.
			action.enterScope();
			try {
				expr = parseIndexingOrSetLiteral();
				if (expr instanceof Indexing) {
					Expr arg = parseExpr(13, OPTIONAL);
					if (arg != null)
						expr = action.onIndexedExpr((Indexing)expr, arg);
				}
			} finally {
				action.leaveScope();
			}
			break;
		}
		case IDENTIFIER:
			expr = parseNameExpr(consumeAndGetToken(), flags);
			break;
		case KW_exists:
		case KW_forall: {
			// Without a following '{', these keywords are read as ordinary names. With one, the
			// argument is parsed at precedence 3, so it takes 'and' and comparisons but stops
			// before 'or'.
			Token op = consumeAndGetToken();
			if (token != TokenKind.LBRACE) {
				expr = parseNameExpr(op, 0);
			} else {
				expr = parseIteratedExpr(op, 3);
			}
			break;
		}
		case KW_expectation:
		case KW_min:
		case KW_max:
		case KW_prod:
		case KW_product:
		case KW_sum:
        case KW_probability: {
			// The argument is parsed at precedence 13. So sum {i in S} x[i] * c[i] sums the
			// products, while sum {i in S} x[i] + 1 adds 1 after summing. probability is passed
			// here too, but parseIteratedExpr reads no argument for it.
			Token op = consumeAndGetToken();
			if (token != TokenKind.LBRACE) {
				expr = parseNameExpr(op, 0);
			} else {
				expr = parseIteratedExpr(op, 13);
			}
			break;
		}
		case KW_if:
			expr = parseConditionalExpr();
			break;
		case KW_setof: {
			// setof parses its argument at 11, so it takes '+', '-' and tighter operators but
			// stops before '..' at 10 and the set operators.
			Token op = consumeAndGetToken();
			if (token != TokenKind.LBRACE) {
				expr = parseNameExpr(op, 0);
			} else {
				expr = parseIteratedExpr(op, 11);
			}
			break;
		}
		case KW_union: {
			// Iterated union parses at 8. Its argument may therefore contain union, diff, symdiff,
			// cross and tighter operators, but it stops before '&' at 7 and 'in' at 5.
			Token op = consumeAndGetToken();
			if (token != TokenKind.LBRACE) {
				expr = parseNameExpr(op, 0);
			} else {
				expr = parseIteratedExpr(op, 8);
			}
			break;
		}
		default:
			// Any other keyword or identifier counts as a name when it already has a declaration
			// or is marked start-only. Otherwise a missing operand gives null under OPTIONAL, or
			// an error.
			if (token.isKeywordOrIdentifier() &&
					((lexer.getIdentifier().getDecl() != null) ||
							token.isStartOnly())) {
				expr = parseNameExpr(consumeAndGetToken(), flags);
			} else if ((flags & OPTIONAL) != 0) {
				return null;	// optional expression not found
			} else {
				throw error("Expected expression");
			}
			break;
		}

		// Exponentiation (right associative; binds more tightly than unary
		// operations)
		if (token == TokenKind.CARET || token == TokenKind.STAR_STAR) {
			Token op = consumeAndGetToken();
			expr = action.onBinaryExpr(expr, op, parseUnaryExpr(0), false);
		}

		return expr;
	}

	/**
	 * Parse name expressions:
	 * <ul>
	 * <li>Reference to a declared name</li>
	 * <li>Variable or parameter reference</li>
	 * <li>Function call</li>
	 * <li>Column name reference</li>
	 * </ul>
	 *
	 * @param name         The name.
	 * @param flags        Flags specifying the kind of expression to parse.
     */
    private Expr parseNameExpr(Token name, int flags) throws SAMPLException {
		// Tries, in order, a call with '(', card with braces, a subscript with '[', and a plain
		// reference. Then it accepts one '.suffix'.
		assert (name.isKeywordOrIdentifier());
		if (token == TokenKind.LPAREN) {
			consumeToken();
			List<Expr> args = null;
			// An empty argument list leaves args null rather than an empty list.
			if (token != TokenKind.RPAREN)
				args = parseExprList();
			int rparenPos = expectAndConsume(TokenKind.RPAREN);
			return action.onCallExpr(name, args, rparenPos);
		}

		// card { ... } becomes a call with exactly one argument, the expression inside the braces,
		// and no indexing scope is opened for it.
		if (name.is(TokenKind.KW_card) && token == TokenKind.LBRACE) {
			consumeToken();
			ArrayList<Expr> args = new ArrayList<Expr>();
			args.add(parseExpr());
			int rbracePos = expectAndConsume(TokenKind.RBRACE);
			return action.onCallExpr(name, args, rbracePos);
		}

		Expr expr;
		if (token == TokenKind.LBRACKET) {
			expr = parseSubscriptExpr(name, false);
		} else {
			Action.ReferenceKind kind = Action.ReferenceKind.DEFAULT;
			// Under INDEX, a bare name may introduce a dummy index. Outside a tuple it must be
			// followed by 'in', as in {i in S}; inside a tuple it must be followed by ',' or ')'.
			// COLUMN_NAME is honoured only when INDEX is not set. Otherwise the DEFAULT reference
			// kind applies.
			if ((flags & INDEX) != 0) {
			    if ((flags & TUPLE) == 0) {
			        if (token == TokenKind.KW_in)
			            return action.onReference(name, Action.ReferenceKind.ALLOW_INDEX);
                } else if (token == TokenKind.COMMA || token == TokenKind.RPAREN) {
                    return action.onReference(name, Action.ReferenceKind.ALLOW_INDEX);
                }
            } else if ((flags & COLUMN_NAME) != 0) {
				return action.onReference(name, Action.ReferenceKind.COLUMN_NAME);
			}
			expr = action.onReference(name, kind);
		}

        // Only one suffix is taken; a second '.' stays as the current token.
        if (token == TokenKind.DOT) {
            consumeToken();
            expectKeywordOrIdentifier();
            expr = action.onSuffixExpr(expr, consumeAndGetToken());
        }
        return expr;
    }

	/**
	 * Reads a bare name or name[...] only, with no calls, suffixes or operators. isTableName
	 * selects the TABLE_NAME reference kind and is passed on when a subscript follows.
	 */
	private Expr parseRefOrSubscriptExpr(boolean isTableName)
			throws SAMPLException {
		expectKeywordOrIdentifier();
		Token name = consumeAndGetToken();
		if (token == TokenKind.LBRACKET)
			return parseSubscriptExpr(name, isTableName);
		return action.onReference(name,
				isTableName ? Action.ReferenceKind.TABLE_NAME : Action.ReferenceKind.DEFAULT);
	}

	/**
	 * Parse a subscript expression. This code is invoked when a name expression
	 * token is followed by left-bracket ({@code [}).
	 *
	 * @param name           The name of the object being subscripted.
	 * @param isTableName    Is {@code name} a table name?
	 */
	private Expr parseSubscriptExpr(Token name, boolean isTableName)
			throws SAMPLException {
		// Indices are full expressions separated by commas. An empty '[]' fails, because the list
		// needs at least one expression.
		assert (token == TokenKind.LBRACKET);
		consumeToken();
		List<Expr> indices = parseExprList();
		int rbracketPos = expectAndConsume(TokenKind.RBRACKET);
		return action.onSubscriptExpr(name, indices, rbracketPos, isTableName);
    }

	/**
	 * Parse an iterated operation, for example:
	 * <code>
	 * sum{k in S} x[k]^2
	 * </code>
	 *
	 * @param op             The iterated operator.
	 * @param argPrec        The precedence of the argument.
	 */
	private Expr parseIteratedExpr(Token op, int argPrec)
			throws SAMPLException {
		assert (op.is(TokenKind.KW_sum) || op.is(TokenKind.KW_prod) ||
				op.is(TokenKind.KW_product) ||
				op.is(TokenKind.KW_min) || op.is(TokenKind.KW_max) ||
				op.is(TokenKind.KW_exists) || op.is(TokenKind.KW_forall) ||
				op.is(TokenKind.KW_union) || op.is(TokenKind.KW_setof) ||
				op.is(TokenKind.KW_expectation) ||
				op.is(TokenKind.KW_probability));
		assert (token == TokenKind.LBRACE);
		Indexing indexing;
		Expr arg = null;
		// The scope is left before onIteratedExpr is called, so the index names resolve while the
		// argument is parsed but not after. For probability, only the indexing is read and arg
		// stays null.
		try {
			action.enterScope();
			indexing = parseIndexing();
            if (!op.is(TokenKind.KW_probability))
			    arg = parseExpr(argPrec);
		} finally {
			action.leaveScope();
		}
		return action.onIteratedExpr(op, indexing, arg);
    }

	/**
	 * Parse the latter part of an indexing expression. This code is invoked
	 * once the first expression after '{' has been recognized as an index.
	 *
	 * @param lbracePos      Offset of '{'.
	 * @param exprs          Comma-delimited expressions to the left of ':'.
     */
    Indexing parseIndexingTail(int lbracePos, List<Expr> exprs)
            throws SAMPLException {
        // The first item, already parsed by the caller, is wrapped by onIndex. Later items use
        // minimum precedence 5 with INDEX, so each may be 'i in S' or a tuple, while comparison
        // operators (4) are left alone. The condition after ':' is a full expression.
        exprs.set(0, action.onIndex(exprs.get(0)));
        while (token == TokenKind.COMMA) {
            consumeToken();
            Expr expr = action.onIndex(parseExpr(5, INDEX));
            exprs.add(expr);
        }
        Expr condition = null;
        if (token == TokenKind.COLON) {
            consumeToken();
            condition = parseExpr();
        }
        int rbracePos = expectAndConsume(TokenKind.RBRACE);
        return action.onIndexingExpr(lbracePos, exprs, condition, rbracePos);
    }

	/**
	 * Parse an indexing or set literal expression. These expression start with
	 * '{' and end with '}'.
	 */
	private Expr parseIndexingOrSetLiteral() throws SAMPLException {
		assert (token == TokenKind.LBRACE);
		int lbracePos = consumeAndGetPosition();

		ArrayList<Expr> exprs = new ArrayList<Expr>();
		// '{}' is always an empty set literal, never an indexing.
		if (token == TokenKind.RBRACE) {
			int rbracePos = consumeAndGetPosition();
			return action.onSetLiteral(lbracePos, exprs, rbracePos);
		}

		// Parse the first expression.
		// Comparison operators (=, <, >, etc.) are not consumed here.
		Expr expr = parseExpr(5, INDEX);
		exprs.add(expr);

		// The Action decides from the first item whether the braces are an indexing. If they are,
		// the rest are indexing items. Otherwise they are set elements parsed at precedence 5
		// without INDEX.
		if (action.isIndex(expr))
			return parseIndexingTail(lbracePos, exprs);

		// Parse a set literal.
		while (token == TokenKind.COMMA) {
			consumeToken();
			expr = parseExpr(5);
			exprs.add(expr);
		}
		int rbracePos = expectAndConsume(TokenKind.RBRACE);
		return action.onSetLiteral(lbracePos, exprs, rbracePos);
    }

	/** Parse an indexing expression. This is the inside of braces '{ }'. */
	private Indexing parseIndexing() throws SAMPLException {
		// Unlike parseIndexingOrSetLiteral, empty braces are an error here, and the first item is
		// treated as an index without asking the Action.
		assert (token == TokenKind.LBRACE);
		int lbracePos = consumeAndGetPosition();
		if (token == TokenKind.RBRACE)
			throw error(lbracePos, "Empty indexing");

		// Parse first item (required)
		ArrayList<Expr> exprs = new ArrayList<Expr>();
		exprs.add(parseExpr(5, INDEX));
		return parseIndexingTail(lbracePos, exprs);
	}

	/** Parse a conditional expression (if-then-else). */
	private Expr parseConditionalExpr() throws SAMPLException {
		assert (token == TokenKind.KW_if);
		// The condition is a full expression, but both branches are parsed at precedence 6, so
		// they stop before 'in', comparisons, 'and' and 'or'. For example, if c then a else b < d
		// makes the whole conditional the left side of '< d'. A missing else leaves elseExpr null.
		int ifPos = consumeAndGetPosition();
		Expr ifExpr = parseExpr();
		expectAndConsume(TokenKind.KW_then);
		Expr thenExpr = parseExpr(6);
		Expr elseExpr = null;
		if (token == TokenKind.KW_else) {
			consumeToken();
			elseExpr = parseExpr(6);
		}
		return action.onConditionalExpr(ifPos, ifExpr, thenExpr, elseExpr);
    }

	private Expr parseConstraintExpr() throws SAMPLException {
		// At most one 'complements' joins two basic constraint expressions; a second one would be
		// left as the current token.
		Expr expr = parseBasicConstraintExpr();
		if (token == TokenKind.KW_complements) {
			Token op = consumeAndGetToken();
			Expr rhs = parseBasicConstraintExpr();
			expr = action.onBinaryExpr(expr, op, rhs, false);
		}
        return expr;
	}
  
	private Expr parseBasicConstraintExpr() throws SAMPLException {
		// Both sides are parsed at precedence 11, so relational operators are left for the switch;
		// a constraint without one is returned as a single expression. For <= and >=, repeating
		// the same operator forms a double inequality such as 0 <= x <= 10. A mixed pair such as a
		// <= b >= c leaves the second operator unconsumed.
		Expr expr = parseNetExpr(11);

		switch (token) {
		case EQUAL:
		case EQUAL_EQUAL: {
			Token op = consumeAndGetToken();
			Expr rhs = parseNetExpr(11);
			expr = action.onBinaryExpr(expr, op, rhs, false);
			break;
		}
		case LESS_EQUAL:
		case GREATER_EQUAL: {
			Token op = consumeAndGetToken();
			Expr mid = parseNetExpr(11);
			if (token == op.getKind()) {
				// Double inequality with the same operator repeated,
				// e.g. a <= b <= c.
				consumeToken();
				Expr rhs = parseExpr(11);
				expr = action.onDoubleInequalityExpr(op, expr, mid, rhs);
			} else
				expr = action.onBinaryExpr(expr, op, mid, false);
			break;
		}}
        return expr;
    }

	/*-----------------------------------------------------------------*
	 * Grammar elements
	 *-----------------------------------------------------------------*/

	/**
	 * Parse a list of expressions.
	 *
	 * @param minPrec        Minimum precedence operator to consume.
	 * @param flags          Flags specifying the kind of expression to parse.
	 */
	private List<Expr> parseExprList(int minPrec, int flags)
			throws SAMPLException {
		// OPTIONAL applies only to the first item. An absent first item returns null, but once one
		// item exists, each item after a comma is required.
		Expr expr = parseExpr(minPrec, flags);
		if (expr == null && ((flags & OPTIONAL) != 0))
			return null;
		ArrayList<Expr> exprs = new ArrayList<Expr>();
		exprs.add(expr);
		flags &= ~OPTIONAL;
		while (token == TokenKind.COMMA) {
			consumeToken();
			expr = parseExpr(minPrec, flags);
			exprs.add(expr);
        }
        return exprs;
    }

	/** Parse a comma-delimited list of expressions. */
	private List<Expr> parseExprList() throws SAMPLException {
		// Every item is a complete expression, with no flags.
		return parseExprList(1, 0);
	}

	/**
	 * Returns false without consuming anything when the token is not a tree attribute, so callers
	 * can fall back to other handling. bundles, multibranch and tlist need a brace group parsed as
	 * an indexing or set literal. twostage takes an optional {expr}, and nway requires one.
	 */
	private boolean parseTreeAttr(DeclAction da) throws SAMPLException {
		switch (token) {
		case KW_bundles:
		case KW_multibranch:
		case KW_tlist: {
			Token keyword = consumeAndGetToken();
			expect(TokenKind.LBRACE);
			Expr arg = parseIndexingOrSetLiteral();
			da.onUnaryAttr(keyword, arg);
			return true;
		}
		case KW_nway:
		case KW_twostage: {
			Token keyword = consumeAndGetToken();
			Expr arg = null;
			if (token == TokenKind.LBRACE) {
				consumeToken();
				arg = parseExpr();
				expectAndConsume(TokenKind.RBRACE);
			} else if (keyword.is(TokenKind.KW_nway)) {
				throw error("Expected '{'");
			}
			da.onUnaryAttr(keyword, arg);
			return true;
		}}
		return false;
	}

	/**
	 * Handles declarations other than tables: a name and optional alias, an optional indexing, a
	 * loop of attributes, then a kind-specific ':' part and ';'. Each attribute is passed to the
	 * DeclAction returned by onDecl. Once the indexing has been parsed, the finally block leaves
	 * its scope and calls onDeclEnd. It passes the semicolon position, or NOPOS when parsing
	 * stopped with an error.
	 */
	private void parseDecl(Token startToken, DeclKind declKind)
			throws SAMPLException {
		expectKeywordOrIdentifier();
		Token name = consumeAndGetToken();
		Token alias = null;
		if (token == TokenKind.STRING && declKind != DeclKind.TABLE)
			alias = consumeAndGetToken();
		boolean enteredScope = false;
		boolean startedDecl = false;
		int semiPos = NOPOS;
		try {
			// onDecl runs before the indexing is parsed, so the DeclAction already exists to
			// receive it and every attribute.
			DeclAction da = action.onDecl(declKind, startToken, name, alias);
			if (token == TokenKind.LBRACE) {
				action.enterScope();
				enteredScope = true;
				da.onIndexing(parseIndexing());
			}
			startedDecl = true;

			int prec = 6;
			while (true) {
				// Attributes may be separated by commas or simply placed one after another, but a
				// comma must be followed by an attribute.
				boolean hasComma = (token == TokenKind.COMMA);
				if (hasComma)
					consumeToken();
				switch (token) {
				case KW_dist: {
					// dist name(args) records a distribution name and its argument list, with the
					// positions of 'dist' and ')'.
					int distPos = consumeAndGetPosition();
					expectKeywordOrIdentifier();
					Token distName = consumeAndGetToken();
					expectAndConsume(TokenKind.LPAREN);
					List<Expr> args = parseExprList();
					int rparenPos = expectAndConsume(TokenKind.RPAREN);
					da.onDistAttr(distPos, distName, args, rparenPos);
					break;
				}
				case KW_from:
				case KW_to: {
					// Arc endpoints take a node name, with an optional subscript, and an optional
					// coefficient at precedence 13. The coefficient takes products but stops
					// before '+', ',' or ';'.
					Token keyword = consumeAndGetToken();
					Expr ref, expr;
					ref = parseRefOrSubscriptExpr(false);
					expr = parseExpr(13, OPTIONAL);
					da.onArcAttr(keyword, ref, expr);
					break;
				}
				case KW_suffix: {
					// suffix name value, where the value is parsed at precedence 6.
					int suffixPos = consumeAndGetPosition();
					expectKeywordOrIdentifier();
					Token suffix = consumeAndGetToken();
					Expr expr = parseExpr(6);
					da.onSuffixAttr(suffixPos, suffix, expr);
					break;
				}
				case KW_binary:
				case KW_circular:
				case KW_integer:
				case KW_logical:
				case KW_ordered:
				case KW_symbolic:
					da.onBasicAttr(consumeAndGetToken());
					break;
				case KW_coeff:
				case KW_cover:
				case KW_obj: {
					// Takes an optional indexing, a target name or subscript, and a coefficient at
					// precedence 13. The coefficient may be absent only after cover.
					Token keyword = consumeAndGetToken();
					Indexing attrIndexing = null;
					if (token == TokenKind.LBRACE) {
						attrIndexing = this.parseIndexing();
					}
					Expr ref = parseRefOrSubscriptExpr(false);
					Expr coef = parseExpr(13,
							keyword.is(TokenKind.KW_cover) ? OPTIONAL : 0);
					da.onCoeffAttr(keyword, attrIndexing, ref, coef);
					break;
				}
				case COLON_EQUAL: {
					// ':=' followed by a tree attribute keyword is a tree attribute. Otherwise the
					// value is an ordinary expression at precedence 6.
					Token op = consumeAndGetToken();
					if (!parseTreeAttr(da))
						da.onUnaryAttr(op, parseExpr(6));
					break;
				}
				case KW_by:
				case KW_default:
				case KW_dimen:
				case KW_in:
				case EXCL_EQUAL:
				case LESS_GREATER:
				case EQUAL:
				case EQUAL_EQUAL:
				case LESS:
				case LESS_EQUAL:
				case GREATER:
				case GREATER_EQUAL:
				case KW_within: {
					// Each operator takes one value at precedence 6, which leaves out comparisons
					// and 'in'. So in >= 0, <= 10 the comma ends the first value and starts a
					// second attribute.
					Token op = consumeAndGetToken();
					Expr expr = parseExpr(6);
					da.onUnaryAttr(op, expr);
					break;
				}
				default:
					if (!parseTreeAttr(da)) {
						if (hasComma)
							throw error("Expected attribute");
						// A token that is not an attribute closes the attribute list. Constraints
						// and nodes then take a constraint expression, objectives take an
						// expression that may use net keywords at minimum precedence 1, and
						// problems take a list of names.
						da.onEndAttrs();
						if (token == TokenKind.COLON) {
							switch (declKind) {
							case CONSTRAINT:
							case NODE: {
								int colonPos = consumeAndGetPosition();
								Expr expr = parseConstraintExpr();
								da.onDeclExpr(colonPos, expr);
								break;
							}
							case OBJECTIVE: {
								int colonPos = consumeAndGetPosition();
								Expr expr = parseNetExpr(1);
								da.onDeclExpr(colonPos, expr);
								break;
							}
							case PROBLEM: {
								int colonPos = consumeAndGetPosition();
								// At least one name is required, and each name after a comma is
								// checked before it is consumed.
								ArrayList<Token> names = new ArrayList<Token>();
								expectKeywordOrIdentifier();
								while (true) {
									names.add(consumeAndGetToken());
									if (token == TokenKind.COMMA) {
										consumeToken();
										expectKeywordOrIdentifier();
									} else
										break;
                                }
                                da.onProblemItems(colonPos, names);
                                break;
                            }
                            default:
                                break;
                            }
                        } else if (declKind == DeclKind.CONSTRAINT)
                            throw error("Expected ':'");
                        // Declarations consume their own semicolon, unlike statements, which leave
                        // it current for their caller.
                        semiPos = expectAndConsume(TokenKind.SEMI);
                        return;
                    }
                }
            }
        } finally {
			if (enteredScope)
				action.leaveScope();
			if (startedDecl)
				action.onDeclEnd(semiPos);
		}
	}

	/**
	 * 'problem;', or 'problem P' where P already has a declaration, is a statement. A new name
	 * starts a declaration, which is allowed only when allowDecl is true, and then null is
	 * returned. The name is copied without being consumed, so parseExpr or parseDecl reads it
	 * again.
	 */
	private Stmt parseProblemDeclOrStmt(boolean allowDecl)
			throws SAMPLException {
		assert (token == TokenKind.KW_problem);
		Token problem = consumeAndGetToken();
		Token name = token.isKeywordOrIdentifier() ?
				lexer.createToken() : null;
		Expr ref;
		if ((name != null && name.getIdentifier().getDecl() != null) ||
				token == TokenKind.SEMI) {
			// Reading the name through parseExpr also accepts a subscripted or suffixed problem
			// reference before the ';'.
			ref = name != null ? parseExpr() : null;
		} else {
			if (!allowDecl)
				throw error("Expected ';'");
			parseDecl(problem, DeclKind.PROBLEM);
			return null;
		}
		int semiPos = expectAndConsume(TokenKind.SEMI);
		return action.onProblemStmt(problem.getStartPosition(), ref, semiPos);
	}

	private Token parseInOut() throws SAMPLException {
		// Returns the IN, OUT or INOUT keyword if present, and null otherwise without consuming
		// anything.
		if (token == TokenKind.KW_IN || token == TokenKind.KW_OUT ||
				token == TokenKind.KW_INOUT)
			return consumeAndGetToken();
		return null;
	}

	/**
	 * Table declaration: a name, an optional indexing, an optional direction keyword, strings or
	 * parenthesized expressions, ':', an optional key set with an arrow, bracketed key columns, an
	 * optional direction and 'in' expression, and column groups up to ';'. Everything is passed to
	 * onTableBody in one call at the end.
	 */
	private void parseTableDecl() throws SAMPLException {
		assert(token == TokenKind.KW_table);
		Token table = consumeAndGetToken();
		expectKeywordOrIdentifier();
		Token name = consumeAndGetToken();
		DeclAction da = action.onDecl(DeclKind.TABLE, table, name, null);
		boolean enteredScope = false;
		boolean startedDecl = false;
		int semiPos = NOPOS;
		try {
			if (token == TokenKind.LBRACE) {
				action.enterScope();
				enteredScope = true;
				da.onIndexing(parseIndexing());
			}
			startedDecl = true;
			Direction direction=null;
			Token inout = parseInOut();

			ArrayList<Expr> strings = new ArrayList<Expr>();

			while (true) {
				Expr expr = parseString();
				if (expr == null)
					break;
				// Commas between the strings are optional.
				if (token == TokenKind.COMMA)
					consumeToken();
				strings.add(expr);
			}
			Expr keySet = null;
			expectAndConsume(TokenKind.COLON);
			// The key set is optional. When present, it is parsed at precedence 14, above every
			// binary operator, so it is a single operand and the arrow tokens after it are not
			// read as '<', '-' or '>' operators. '<-' gives IN, '<->' gives INOUT and '->' gives
			// OUT.
			if (token != TokenKind.LBRACKET) {
				keySet = parseExpr(14);
				if (token == TokenKind.LESS) {
					consumeToken();
					expectAndConsume(TokenKind.MINUS);
					if (token == TokenKind.GREATER) {
						consumeToken();
						direction = Direction.INOUT;
					} else
						direction = Direction.IN;
				} else if (token == TokenKind.MINUS) {
					consumeToken();
					expectAndConsume(TokenKind.GREATER);
					direction = Direction.OUT;
				} else {
					throw error("Expected '<-', '<->', or '->'");
				}
			}
			int lbracketPos = expectAndConsume(TokenKind.LBRACKET);
			List<Expr> keyCols = new ArrayList<Expr>();
			// Key column names need a scope. If the table had no indexing, one is opened here, and
			// the finally block closes it.
			if (token.isKeywordOrIdentifier()) {
				if (!enteredScope) {
					action.enterScope();
					enteredScope = true;
				}
				while (true) {
					Token keyName = consumeAndGetToken();
					Expr key;
					// 'name ~ col' pairs a local key name with a column name. A lone token is
					// passed as the column, with a null key name.
					if (keyName.isKeywordOrIdentifier() &&
							this.token == TokenKind.TILDE) {
						consumeToken();
						key = action.onKeyColSpec(keyName, consumeAndGetToken());
					} else {
						key = action.onKeyColSpec(null, keyName);
					}
					keyCols.add(key);
					if (this.token == TokenKind.COMMA)
						consumeToken();
					else
						break;
				}
			}
			int rbracketPos = expectAndConsume(TokenKind.RBRACKET);
			Token keyInout = parseInOut();
			Expr inExpr = null;
			if (token == TokenKind.KW_in) {
				consumeToken();
				inExpr = parseExpr();
			}

			// A comma may separate the key part from the data columns.
			if (token == TokenKind.COMMA)
				consumeToken();

			List<ColGroup> dataCols = null;
			if (token != TokenKind.SEMI) {
				// Whatever remains before ';' must be column groups.
				dataCols = parseColumnGroupList();
				if (token != TokenKind.SEMI)
					throw error("Expected ';'");
			}
			assert (token == TokenKind.SEMI);
			// The semicolon is consumed before onTableBody so that semiPos is already set for
			// onDeclEnd in the finally block.
			semiPos = consumeAndGetPosition();
			da.onTableBody(inout, strings, keySet, direction, lbracketPos,
					keyCols, rbracketPos, keyInout, inExpr, dataCols);
		} finally {
			if (enteredScope)
				action.leaveScope();
			if (startedDecl)
				action.onDeclEnd(semiPos);
		}
	}

	/**
	 * Collects column groups separated by commas until parseColGroup finds no column. A comma
	 * after the last group is consumed, so a trailing comma is accepted.
	 */
	private List<ColGroup> parseColumnGroupList() throws SAMPLException {
		ArrayList<ColGroup> colGroups = new ArrayList<ColGroup>();
		while (true) {
			ColGroup colGroup = parseColGroup();
			if (colGroup == null) {
				if (token == TokenKind.COMMA)
					consumeToken();
				break;
			}
			colGroups.add(colGroup);
			if (token == TokenKind.COMMA)
				consumeToken();
			else
				break;
        }
        return colGroups;
    }

	private ColGroup parseColGroup() throws SAMPLException {
		// A group without braces is a single column spec that may be absent. With braces, the
		// contents must be an indexing whose scope covers the spec, which may be wrapped in '<'
		// and '>'.
		if (token != TokenKind.LBRACE)
			return parseColSpec(null);
		action.enterScope();
		try {
			Expr expr = this.parseIndexingOrSetLiteral();
			if (!(expr instanceof Indexing))
				throw error(expr.getStart(), "Expected column specifier");
			Indexing indexing = (Indexing)expr;
			if (token == TokenKind.LESS) {
				expectAndConsume(TokenKind.LESS);
				ColGroup colGroup = parseColSpec(indexing);
				expectAndConsume(TokenKind.GREATER);
				return colGroup;
			} else
				return parseColSpec(indexing);
		} finally {
			action.leaveScope();
		}
	}

	private ColGroup parseColSpec(Indexing indexing) throws SAMPLException {
		// Column expressions use precedence 5 with COLUMN_NAME, so a bare name becomes a
		// column-name reference. OPTIONAL is set only outside an indexing, where an absent spec
		// ends the group list. '~' gives an explicit column name, either a name or a string, and
		// an IN, OUT or INOUT keyword may follow.
		int flags = COLUMN_NAME;
		if (indexing == null)
			flags |= OPTIONAL;
		Expr expr = parseExpr(5, flags);
		if (expr == null)
			return null;

		Token colName = null;
		if (token == TokenKind.TILDE) {
			consumeToken();
			if (!token.isKeywordOrIdentifier() && token != TokenKind.STRING)
				throw error("Expected column name");
			colName = consumeAndGetToken();
		}

		Token inout = null;
		if (token == TokenKind.KW_IN ||
				token == TokenKind.KW_OUT || token == TokenKind.KW_INOUT)
			inout = consumeAndGetToken();
		return action.onColumn(indexing, expr, colName, inout);
	}

	/*-----------------------------------------------------------------*
	 * Statements
	 *-----------------------------------------------------------------*/

	private Stmt parseJumpStmt() throws SAMPLException {
		assert (token == TokenKind.KW_break ||
				token == TokenKind.KW_continue);
		// break or continue with an optional loop name. The ';' is checked but left for the caller
		// to consume.
		Token keyword = consumeAndGetToken();
		Token loopName = null;
		if (token.isKeywordOrIdentifier())
			loopName = consumeAndGetToken();
		int semiPos = expect(TokenKind.SEMI);
		return action.onJumpStmt(keyword, loopName, semiPos);
	}

	private Stmt parseBasicStmt() throws SAMPLException {
		assert (token == TokenKind.KW_shell ||
				token == TokenKind.KW_solve ||
				token == TokenKind.KW_reset);
		Token keyword = consumeAndGetToken();
		// The operand is optional and parsed at precedence 5, so a '>' (4) is left as a
		// redirection to a file. For reset, the redirection is skipped, so a '>' remains and fails
		// the ';' check.
		Expr expr = parseExpr(5, OPTIONAL);
		Expr filename = null;
		if (token == TokenKind.GREATER && !keyword.is(TokenKind.KW_reset))
			filename = parseFilename();
		int semiPos = expect(TokenKind.SEMI);
		return action.onBasicStmt(keyword, expr, filename, semiPos);
	}

	private List<Option> parseOptionList() throws SAMPLException {
		// Reads comma-separated option names with values. An empty list is returned when no name
		// follows 'option'. The token after each name is lexed in option mode. A value may be
		// absent, a single string, a run of adjacent strings passed together to onStringLiteral,
		// or, after 'prefix.name', a string or expression.
		ArrayList<Option> options = new ArrayList<Option>();
		if (!token.isKeywordOrIdentifier())
			return options;
		while (true) {
			Token option = lexer.createToken();
			Expr value;
			Token name = null;
			token = lexer.lex(Lexer.Mode.OPTION);

			switch (token) {
			default:
				value = parseExpr(1, OPTIONAL);
				break;
			case STRING: {
				Token first = lexer.createToken();
				token = lexer.lex(Lexer.Mode.OPTION);
				// Adjacent strings form a single value rather than separate options; a lone string
				// uses the single-token form of onStringLiteral.
				if (token != TokenKind.STRING) {
					value = action.onStringLiteral(first);
					break;
				}
				List<Token> tokens = new ArrayList<Token>();
				tokens.add(first);
				do {
					tokens.add(lexer.createToken());
					token = lexer.lex(Lexer.Mode.OPTION);
				} while (token == TokenKind.STRING);
				value = action.onStringLiteral(tokens);
				break;
			}
			case DOT:
				// In 'prefix.name', the first token becomes the prefix (name) and the token after
				// the dot becomes the option itself.
				consumeToken();
				expectKeywordOrIdentifier();
				name = option;
				option = lexer.createToken();
				token = lexer.lex(Lexer.Mode.OPTION);
				if (token == TokenKind.STRING)
					value = action.onStringLiteral(consumeAndGetToken());
				else
					value = parseExpr(1, OPTIONAL);
				break;
			}

			options.add(action.onOption(name, option, value));
			// After a comma, another option name is required.
			if (token == TokenKind.COMMA) {
				consumeToken();
				expectKeywordOrIdentifier();
			} else
				break;
        }
        return options;
    }

	private Stmt parseOptionStmt() throws SAMPLException {
		assert (token == TokenKind.KW_option);
		int optionPos = consumeAndGetPosition();
		List<Option> options = parseOptionList();
		// The ';' stays current for the caller.
		int semiPos = expect(TokenKind.SEMI);
		return action.onOptionStmt(optionPos, options, semiPos);
	}

	private Stmt parseCheckDeclOrStmt(boolean allowDecl) throws SAMPLException {
		assert (token == TokenKind.KW_check);
		// When declarations are allowed, a check followed by an indexing and ':', or by ':',
		// declares a check with a required expression, while a bare check may still carry an
		// optional one. A null expression means 'check;' and yields a statement. Otherwise
		// onCheckDecl records a declaration and null is returned. When declarations are not
		// allowed, only 'check;' is accepted.
		int checkPos = consumeAndGetPosition();
		boolean enteredScope = false;
		Indexing indexing = null;
		Expr expr = null;
		int semiPos;
		try {
			if (allowDecl) {
				int flags = 0;
				if (token == TokenKind.LBRACE) {
					action.enterScope();
					enteredScope = true;
					indexing = parseIndexing();
					expectAndConsume(TokenKind.COLON);
				} else if (token == TokenKind.COLON) {
					consumeToken();
				} else {
					flags = OPTIONAL;
				}

				expr = parseExpr(1, flags);
			}
			semiPos = expect(TokenKind.SEMI);
		} finally {
			if (enteredScope)
				action.leaveScope();
		}
		if (expr == null)
			return action.onCheckStmt(checkPos, semiPos);
		action.onCheckDecl(checkPos, indexing, expr, semiPos);
		return null;
	}

	/** Parse the fix or unfix statement. */
	private Stmt parseFixUnfixStmt() throws SAMPLException {
		assert (token == TokenKind.KW_fix || token == TokenKind.KW_unfix);
		// The optional indexing scope covers the target and the value. ':=' with a value is needed
		// only when the target is not followed directly by ';'.
		int fixPos = consumeAndGetPosition();
		Indexing indexing = null;
		Expr lhs, rhs = null;
		boolean enteredScope = false;
		int semiPos;
		try {
			if (token == TokenKind.LBRACE) {
				action.enterScope();
				enteredScope = true;
				indexing = parseIndexing();
			}
			lhs = parseExpr();
			if (token != TokenKind.SEMI) {
				expectAndConsume(TokenKind.COLON_EQUAL);
				rhs = parseExpr();
			}
			semiPos = expect(TokenKind.SEMI);
		} finally {
			if (enteredScope)
				action.leaveScope();
		}
		return action.onFixStmt(fixPos, indexing, lhs, rhs, semiPos);
	}

	/** Parse the let statement. */
	private Stmt parseLetStmt() throws SAMPLException {
		assert (token == TokenKind.KW_let);
		// let always requires ':=' and a value. The indexing scope, if any, covers both sides and
		// is closed before onLetStmt.
		int letPos = consumeAndGetPosition();
		Indexing indexing = null;
		Expr lhs, rhs;
		boolean enteredScope = false;
		int semiPos;
		try {
			if (token == TokenKind.LBRACE) {
				action.enterScope();
				enteredScope = true;
				indexing = parseIndexing();
			}
			lhs = parseExpr();
			expectAndConsume(TokenKind.COLON_EQUAL);
			rhs = parseExpr();
			semiPos = expect(TokenKind.SEMI);
		} finally {
			if (enteredScope)
				action.leaveScope();
		}
		return action.onLetStmt(letPos, indexing, lhs, rhs, semiPos);
	}

	/** Parse the if statement. */
	private Stmt parseIfStmt() throws SAMPLException {
		assert (token == TokenKind.KW_if);
		int ifPos = consumeAndGetPosition();
		// The then-branch goes through parseStmt(), which consumes its trailing ';', so an 'else'
		// can be recognized right after it.
		Expr condition = parseExpr();
		expectAndConsume(TokenKind.KW_then);
		Stmt thenStmt = parseStmt();
		Stmt elseStmt = null;
		if (token == TokenKind.KW_else) {
			consumeToken();
			elseStmt = parseStmt();
		}
		return action.onIfStmt(ifPos, condition, thenStmt, elseStmt);
	}

	/** Parse the for statement. */
	private Stmt parseForStmt(boolean topLevel) throws SAMPLException {
		assert (token == TokenKind.KW_for);
		// onLoopStart gets the loop name, or null, before the indexing scope opens. The body is
		// parsed without consuming its ';', which is left to the enclosing parser. In the finally
		// block the scope is left before onLoopEnd, the reverse of the opening order.
		int forPos = consumeAndGetPosition();
		Token name = token.isKeywordOrIdentifier() ?
				consumeAndGetToken() : null;
		if (token != TokenKind.LBRACE)
			throw error("Expected indexing");
		action.onLoopStart(name);
		try {
			action.enterScope();
			Indexing indexing = parseIndexing();
			Stmt body = parseStmt(false, false);
			return action.onForStmt(forPos, indexing, body);
		} finally {
			action.leaveScope();
			action.onLoopEnd();
		}
	}

	/** Parse a repeat statement. */
	private Stmt parseRepeatStmt() throws SAMPLException {
		assert (token == TokenKind.KW_repeat);
		int repeatPos = consumeAndGetPosition();
		Token name = null;
		// until and while are excluded so that they are read as conditions, not as the loop name.
		if (token.isKeywordOrIdentifier() &&
				token != TokenKind.KW_until && token != TokenKind.KW_while)
			name = consumeAndGetToken();
		action.onLoopStart(name);
		try {
			Condition precondition = null;
			// A leading until or while is a precondition; Condition's first argument is true for
			// until and false for while.
			switch (token) {
			case KW_until:
				consumeToken();
				precondition = new Condition(true, parseExpr());
				break;
			case KW_while:
				consumeToken();
				precondition = new Condition(false, parseExpr());
				break;
			}

			Stmt body = parseCompoundStmt();

			Condition postcondition = null;
			int semiPos = NOPOS;
			// A trailing until or while is a postcondition and needs a ';', which is left current.
			// Without one, semiPos stays NOPOS.
			switch (token) {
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
			return action.onRepeatStmt(repeatPos, precondition, body,
					postcondition, semiPos);
		} finally {
			action.onLoopEnd();
		}
	}

	private Stmt parseCompoundStmt() throws SAMPLException {
		// Statements are collected until '}'. Reaching EOF first ends in the 'Expected statement'
		// error from parseStmt, so the loop cannot run past the input.
		int lbracePos = expectAndConsume(TokenKind.LBRACE);
		ArrayList<Stmt> stmts = new ArrayList<Stmt>();
		while (token != TokenKind.RBRACE)
			stmts.add(parseStmt());
		int rbracePos = consumeAndGetPosition();
		return action.onCompoundStmt(lbracePos, stmts, rbracePos);
	}

	/** Parse a I/O statement (display, print, printf, read, read table). */
	private Stmt parseReadTableOrIOStmt() throws SAMPLException {
		assert (token == TokenKind.KW_display ||
				token == TokenKind.KW_expand || token == TokenKind.KW_print ||
				token == TokenKind.KW_printf || token == TokenKind.KW_read ||
				token == TokenKind.KW_xref);
		// A leading brace group is first tried as an indexing. If an operand follows, it becomes
		// an indexed expression that is just the first item, and its scope ends there. If ':'
		// follows, it is the statement's indexing, and its scope covers the rest of the statement.
		// Otherwise, such as for a set literal, it is kept as the first item.
		Token keyword = consumeAndGetToken();
		// 'read table' is a separate statement form handled by parseTableIOStmt.
		if (keyword.is(TokenKind.KW_read) && token == TokenKind.KW_table)
			return parseTableIOStmt(keyword);

		Expr indexing = null;
		Action.Redirection redirection = null;
		List<Expr> exprs = null;
		boolean hasColon = false;
		boolean enteredScope = false;
		int semiPos;
		try {
			if (token == TokenKind.LBRACE) {
				action.enterScope();
				enteredScope = true;
				indexing = parseIndexingOrSetLiteral();
				if (indexing instanceof Indexing) {
					Expr arg = parseExpr(13, OPTIONAL);
					if (arg == null) {
						if (token == TokenKind.COLON) {
							hasColon = true;
							consumeToken();
						}
					} else {
						indexing = action.onIndexedExpr((Indexing)indexing, arg);
						// The scope is closed here because the indexed expression is complete;
						// clearing enteredScope stops the finally block from closing it a second
						// time.
						enteredScope = false;
						action.leaveScope();
					}
				}
			}
			final int PREC = 5;
			// A brace item may be the left operand of a longer item, as in '{1,2} cross S'.
			if (indexing != null && !hasColon)
				indexing = parseRhsOfBinaryExpr(indexing, PREC, false);
			// After a brace item, a comma means at least one more item must follow. Otherwise the
			// item list is optional and may come back null.
			if (indexing != null && !hasColon && token == TokenKind.COMMA) {
				// Parsing a comma-delimited expression list after '{indexing}'
				consumeToken();
				// PREC 5 keeps '<' and '>' out of the items, since comparisons are 4, so they
				// remain available as redirection operators below.
				exprs = parseExprList(PREC, 0);
			} else
				exprs = parseExprList(PREC, OPTIONAL);
			Action.Redirection.Op op = null;
			switch (token) {
			case LESS:
				op = Action.Redirection.Op.LESS;
				break;
			case GREATER:
				op = Action.Redirection.Op.GREATER;
				break;
			case GREATER_GREATER:
				op =  Action.Redirection.Op.GREATER_GREATER;
				break;
			}
			if (op != null) {
				// The redirection records the operator's position. parseFilename then consumes the
				// operator and reads the filename.
				redirection = new Action.Redirection(lexer.getTokenPosition(), op);
				redirection.filename = parseFilename();
			}
			if (exprs == null) {
				exprs = new ArrayList<Expr>();
			}
			
			// A brace group that is not the statement's indexing moves to the front of the item
			// list, and the indexing argument becomes null.
			if (indexing != null && !hasColon) {
				exprs.add(0, indexing);
				indexing = null;
			}
			semiPos = expect(TokenKind.SEMI);
		} finally {
			if (enteredScope)
				action.leaveScope();
		}

		// The cast holds because indexing is now either null or, after ':', an Indexing.
		return action.onIOStmt(keyword, (Indexing)indexing,
				exprs, redirection, semiPos);
	}

	/** Parse write statement. */
	private Stmt parseWriteStmt() throws SAMPLException {
		assert (token == TokenKind.KW_write || token == TokenKind.KW_solution);
		// The token after the keyword is lexed in filename mode, so 'table' is recognized by its
		// text rather than its kind. Otherwise an optional string or parenthesized expression
		// names the file.
		Token keyword = lexer.createToken();
		token = lexer.lex(Lexer.Mode.FILENAME);

		if (keyword.is(TokenKind.KW_write) && isTokenEqualTo("table"))
			return parseTableIOStmt(keyword);

        Expr expr = null;
        if (token == TokenKind.STRING) {
            expr = action.onStringLiteral(consumeAndGetToken());
        } else if (token == TokenKind.LPAREN) {
            expr = parseExpr();
        }
        int semiPos = expect(TokenKind.SEMI);
        return action.onBasicStmt(keyword, expr, null, semiPos);
    }

    /** Parse read table or write table statement. */
	private Stmt parseTableIOStmt(Token keyword) throws SAMPLException {
		assert (keyword.is(TokenKind.KW_read) || keyword.is(TokenKind.KW_write));
		assert (token == TokenKind.KW_table || isTokenEqualTo("table"));
		// The 'table' token is consumed, and the table is read as a name or subscripted name with
		// the table-name reference kind.
		int tablePos = consumeAndGetPosition();
		Expr expr = parseRefOrSubscriptExpr(true);
        int semiPos = expect(TokenKind.SEMI);
        return action.onTableIOStmt(keyword, tablePos, expr, semiPos);
    }

	private Stmt parseIncludeStmt() throws SAMPLException {
		assert (token == TokenKind.KW_commands || token == TokenKind.KW_data ||
				token == TokenKind.KW_model
		);
		// Handles commands, data and model with an optional file. A bare 'data;' switches the
		// top-level loop into data parsing, and 'model;' or 'commands;' switches it back to model
		// parsing. With a file, no mode change happens here.
		Token keyword = lexer.createToken();
		token = lexer.lex(Lexer.Mode.FILENAME);
		if (token == TokenKind.SEMI) {
			parsingData = keyword.is(TokenKind.KW_data);
			// The ';' is left current, and its position serves as the statement end.
			return action.onBasicStmt(keyword, null, null,
					lexer.getTokenPosition());
		}
		Expr expr = null;
		if (token == TokenKind.STRING) {
			expr = action.onStringLiteral(lexer.createToken());
        } else {
            assert (token == TokenKind.LPAREN);
            // After '(', the expression is parsed and the ')' is only checked. That ')' is then
            // consumed below as the end token, as the string is in the other branch.
            consumeToken();
            expr = parseExpr();
            if (token != TokenKind.RPAREN)
                throw error("Expected ')'");
        }
        Token end = consumeAndGetToken();
        return action.onIncludeStmt(keyword, expr, end);
    }

    /**
     * Parse a statement.
     * @param topLevel Is {@code stmt} a top-level statement?
     * @param consumeSemi Should the current token be consumed if it is a semicolon?
     */
	private Stmt parseStmt(boolean topLevel, boolean consumeSemi)
			throws SAMPLException {
		// topLevel is passed to check and problem, which accept declarations only at top level,
		// and it also picks the error message. With consumeSemi, a ';' left current by the
		// statement is consumed. The top-level loop passes false and consumes it after
		// onTopLevelStmt.
		Stmt stmt;
		switch (token) {
		case KW_check:
			stmt = parseCheckDeclOrStmt(topLevel);
			break;
		case KW_display:
		case KW_expand:
		case KW_print:
		case KW_printf:
		case KW_read:
		case KW_xref:
			stmt = parseReadTableOrIOStmt();
			break;
		case KW_drop:
		case KW_restore:
		case KW_unfix:
			throw error("Drop, restore, fix and unfix are not implemented" +
					" in this version of SAMPL.");
		case KW_delete:
		case KW_load:
		case KW_purge:
			throw error("Delete, load and purge are not implemented in this version of SAMPL.");
		case KW_fix:
			stmt = parseFixUnfixStmt();
			break;
		case KW_for:
			stmt = parseForStmt(topLevel);
			break;
		case KW_if:
			stmt = parseIfStmt();
			break;
		case KW_let:
			stmt = parseLetStmt();
			break;
		case KW_solution:
		case KW_write:
			stmt = parseWriteStmt();
			break;
		case KW_problem:
			stmt = parseProblemDeclOrStmt(topLevel);
			break;
		case KW_repeat:
			stmt = parseRepeatStmt();
			break;
		case KW_shell:
		case KW_solve:
		case KW_reset:
			stmt = parseBasicStmt();
			break;
		case KW_option:
			stmt = parseOptionStmt();
			break;
		case KW_break:
		case KW_continue:
			stmt = parseJumpStmt();
			break;
		case LBRACE:
			stmt = parseCompoundStmt();
			break;
		case SEMI:
			// A lone ';' is consumed here whatever consumeSemi says, and it yields an empty
			// statement.
			return action.onEmptyStmt(consumeAndGetToken());
		default:
			throw error(topLevel ? "Expected declaration or statement" :
					"Expected statement");
		}
		if (consumeSemi && token == TokenKind.SEMI)
			consumeToken();
		return stmt;
	}

	/**
	 * Parse a nested statement, consuming a trailing semicolon.
	 */
	private Stmt parseStmt() throws SAMPLException {
		return parseStmt(false, true);
	}

	/*-----------------------------------------------------------------*
	 * Data (option data present)
	 *-----------------------------------------------------------------*/

	private void parseSetData() throws SAMPLException {
		assert (token == TokenKind.KW_set);
		// The name is checked in the mode it was lexed in, and from the name on, tokens are read
		// in data mode. An optional [obj, ...] subscript and an optional '=' or ':=' come before
		// the set members, which run up to ';'.
		int setPos = consumeAndGetPosition();
		expectKeywordOrIdentifier();
		Token name = consumeTokenInData();

		Action.Subscript sub = null;
		if (token == TokenKind.LBRACKET) {
			sub = new Action.Subscript();
			sub.lbracketPos = consumeTokenInData().getStartPosition();
			ArrayList<Token> items = new ArrayList<Token>();
			while (true) {
				if (token.isObject()) {
				    items.add(consumeTokenInData());
				} else {
					throw error("Expected object");
				}
				// Subscript items are objects separated by commas; the list is stored before ']'
				// is checked.
				if (token == TokenKind.COMMA) {
					consumeTokenInData();
				} else {
					sub.items = items;
				    if (token != TokenKind.RBRACKET) {
				    	throw error("Expected ']'");
				    }
				    sub.rbracketPos = consumeTokenInData().getStartPosition();
					break;
				}
			}
		}

		if (token == TokenKind.EQUAL || token == TokenKind.COLON_EQUAL )
		{
			consumeTokenInData();
		} 

		// onSetDataStart runs after the subscript and the optional assignment. The ';' is consumed
		// in default mode, and its position goes to onDataEnd, so the next top-level token is
		// lexed normally.
		action.onSetDataStart(setPos, name, sub);
		parseSetSpecList();
		assert (token == TokenKind.SEMI);
		action.onDataEnd(consumeAndGetPosition());
	}

	private void parseParameterData() throws SAMPLException {
		assert (token == TokenKind.KW_param || token == TokenKind.KW_var);
		// Three forms are handled. 'param default v : ...' and 'param : ...' list several names
		// with an optional leading set name. Otherwise a single name takes an optional default and
		// ':='. The keyword may be param or var.
		Token keyword = consumeAndGetToken();
        Token defaultValue = null;
        switch (token) {
            case KW_default:
				// The default value must be an object followed by ':', and control then falls
				// through into the list form.
				consumeTokenInData();
				if (token.isObject())
                    defaultValue = consumeTokenInData();
                else
                    throw error("Expected object");
                if (token != TokenKind.COLON)
                    throw error("Expected ':'");
                // fall through
            case COLON: {
                consumeToken();
                expectKeywordOrIdentifier();
                ArrayList<Token> names = new ArrayList<Token>();
				names.add(consumeAndGetToken());
                Token setName = null;
                // A second ':' means the first name was the set name, so it is moved out of names
                // before the remaining names are read. In both cases the list of names ends at '='
                // or ':='.
                switch (token)
                {
					case EQUAL:
					case COLON_EQUAL:
						break;
					case COLON:
						setName = names.remove(0);
                        consumeToken();
                        expectKeywordOrIdentifier();
                    default:
                    while (token.isKeywordOrIdentifier())
						names.add(consumeAndGetToken());
					if (token != TokenKind.EQUAL && token != TokenKind.COLON_EQUAL)
                        throw error("Expected ':='");
				}
			// The assignment token is consumed in data mode so that the values after it are lexed
			// as data.
			consumeTokenInData();
                action.onDataStart(keyword, defaultValue, setName, names);
                parseMultiValueList();
                break;
            }
            default: {
                // The single name is consumed in data mode. A following string whose text is
                // default introduces a default value, after which '=' or ':=' is optional.
                Token name = consumeTokenInData();
                switch (token) {
					case STRING:
						if (!isTokenEqualTo("default"))
							break;
						consumeTokenInData();
						if (token.isObject()) {
							defaultValue = consumeTokenInData();
						} else {
							throw error("Expected object");
						}
						if (token != TokenKind.EQUAL && token != TokenKind.COLON_EQUAL)
							break;
				case EQUAL:
				case COLON_EQUAL:
                    consumeTokenInData();
                    break;
                }
                action.onDataStart(keyword, name, defaultValue);
                parseParameterSpecList();
                break;
            }
        }

        assert (token == TokenKind.SEMI);
		action.onDataEnd(consumeAndGetPosition());
    }

	private void parseSetSpecList() throws SAMPLException {
		// Loops over set data pieces until ';': plain values, a template or transpose marker, or a
		// ':' table. Commas between pieces are optional. A template returns NOPOS, so no table
		// follows it here, while a tr marker returns its position and a table must follow.
		while (true) {
            switch (token) {
            case NUMBER:
            case STRING:
                parseValueList();
                break;
            case LPAREN:
            case KW_tr:
				int trPos = parseSetTemplate();
				if (trPos!=NOPOS)
					parseTable(trPos);
                break;
            case COLON:
				parseTable(0);
                break;
            case SEMI:
                return;
            default:
                throw error("Expected ';'");
            }
			if (token == TokenKind.COMMA)
				consumeTokenInData();
		}
	}

    private void parseParameterSpecList() throws SAMPLException {
		// Loops over parameter data pieces until ';'. '(tr)' or 'tr' passes its position to
		// parseTable as the transpose marker. A comma after a piece must be followed by more data,
		// otherwise 'Expected parameter data' is raised.
		boolean hasComma = false;
		while (true) {
            switch (token) {
            case NUMBER:
            case STRING:
                parseValueList();
                break;
            case LBRACKET:
                parseParameterTemplate();
                break;
            case LPAREN: {
                int trPos = consumeTokenInData().getStartPosition();
                if (!isTokenEqualTo("tr"))
                    throw error("Expected 'tr'");
                consumeTokenInData();
                if (token != TokenKind.RPAREN)
                    throw error("Expected ')'");
                consumeTokenInData();
                parseTable(trPos);
                break;
            }
            case KW_tr: {
                // As in the set data, trPos is the position of the '(tr)' token. It is never 0 ("no
                // transpose"), since 'param' and the name come before it.
                int trPos = lexer.getTokenPosition();
				consumeTokenInData();
                parseTable(trPos);
                break;
            }
            case COLON:
				parseTable(0);
                break;
            default:
				if (hasComma)
					throw error("Expected parameter data");
				else if (token != TokenKind.SEMI)
					throw error("Expected ';'");
                return;
            }
			hasComma = (token == TokenKind.COMMA);
			if (hasComma)
				consumeTokenInData();
        }
	}

	private void parseMultiValueList() throws SAMPLException {
		// Used for the multi-name form, which accepts only values and '[...]' templates until ';'.
		// Commas between values are handled inside parseValueList.
		while (true) {
            switch (token) {
            case NUMBER:
            case STRING:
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
		// Reads an optional ':', the header objects, a required ':=', then all following objects
		// as a single flat list passed to onRowList. colonPos stays NOPOS when the ':' is absent.
		int colonPos=NOPOS;
		if (token == TokenKind.COLON)
			colonPos=consumeTokenInData().getStartPosition();
		ArrayList<Token> objects = new ArrayList<Token>();
		while (token.isObject())
			objects.add(consumeTokenInData());
		action.onTableHeader(trPos, colonPos, objects);
		if (token != TokenKind.COLON_EQUAL)
            throw error("Expected ':='");
		int colonEqualPos = consumeTokenInData().getStartPosition();
        objects = new ArrayList<Token>();
		while (token.isObject())
            objects.add(consumeTokenInData());
        action.onRowList(colonEqualPos, objects);
    }

	private void parseValueList() throws SAMPLException {
		// Collects objects and '.' tokens until some other token, with optional commas between
		// them. The current token is always taken first.
		assert (token.isObject() || token == TokenKind.DOT);
		ArrayList<Token> objects = new ArrayList<Token>();

		while (true) {
			objects.add(consumeTokenInData());
			if (token == TokenKind.COMMA) {
				consumeTokenInData();
			}
			if (token.isObject() || token == TokenKind.DOT) {
				continue;
			}
			break;
        }

        action.onObjectList(objects);
    }

    private int parseSetTemplate() throws SAMPLException {
		// Returns the position of a transpose marker, either 'tr' or '(tr)', or NOPOS after a
		// '(...)' template. For a template, an optional ':=' is consumed before onSetTemplate.
		assert (token == TokenKind.LPAREN || token == TokenKind.KW_tr);
        if (token == TokenKind.KW_tr) {
            int tokenPosition=lexer.getTokenPosition();
			consumeTokenInData();
			return tokenPosition;
        } else {
            int lparenPos = consumeTokenInData().getStartPosition();
            if (isTokenEqualTo("tr")) {
                consumeTokenInData();
                if (token != TokenKind.RPAREN)
                    throw error("Expected ')'");
                consumeTokenInData();
                return lparenPos;
            }

			List<Token> items = parseTemplateItemList();
			if (token != TokenKind.RPAREN)
				throw error("Expected ')'");
                int rparenPos = consumeTokenInData().getStartPosition();
                if (token == TokenKind.COLON_EQUAL)
                    consumeTokenInData();
                action.onSetTemplate(lparenPos, items, rparenPos);
        }
		return NOPOS;
    }

    private void parseParameterTemplate() throws SAMPLException {
		assert (token == TokenKind.LBRACKET);
		// The items of a '[...]' template are numbers, strings, '*' and ':'. An optional ':='
		// after ']' is consumed before onParamTemplate.
		int lbracketPos = consumeTokenInData().getStartPosition();
		List<Token> items = parseTemplateItemList();
		if (token != TokenKind.RBRACKET)
            throw error("Expected ']'");
		int rbracketPos = consumeTokenInData().getStartPosition();
		if (token == TokenKind.COLON_EQUAL)
			consumeTokenInData();
		action.onParamTemplate(lbracketPos, items, rbracketPos);
    }

	private List<Token> parseTemplateItemList() throws SAMPLException {
		// With skipLists set, the items are still checked and consumed but not collected, and null
		// is returned.
		ArrayList<Token> items = skipLists ? null : new ArrayList<Token>();
		while (true) {
            switch (token) {
            case NUMBER:
            case STRING:
			case STAR:
			case COLON:
                if (!skipLists)
					items.add(lexer.createToken());
				consumeTokenInData();
                break;
            default:
                throw error("Expected template item");
            }
			if (token == TokenKind.COMMA) {
				consumeTokenInData();
            } else
                break;
        }
        return items;
    }

	/**
	 * Parser constructor.
	 * @param act            Action to be performed while parsing.
	 * @param identifiers    Identifier table.
	 * @param dh             Handler of diagnostic messages.
	 */
	public Parser(Action act, IdentifierTable identifiers, DiagnosticHandler dh) {
		// The parser builds and owns its lexer over the given identifier table. token stays null
		// until parse sets a source and reads the first token.
		lexer = new Lexer(identifiers);
		token = null;
		action = act;
		diagHandler = dh;
    }

    /**
     * Set the handler for notifying the client of tokens.
     * @param th The token handler.
     */
    public void setTokenHandler(TokenHandler th) {
        lexer.setTokenHandler(th);
    }

	/**
	 * After this call, template item lists are returned as null.
	 */
	public void setSkipLists() { skipLists = true; }

		/**
	 * Parse a source.
	 *
	 * @param source         The source to parse.
	 * @param isData         Is option data present? If <code>true</code>,
	 *                       parse AMPL data (param, var, set).
	 */
    public void parse(Source source, boolean isData) throws SAMPLException {
		// Reads the first token, then loops over top-level items until end, q, quit, 'exit;' or
		// EOF, each of which calls onSourceEnd. In model mode, declarations go straight to
		// parseDecl, and statements return a Stmt for onTopLevelStmt. In data mode, param, var and
		// set go to the data parsers. Any other token switches back to model mode without being
		// consumed, so it is handled again on the next pass.
		lexer.setSource(source);
		parsingData = isData;
		action.onSourceStart(source);
		// A lexer error on the first token is reported, and the loop then starts at the next
		// synchronizing token.
		consumeTokenWithRecovery(false);
		while (true) {
			try {
				Stmt stmt = null;
				if (!parsingData) {
					switch (token) {
					case KW_arc:
						parseDecl(consumeAndGetToken(), DeclKind.ARC);
						break;
					case KW_commands:
					case KW_data:
					case KW_model:
						stmt = parseIncludeStmt();
						break;
					case KW_minimize:
					case KW_maximize:
						parseDecl(consumeAndGetToken(), DeclKind.OBJECTIVE);
						break;
					case KW_subj:
					case KW_subject: {
						Token subject = consumeAndGetToken();
						expectAndConsume(TokenKind.KW_to);
						parseDecl(subject, DeclKind.CONSTRAINT);
						break;
					}
					case IDENTIFIER:
						// A leading identifier starts a constraint declaration without 'subject
						// to'. The token is copied rather than consumed, so parseDecl reads the
						// same identifier again as the name.
						parseDecl(lexer.createToken(), DeclKind.CONSTRAINT);
						break;
					case KW_set:
						parseDecl(consumeAndGetToken(), DeclKind.SET);
						break;
					case KW_param:
						parseDecl(consumeAndGetToken(), DeclKind.PARAMETER);
						break;
					case KW_var:
						parseDecl(consumeAndGetToken(), DeclKind.VARIABLE);
						break;
					case KW_table:
						parseTableDecl();
						break;
					case KW_node:
						parseDecl(consumeAndGetToken(), DeclKind.NODE);
						break;
					case KW_tree:
						parseDecl(consumeAndGetToken(), DeclKind.TREE);
						break;
					case KW_random:
						Token random = consumeAndGetToken();
						// 'random' must be followed by 'param', and the 'random' token is passed
						// on as the start token.
						expectAndConsume(TokenKind.KW_param);
						parseDecl(random, DeclKind.RANDOM);
						break;
					case KW_scenarioset:
						parseDecl(consumeAndGetToken(), DeclKind.SCENARIOSET);
						break;
					case KW_probability:
						Token probability = consumeAndGetToken();
						// 'param' after probability is optional.
						if (token == TokenKind.KW_param) consumeToken();
						parseDecl(probability, DeclKind.PROBABILITY);
						break;
					case KW_problem:
						stmt = parseProblemDeclOrStmt(true);
						break;
					case KW_end:
					case KW_q:
					case KW_quit:
						// end, q and quit stop the parse without consuming the keyword or reading
						// a ';'.
						action.onSourceEnd();
						return; // Stop parsing
					case KW_exit: {
						consumeToken();
						expect(TokenKind.SEMI);
						action.onSourceEnd();
						return; // Stop parsing
					}
					case EOF:
						action.onSourceEnd();
						return;
					case S_DOT_T_DOT:
						parseDecl(consumeAndGetToken(), DeclKind.CONSTRAINT);
						break;
					default:
						stmt = parseStmt(true, false);
					}
				} else {
					switch (token) {
					case SEMI:
						stmt = action.onEmptyStmt(consumeAndGetToken());
						break;
					case KW_commands:
					case KW_data:
					case KW_model:
						stmt = parseIncludeStmt();
						break;
					case KW_param:
					case KW_var:
						parseParameterData();
						break;
					case KW_set:
						parseSetData();
						break;
					default:
						parsingData = false;
						break;
					}
				}

				if (stmt != null) {
					action.onTopLevelStmt(stmt);
					// Statements leave their ';' current, so it is consumed here after the
					// statement has been handed to the Action.
					if (token == TokenKind.SEMI)
						consumeToken();
				}
			} catch (DiagnosticException e) {
				// Each diagnostic is reported, and parsing resumes at the next token that can
				// start an item. At EOF nothing is skipped, and the next pass reaches the EOF case
				// and returns.
				diagHandler.diagnostic(e);
				if (token != TokenKind.EOF)
					consumeTokenWithRecovery(true);
			}
		}
	}

	/**
	 * Parse a source file.
	 *
	 * @param filename       The filename of the file to parse.
	 * @param isData         Is option data present?
	 */
	public void parse(String filename, boolean isData) throws SAMPLException {
		// A file that cannot be opened is reported as a diagnostic with NOPOS, and nothing is
		// parsed; neither onSourceStart nor onSourceEnd is called then.
		Source source = null;
		try {
			source = Source.newFileSource(filename);
		} catch (IOException e) {
			diagHandler.diagnostic(error(NOPOS, e.getMessage()));
			return;
		}
		parse(source, isData);
	}
}
