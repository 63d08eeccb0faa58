/*
 * Type-checks a model as the parser reports it, building typed declaration, expression and
 * statement nodes and sending each diagnostic, with its position in the current source, to the
 * DiagnosticHandler. Finished declarations, top-level statements and data values go to the
 * ASTConsumer. A failed check yields the Expr.INVALID or Stmt.INVALID sentinel, which parent
 * handlers pass upward without reporting again. Shared state runs across calls: declSema and
 * references live from onDecl to onDeclEnd, the scope stack binds dummy indices until leaveScope,
 * and the loop stack lasts from onLoopStart to onLoopEnd. The data fields are set by
 * onSetDataStart or onDataStart, filled by header and template callbacks, used by onObjectList and
 * cleared by onDataEnd.
 */
package sampl.sema;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import sampl.DiagnosticException;
import sampl.DiagnosticHandler;
import sampl.SAMPLException;
import sampl.Source;
import sampl.Util;
import sampl.Tuple;
import sampl.ast.BasicStmt;
import sampl.ast.BinaryExpr;
import sampl.ast.CallExpr;
import sampl.ast.CheckDecl;
import sampl.ast.CheckStmt;
import sampl.ast.ColGroup;
import sampl.ast.CompoundStmt;
import sampl.ast.Condition;
import sampl.ast.ConditionalExpr;
import sampl.ast.ConstraintDecl;
import sampl.ast.Decl;
import sampl.ast.Direction;
import sampl.ast.DoubleInequalityExpr;
import sampl.ast.EmptyStmt;
import sampl.ast.Expr;
import sampl.ast.FixStmt;
import sampl.ast.ForStmt;
import sampl.ast.Function;
import sampl.ast.IfStmt;
import sampl.ast.IndexDef;
import sampl.ast.IndexedExpr;
import sampl.ast.Indexing;
import sampl.ast.IteratedExpr;
import sampl.ast.JumpStmt;
import sampl.ast.LetStmt;
import sampl.ast.LoopContext;
import sampl.ast.NetExpr;
import sampl.ast.Node;
import sampl.ast.NumericLiteral;
import sampl.ast.ObjectiveDecl;
import sampl.ast.Option;
import sampl.ast.OptionStmt;
import sampl.ast.OutputStmt;
import sampl.ast.ParameterDecl;
import sampl.ast.ParenExpr;
import sampl.ast.PiecewiseLinearExpr;
import sampl.ast.ProblemDecl;
import sampl.ast.RangeExpr;
import sampl.ast.ReadStmt;
import sampl.ast.Referable;
import sampl.ast.Reference;
import sampl.ast.RepeatStmt;
import sampl.ast.SetDecl;
import sampl.ast.SetLiteral;
import sampl.ast.Stmt;
import sampl.ast.StringLiteral;
import sampl.ast.SubscriptExpr;
import sampl.ast.Suffix;
import sampl.ast.SuffixExpr;
import sampl.ast.TableDecl;
import sampl.ast.TableIOStmt;
import sampl.ast.UnaryExpr;
import sampl.ast.VariableDecl;
import sampl.parser.Action;
import sampl.parser.DeclAction;
import sampl.parser.DeclKind;
import sampl.parser.Identifier;
import sampl.parser.IdentifierTable;
import sampl.parser.Parser;
import sampl.parser.Token;
import sampl.parser.TokenKind;
import sampl.types.MapType;
import sampl.types.SetType;
import sampl.types.TupleType;
import sampl.types.Type;
import sampl.types.Types;

public final class Sema implements Action {
  private DiagnosticHandler diagHandler;
  private ASTConsumer consumer;
  private Source source;  
  
  private IdentifierTable identifiers;
  private IncludeDirProvider includes;
  
  /**
   * Non-null only between onDecl and onDeclEnd. Several handlers test it to tell declaration text
   * from statement text: inside a declaration they record references and keep entity types,
   * outside it they turn scalar entity references into NUMERIC.
   */
  private DeclSema declSema;
  /**
   * Cleared at the start of every declaration and set only through enterRobustConstraintExpr.
   * While set, random parameters with a dist attribute may be referenced, and scenario indexing is
   * rejected.
   */
  private boolean isRobustConstraintExpr;
  
  /**
   * Table declarations are kept here and not bound in the identifier table, so table names are
   * resolved only through TABLE_NAME references and table subscripts.
   */
  private HashMap<String, TableDecl> tables;
  private HashMap<String, Suffix> suffixes;

  /**
   * Innermost loop last: onLoopStart appends, onLoopEnd removes the last entry, and jump
   * statements search from the end.
   */
  private List<LoopContext> loops = new ArrayList<LoopContext>();

  /**
   * Built-in declarations made by reset. The three singletons below record the first scenario set,
   * probability parameter and tree seen since the last reset, so a second one can be reported.
   */
  private Decl infinity;  
  private Decl initialProblem;
  private Decl scenarioset;
  private Decl probability;
  private Decl tree;

  /**
   * Each enterScope pushes a list of the identifiers bound as dummy indices inside that scope;
   * leaveScope unbinds them. scenarioScope is the scope that opened scenario indexing, used to
   * reject nested scenario indexing.
   */
  private Stack<List<Identifier>> scopes = new Stack<List<Identifier>>();
  private List<Identifier> scenarioScope;

  /**
   * Created on the first recorded reference inside a declaration and handed to that declaration by
   * onDeclEnd; null means nothing has been recorded.
   */
  private List<Decl> references;  // currently tracked references

  /**
   * Becomes false at the first data error; values are forwarded to the consumer only while it is
   * true.
   */
  private boolean validData;
  private ParameterDecl[] paramDecls;
  /**
   * One bit per data column: a set bit means that column's parameter holds numeric values, so a
   * non-number token there is an error.
   */
  private BitSet isDataNumeric = new BitSet();
  private Object defaultValue;
  /**
   * template holds one slot per key position; wildcards lists the slots filled from each row; key
   * is the current key and stays fixed between rows when a template has no wildcards.
   */
  private Object[] template;
  private int numWildcards;
  private int[] wildcards;
  private Object key;
  /**
   * True when the data defines set members, so each row's key is also reported through onKey.
   */
  private boolean handleKeys;
  private boolean transpose;
  private Object[] header;
  
  /**
   * The Suffix lookup map is keyed by each constant's toString. initialProblem is made once here
   * and only rebound by reset, so every reset statement reuses the same problem object.
   */
  public Sema(DiagnosticHandler diagHandler, ASTConsumer consumer,
      IdentifierTable identifiers, IncludeDirProvider includes) {
    this.diagHandler = diagHandler;
    this.consumer = consumer;
    this.identifiers = identifiers;
    this.includes = includes;
    tables = new HashMap<String, TableDecl>();
    
    // Initialize suffixes.
    suffixes = new HashMap<String, Suffix>();
    for (Suffix s : Suffix.values())
      suffixes.put(s.toString(), s);

    initialProblem = new ProblemDecl(-1, "Initial");
    initialProblem.setType(Types.PROBLEM);
    reset();
  }

  /**
   * Always reports; the message is built with String.format from the arguments.
   */
  void report(int pos, String message, Object... args) {
    diagHandler.diagnostic(new DiagnosticException(
        String.format(message, args), source, pos));
  }

  /**
   * Nothing is reported for a sentinel node, since an error was already reported where it was
   * made; this keeps one mistake from producing a chain of messages.
   */
  void report(Node node, String message, Object... args) {
    if (!isValid(node)) return;
    diagHandler.diagnostic(new DiagnosticException(
        String.format(message, args), source, node.getStart()));
  }

  /**
   * Constant arithmetic means NUMERIC or SYMBOLIC; isArithmetic below also admits VARIABLE and
   * EXPR.
   */
  static boolean isConstArithmetic(Expr e) {
    Type type = e.getType();
    return type == Types.NUMERIC || type == Types.SYMBOLIC;
  }

  static boolean isArithmetic(Expr e) {
    Type type = e.getType();
    return type == Types.NUMERIC || type == Types.SYMBOLIC ||
           type == Types.VARIABLE || type == Types.EXPR;
  }

  /**
   * The expect helpers report on failure and return the result. Callers join them with || and &&
   * to report just the first failure, or with &= to report every failing operand.
   */
  boolean expectConstArithmeticExpr(Expr e) {
    if (isConstArithmetic(e)) return true;
    report(e, "Expected constant arithmetic expression");
    return false;
  }

  final boolean expectArithmeticExpr(Expr e) {
    if (isArithmetic(e)) return true;
    report(e, "Expected arithmetic expression");
    return false;
  }

  private boolean expectArithmeticOrStringExpr(Expr e) {
    if (e.getType() == Types.STRING || isArithmetic(e))
      return true;
    report(e, "Expected arithmetic or string expression");
    return false;
  }

  private boolean expectArithmeticOrLogicalExpr(Expr side) {
    if (isArithmetic(side) || side.hasLogicalType())
      return true;
    report(side, "Expected arithmetic or logical expression");
    return false;
  }

  boolean expectSetExpr(Expr e) {
    if (e.getType() instanceof SetType)
      return true;
    report(e, "Expected set expression");
    return false;
  }

  /**
   * A null node passes both tests. isValidOrNull compares only against Expr.INVALID.
   */
  static boolean isValid(Node node) {
    return node != Expr.INVALID && node != Stmt.INVALID;
  }

  static boolean isValidOrNull(Node node) {
    return node != Expr.INVALID;
  }

  /**
   * references is non-null only while a declaration is open, so this can be true only during a
   * declaration that has referenced the scenario set.
   */
  boolean isScenariosetUsed() {
    return references != null && references.contains(scenarioset);
  }
 
  void enterRobustConstraintExpr() {
    isRobustConstraintExpr = true;
  }

  /**
   * Applied to scalar references outside declarations: a variable, objective or constraint is
   * typed NUMERIC there. onSuffixExpr, solve and expand restore the original type where the entity
   * itself is needed.
   */
  private Type convertReferenceType(Type type) {
    return type == Types.VARIABLE || type == Types.OBJECTIVE ||
           type == Types.CONSTRAINT ? Types.NUMERIC : type;
  }

  /**
   * Accepts constant values and logical results, including LOGICAL_EXPR from comparisons that
   * involve variables.
   */
  private boolean checkCondition(Expr condition) {
    Type conditionType = condition.getType();
    if (conditionType == Types.NUMERIC    || conditionType == Types.SYMBOLIC ||
        conditionType == Types.LOGICAL    || conditionType == Types.LOGICAL_EXPR)
      return true;
    report(condition, "Expected constant arithmetic or logical expression");
    return false;
  }

  /**
   * Anything but a ParameterDecl passes. A parameter with a dist attribute is allowed only while
   * isRobustConstraintExpr is set.
   */
  private boolean checkRandomParameter(Token name, Decl decl) {
    if (!(decl instanceof ParameterDecl)) return true;
    ParameterDecl paramDecl = (ParameterDecl)decl;
    if (paramDecl.hasDistAttr() && !isRobustConstraintExpr) {
      report(name.getStartPosition(), "Random parameter with dist attribute " +
             "is used outside of robust constraint");
      return false;
    }
    return true;
  }

  /**
   * The descriptor's length gives the expected count, for example "DD" expects two. Its characters
   * are not read here: every argument must be constant arithmetic. With "DD" and three arguments,
   * the error is reported at the third argument.
   */
  boolean checkArgs(List<Expr> args, int rparenPos, String descriptor) {
    int numArgs = descriptor.length(), actualNumArgs = args.size();
    if (actualNumArgs != numArgs) {
      if (actualNumArgs > numArgs)
        report(args.get(numArgs), "Too many arguments");
      else
        report(rparenPos, "Too few arguments");
      return false;
    }

    boolean isValid = true;
    for (int i = 0; i < actualNumArgs; ++i) {
      Expr arg = args.get(i);
      if (!isConstArithmetic(arg)) {
        report(arg, "Type mismatch");
        isValid = false;
      }
    }
    return isValid;
  }    

  /**
   * A map is judged by its value type, so an indexed entity can be printed whole, while an indexed
   * expression of strings with a tuple value is refused.
   */
  private boolean checkPrintArg(Expr arg) {
    Type type = arg.getType();
    if (type instanceof MapType)
      type = ((MapType)type).getValueType();

    if (type != Types.NUMERIC && type != Types.SYMBOLIC &&
        type != Types.STRING && type != Types.LOGICAL &&
        type != Types.VARIABLE && type != Types.OBJECTIVE &&
        type != Types.CONSTRAINT && !(type instanceof SetType)) {
      report(arg, "Invalid print argument");
      return false;
    }
    return true;
  }

  /**
   * Net expressions count as arithmetic, and SYMBOLIC counts as a string. The result is always
   * LOGICAL, even when variables take part, unlike the relational operators. The mismatch is
   * reported at the left side, and only when the right side is not already invalid.
   */
  private Expr handleEqualityExpr(
      BinaryExpr.Kind kind, Expr lhs, Expr rhs) {
    if (((isArithmetic(lhs) || lhs instanceof NetExpr) &&
         (isArithmetic(rhs) || rhs instanceof NetExpr)) ||
        (isString(lhs) && isString(rhs)) ||
        (lhs.getType() instanceof SetType && rhs.getType() instanceof SetType)
        )
      return new BinaryExpr(Types.LOGICAL, kind, lhs, rhs);
    if (isValid(rhs))
      report(lhs, "Type mismatch");
    return Expr.INVALID;
  }

  /**
   * Returns each side's contribution to the result type, or null after reporting.
   * handleRelationalExpr uses LOGICAL_EXPR if either side gives it: for x <= 5 with x a VARIABLE,
   * the left gives LOGICAL_EXPR, the right gives LOGICAL, and the result is LOGICAL_EXPR.
   */
  private Type checkRelationalSide(Expr side) {
    Type type = side.getType();
    if (type == Types.NUMERIC || type == Types.SYMBOLIC)
      return Types.LOGICAL;
    if (type == Types.VARIABLE || type == Types.EXPR)
      return Types.LOGICAL_EXPR;
    if (side instanceof NetExpr)
      return Types.LOGICAL;
    report(side, "Expected arithmetic expression");
    return null;
  }

  private Expr handleRelationalExpr(
      BinaryExpr.Kind kind, Expr lhs, Expr rhs) {
    Type lhsType = checkRelationalSide(lhs);
    Type rhsType = checkRelationalSide(rhs);
    if (lhsType == null || rhsType == null)
      return Expr.INVALID;
    if (rhsType == Types.LOGICAL_EXPR) lhsType = Types.LOGICAL_EXPR;
    return new BinaryExpr(lhsType, kind, lhs, rhs);
  }

  private Expr handleBinaryArithExpr(BinaryExpr.Kind kind, Expr lhs, Expr rhs) {
    /* Types                    Result
    **
    ** n        n               n
    ** n        s               n
    ** n        svar            n
    ** n        var             e
    ** n        e               e
    ** n        random          e
    ** s        var             e
    ** s        e               e
    ** s        random          e
    ** svar     var             e
    ** svar     e               e
    ** svar     random          e
    ** var      n               e
    ** var      s               e
    ** var      svar            e
    ** var      var             e
    ** var      e               e
    ** var      random          e
    ** e        n               e
    ** e        s               e
    ** e        svar            e
    ** e        var             e
    ** e        e               e
    ** e        random          e
    ** anything anything         error */

    Type type = null;
    // Trace: 2 * x with x a VARIABLE takes the first branch and gives EXPR; a SYMBOLIC value plus
    // 3 gives NUMERIC; RANDOM on either side with an arithmetic or RANDOM partner gives EXPR. A
    // STRING on either side leaves type null.
    Type lhsType = lhs.getType(), rhsType = rhs.getType();
    if (isConstArithmetic(lhs)) {
      if (isConstArithmetic(rhs)) type = Types.NUMERIC;
      else if (rhsType == Types.VARIABLE || rhsType == Types.EXPR)
        type = Types.EXPR;
      else if (rhsType == Types.RANDOM)
        type = Types.EXPR;
    } else if (lhsType == Types.VARIABLE ||
               lhsType == Types.EXPR ||
               lhsType == Types.RANDOM) {
      if (isArithmetic(rhs) || rhsType == Types.RANDOM)
        type = Types.EXPR;
    }

    // A null type means no row of the table matched.
    if (type == null) {
      if (isValid(rhs))
        report(lhs, "Type mismatch");
      return Expr.INVALID;
    }
    return new BinaryExpr(type, kind, lhs, rhs);
  }

  private Expr handleLogicalExpr(
      BinaryExpr.Kind kind, Expr lhs, Expr rhs) {
    if (!expectArithmeticOrLogicalExpr(lhs) ||
        !expectArithmeticOrLogicalExpr(rhs))
      return Expr.INVALID;
    // Types.LOGICAL is returned regardless of operand types.
    return new BinaryExpr(Types.LOGICAL, kind, lhs, rhs);
  }

  /**
   * Both operands must be sets of equal dimension, and the result takes the left operand's set
   * type; a union of a 1-dimensional and a 2-dimensional set is reported as a dimension mismatch.
   */
  private Expr handleSetExpr(BinaryExpr.Kind kind, Expr lhs, Expr rhs) {
    /* Types    Result
    **
    ** s s(n)   s(n)
    ** s s(s)   s(s)
    ** s a      error */

    if (!expectSetExpr(lhs) || !expectSetExpr(rhs))
      return Expr.INVALID;
    if (lhs.getDimension() != rhs.getDimension()) {
      if (isValid(rhs))
        report(lhs, "Dimension mismatch");
      return Expr.INVALID;
    }
    return new BinaryExpr(lhs.getType(), kind, lhs, rhs);
  }

  /**
   * Summing constants gives NUMERIC, and summing variables or expressions gives EXPR; any other
   * operand type, RANDOM included, is reported.
   */
  private Expr handleIteratedArithExpr(
      IteratedExpr.Kind kind, Token op, Indexing indexing, Expr arg) {
    Type type = arg.getType();
    if (isConstArithmetic(arg)) {
      type = Types.NUMERIC;
    } else {
      if (type != Types.EXPR && type != Types.VARIABLE) {
        report(arg, "Expected arithmetic expression");
        return Expr.INVALID;
      }
      type = Types.EXPR;
    }

    return new IteratedExpr(op.getStartPosition(), type, kind, indexing, arg);
  }

  private Expr handleIteratedLogicalExpr(
      IteratedExpr.Kind kind, Token op, Indexing indexing, Expr arg) {
    if (!expectArithmeticOrLogicalExpr(arg))
      return Expr.INVALID;
    return new IteratedExpr(op.getStartPosition(), Types.LOGICAL, kind,
                            indexing, arg);
  }

  /**
   * Only an IndexDef, the node onReference makes for a name not yet bound, becomes a dummy index.
   * It is typed, recorded in the innermost scope so leaveScope can unbind it, and bound to the
   * name. A scope must already be pushed.
   */
  private boolean handleIndexDef(Expr e, Type indexType) {
    if (!(e instanceof IndexDef)) return false;

    IndexDef index = (IndexDef)e;
    Identifier id = index.getIdentifier();
    index.setType(indexType);
    scopes.lastElement().add(id);
    id.setDecl(index);
    return true;
  }

  /**
   * For "i in S" returns S; any other expression is returned unchanged.
   */
  static Expr getIndexSetExpr(Expr expr) {
    if (!(expr instanceof BinaryExpr)) return expr;
    BinaryExpr binary = (BinaryExpr)expr;
    if (binary.getKind() != BinaryExpr.Kind.IN) return expr;
    return binary.getRHS();
  }

  /**
   * Scenario-based operators need exactly one indexing part, and that part's set must be the
   * scenario set, written either bare or as "s in S".
   */
  private boolean checkScenarioIndexing(Indexing indexing) {
    if (indexing.getNumParts() != 1) {
      report(indexing, "Expected scenario indexing only");
      return false;
    }

    Expr expr = getIndexSetExpr(indexing.getPart(0));
    SetDecl decl = (SetDecl)expr.getTarget();
    if (decl == null || !decl.isScenarioSet()) {
      report(indexing, "Expected scenario indexing");
      return false;
    }
    return true;
  }

  /**
   * NUMBER tokens become Double; other tokens keep their raw data, so keys may mix Doubles with
   * the token data of symbols.
   */
  private Object getData(Token token) {
    Object data = token.getData();
    if (token.is(TokenKind.NUMBER))
      data = Double.parseDouble((String)data);
    return data;
  }

  /**
   * Needs template and wildcards sized by initKeys, and checkTemplate has already matched items to
   * the key size. For items 2 * x, wildcards becomes [1], template[0] is 2.0 and template[2] is x;
   * template[1] is filled later from each row.
   */
  private void setTemplate(List<Token> items) {
    numWildcards = 0;
    for (int i = 0, n = items.size(); i < n; ++i) {
      Token item = items.get(i);
      if (item.is(TokenKind.STAR)) {
        wildcards[numWildcards++] = i;
      } else {
        template[i] = getData(item);
      }
    }
    
    // If there are no wild-cards then the key is constant.
    if (numWildcards == 0) {
      // The clone keeps a constant key apart from template, whose slots later rows overwrite.
      key = template.length == 1 ? template[0] : new Tuple(template.clone());
    } else {
      key = null;
    }
  }

  /**
   * Starts with every key position a wildcard: a key size of 2 gives wildcards [0, 1]. A size of 0
   * gives an empty template with no wildcards.
   */
  private void initKeys(int keySize) {
    numWildcards = keySize;
    template = new Object[keySize];
    wildcards = new int[keySize];
    for (int i = 0; i < numWildcards; ++i)
      wildcards[i] = i;
  }

  /**
   * Only numeric columns are checked, so a symbolic column also accepts numbers.
   */
  private void checkDataType(int index, Token token) {
    if (!token.is(TokenKind.NUMBER) && isDataNumeric.get(index)) {
      report(token.getStartPosition(), "Expected number");
      validData = false;
    }
  }

  /**
   * A "." cell takes the default value. With no default, the cell is skipped and no value is sent.
   */
  private void handleData(Object key, Token token, int index) {
    Object value;
    if (!token.getData().equals(".")) {
      checkDataType(index, token);
      value = getData(token);
    } else if (defaultValue == null) {
      return;
    } else
      value = defaultValue;

    if (validData)
      consumer.onData(key, value, index);
  }
  
  /**
   * The template must have exactly one item per key position; a template that does not fit also
   * invalidates the rest of the data statement.
   */
  private boolean checkTemplate(List<Token> items, int rparenPos) {
    int numItems = items.size();
    if (numItems == template.length) return true;
    validData = false;
    if (numItems > template.length)
      report(items.get(template.length).getStartPosition(),
          "Too many items");
    else
      report(rparenPos, "Too few items");
    return false;
  }

  /**
   * Position -1 marks a built-in. The name is bound in the identifier table, replacing any earlier
   * binding.
   */
  private ParameterDecl addParameter(String name, Type type) {
    ParameterDecl decl = new ParameterDecl(-1, name,
        ParameterDecl.Kind.DETERMINISTIC);
    decl.setType(type);
    identifiers.get(name).setDecl(decl);
    return decl;
  }

  Suffix findSuffix(String name) {
    return suffixes.get(name);
  }

  /**
   * Called by the constructor and by the reset statement after the identifier table is cleared, so
   * the built-in names are bound again at once.
   */
  private void reset() {
    // Initialize default problem.
    identifiers.get("Initial").setDecl(initialProblem);

    // Initialize predefined parameters.
    infinity = new ParameterDecl(-1, "Infinity",
        ParameterDecl.Kind.DETERMINISTIC);
    infinity.setType(Types.NUMERIC);
    identifiers.get("Infinity").setDecl(infinity);
    addParameter("solve_result",        Types.SYMBOLIC);
    addParameter("solve_result_num",    Types.NUMERIC);
    addParameter("solve_exitcode",      Types.NUMERIC);
    addParameter("_nvars",              Types.NUMERIC);
    addParameter("_nobjs",              Types.NUMERIC);
    addParameter("_ncons",              Types.NUMERIC);

    Decl decl;
    Indexing indexing;
    // A single 1-dimensional indexing object is shared by _varname, _var, _objname, _obj, _conname
    // and _con. The two handler parameters each get their own indexing over the type of _HANDLERS.
    decl = addParameter("_varname", MapType.get(1, Types.SYMBOLIC));
    indexing = new Indexing(-1, -1, SetType.get(1), null, null);
    decl.setIndexing(indexing);
    decl = new VariableDecl(-1, "_var", false);
    decl.setType(MapType.get(1, Types.VARIABLE));
    decl.setIndexing(indexing);
    identifiers.get("_var").setDecl(decl);
    decl = addParameter("_objname",     MapType.get(1, Types.SYMBOLIC));
    decl.setIndexing(indexing);
    decl = new ObjectiveDecl(-1, "_obj", false);
    decl.setType(MapType.get(1, Types.OBJECTIVE));
    decl.setIndexing(indexing);
    identifiers.get("_obj").setDecl(decl);
    decl = addParameter("_conname",     MapType.get(1, Types.SYMBOLIC));
    decl.setIndexing(indexing);
    decl = new ConstraintDecl(-1, "_con", false);
    decl.setType(MapType.get(1, Types.CONSTRAINT));
    decl.setIndexing(indexing);
    identifiers.get("_con").setDecl(decl);
    
    decl = new SetDecl(-1, "_HANDLERS", false);
    SetType type = SetType.get(1);
    decl.setType(type);
    identifiers.get("_HANDLERS").setDecl(decl);
    decl = addParameter("_handler_desc", MapType.get(1, Types.SYMBOLIC));
    decl.setIndexing(new Indexing(-1, -1, type, null, null));    
    decl = addParameter("_handler_lib", MapType.get(1, Types.SYMBOLIC));
    decl.setIndexing(new Indexing(-1, -1, type, null, null));
    addParameter("_default_handler_path", Types.SYMBOLIC);

    // Initialize built-in functions.
    for (Function f : Function.values())
      identifiers.get(f.toString()).setDecl(f);
    
    // Clearing these lets a model loaded after a reset declare its scenario set, probability
    // parameter and tree without redefinition reports.
    scenarioset = null;
    probability = null;
    tree = null;
  }

  @Override
  public void onSourceStart(Source s) {
    // Every diagnostic after this point names this source.
    this.source = s;
    consumer.onSourceSwitch(s);
  }

  @Override
  public void onSourceEnd() {
    // Do nothing.
  }

  /**
   * Makes the DeclSema for the declaration kind, which the parser feeds the rest of the
   * declaration. Scenario sets, probability parameters and trees are recorded, and a second one is
   * reported, yet it still replaces the stored one.
   */
  @Override
  public DeclAction onDecl(DeclKind kind, Token start,
      Token name, Token alias) {
    Identifier idInfo = name.getIdentifier();
    String id = idInfo.toString();
    int pos = start.getStartPosition();
    isRobustConstraintExpr = false;

    switch (kind) {
    case SET:
      declSema = new SetDeclSema(this, pos, id, false);
      break;
    case SCENARIOSET:
      declSema = new SetDeclSema(this, pos, id, true);
      if (scenarioset != null)
        report(pos, "Redefinition of scenario set");
      scenarioset = declSema.getDecl();
      break;
    case PARAMETER:
      declSema = new ParameterDeclSema(this, pos, id,
                   ParameterDecl.Kind.DETERMINISTIC);
      break;
    case RANDOM:
      declSema = new ParameterDeclSema(this, pos, id,
                 ParameterDecl.Kind.RANDOM);
      break;
    case PROBABILITY:
      declSema = new ParameterDeclSema(this, pos, id,
                 ParameterDecl.Kind.PROBABILITY);
      if (probability != null)
        report(pos, "Redefinition of probability parameter");
      probability = declSema.getDecl();
      break;
    case VARIABLE:
      declSema = new VariableDeclSema(this, pos, id, false);
      break;
    case ARC:
      declSema = new VariableDeclSema(this, pos, id, true);
      break;
    case OBJECTIVE:
      declSema = new ObjectiveDeclSema(this, pos, id,
          start.is(TokenKind.KW_maximize));
      break;
    case CONSTRAINT:
      declSema = new ConstraintDeclSema(this, pos, id, false);
      break;
    case NODE:
      declSema = new ConstraintDeclSema(this, pos, id, true);
      break;
    case PROBLEM:
      declSema = new ProblemDeclSema(this, pos, id);
      break;
    // Tables return early: they are registered only in the tables map and never bound to the
    // identifier, so a table can share a name with another entity.
    case TABLE: {
      declSema = new TableDeclSema(this, pos, id);
      TableDecl decl = (TableDecl)declSema.getDecl();
      TableDecl prevDecl = tables.putIfAbsent(id, decl);
      if (prevDecl != null)
        reportRedeclaration(decl, prevDecl);
      return declSema;
    }
    case TREE:
      declSema = new TreeDeclSema(this, pos, id);
      if (tree != null)
        report(pos, "Redefinition of scenario tree");
      tree = declSema.getDecl();
      break;
    default:
      break;
    }

    // On a clash with another Decl, the new one is marked invalid and the name keeps its old
    // binding. When the name is a dummy index, the declaration is using its own name inside its
    // indexing, as in p{p in S}. Any other kind of target, such as a built-in function, is
    // replaced by the new declaration.
    Decl decl = declSema.getDecl();
    Referable prevDecl = idInfo.getDecl();
    if (prevDecl != null) {
      if (prevDecl instanceof Decl) {
        reportRedeclaration(decl, prevDecl);
      } else if (prevDecl instanceof IndexDef) {
        report(name.getStartPosition(),
            "Name being declared can't be used in the " +
            "declaration indexing.");
      } else
        idInfo.setDecl(decl);
    } else {
      idInfo.setDecl(decl);
    }
    return declSema;
  }
    
  @Override
  public void onDeclEnd(int semiPos) {
    // A declaration with errors, or with no closing semicolon (NOPOS), still reaches the consumer,
    // but marked invalid.
    Decl decl = declSema.getDecl();
    if (declSema.hasErrors() || semiPos == Parser.NOPOS)
      decl.setInvalid();
    decl.setEnd(semiPos);
    // The collected references move to the declaration, and clearing both fields returns later
    // callbacks to statement context.
    if (references != null) {
      decl.setReferences(references);
      references = null;
    }
    consumer.onDecl(decl);
    declSema = null;
  }

  @Override
  public void onCheckDecl(int checkPos, Indexing indexing, Expr expr,
      int semiPos) {
    // Invalid indexing was reported when it was built, so the check is dropped silently;
    // checkCondition reports its own failure.
    if (!isValidOrNull(indexing) || !checkCondition(expr)) return;
    consumer.onDecl(new CheckDecl(checkPos, semiPos, indexing, expr));
  }

  private void reportRedeclaration(Decl decl, Referable prevDecl) {
    decl.setInvalid();
    report(decl.getStart(), "Redeclaration of '%s'", decl.getName());
  }

  Direction convertDirection(Token inout) {
    switch (inout.getKind()) {
    case KW_IN:
      return Direction.IN;
    case KW_INOUT:
      return Direction.INOUT;
    case KW_OUT:
      return Direction.OUT;
    default:
      return null;
    }
  }

  /**
   * The end position comes from the last token present: the in/out keyword, then the column name,
   * then the expression. The end is computed before unquoting, so it covers the quotes in the
   * model text.
   */
  @Override
  public ColGroup onColumn(
      Indexing indexing, Expr expr, Token colName, Token inout) {
    int start = expr.getStart(), end;
    String colNameStr = colName != null ? colName.getData().toString() : null;
    Direction dir = null;
    if (inout != null) {
      dir = convertDirection(inout);
      end = inout.getStartPosition() + inout.getIdentifier().length();
    } else if (colNameStr != null) {
      end = colName.getStartPosition() + colNameStr.length();
    } else {
      end = expr.getEnd();
    }
    // A quoted column name keeps its quotes in model text.
    if (colName != null && colName.is(TokenKind.STRING))
      colNameStr = Util.unquote(colNameStr);
    return new ColGroup(start, end, indexing, expr, colNameStr, dir);
  }

  /**
   * Handles the form index ~ column: the column is resolved as COLUMN_NAME, which gives an
   * unresolved reference for an unknown name rather than an error, and the index is bound in the
   * current scope as SYMBOLIC.
   */
  @Override
  public Expr onKeyColSpec(Token index, Token colName) {
    Expr ref = onReference(colName, ReferenceKind.COLUMN_NAME);
    if (index == null) return ref;
    assert index.isKeywordOrIdentifier();

    IndexDef indexDef = new IndexDef(index.getStartPosition(),
        index.getIdentifier());
    handleIndexDef(indexDef, Types.SYMBOLIC);
    return new BinaryExpr(Types.LOGICAL, BinaryExpr.Kind.TILDE, indexDef, ref);
  }

  @Override
  public Expr onNumericLiteral(Token number) {
    String str = (String)number.getData();
    // A d or D exponent is read as e: "1.5d3" becomes "1.5e3", which is 1500.0. The end position
    // is inclusive, computed from the raw text length.
    double value = Double.parseDouble(str.replaceAll("[dD]", "e"));
    int start = number.getStartPosition();
    return new NumericLiteral(start, start + str.length() - 1, value);
  }

  @Override
  public Expr onStringLiteral(Token string) {
    // Surrounding quotes are removed, with the escapes inside them, only when the first and the
    // last character are the same quote.
    String value = (String)string.getData();    
    if (value.length() >= 2) {
      char c = value.charAt(0);
      if ((c == '\'' || c == '"') && value.charAt(value.length() - 1) == c)
        value = Util.unquote(value);
    }
    int start = string.getStartPosition();
    return new StringLiteral(start, start + value.length() - 1, value);
  }

  /**
   * Adjacent string tokens are joined from their raw data without unquoting. The list must not be
   * empty; the span runs from the first token's start to the last token's end.
   */
  @Override
  public Expr onStringLiteral(List<Token> strings) {
    StringBuilder sb = new StringBuilder();
    int start = strings.get(0).getStartPosition();
    Token last = strings.get(strings.size() - 1);
    int end = last.getStartPosition() + ((String)last.getData()).length() - 1;
    for (Token str : strings)
      sb.append((String)str.getData());
    return new StringLiteral(start, end, sb.toString());
  }

  @Override
  public Expr onSetLiteral(int lbracePos, List<Expr> members, int rbracePos) {
    // The first member sets the dimension, and every other member must match it. An empty set
    // literal has dimension 0, which onLetStmt accepts for any set.
    int dimension = 0;
    if (!members.isEmpty()) {
      boolean isValid = true;
      Expr first = members.get(0);
      if (isValid(first))
        dimension = first.getType().getDimension();
      for (Expr member : members) {
        if (!isValid(member)) {
          isValid = false;
          continue;
        }
        int d = member.getType().getDimension();
        // A member of dimension other than 1 is taken to be a parenthesised tuple, whose items are
        // checked one by one. In {(1,2),(3)}, the first member fixes dimension 2, and (3), a plain
        // parenthesis, has dimension 1, so it is reported as "Too few items".
        if (d != 1) {
          for (Expr item : ((ParenExpr)member).getItems())
            isValid &= expectArithmeticOrStringExpr(item);
        } else
          isValid &= expectArithmeticOrStringExpr(member);
        if (d == dimension) continue;
        isValid = false;
        report(member, d < dimension ? "Too few items" : "Too many items");
      }
      if (!isValid) return Expr.INVALID;
    }
    return new SetLiteral(lbracePos, rbracePos,
                          SetType.get(dimension), members);
  }
  
  Referable find(String name) {
    return identifiers.get(name).getDecl();
  }

  /**
   * An unknown name becomes a new dummy index when the caller allows one (ALLOW_INDEX), an untyped
   * reference for column names, and otherwise an error. A declared entity whose type is not set
   * yet is reported as not defined.
   */
  @Override
  public Expr onReference(Token name, ReferenceKind kind) {
    assert name.isKeywordOrIdentifier();
    Identifier id = name.getIdentifier();
    Referable target = kind == ReferenceKind.TABLE_NAME ?
        tables.get(id.toString()) : id.getDecl();
    if (target == null) {
      if (kind == ReferenceKind.ALLOW_INDEX) {
        return new IndexDef(name.getStartPosition(), id);
      }
      if (kind == ReferenceKind.COLUMN_NAME) {
        return new Reference(name.getStartPosition(), null, id, null);
      }
      report(name.getStartPosition(), "'%s' is not declared", id);
      return Expr.INVALID;
    }
    Type type = target.getType();
    if (target instanceof Decl) {
      Decl decl = (Decl)target;
      if (!decl.isValid())
        return Expr.INVALID;
      if (type == null) {
        report(name.getStartPosition(), "'%s' is not defined", id);
        return Expr.INVALID;
      }
      if (!checkRandomParameter(name, decl))
        return Expr.INVALID;
      // Inside a declaration every referenced declaration except Infinity is recorded, duplicates
      // included. Outside a declaration, scalar entity references are converted by
      // convertReferenceType.
      if (declSema != null && decl != infinity) {
        if (references == null)
          references = new ArrayList<Decl>();
        references.add(decl);
      }
      if (declSema == null && decl.getIndexing() == null)
        type = convertReferenceType(type);
    } else if (target instanceof Function) {
      report(name.getStartPosition(), "Invalid use of function");
      return Expr.INVALID;
    }
    return new Reference(name.getStartPosition(), type, id, target);
  }

  @Override
  public Expr onSubscriptExpr(Token name, List<Expr> subscripts, int rbracketPos,
      boolean isTableName) {
    assert name.isKeywordOrIdentifier();
    Identifier id = name.getIdentifier();
    Referable named = isTableName ?
        tables.get(id.toString()) : id.getDecl();

    if (named != null && !(named instanceof Decl)) {
      report(name.getStartPosition(), "Invalid use of function");
      return Expr.INVALID;
    }
    
    Decl decl = (Decl)named;
    
    Type type = null;
    if (decl != null) {
      type = decl.getType();
      // An untyped entity met while a declaration is open has its type fixed through the current
      // DeclSema, so the subscript can be checked against a map type.
      if (type == null && declSema != null) {
        type = declSema.fixType();
      }
    }
    if (!(type instanceof MapType)) {
      if (type != null) {
        report(name.getStartPosition(),
            "'%s' can't have subscript", id);
      } else {
        report(name.getStartPosition(), "'%s' is not defined", id);
      }
      return Expr.INVALID;
    }
    
    if (!checkRandomParameter(name, decl))
      return Expr.INVALID;

    // Collected as in onReference, so the declaration depends on the subscripted entity too; a
    // declaration's own items (a recursive definition) are left out.
    if (declSema != null && decl != declSema.getDecl()) {
      if (references == null)
        references = new ArrayList<Decl>();
      references.add(decl);
    }
    
    // In declaration context, a subscript at the indexing's scenario position must be a SCENARIO
    // index and makes the element an EXPR. In statement context, the element type is converted as
    // for scalar references.
    boolean isValid = true;
    int scenarioSubIndex = -1;
    Type itemType = ((MapType)type).getValueType();
    if (declSema != null) {
      Indexing indexing = decl.getIndexing();
      if (indexing != null) {
        scenarioSubIndex = indexing.getScenarioSubIndex();
        // When the declaration's indexing has a scenario position, that subscript must be a
        // scenario index, and the element becomes an EXPR. A non-scenario subscript there is an
        // error. Too few subscripts may leave none at that position; the count check reports it.
        if (scenarioSubIndex != -1 && scenarioSubIndex < subscripts.size()) {
          Expr sub = subscripts.get(scenarioSubIndex);
          if (sub.getType() == Types.SCENARIO)
            itemType = Types.EXPR; 
          else {
            isValid = false;
            report(sub, "Invalid scenario subscript");
          }
        }
      }
    } else
      itemType = convertReferenceType(itemType);

    // A wrong subscript count is reported at the first extra subscript or at the closing bracket.
    // Checking continues, so bad subscript types are reported in the same pass.
    int numSubs = subscripts.size();
    int expectedNumSubs = type.getDimension();
    if (numSubs != expectedNumSubs) {
      if (numSubs > expectedNumSubs) {
        report(subscripts.get(expectedNumSubs), "Too many subscripts");
      } else {
        report(rbracketPos, "Too few subscripts");        
      }
      isValid = false;
    }
    // A SCENARIO subscript passes only at the scenario position; anywhere else it fails the
    // arithmetic-or-string test.
    for (int i = 0; i < numSubs; ++i) {
      Expr sub = subscripts.get(i);
      if (isArithmeticOrString(sub) ||
          sub.getType() == Types.SCENARIO && i == scenarioSubIndex) continue;
      isValid = false;
      report(sub, "Expected arithmetic or string expression");
    }
    if (!isValid) return Expr.INVALID;
    return new SubscriptExpr(name.getStartPosition(), rbracketPos, itemType,
        decl, subscripts);
  }

  @Override
  public Expr onSuffixExpr(Expr reference, Token suffix) {
    assert suffix.isKeywordOrIdentifier();
    if (!isValid(reference))
      return Expr.INVALID;

    String suffixName = suffix.getIdentifier().toString();
    // Suffix names are looked up in the map built by the constructor, and the Suffix itself
    // decides which entities it supports.
    Suffix decl = suffixes.get(suffixName);
    if (decl == null) {
      report(suffix.getStartPosition(), "Unknown suffix '%s'", suffixName);
      return Expr.INVALID;
    }

    Referable refDecl = reference.getTarget();
    if (!decl.supports(refDecl)) {
      report(suffix.getStartPosition(),
             "Suffix '%s' can't be used with '%s'",
              suffixName, refDecl.getName());
      return Expr.INVALID;
    }

    // Restore the original type of the reference.
    reference.setType(reference.getOriginalType());

    return new SuffixExpr(suffix.getStartPosition(), decl.getType(),
        reference, decl);
  }

  @Override
  public Expr onCallExpr(Token name, List<Expr> args, int rparenPos) {
    assert name.isKeywordOrIdentifier();
    Identifier id = name.getIdentifier();
    Referable decl = id.getDecl();
    if (!(decl instanceof Function)) {
      report(name.getStartPosition(), decl == null ?
          "'%s' is not declared" : "'%s' is not a function", id);
      return Expr.INVALID;
    }
    Function funcDecl = (Function)decl;
    boolean isValid = true;

    // Check arguments.
    String argTypes = funcDecl.getArgTypes();
    int numExpectedArgs = argTypes.length();
    int numArgs = args != null ? args.size() : 0;
    for (int i = 0; i < numArgs; ++i) {
      Expr arg = args.get(i);
      if (i >= numExpectedArgs) {
        report(arg, "Too many arguments");
        isValid = false;
        break;
      }
      char argType = argTypes.charAt(i);
      if (argType == 'D') {
        isValid &= expectArithmeticExpr(arg);
      } else {
        assert argType == 'S';
        isValid &= expectSetExpr(arg);
      }
    }
    if (numArgs < numExpectedArgs) {
      report(rparenPos, "Too few arguments");
      isValid = false;
    }
    
    if (!isValid) return Expr.INVALID;
    // Every valid call is typed NUMERIC, whatever the function.
    return new CallExpr(name.getStartPosition(), rparenPos,
                        Types.NUMERIC, funcDecl, args);
  }

  @Override
  public Expr onParenExpr(int lparenPos, List<Expr> items, int rparenPos) {
    Type type;
    // One item is a plain parenthesised expression and keeps its item's type; two or more items
    // form a tuple of that size.
    int numItems = items.size();
    if (numItems == 1) {
      Expr item = items.get(0);
      if (!isValid(item))
        return Expr.INVALID;
      type = item.getType();
    } else
      type = TupleType.get(numItems);
    return new ParenExpr(lparenPos, rparenPos, type, items);
  }

  @Override
  public Expr onUnaryExpr(Token op, Expr arg) {
    // Sign operators on a SYMBOLIC operand give NUMERIC, and on a VARIABLE they give EXPR.
    // Negation accepts arithmetic or logical operands.
    if (op.is(TokenKind.MINUS) || op.is(TokenKind.PLUS)) {
      /* Arguments    Result
      **
      ** n(n)         n(n)
      ** n(svar)      e(svar)
      ** n(var)       e(var)
      ** n(e)         e(e)
      ** n(a)         error     */

      Type type = arg.getType();
      if (type == Types.NUMERIC) {
        // No conversion.
      } else if (type == Types.SYMBOLIC) {
        type = Types.NUMERIC;
      } else if (type == Types.VARIABLE) {
        type = Types.EXPR;
      } else if (type == Types.EXPR) {
        // No conversion.
      } else {
        report(arg, "Expected arithmetic expression");
        return Expr.INVALID;
      }
      UnaryExpr.Kind kind = op.is(TokenKind.PLUS) ?
          UnaryExpr.Kind.PLUS : UnaryExpr.Kind.MINUS;
      return new UnaryExpr(op.getStartPosition(), type, kind, arg);
    } else {
      assert op.is(TokenKind.EXCL) || op.is(TokenKind.KW_not);

      if (!expectArithmeticOrLogicalExpr(arg))
        return Expr.INVALID;
      // Types.LOGICAL is returned regardless of operand types.
      return new UnaryExpr(op.getStartPosition(), Types.LOGICAL,
                           UnaryExpr.Kind.NOT, arg);
    }
  }

  @Override
  public Expr onBinaryExpr(Expr lhs, Token op, Expr rhs, boolean hasNot) {
    // PLUS leaves the switch and reaches the ADD handler after it; with assertions disabled, an
    // unknown operator takes the same path. = and == both mean EQ, and <> and != both mean NE.
    switch (op.getKind()) {
    case STAR:
      return handleBinaryArithExpr(BinaryExpr.Kind.MUL, lhs, rhs);
    case SLASH:
      return handleBinaryArithExpr(BinaryExpr.Kind.DIV, lhs, rhs);
    case PLUS:
      break;
    case MINUS:
      return handleBinaryArithExpr(BinaryExpr.Kind.SUB, lhs, rhs);
    case STAR_STAR:
    case CARET:       // A^B ::= A**B
      return handleBinaryArithExpr(BinaryExpr.Kind.EXP, lhs, rhs);

    case LESS:
      return handleRelationalExpr(BinaryExpr.Kind.LT, lhs, rhs);
    case LESS_EQUAL:
      return handleRelationalExpr(BinaryExpr.Kind.LE, lhs, rhs);
    case EQUAL:
    case EQUAL_EQUAL:
      return handleEqualityExpr(BinaryExpr.Kind.EQ, lhs, rhs);
    case GREATER_EQUAL:
      return handleRelationalExpr(BinaryExpr.Kind.GE, lhs, rhs);
    case GREATER:
      return handleRelationalExpr(BinaryExpr.Kind.GT, lhs, rhs);
    case LESS_GREATER:
    case EXCL_EQUAL:
      return handleEqualityExpr(BinaryExpr.Kind.NE, lhs, rhs);

    // Concatenation accepts arithmetic operands as well as strings, and always yields STRING.
    case AMP:
      if (!expectArithmeticOrStringExpr(lhs) ||
          !expectArithmeticOrStringExpr(rhs))
        return Expr.INVALID;
      return new BinaryExpr(Types.STRING, BinaryExpr.Kind.CONCAT, lhs, rhs);

    case AMP_AMP:   // '&&' abbreviates 'and'.
    case KW_and:
      return handleLogicalExpr(BinaryExpr.Kind.AND, lhs, rhs);

    case PIPE_PIPE: // '||' abbreviates 'or'.
    case KW_or:
      return handleLogicalExpr(BinaryExpr.Kind.OR, lhs, rhs);

    case KW_less:
      return handleBinaryArithExpr(BinaryExpr.Kind.LESS, lhs, rhs);

    case KW_union:
      return handleSetExpr(BinaryExpr.Kind.UNION, lhs, rhs);

    case KW_diff:
      return handleSetExpr(BinaryExpr.Kind.DIFF, lhs, rhs);

    case KW_symdiff:
      return handleSetExpr(BinaryExpr.Kind.SYMDIFF, lhs, rhs);

    case KW_cross:
      if (!expectSetExpr(lhs) || !expectSetExpr(rhs))
        return Expr.INVALID;
      // The dimensions add up: a 1-dimensional set crossed with a 2-dimensional set gives a
      // 3-dimensional set.
      Type type = SetType.get(lhs.getDimension() + rhs.getDimension());
      return new BinaryExpr(type, BinaryExpr.Kind.CROSS, lhs, rhs);
    
    // Membership in a 1-dimensional set needs a scalar left side; for a set of higher dimension
    // the left side must be a tuple of matching size, as in (a,b) in P for a 2-dimensional P. The
    // flag from "not in" selects NOTIN.
    case KW_in: {
      Type rhsType = rhs.getType();
      if (!(rhsType instanceof SetType)) {
        report(rhs, "Expected set expression");
        return Expr.INVALID;
      }
      int dimen = rhsType.getDimension();
      if (dimen == 1) {
        if (!expectArithmeticOrStringExpr(lhs))
          return Expr.INVALID;
      } else {
        if (!(lhs.getType() instanceof TupleType)) {
          report(lhs, "Expected tuple");
          return Expr.INVALID;
        }
        if (lhs.getDimension() != dimen) {
          report(lhs, "Dimension mismatch");
          return Expr.INVALID;
        }
      }
      BinaryExpr.Kind kind = hasNot ?
          BinaryExpr.Kind.NOTIN : BinaryExpr.Kind.IN;
      return new BinaryExpr(Types.LOGICAL, kind, lhs, rhs);
    }

    case KW_div:
      return handleBinaryArithExpr(BinaryExpr.Kind.IDIV, lhs, rhs);

    case KW_mod:
      return handleBinaryArithExpr(BinaryExpr.Kind.MOD, lhs, rhs);

    default:
      assert false : "Invalid binary operator.";
    }

    return handleBinaryArithExpr(BinaryExpr.Kind.ADD, lhs, rhs);
  }

  @Override
  public Expr onRangeExpr(Expr lhs, Expr rhs, Expr by) {
    // The bounds and the optional step must be constant arithmetic, and the range is always a
    // 1-dimensional set.
    if (!expectConstArithmeticExpr(lhs) || !expectConstArithmeticExpr(rhs) ||
       (by != null && !expectConstArithmeticExpr(by)))
      return Expr.INVALID;
    return new RangeExpr(SetType.get(1), lhs, rhs, by);
  }

  @Override
  public Expr onIteratedExpr(Token op, Indexing indexing, Expr arg) {
    Type type;
    IteratedExpr.Kind kind;

    // An invalid indexing was reported when built, so the expression fails without another
    // message.
    if (!isValid(indexing))
      return Expr.INVALID;

    switch (op.getKind()) {
    case KW_forall:
      return handleIteratedLogicalExpr(IteratedExpr.Kind.FORALL, op, indexing,
          arg);

    case KW_exists:
      return handleIteratedLogicalExpr(IteratedExpr.Kind.EXISTS, op, indexing,
                                       arg);

    case KW_max:
      return handleIteratedArithExpr(IteratedExpr.Kind.MAX, op, indexing, arg);

    case KW_min:
      return handleIteratedArithExpr(IteratedExpr.Kind.MIN, op, indexing, arg);

    case KW_prod:
    case KW_product:
      return handleIteratedArithExpr(IteratedExpr.Kind.PROD, op, indexing, arg);

    case KW_sum:
      return handleIteratedArithExpr(IteratedExpr.Kind.SUM, op, indexing, arg);

    case KW_union:
      if (!expectSetExpr(arg))
        return Expr.INVALID;
      type = arg.getType();
      kind = IteratedExpr.Kind.UNION;
      break;
    
    // setof accepts a scalar or a tuple and builds a set of that dimension: setof {i in I} (i,
    // i+1) gives a 2-dimensional set.
    case KW_setof:
      if (isArithmeticOrString(arg) || arg.getType() instanceof TupleType) {
        type = SetType.get(arg.getDimension());
        kind = IteratedExpr.Kind.SETOF;
        break;
      }
      report(arg, "Expected arithmetic or string expression or tuple");
      return Expr.INVALID;
      
    // probability needs scenario indexing with a ':' condition. A constant logical condition gives
    // NUMERIC; a condition of any other accepted type, such as LOGICAL_EXPR from variables, gives
    // EXPR.
    case KW_probability:
      if (!checkScenarioIndexing(indexing))
        return Expr.INVALID;
      Expr condition = indexing.getCondition();
      if (condition == null) {
        report(indexing.getEnd(), "Expected ':'");
        return Expr.INVALID;
      }
      type = condition.getType() == Types.LOGICAL ?
          Types.NUMERIC : Types.EXPR;
      kind = IteratedExpr.Kind.PROBABILITY;
      break;
    
    // expectation keeps its argument's type, so an expectation over a variable stays VARIABLE.
    case KW_expectation:
      if (!checkScenarioIndexing(indexing) || !expectArithmeticExpr(arg))
        return Expr.INVALID;
      type = arg.getType();
      kind = IteratedExpr.Kind.EXPECTATION;
      break;

    default:
      assert false : "Invalid binary operator.";
      return handleIteratedArithExpr(IteratedExpr.Kind.SUM, op, indexing, arg);
    }

    return new IteratedExpr(op.getStartPosition(), type,
        kind, indexing, arg);
  }

  @Override
  public Expr onIndexedExpr(Indexing indexing, Expr arg) {
    if (!isValid(indexing) || !isValid(arg)) return Expr.INVALID;
    // An indexed expression is typed as a map from the indexing's dimension to the argument's
    // type.
    Type type = MapType.get(indexing.getDimension(), arg.getType());
    return new IndexedExpr(type, indexing, arg);
  }

  @Override
  public boolean isIndex(Expr expr) {
    if (expr instanceof BinaryExpr &&
        ((BinaryExpr)expr).getKind() == BinaryExpr.Kind.IN) {
      return true;
    }
    return expr.getType() instanceof SetType;
  }

  /**
   * Takes either a bare set S or "i in S". A scenario set records the innermost scope as the
   * scenario scope, so leaving that scope ends it; a second scenario indexing inside it, or any
   * inside a robust constraint, is reported.
   */
  @Override
  public Expr onIndex(Expr expr) {
    Expr setExpr;
    BinaryExpr binExpr = null;
    if (expr.getType() instanceof SetType) {
      setExpr = expr;
    } else {
      if (!(expr instanceof BinaryExpr)) {
        report(expr, "Expected set expression");
        return Expr.INVALID;
      }
      binExpr = (BinaryExpr)expr;
      if (binExpr.getKind() != BinaryExpr.Kind.IN) {
        report(expr, "Expected set expression");
        return Expr.INVALID;
      }
      setExpr = binExpr.getRHS();
    }

    Referable decl = setExpr.getTarget();
    boolean isValid = true;
    boolean isScenarioSet = false;
    if (decl != null && (isScenarioSet = ((SetDecl)decl).isScenarioSet())) {
      if (isRobustConstraintExpr) {
        report(expr, "Scenario indexing can't be used in a robust constraint");
        isValid = false;
      } else if (scenarioScope != null) {
        report(expr, "Nested scenario indexing");
        isValid = false;
      } else
        scenarioScope = scopes.lastElement();
    }

    if (binExpr == null)
      return isValid ? expr : Expr.INVALID;

    // Dummy indices are SYMBOLIC, except over the scenario set in a declaration whose DeclSema
    // asks for scenario conversion, where they become SCENARIO.
    Type indexType = Types.SYMBOLIC;
    if (isScenarioSet && declSema != null && declSema.needsScenarioConversion())
      indexType = Types.SCENARIO;

    Expr lhs = binExpr.getLHS();
    Type type;
    int rhsDimen = setExpr.getDimension();
    // For a set of higher dimension the left side is a parenthesised list; only the items that are
    // new names are bound and counted, so in (i, 'a') in P only i is bound and the tuple type has
    // size 1. For a 1-dimensional set the left side must be a new name.
    if (rhsDimen != 1) {
      int numDummyIndices = 0;

      for (Expr item : ((ParenExpr)lhs).getItems())
        numDummyIndices += handleIndexDef(item, indexType) ? 1 : 0;
      type = TupleType.get(numDummyIndices);
    } else {
      if (!handleIndexDef(lhs, indexType)) {
        report(lhs, "Expected new index name");
        return Expr.INVALID;
      }
      type = lhs.getType();
    }
    expr.setType(type);

    return isValid ? expr : Expr.INVALID;
  }

  @Override
  public void enterScope() {
    scopes.push(new ArrayList<Identifier>());
  }

  @Override
  public void leaveScope() {
    // Unbinding sets each declaration to null; bindings the index replaced are not brought back.
    List<Identifier> scope = scopes.pop();
    for (Identifier id : scope)
      id.setDecl(null);
    if (scope == scenarioScope)
      scenarioScope = null;
  }

  /**
   * The dimensions of the parts add up: {i in I, (j,k) in P} gives 1 + 2 = 3. The condition after
   * ':' is optional but must pass checkCondition.
   */
  @Override
  public Indexing onIndexingExpr(int lbracePos, List<Expr> parts,
      Expr condition, int rbracePos) {
    // Validate parts.
    int dimension = 0;
    for (Expr part : parts) {
      if (!isValid(part))
        return Expr.INVALID;
      dimension += part.getDimension();
    }

    // Validate condition.
    if (condition != null && !checkCondition(condition))
      return Expr.INVALID;

    return new Indexing(lbracePos, rbracePos, SetType.get(dimension),
                        parts, condition);
  }

  @Override
  public Expr onConditionalExpr(int ifPos,
      Expr condition, Expr thenExpr, Expr elseExpr) {
    // Validate condition.
    if (!checkCondition(condition)) return Expr.INVALID;

    Type thenType = thenExpr.getType();
    // A missing else branch counts as NUMERIC. Mixed branches widen: if c then x else 0 with x a
    // VARIABLE gives EXPR, and if c then "a" else 1 gives SYMBOLIC. Set branches must have equal
    // dimensions; any other pair is a type mismatch reported at the if keyword.
    Type elseType = elseExpr != null ? elseExpr.getType() : Types.NUMERIC;

    Type type = null;
    if (thenType == elseType) {
      if (thenType == Types.NUMERIC ||
          thenType == Types.SYMBOLIC ||
          thenType == Types.STRING ||
          thenType == Types.VARIABLE ||
          thenType == Types.EXPR) {
        type = thenType;
      }
    } else if (thenType == Types.NUMERIC) {
      if (elseType == Types.STRING) {
        type = Types.SYMBOLIC;
      } else if (elseType == Types.VARIABLE) {
        type = Types.EXPR;
      } else if (elseType == Types.EXPR) {
        type = Types.EXPR;
      }
    } else if (elseType == Types.NUMERIC) {
      if (thenType == Types.STRING) {
        type = Types.SYMBOLIC;
      } else if (thenType == Types.VARIABLE) {
        type = Types.EXPR;
      } else if (thenType == Types.EXPR) {
        type = Types.EXPR;
      }
    } else if (thenType == Types.VARIABLE) {
      if (elseType == Types.EXPR) {
        type = Types.EXPR;
      }
    } else if (thenType instanceof SetType && elseType instanceof SetType) {
      if (((SetType)thenType).getDimension() !=
          ((SetType)elseType).getDimension()) {
        if (isValid(elseExpr))
          report(thenExpr, "Dimension mismatch");
        return Expr.INVALID;
      }
      type = thenType;
    }
    
    if (type == null) {
      report(ifPos, "Type mismatch");
      return Expr.INVALID;
    }

    return new ConditionalExpr(ifPos, type, condition, thenExpr, elseExpr);
  }

  @Override
  public Expr onDoubleInequalityExpr(Token op,
      Expr lhs, Expr mid, Expr rhs) {
    assert op.is(TokenKind.LESS_EQUAL) || op.is(TokenKind.GREATER_EQUAL);
    boolean lessEqual = op.is(TokenKind.LESS_EQUAL);
    // No type checks are made here, and the node is built with a null type.
    return new DoubleInequalityExpr(null, lessEqual, lhs, mid, rhs);
  }

  /**
   * True when a list holds a single indexed expression, which stands for all the breakpoints or
   * all the slopes.
   */
  private static boolean isIndexed(List<Expr> exprs) {
    return exprs.size() == 1 && exprs.get(0) instanceof IndexedExpr;
  }

  @Override
  public Expr onPiecewiseLinearExpr(int lessLessPos,
      List<Expr> breakpoints, List<Expr> slopes, int greaterGreaterPos,
      Expr expr) {
    boolean valid = true;
    boolean indexed = false;
    if (!isIndexed(breakpoints)) {
      for (Expr breakpoint : breakpoints)
        valid &= expectConstArithmeticExpr(breakpoint);      
    } else
      indexed = true;
    if (!isIndexed(slopes)) {
      for (Expr slope : slopes)
        valid &= expectConstArithmeticExpr(slope);      
    } else
      indexed = true;
    // With n listed breakpoints, n + 1 slopes are needed: <<1,3; -1,0,2>> passes. When either list
    // is an indexed expression, the counts are not known here and are not checked.
    if (!indexed) {
      int expectedNumSlopes = breakpoints.size() + 1;
      int numSlopes = slopes.size();
      if (numSlopes != expectedNumSlopes) {
        if (numSlopes > expectedNumSlopes) {
          report(slopes.get(expectedNumSlopes), "Too many slopes");
        } else {
          report(greaterGreaterPos, "Too few slopes");
        }
        valid = false;
      }
    }

    Type type;
    // The argument must be a variable, giving EXPR, or constant arithmetic, giving NUMERIC; an
    // EXPR argument is rejected.
    if (expr.getType() == Types.VARIABLE) {
      type = Types.EXPR;
    } else {
      if (!isConstArithmetic(expr)) {
        report(expr, "Expected constant arithmetic expression or variable");
        return Expr.INVALID;
      }
      type = Types.NUMERIC;
    }

    if (!valid)
      return Expr.INVALID;
    return new PiecewiseLinearExpr(lessLessPos, greaterGreaterPos, type,
                                   breakpoints, slopes, expr);
  }

  @Override
  public Expr onNetExpr(Token keyword, Token op, Expr expr) {
    NetExpr.Kind kind;
    switch (keyword.getKind()) {
    // The default case asserts and then falls through to NET_IN.
    default:
      assert false : "Invalid net expression.";
      /* Fall through. */
    case KW_net_in:
      kind = NetExpr.Kind.NET_IN;
      break;
    case KW_net_out:
      kind = NetExpr.Kind.NET_OUT;
      break;
    case KW_to_come:
      kind = NetExpr.Kind.TO_COME;
      break;
    }
    return new NetExpr(keyword.getStartPosition(), kind, expr);
  }

  @Override
  public void onTopLevelStmt(Stmt stmt) throws SAMPLException {
    // Invalid statements were reported when they were built, so they are dropped without a
    // message.
    if (isValid(stmt))
      consumer.onTopLevelStmt(stmt);
  }
  
  @Override
  public Stmt onEmptyStmt(Token semi) {
    return new EmptyStmt(semi.getStartPosition());
  }

  @Override
  public Stmt onJumpStmt(Token keyword, Token loopName, int semiPos) {
    boolean isContinue = keyword.is(TokenKind.KW_continue);

    if (loops.isEmpty()) {
      report(keyword.getStartPosition(),
             "'%s' is outside of a loop", keyword.getData());
      return Stmt.INVALID;
    }

    // Find the loop the statement jumps into.
    LoopContext loop = null;
    int lastIndex = loops.size() - 1;
    if (loopName != null) {
      assert loopName.isKeywordOrIdentifier();
      Identifier name = loopName.getIdentifier();
      for (int i = lastIndex; i >= 0; --i) {
        LoopContext li = loops.get(i);
        if (li.getName() == name) {
          loop = li;
          break;
        }
      }
      if (loop == null) {
        report(loopName.getStartPosition(),
               "'%s' is not a loop name", name);
        return Stmt.INVALID;
      }
    } else
      loop = loops.get(lastIndex);

    return new JumpStmt(keyword.getStartPosition(), semiPos, isContinue, loop);
  }

  @Override
  public Stmt onBasicStmt(Token keyword, Expr expr, Expr filename, int semiPos) {
    BasicStmt.Kind kind;
    switch (keyword.getKind()) {
    case KW_data:
      assert filename == null && expr == null;
      kind = BasicStmt.Kind.DATA;
      break;
    case KW_reset:
      assert filename == null;
      if (expr != null) {
        report(expr, "Expected ';'");
        return Stmt.INVALID;
      }
      // The reset takes effect while the statement is analysed: the identifier table is cleared
      // and the built-ins bound again, so later text no longer sees earlier declarations.
      kind = BasicStmt.Kind.RESET;
      identifiers.reset();
      reset();
      break;
    case KW_shell:
      assert filename == null;
      kind = BasicStmt.Kind.SHELL;
      if (expr != null && !expectArithmeticOrStringExpr(expr))
        return Stmt.INVALID;
      break;
    case KW_solution:
      assert filename == null;
      if (expr == null) {
        report(semiPos, "Expected arithmetic or string expression");
        return Stmt.INVALID;
      }
      if (!expectArithmeticOrStringExpr(expr))
        return Stmt.INVALID;
      kind = BasicStmt.Kind.SOLUTION;
      break;
    case KW_solve:
      // solve accepts a problem, or a reference to an objective; the objective's type is set back
      // to OBJECTIVE, undoing the NUMERIC conversion of scalar references.
      if (expr != null && expr.getType() != Types.PROBLEM) {
        if (!(expr.getTarget() instanceof ObjectiveDecl)) {
          report(expr, "Expected objective or problem");
          return Stmt.INVALID;
        }
        expr.setType(Types.OBJECTIVE); 
      }
      kind = BasicStmt.Kind.SOLVE;
      break;
    case KW_write:
      assert filename == null;
      kind = BasicStmt.Kind.WRITE;
      if (expr != null && !expectArithmeticOrStringExpr(expr))
        return Stmt.INVALID;
      break;
    default:
      return Stmt.INVALID;
    }

    return new BasicStmt(keyword.getStartPosition(), semiPos,
                         kind, expr, filename);
  }

  @Override
  public Stmt onIncludeStmt(Token keyword, Expr expr, Token end)
      throws SAMPLException {
    if (!(expr instanceof StringLiteral)) {
      report(expr, "Expected string");
      return Stmt.INVALID;
    }
    if (includes == null)
      return Stmt.INVALID;

    String filename = ((StringLiteral)expr).getValue();
    Source included = null;
    try {
      // The include list is newline-separated, and the first directory holding the file wins. An
      // IOException only leads to the "File not found" report.
      for (String dir : includes.getIncludes().split("\n")) {
        String path = dir + File.separatorChar + filename;
        if (new File(path).exists()) {
          included = Source.newFileSource(path);
          break;
        }
      }
    } catch (IOException e) {
      // Ignore.
    }
    if (included == null) {
      report(expr, "File not found");
      return Stmt.INVALID;
    }
    
    // Switch to the included file.
    Source savedSource = source;
    source = included;
    Parser parser = new Parser(this, identifiers, diagHandler);
    try {
      parser.parse(included, keyword.is(TokenKind.KW_data));
    } finally {
      source = savedSource;
      consumer.onSourceSwitch(source);
    }
    
    // Always invalid, so nothing more is passed upward; the included content has already been
    // delivered.
    return Stmt.INVALID;
  }

  /**
   * A null option name marks the option as invalid, and onOptionStmt then drops the whole
   * statement. An optional qualifier must name a problem.
   */
  @Override
  public Option onOption(Token name, Token option, Expr value) {
    assert option.isKeywordOrIdentifier();
    Identifier optionName = option.getIdentifier();
    int startPos;
    Referable decl = null;
    if (name != null) {
      startPos = name.getStartPosition();
      Identifier id = name.getIdentifier();
      decl = id.getDecl();
      if (decl == null) {
        report(name.getStartPosition(), "'%s' is not declared", id);
        optionName = null;
      } else if (!(decl instanceof ProblemDecl)) {
        report(name.getStartPosition(), "'%s' is not a problem name", id);
        decl = null;
        optionName = null;
      }
    } else
      startPos = option.getStartPosition();
    int endPos;
    if (value != null) {
      endPos = value.getEnd();
      if (!expectArithmeticOrStringExpr(value))
        optionName = null;
    } else
      endPos = option.getStartPosition();
    return new Option(startPos, endPos, (Decl)decl, optionName, value);
  }

  @Override
  public Stmt onOptionStmt(int optionPos, List<Option> options, int semiPos) {
    for (Option opt : options) {
      if (opt.getName() == null)
        return Stmt.INVALID;
    }
    return new OptionStmt(optionPos, semiPos, options);
  }

  @Override
  public Stmt onCheckStmt(int checkPos, int semiPos) {
    return new CheckStmt(checkPos, semiPos);
  }
  
  private static boolean isString(Expr e) {
    Type t = e.getType();
    return t == Types.STRING || t == Types.SYMBOLIC;
  }

  private static boolean isArithmeticOrString(Expr e) {
    return isArithmetic(e) || e.getType() == Types.STRING;
  }

  @Override
  public Stmt onLetStmt(int letPos, Indexing indexing,
      Expr lhs, Expr rhs, int semiPos) {
    Referable decl = lhs.getTarget();
    if (decl == null) {
      report(lhs, "Expected a reference");
      return Stmt.INVALID;
    } else if (!lhs.isAssignable()) {
      report(lhs, "Expression is not assignable");
      return Stmt.INVALID;
    }
    // Matching types pass. NUMERIC takes a SYMBOLIC value, and SYMBOLIC takes NUMERIC or STRING.
    // For sets of different types, only a 0-dimensional right side such as {} passes, so let S :=
    // {} works for any set S.
    Type lhsType = lhs.getType(), rhsType = rhs.getType();
    if (!lhsType.equals(rhsType) || !isValid(lhs)) {
      if (!(lhsType == Types.NUMERIC && rhsType == Types.SYMBOLIC) &&
          !(lhsType == Types.SYMBOLIC && 
             (rhsType == Types.NUMERIC || rhsType == Types.STRING))) {
        if (lhsType instanceof SetType && rhsType instanceof SetType) {
          if (((SetType)rhsType).getDimension() != 0) {
            report(lhs, "Dimension mismatch");
            return Stmt.INVALID;
          }
        } else {
          if (isValid(rhs))
            report(lhs, "Type mismatch");
          return Stmt.INVALID;
        }
      }
    }
    if (!isValid(indexing)) return Stmt.INVALID;
    return new LetStmt(letPos, semiPos, indexing, lhs, rhs);
  }

  @Override
  public Stmt onFixStmt(int fixPos, Indexing indexing,
      Expr lhs, Expr rhs, int semiPos) {
    Referable decl = lhs.getTarget();
    // Check LHS is a variable reference
    if (decl == null) {
      report(lhs, "Expected a reference");
      return Stmt.INVALID;
    }
    // The target is accepted only when its class name is "VariableMap". An optional value must be
    // NUMERIC; SYMBOLIC values are refused.
    if (!lhs.getTarget().getClassName().equals("VariableMap")) {
      report(lhs, "Expected a variable");
      return Stmt.INVALID;
    }
    // Check RHS is numeric.
    if (rhs != null) {
      Type rhsType = rhs.getType();
      if (rhsType != Types.NUMERIC) {
        report(rhs, "Numeric expression expected");
        return Stmt.INVALID;
      }
    }
   if (!isValid(indexing)) return Stmt.INVALID;
    return new FixStmt(fixPos, semiPos, indexing, lhs, rhs);
  }


  @Override
  public Stmt onIfStmt(int ifPos, Expr condition,
      Stmt thenStmt, Stmt elseStmt) {
    // The else branch may be null, but the then branch must be valid.
    if (!checkCondition(condition) ||
        !isValid(thenStmt) ||
        !isValidOrNull(elseStmt))
      return Stmt.INVALID;
    return new IfStmt(ifPos, condition, thenStmt, elseStmt);
  }

  /**
   * The context is pushed before the body is parsed, so jumps inside the body can find it.
   * onForStmt and onRepeatStmt take the top context, so they must run before onLoopEnd.
   */
  @Override
  public void onLoopStart(Token name) {
    Identifier id = null;
    if (name != null) {
      assert name.isKeywordOrIdentifier();
      id = name.getIdentifier();
    }
    loops.add(new LoopContext(id));
  }

  @Override
  public void onLoopEnd() {
    loops.remove(loops.size() - 1);
  }

  @Override
  public Stmt onForStmt(int pos, Indexing indexing, Stmt body) {
    if (!isValid(indexing) || !isValid(body))
      return Stmt.INVALID;
    return new ForStmt(pos, loops.get(loops.size() - 1), indexing, body);
  }

  @Override
  public Stmt onRepeatStmt(int repeatPos,
      Condition pre, Stmt body, Condition post, int semiPos) {
    boolean valid = isValid(body);
    if (pre != null && !checkCondition(pre.expr))
      valid = false;
    if (post != null && !checkCondition(post.expr))
      valid = false;
    if (!valid)
      return Stmt.INVALID;
    // When the semicolon is missing, the statement ends at the post-condition if there is one, and
    // otherwise at the body.
    int end = semiPos;
    if (end == Parser.NOPOS) end = post != null ? post.expr.getEnd() : body.getEnd();
    return new RepeatStmt(repeatPos, end,
        loops.get(loops.size() - 1), pre, post, body);
  }

  @Override
  public Stmt onCompoundStmt(int lbracePos, List<Stmt> stmts, int rbracePos) {
    // The first invalid statement, which is a sentinel, is returned in place of the compound
    // statement.
    for (Stmt stmt : stmts) {
      if (!isValid(stmt))
        return stmt;
    }
    return new CompoundStmt(lbracePos, rbracePos, stmts);
  }

  @Override
  public Stmt onIOStmt(Token keyword, Indexing indexing, List<Expr> args,
      Redirection r, int semiPos) {
    boolean valid = isValidOrNull(indexing);
    // read needs at least one assignable argument and allows only '<' input redirection.
    if (keyword.is(TokenKind.KW_read)) {
      if (args.isEmpty()) {
        report(semiPos, "Expected expression");
        valid = false;
      }

      for (Expr arg : args) {
        if (!arg.isAssignable()) {
          report(arg, "Invalid read argument");
          valid = false;
        }
      }
      Expr filename = null;
      if (r != null) {
        if (r.op != Redirection.Op.LESS) {
          report(r.opPos, "Expected '<'");
          valid = false;
        } else
          filename = r.filename;
      }
      return valid ? new ReadStmt(
          keyword.getStartPosition(), semiPos, indexing, args, filename)
          : Stmt.INVALID;
    }

    OutputStmt.Kind kind;
    switch (keyword.getKind()) {
    default:
      assert false : "Invalid IO statement.";
      /* Fall through. */
    case KW_display:
      kind = OutputStmt.Kind.DISPLAY;
      // display and print check each argument with checkPrintArg, and every failing argument is
      // reported.
      for (Expr arg : args)
        valid &= checkPrintArg(arg);
      break;
    case KW_expand:
      kind = OutputStmt.Kind.EXPAND;        
      for (Expr arg : args) {
        if (!isValid(arg)) {
          valid = false;
          continue;
        }
        // expand restores each argument's original type, undoing the scalar conversion, and
        // requires a variable, objective or constraint, indexed or not.
        Type type = arg.getOriginalType();
        arg.setType(type);
        if (type instanceof MapType)
          type = ((MapType)type).getValueType();
        if (type != Types.VARIABLE && type != Types.OBJECTIVE &&
            type != Types.CONSTRAINT) {
          report(arg, "Expected variable, objective or constraint");
          valid = false;
        }
      }
      break;
    case KW_print:
      kind = OutputStmt.Kind.PRINT;
      for (Expr arg : args)
        valid &= checkPrintArg(arg);
      break;
    case KW_printf:
      kind = OutputStmt.Kind.PRINTF;
      if (args.isEmpty()) {
        report(semiPos, "Expected expression");
        valid = false;
        break;
      }
      // The printf format must be typed STRING; a SYMBOLIC format is refused. The remaining
      // arguments are checked as print arguments.
      Expr format = args.get(0);
      if (!isValid(format)) {
        valid = false;
      } else if (format.getType() != Types.STRING) {
        report(format, "Expected string expression");
        valid = false;
      }
      for (int i = 1, n = args.size(); i < n; ++i)
        valid &= checkPrintArg(args.get(i));
      break;
    case KW_xref:
      kind = OutputStmt.Kind.XREF;
      for (Expr arg : args) {
        if (!isValid(arg)) {
          valid = false;
          continue;
        }
        Referable ref = arg.getTarget();
        if (ref == null) {
          report(arg, "Expected entity reference");
          valid = false;
        }
      }
      break;
    }
    Expr filename = null;
    boolean append = false;
    // Output allows '>' or '>>', and '>>' sets append.
    if (r != null) {
      append = r.op == Redirection.Op.GREATER_GREATER;
      if (append || r.op == Redirection.Op.GREATER)
        filename = r.filename;
      else {
        report(r.opPos, "Expected '>' or '>>'");
        valid = false;
      }
    }
    return valid ? new OutputStmt(keyword.getStartPosition(), semiPos, kind,
        indexing, args, filename, append) : Stmt.INVALID;
  }

  @Override
  public Stmt onProblemStmt(int problemPos, Expr ref, int semiPos) {
    if (ref != null) {
      Referable decl = ref.getTarget();
      if (!(decl instanceof ProblemDecl)) {
        report(ref, "expected problem name");
        return Stmt.INVALID;
      }
    }
    return new BasicStmt(problemPos, semiPos, BasicStmt.Kind.PROBLEM,
                         ref, null);
  }

  @Override
  public Stmt onTableIOStmt(Token keyword, int tablePos, Expr ref,
      int semiPos) {
    if (!isValid(ref))
      return Stmt.INVALID;
    return new TableIOStmt(keyword.getStartPosition(), semiPos,
        keyword.is(TokenKind.KW_write), ref);
  }

  /**
   * The data stays invalid until every check passes. A subscripted set needs exactly as many
   * subscripts as its indexing has dimensions, and they form the key of the member set being
   * filled: set S[1, a] gives the key Tuple(1.0, a); a single subscript is used as is.
   */
  @Override
  public void onSetDataStart(int setPos, Token name,
      Subscript sub) throws SAMPLException {
    assert name.isKeywordOrIdentifier();
    validData = false;
    handleKeys = true;
    Identifier id = name.getIdentifier();
    Referable decl = id.getDecl();

    if (!(decl instanceof SetDecl)) {
      report(name.getStartPosition(), "'%s' is not a set", id);
      return;
    }
    final SetDecl setDecl = (SetDecl)decl;
    Object key = null;
    initKeys(setDecl.getDimension());
    if (sub != null) {
      Indexing indexing = setDecl.getIndexing();
      if (indexing == null) {
        report(sub.lbracketPos, "'%s' can't have subscripts", id);
        return;
      }
      int dimension = indexing.getDimension();
      int numSubs = sub.items.size();
      if (dimension != numSubs) {
        if (dimension < numSubs) {
          report(sub.items.get(dimension).getStartPosition(),
              "Too many subscripts");
        } else {
          report(sub.rbracketPos, "Too few subscripts");
        }
        return;
      }
      
      List<Token> items = sub.items;
      int numItems = items.size();
      if (numItems != 1) {
        key = new Object[numItems];
        for (int i = 0; i < numItems; ++i)
          ((Object[])key)[i] = getData(items.get(i));
        key = new Tuple((Object[])key);
      } else
        key = getData(items.get(0));
    } else if (setDecl.getIndexing() != null) {
      report(name.getStartPosition(), "'%s' doesn't have subscripts", id);
      return;
    }
    consumer.onDataStart(setDecl, key);
    validData = true;
  }

  @Override
  public void onDataStart(Token keyword, Token name,
      Token defaultValue) throws SAMPLException {
    assert name.isKeywordOrIdentifier();
    validData = false;
    handleKeys = false;
    Identifier id = name.getIdentifier();
    Referable named = id.getDecl();

    if (!(named instanceof ParameterDecl)) {
      report(name.getStartPosition(), "'%s' is not a parameter", id);
      return;
    }
    
    ParameterDecl decl = (ParameterDecl)named;
    // A declaration in error, reported already, has no entity: its data is skipped.
    if (!decl.isValid())
      return;
    Indexing indexing = decl.getIndexing();
    Type type = decl.getType();
    if (indexing != null)
      type = ((MapType)type).getValueType();
    // Only column 0 is used for a single parameter; an indexed parameter is judged by its map's
    // value type.
    isDataNumeric.set(0, type == Types.NUMERIC);

    validData = true;
    this.defaultValue = null;
    // The default value is checked before the consumer is told, so a non-number default for a
    // numeric parameter stops the whole data statement.
    if (defaultValue != null) {
      checkDataType(0, defaultValue);
      this.defaultValue = getData(defaultValue);
    }
    // A scalar parameter gets a key size of 0.
    initKeys(indexing != null ? indexing.getDimension() : 0);
    paramDecls = new ParameterDecl[]{decl};
    if (validData)
      consumer.onDataStart(paramDecls);
  }

  @Override
  public void onDataStart(Token keyword, Token defaultValue,
      Token setName, List<Token> paramNames) throws SAMPLException {
    // Handles a column layout: an optional set whose members are defined by the same rows, then
    // any number of indexed parameters. Each parameter must match the set's dimension or, with no
    // set, the first parameter's.
    validData = true;
    handleKeys = false;
    SetDecl setDecl = null;
    int requiredDimension = 0;
    if (setName != null) {
      Identifier id = setName.getIdentifier();
      Referable decl = id.getDecl();
      if (decl instanceof SetDecl) {
        setDecl = (SetDecl)decl;
        initKeys(setDecl.getDimension());
        consumer.onDataStart(setDecl, null);
        handleKeys = true;
        requiredDimension = setDecl.getDimension();
      } else {
        report(setName.getStartPosition(), "'%s' is not a set", id);
        validData = false;
      }
    }

    int numParams = paramNames.size();
    paramDecls = new ParameterDecl[numParams];
    int numericParamIndex = -1;
    for (int i = 0; i < numParams; ++i) {
      Token name = paramNames.get(i);
      assert name.isKeywordOrIdentifier();
      Identifier id = name.getIdentifier();
      Referable named = id.getDecl();

      if (!(named instanceof ParameterDecl)) {
        report(name.getStartPosition(), "'%s' is not a parameter", id);
        validData = false;
        continue;
      }

      ParameterDecl decl = (ParameterDecl)named;
      if (!decl.isValid()) {
        validData = false;
        continue;
      }
      Indexing indexing = decl.getIndexing();
      if (indexing == null) {
        report(name.getStartPosition(), "'%s' can't have subscripts", id);
        validData = false;
        continue;
      }
      // Called for every parameter, so the key size comes from the last valid one, which matches
      // the others whenever the data is valid.
      initKeys(indexing.getDimension());
      Type type = decl.getType();
      if (indexing != null)
        type = ((MapType)type).getValueType();
      boolean isNumeric = type == Types.NUMERIC;
      isDataNumeric.set(i, isNumeric);
      // The last numeric parameter is remembered, and the default is checked only against that
      // column.
      if (isNumeric) numericParamIndex = i;

      paramDecls[i] = decl;
      int dimension = decl.getType().getDimension();
      if (setDecl != null) {
        if (dimension != requiredDimension) {
          report(name.getStartPosition(),
                 "'%s' requires %d subscript(s) while '%s' has dimension %d",
                  decl.getName(), dimension,
                  setDecl.getName(), requiredDimension);
          validData = false;
          continue;
        }
      } else {
        // An invalid first parameter has already made the data invalid and sets no dimension.
        if (i != 0 && paramDecls[0] != null) {
          if (dimension != requiredDimension) {
            ParameterDecl firstDecl = paramDecls[0];
            report(name.getStartPosition(),
                "'%s' and '%s' require different number of subscripts (%d and %d)",
                 firstDecl.getName(), decl.getName(), requiredDimension, dimension);
            validData = false;
            continue;
          }
        } else {
          requiredDimension = dimension;
        }
      }
    }

    // A default is stored even when no parameter is numeric, and onDataEnd reports it once all
    // rows are in.
    this.defaultValue = null;
    if (defaultValue != null) {
      if (numericParamIndex != -1)
        checkDataType(numericParamIndex, defaultValue);
      this.defaultValue = getData(defaultValue);
    }
    if (validData) {
      consumer.onDataStart(paramDecls);
    }
  }

  @Override
  public void onObjectList(List<Token> objects) {
    if (!validData)
      return;

    // A scalar parameter takes exactly one value; "." stands for the default.
    final boolean scalarParam = paramDecls != null &&
        paramDecls.length == 1 && paramDecls[0].getIndexing() == null;

    // Process a single non-indexed parameter.
    if (scalarParam) {
      if (objects.size() > 1) {
        report(objects.get(1).getStartPosition(), "Too many values for '%s'",
               paramDecls[0].getName());
        validData = false;
        return;
      }
      Token token = objects.get(0);
      if (!token.getData().equals(".")) {
        checkDataType(0, token);
        if (validData)
          consumer.onData(getData(token));
      } else if (defaultValue != null && validData) {
        consumer.onData(defaultValue);
      }
      return;
    }

    // Without a header, a row holds its key items followed by one value per parameter. With a
    // header, a row holds its row-key items followed by one cell per header column; the column key
    // goes in the first wildcard when transposed and in the last otherwise.
    int dataSize = paramDecls != null ? paramDecls.length : 0;
    final int startColWildcard = transpose ? 0 : numWildcards - 1;
    final int startRowWildcard = transpose ? 1 : 0;
    int numRowWildcards;
    int rowSize;
    if (header != null) {
      assert dataSize <= 1;
      numRowWildcards = Math.max(numWildcards - 1, 1);
      // TODO: check that number of data fields is valid
      rowSize = numRowWildcards + header.length;
    } else {
      numRowWildcards = numWildcards;
      rowSize = numRowWildcards + dataSize;
    }

    int numObjects = objects.size();
    // Example: two parameters over a 2-dimensional set give a row size of 4, so a 1 5 6 b 2 7 8 is
    // two rows. With seven items, one row is complete, and "Expected 1 more item(s)" is reported
    // at the fifth item.
    int numRows = numObjects / rowSize;
    if (numObjects % rowSize != 0) {
      int badRowStart = numRows * rowSize;
      report(objects.get(badRowStart).getStartPosition(),
             "Expected %d more item(s)",
             rowSize - (numObjects - badRowStart));
      validData = false;
      return;
    }

    int keySize = template.length;
    for (int i = 0; i < numObjects; i += rowSize) {
      Token token = objects.get(i);
      // Keys longer than one are built in template, whose fixed slots come from setTemplate and
      // whose wildcard slots come from this row.
      if (keySize != 1) {
        // Update key from wildcards.
        for (int j = 0; j < numRowWildcards; ++j)
          template[wildcards[startRowWildcard + j]] = getData(objects.get(i + j));
      }
      int dataStart = i + numRowWildcards;

      if (header == null) {
        // Notify about the key.
        if (keySize != 1)
          key = new Tuple(Arrays.copyOf(template, keySize));
        else if (numRowWildcards != 0)
          key = getData(token);
        if (handleKeys)
          consumer.onKey(key);

        for (int j = 0; j < dataSize; ++j)
          handleData(key, objects.get(dataStart + j), j);
      } else {
        // Example: param p: c1 c2 := r1 1 2 with a 2-dimensional key gives one row-key item and a
        // row size of 3; r1 fills the row slot, and each column fills the column slot, giving
        // (r1,c1) = 1 and (r1,c2) = 2.
        for (int j = 0; j < header.length; ++j) {
          if (keySize != 1) {
            template[wildcards[startColWildcard]] = header[j];
            key = new Tuple(Arrays.copyOf(template, keySize));
          } else
            key = header[j];
          token = objects.get(dataStart + j);

          // With no parameters the table defines set members: '+' adds the cell's key, '-' skips
          // it, and any other token is an error.
          if (dataSize != 0) {
            handleData(key, token, 0);
          } else {
            if (token.getData().equals("+")) {
              if (validData)
                consumer.onKey(key);
            } else if (!token.getData().equals("-")) {
              validData = false;
                report(token.getStartPosition(), "Expected '+' or '-'");
            }
          }
        }
      }
    }
  }

  @Override
  public void onTableHeader(int trPos, int colonPos, List<Token> objects) {
    // Both fields are set together here, and transpose is read only while header is set.
    transpose = trPos != 0;

    int numObjects = objects.size();
    this.header = new Object[numObjects];
    for (int i = 0; i < numObjects; ++i)
      header[i] = getData(objects.get(i));
  }

  @Override
  public void onRowList(int colonEqualPos, List<Token> objects) {
    // Skip the :=
    onObjectList(objects);
  }
  
  /**
   * A single item is reported as a key directly, without touching template. A template with no
   * wildcards reports its constant key once; a template with wildcards leaves the keys to the rows
   * that follow.
   */
  @Override
  public void onSetTemplate(int lparenPos, List<Token> items, int rparenPos) {
    if (!validData || !checkTemplate(items, rparenPos))
      return;

    // Single item can be normalised away.
    if (items.size() == 1) {
      consumer.onKey(getData(items.get(0)));
      return;
    }
    
    setTemplate(items);
    if (key != null)
      // Notify about the key.
      consumer.onKey(key);
  }
  
  @Override
  public void onParamTemplate(int lbracketPos, List<Token> items, int rbracketPos) {
    // paramDecls[0] is the parameter opened by onDataStart; after a failed one the template is
    // ignored.
    if (!validData) return;
    if (paramDecls[0].getIndexing() == null) {
      report(lbracketPos, "'%s' can't have subscripts",
             paramDecls[0].getName());
      validData = false;
      return;
    }

    // A parameter template only shapes the keys of the rows that follow; nothing reaches the
    // consumer here.
    if (checkTemplate(items, rbracketPos))
      setTemplate(items);
  }

  @Override
  public void onDataEnd(int semiPos) {
    // Notify about the default value.
    if (validData && defaultValue != null && paramDecls != null) {
      consumer.onDefaultData(defaultValue);
    }

    paramDecls = null;
    defaultValue = null;
    template = null;
    header = null;
    key = null;
  }
}
