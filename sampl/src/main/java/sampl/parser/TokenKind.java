package sampl.parser;

/**
 * Each TokenKind element represents a terminal symbol recognized by the
 * scanner: special tokens, operators, punctuation, identifiers and keywords.
 */
public enum TokenKind {

    // Special:
    UNKNOWN("<unknown>"),
    /**
     * Special kinds carry placeholder text in angle brackets, which cannot clash with source text.
     */
    EOF("<EOF>"),
    NUMBER("<number>"), // numeric literal
    STRING("<string>"),
    COMMENT("<comment>"),

    // Operators:
    PLUS("+"), MINUS("-"), STAR("*"), SLASH("/"), CARET("^"), STAR_STAR("**"),
    TILDE("~"), EXCL("!"), EXCL_EQUAL("!="), LESS_GREATER("<>"),
    AMP("&"), AMP_AMP("&&"), PIPE("|"), PIPE_PIPE("||"),
    EQUAL("="), EQUAL_EQUAL("=="), COLON_EQUAL(":="),
    LESS("<"), LESS_EQUAL("<="), GREATER(">"), GREATER_EQUAL(">="),
    LESS_LESS("<<"), GREATER_GREATER(">>"),

    // Punctuation:
    LBRACKET("["), RBRACKET("]"), LPAREN("("), RPAREN(")"),
    LBRACE("{"), RBRACE("}"), DOT("."), DOT_DOT(".."), COMMA(","),
    COLON(":"), SEMI(";"),
    S_DOT_T_DOT("s.t."),

    // Identifiers:
    IDENTIFIER("<identifier>"),

    // Keywords:
    KW_and,
    KW_arc,
    KW_binary,
    KW_break,
    /**
     * The first flag marks start-only keywords, the second SAMPL-only ones.
     */
    KW_bundles(false, true),
    KW_by,

    KW_card,
    KW_check,
    KW_circular,
    KW_close,
    KW_coeff,
    KW_commands,
    KW_complements,
    KW_continue,
    KW_cover,
    KW_cross,
    KW_data,
    KW_default,
    KW_diff,
    KW_dimen,
    KW_display,
    KW_dist,
    KW_div,
    KW_delete,
    KW_drop,

    KW_else,
    KW_end(true, false),
    KW_exists,
    KW_exit(true, false),
    KW_expand,
    KW_expectation(false, true),
    KW_fix,
    KW_for,
    KW_forall,
    KW_from,

    KW_IN,
    KW_INOUT,
    KW_if,
    KW_in,
    KW_include,
    KW_integer,
    KW_interval,
    KW_less,
    KW_let,
    KW_load,
    KW_logical,

    KW_max,
    KW_maximize,
    KW_min,
    KW_minimize,
    KW_mod,
    KW_model,
    KW_multibranch(false, true),
    KW_net_in,
    KW_net_out,
    KW_node,
    KW_not,
    KW_nway(false, true),

    KW_OUT,
    KW_obj,
    KW_objective,
    KW_option,
    KW_or,
    KW_ordered,

    KW_param,
    KW_print,
    KW_printf,
    KW_probability(false, true),
    KW_problem,
    KW_prod,
    KW_product,
    KW_purge,

    KW_q(true, false),
    KW_quit(true, false),

    KW_random(false, true),
    KW_read,
    KW_repeat,
    KW_reset,
    KW_restore,

    KW_scenarioset(false, true),
    KW_set,
    KW_setof,
    KW_shell,
    KW_solution,
    KW_solve,
    KW_stage(false, true),
    KW_subj,
    KW_subject,
    KW_suffix,
    KW_sum,
    KW_symbolic,
    KW_symdiff,

    KW_table,
    KW_then,
    KW_tlist,
    KW_to,
    KW_to_come,
    /**
     * Keyword whose text is "(tr)" rather than the constant name.
     */
    KW_tr("(tr)"),
    KW_tree(false, true),

    KW_twostage(false, true),
    KW_unfix,
    KW_union,
    KW_until,
    KW_var,
    KW_while,
    KW_within,
    KW_write,
    KW_xref;

    // Fields:

    private String text;
    /**
     * Set only by the keyword constructor; false for every other kind.
     */
    private boolean startOnly;

    /**
     * True if and only if the keyword exists only in SAMPL.
     */
    private boolean samplOnly;

    // Constants:

    /**
     * Static boundary constant used in TokenKind.isKeywordOrIdentifier.
     */
    private static final int ID_START = IDENTIFIER.ordinal();

    // Constructors:

    /**
     * Create a keyword token kind; its text is the constant name without
     * the "KW_" prefix.
     */
    TokenKind(boolean startOnly, boolean isSAMPLOnly) {
        String name = super.toString();
        assert name.startsWith("KW_");
        // E.g. KW_net_in gives the text "net_in".
        this.text = name.substring(3);
        this.startOnly = startOnly;
        samplOnly = isSAMPLOnly;
    }
    TokenKind() {this(false, false);}

    /**
     * Create token with kind-specific, non-default string text.
     */
    TokenKind(String text) {this.text = text;}

    // Methods:

    /**
     * Return the source text of the token kind, or a placeholder such as
     * "<EOF>", "<number>" or "<string>" for tokens without fixed text.
     */
    public final String toString() {return text;}

    /**
     * Return true if and only if a Token may possess an Identifier instance
     * as data for conveniently referencing the Token text.
     */
    public final boolean isKeywordOrIdentifier() {
        // True for IDENTIFIER and every keyword after it.
        if (ordinal() >= ID_START)
            return true;
        return false;
    }

    /**
     * Return true if and only if this is a number or string literal.
     */
    public final boolean isObject() {
        if (this == NUMBER || this == STRING)
            return true;
        return false;
    }

    /**
     * Return the start-only flag of the keyword.
     */
    public final boolean isStartOnly() {return startOnly;}

    /**
     * Return true if token is definable in SAMPL only.
     */
    public final boolean isSAMPLOnly() {return samplOnly;}

}
