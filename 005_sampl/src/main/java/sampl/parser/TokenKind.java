package sampl.parser;

/**
 * This enum specifies the kinds of tokens in the lexical syntax.
 */
@SuppressWarnings("javadoc")
public enum TokenKind {
    
    /** Unknown token kind. */
    UNKNOWN("<unknown>"),
    /** End of file. */
    EOF("<EOF>"),
    
    NUMBER("<number>"),
    STRING("<string>"),
    
    COMMENT("<comment>"),
    
    /* Punctuation: */ 
    
    //Arithmetic
    PLUS("+"),
    MINUS("-"),
    STAR("*"),
    SLASH("/"),
    CARET("^"),
    /**
     * A separate kind from STAR, so "**" is one token rather than two.
     */
    STAR_STAR("**"),
    
    //Logical
    TILDE("~"),
    EXCL("!"),
    EXCL_EQUAL("!="),
    LESS_GREATER("<>"),
    AMP("&"),
    AMP_AMP("&&"),
    PIPE("|"),
    PIPE_PIPE("||"),
    
    //Relational
    EQUAL("="),
    EQUAL_EQUAL("=="),
    COLON_EQUAL(":="),
    LESS("<"),
    LESS_EQUAL("<="),
    GREATER(">"),
    GREATER_EQUAL(">="),
    
    //Set/match
    LESS_LESS("<<"),
    GREATER_GREATER(">>"),
    
    //Non-operator
    LBRACKET("["),
    RBRACKET("]"),
    LPAREN("("),
    RPAREN(")"),
    LBRACE("{"),
    RBRACE("}"),
    DOT("."),  //member accessor
    DOT_DOT(".."), //range
    COMMA(","), //aggregate separator
    COLON(":"), //labelling
    SEMI(";"), //statement terminator in AMPL
    /**
     * Its text contains dots, so it must be matched as a whole, not as an identifier followed by
     * DOT.
     */
    S_DOT_T_DOT("s.t."), //constraint signifier
    
    IDENTIFIER("<identifier>"),
    // keywords; every kind from IDENTIFIER on counts as keyword or identifier
    KW_and,
    KW_arc,
    KW_binary,
    KW_break,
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
     * Uses the string constructor, so both flags stay false and the text stays "(tr)" rather than
     * being derived from the name.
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
    
    KW_xref,
    ;
    
    /**
     * Creates a token kind for a keyword whose text is the kind name without the "KW_" prefix.
     */
    TokenKind(boolean startOnly, boolean isSAMPLOnly) {
        // The enum's own toString is overridden to return text, so super.toString() supplies the
        // declared name, e.g. "KW_bundles", and substring(3) turns that into "bundles".
        final String name = super.toString();
        // The assert only fires when assertions are enabled. Without it, any name of at least
        // three characters would silently lose its first three.
        assert name.startsWith("KW_");
        this.text = name.substring(3);
        this.startOnly = startOnly;
        this.samplOnly = isSAMPLOnly;
    }

    /**
     * Creates a token kind for punctuation or a keyword as 
     * specified by its given string representation.
     */
    TokenKind(String text) {
        // Punctuation and literal kinds leave startOnly and samplOnly at their default of false.
        this.text = text;
    }
    
    /**
     * Creates a token kind for a keyword whose text is the kind name without the "KW_" prefix,
     * recognized anywhere and part of the main language.
     */
    TokenKind() {
        // Keywords declared with no arguments are neither start-only nor SAMPL-only.
        this(false, false);
    }
    
    @Override
    public final String toString() {
        return this.text;
    }
    
    /** Whether is a keyword or identifier (not e.g. some punctuation). */
    public final boolean isKeywordOrIdentifier() {
        // IDENTIFIER itself counts, since the comparison is inclusive.
        return this.ordinal() >= ID_START;
    }
    
    /** Whether this kind is an immediately accessible object (number or string). */
    public final boolean isObject() {
        // Only NUMBER and STRING qualify; IDENTIFIER and keywords do not.
        return this == NUMBER || this == STRING;
    }
    
    /**
     * Whether this is a keyword only recognized as such at the start of a command.
     */
    public final boolean isStartOnly() {
        return this.startOnly;
    }
    
    /**
     * Whether this is recognized as part of SAMPL additions to AMPL rather than the main language.
     */
    public final boolean isSAMPLOnly() {
        return this.samplOnly;
    }
    
    /** The string representation for the token; for keywords the kind name without "KW_". */
    private String text;
    
    private boolean startOnly, samplOnly;
    
    /**
     * Computed in a static initializer, which runs after every constant is built, so the
     * constructors must never read it. isKeywordOrIdentifier depends on declaration order: every
     * new keyword must be declared after IDENTIFIER, and every punctuation or literal kind before
     * it.
     */
    private static final int ID_START = IDENTIFIER.ordinal();
}
