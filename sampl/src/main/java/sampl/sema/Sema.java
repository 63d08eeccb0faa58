/*
 * Checks and types the program as the parser reports it through Action callbacks, turning tokens
 * and child nodes into typed expressions, statements and declarations and handing the valid ones,
 * plus the items of data statements, to an ASTConsumer. A failed check reports a diagnostic and
 * yields the Expr.INVALID or Stmt.INVALID sentinel, and report(Node) ignores sentinels, so one
 * error is not repeated at every enclosing level. onDecl keeps a DeclSema until onDeclEnd and
 * collects the declarations referenced meanwhile, while enterScope and leaveScope bind and unbind
 * dummy indices made by onIndex. Data statements run as a start call, templates or headers, object
 * lists, then onDataEnd, sharing the template, wildcard, key and header fields.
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
  /**
   * Expr.INVALID and Stmt.INVALID are the sentinels returned by failed checks; null is neither, so
   * a missing optional node counts as valid here.
   */
  static boolean isValid(Node node) {
    return node != Expr.INVALID && node != Stmt.INVALID;
  }

  /**
   * Compares only with Expr.INVALID, so null is accepted; callers use it for optional parts such
   * as an indexing or an else branch.
   */
  static boolean isValidOrNull(Node node) {
    return node != Expr.INVALID;
  }

  /**
   * Only NUMERIC and SYMBOLIC count; the VARIABLE and EXPR types that isArithmetic adds are
   * excluded.
   */
  static boolean isConstArithmetic(Expr e) {
    Type type = e.getType();
    if (type != Types.NUMERIC && type != Types.SYMBOLIC)
      return false;
    return true;
  }

  /**
   * Extends the constant case with VARIABLE and EXPR, the types of terms that contain variables;
   * RANDOM is not included and is handled on its own by handleBinaryArithExpr.
   */
  static boolean isArithmetic(Expr e) {
    Type type = e.getType();
    if (type != Types.NUMERIC && type != Types.SYMBOLIC &&
        type != Types.VARIABLE && type != Types.EXPR)
      return false;
    return true;
  }

  /**
   * SYMBOLIC counts as a string here as well as a number in the arithmetic checks, so a symbolic
   * value can be compared with either.
   */
  private static boolean isString(Expr e) {
    Type t = e.getType();
    if (t != Types.STRING && t != Types.SYMBOLIC)
      return false;
    return true;
  }

  private static boolean isArithmeticOrString(Expr e) {
    if (!isArithmetic(e) && e.getType() != Types.STRING) return false;
    return true;
  }

  /**
   * True when the list is a single IndexedExpr, as for breakpoints or slopes given by one indexed
   * expression; onPiecewiseLinearExpr then skips the per-item checks and the slope count.
   */
  private static boolean isIndexed(List<Expr> exprs) {
    return exprs.size() == 1 && exprs.get(0) instanceof IndexedExpr;
  }

  /**
   * The expect helpers report at the expression and return false, so callers can chain them with
   * && or gather them with &= to keep checking after one bad operand.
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
    if (e.getType() != Types.STRING && !isArithmetic(e)) {
      report(e, "Expected arithmetic or string expression");
      return false;
    }
    return true;
  }

  private boolean expectArithmeticOrLogicalExpr(Expr side) {
    if (!isArithmetic(side) && !side.hasLogicalType()) {
      report(side, "Expected arithmetic or logical expression");
      return false;
    }
    return true;
  }

  boolean expectSetExpr(Expr e) {
    if (e.getType() instanceof SetType) return true;
    report(e, "Expected set expression");
    return false;
  }

  /**
   * True only while the declaration being checked has referenced the scenario set; references is
   * null outside a declaration and until its first recorded reference.
   */
  boolean isScenariosetUsed() {
    if (references != null && references.contains(scenarioset))
      return true;
    else
      return false;
  }

  /**
   * The flag is cleared by onDecl at the start of every declaration. While set,
   * checkRandomParameter lets parameters with a dist attribute through and onIndex rejects
   * scenario indexing.
   */
  void enterRobustConstraintExpr() {
    isRobustConstraintExpr = true;
  }

  /**
   * Applied to references made outside a declaration: a scalar variable, objective or constraint
   * then stands for its current value and is typed NUMERIC; any other type passes unchanged.
   */
  private Type convertReferenceType(Type type) {
    if (type == Types.VARIABLE ||
        type == Types.OBJECTIVE ||
        type == Types.CONSTRAINT) {
      return Types.NUMERIC;
    }
    return type;
  }

  /**
   * A condition may be constant (NUMERIC or SYMBOLIC) or logical, including LOGICAL_EXPR, the type
   * of a comparison that involves variables.
   */
  private boolean checkCondition(Expr condition) {
    Type t = condition.getType();
    if (t != Types.NUMERIC && t != Types.SYMBOLIC &&
        t != Types.LOGICAL && t != Types.LOGICAL_EXPR) {
      report(condition, "Expected constant arithmetic or logical expression");
      return false;
    }
    return true;
  }

  /**
   * Declarations other than parameters pass. A parameter with a dist attribute may be referenced
   * only inside a robust constraint expression, as marked by isRobustConstraintExpr.
   */
  private boolean checkRandomParameter(Token name, Decl decl) {
    if (!(decl instanceof ParameterDecl)) return true;
    ParameterDecl paramDecl = (ParameterDecl) decl;
    if (paramDecl.hasDistAttr() && !isRobustConstraintExpr) {
      report(name.getStartPosition(),
      "Random parameter with dist attribute is used outside of robust constraint");
      return false;
    }
    return true;
  }

  /**
   * Only the descriptor's length is used: it gives the expected argument count, and every argument
   * must be constant arithmetic. With a two-character descriptor and three arguments the error
   * points at the third argument; with one argument it points at the closing parenthesis. Type
   * errors are gathered over all arguments before returning.
   */
  boolean checkArgs(List<Expr> args, int rparenPos, String descriptor) {
    int expectedNumArgs = descriptor.length();
    int numArgs = args.size();
    if (numArgs != expectedNumArgs) {
      if (numArgs > expectedNumArgs)
        report(args.get(expectedNumArgs), "Too many arguments");
      else
        report(rparenPos, "Too few arguments");
      return false;
    }

    boolean isValid = true;
    for (int i = 0; i < numArgs; i++) {
      Expr arg = args.get(i);
      if (!isConstArithmetic(arg)) {
        report(arg, "Type mismatch");
        isValid = false;
      }
    }
    return isValid;
  }

  /**
   * An indexed entity is judged by its item type, so a map of variables prints like a single
   * variable; sets of any dimension are accepted.
   */
  private boolean checkPrintArg(Expr arg) {
    Type type = arg.getType();
    if (type instanceof MapType) type = ((MapType) type).getValueType();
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
   * Three pairings compare: arithmetic or net expressions on both sides, strings or symbolic
   * values on both sides, or sets on both sides, each giving LOGICAL. The mismatch is reported
   * only for a valid rhs, and report(Node) skips an invalid lhs, so an operand that already failed
   * causes no second message.
   */
  private Expr handleEqualityExpr(BinaryExpr.Kind kind, Expr lhs, Expr rhs) {
    if (((isArithmetic(lhs) || lhs instanceof NetExpr) &&
              (isArithmetic(rhs) || rhs instanceof NetExpr)) ||
        (isString(lhs) && isString(rhs)) ||
        (lhs.getType() instanceof SetType &&
         rhs.getType() instanceof SetType))
      return new BinaryExpr(Types.LOGICAL, kind, lhs, rhs);
    if (isValid(rhs))
      report(lhs, "Type mismatch");
    return Expr.INVALID;
  }

  /**
   * Maps one operand to the result type it implies: constants and net expressions give LOGICAL,
   * variable terms give LOGICAL_EXPR. Null means the error has been reported.
   */
  private Type checkRelationalSide(Expr side) {
    Type type = side.getType();
    if (type == Types.NUMERIC || type == Types.SYMBOLIC) return Types.LOGICAL;
    if (type == Types.VARIABLE || type == Types.EXPR) return Types.LOGICAL_EXPR;
    if (side instanceof NetExpr) return Types.LOGICAL;
    report(side, "Expected arithmetic expression");
    return null;
  }

  /**
   * Both sides are checked before the test, so errors on both are reported. A variable term on
   * either side makes the comparison LOGICAL_EXPR: for 5 <= x with x a variable, lhs gives LOGICAL
   * and rhs LOGICAL_EXPR, so the type is raised; for x <= 5 the lhs type already is LOGICAL_EXPR.
   */
  private Expr handleRelationalExpr(BinaryExpr.Kind kind, Expr lhs, Expr rhs) {
    Type lhsType = checkRelationalSide(lhs);
    Type rhsType = checkRelationalSide(rhs);
    if (lhsType != null && rhsType != null) {
      if (rhsType == Types.LOGICAL_EXPR)
        lhsType = Types.LOGICAL_EXPR;
      return new BinaryExpr(lhsType, kind, lhs, rhs);
    }
    return Expr.INVALID;
  }

  /**
   * Constant with constant gives NUMERIC; a constant with a VARIABLE, EXPR or RANDOM right side
   * gives EXPR; a VARIABLE, EXPR or RANDOM left side with an arithmetic or RANDOM right side gives
   * EXPR. Any other pairing leaves type null and is a mismatch: 2 * x with x a variable gives
   * EXPR, while a STRING operand fits no case.
   */
  private Expr handleBinaryArithExpr(BinaryExpr.Kind kind, Expr lhs, Expr rhs) {
    Type type = null;
    Type lhsType = lhs.getType();
    Type rhsType = rhs.getType();
    if (isConstArithmetic(lhs)) {
      if (isConstArithmetic(rhs)) {
        type = Types.NUMERIC;
      } else {
        if (rhsType == Types.VARIABLE || rhsType == Types.EXPR)
          type = Types.EXPR;
        else if (rhsType == Types.RANDOM)
          type = Types.EXPR;
      }
    } else {
      if ((lhsType == Types.VARIABLE || lhsType == Types.EXPR ||
           lhsType == Types.RANDOM) &&
           (isArithmetic(rhs) || rhsType == Types.RANDOM)) {
        type = Types.EXPR;
      }
    }
    if (type == null) {
      if (isValid(rhs))
        report(lhs, "Type mismatch");
      return Expr.INVALID;
    }
    return new BinaryExpr(type, kind, lhs, rhs);
  }

  /**
   * Arithmetic operands are accepted as well as logical ones; a valid result is always LOGICAL.
   */
  private Expr handleLogicalExpr(BinaryExpr.Kind kind, Expr lhs, Expr rhs) {
    if (expectArithmeticOrLogicalExpr(lhs) &&
        expectArithmeticOrLogicalExpr(rhs)) {
      return new BinaryExpr(Types.LOGICAL, kind, lhs, rhs);
    }
    return Expr.INVALID;
  }

  /**
   * Union, difference and symmetric difference need sets of equal dimension and keep the type of
   * the left set.
   */
  private Expr handleSetExpr(BinaryExpr.Kind kind, Expr lhs, Expr rhs) {
    if (expectSetExpr(lhs) && expectSetExpr(rhs)) {
      if (lhs.getDimension() != rhs.getDimension()) {
        if (isValid(rhs))
          report(lhs, "Dimension mismatch");
        return Expr.INVALID;
      }
      return new BinaryExpr(lhs.getType(), kind, lhs, rhs);
    }
    return Expr.INVALID;
  }

  /**
   * Used for sum, prod, min and max: a constant argument gives NUMERIC, a VARIABLE or EXPR
   * argument gives EXPR, and anything else, RANDOM included, is rejected.
   */
  private Expr handleIteratedArithExpr(
      IteratedExpr.Kind kind, Token op, Indexing indexing, Expr arg) {
    Type type;
    Type t = arg.getType();
    if (isConstArithmetic(arg)) {
      type = Types.NUMERIC;
    } else {
      if (t == Types.EXPR || t == Types.VARIABLE) {
        type = Types.EXPR;
      } else {
        report(arg, "Expected arithmetic expression");
        return Expr.INVALID;
      }
    }
    return new IteratedExpr(
        op.getStartPosition(), type, kind, indexing, arg);
  }

  /**
   * Used for exists and forall; as with the binary logical operators, an arithmetic argument is
   * accepted too.
   */
  private Expr handleIteratedLogicalExpr(
      IteratedExpr.Kind kind, Token op, Indexing indexing, Expr arg) {
    if (!expectArithmeticOrLogicalExpr(arg))
      return Expr.INVALID;
    return new IteratedExpr(op.getStartPosition(), Types.LOGICAL, kind,
                            indexing, arg);
  }

  /**
   * Binds a new dummy index: sets its type, adds it to the innermost scope so leaveScope unbinds
   * it, and points the identifier at it. Returns false and leaves e untouched when e is not an
   * IndexDef, the node onReference makes for an unbound name in ALLOW_INDEX context. A scope must
   * have been pushed by enterScope; on an empty stack lastElement throws.
   */
  private boolean handleIndexDef(Expr e, Type indexType) {
    if (!(e instanceof IndexDef)) return false;
    IndexDef index = (IndexDef) e;
    Identifier id = index.getIdentifier();
    index.setType(indexType);
    scopes.lastElement().add(id);
    id.setDecl(index);
    return true;
  }

  /**
   * For an 'x in S' part returns S; any other part is itself the set.
   */
  static Expr getIndexSetExpr(Expr expr) {
    if (!(expr instanceof BinaryExpr)) return expr;
    BinaryExpr binary = (BinaryExpr) expr;
    if (binary.getKind() != BinaryExpr.Kind.IN) return expr;
    return binary.getRHS();
  }

  /**
   * Expectation and probability must iterate over exactly one part whose set is the declared
   * scenario set; the target of that set expression is cast to SetDecl.
   */
  private boolean checkScenarioIndexing(Indexing indexing) {
    if (indexing.getNumParts() != 1) {
      report(indexing, "Expected scenario indexing only");
      return false;
    }
    Expr expr = getIndexSetExpr(indexing.getPart(0));
    SetDecl decl = (SetDecl) expr.getTarget();
    if (decl == null || !decl.isScenarioSet()) {
      report(indexing, "Expected scenario indexing");
      return false;
    }
    return true;
  }

  /**
   * Number tokens carry their text and become Double, so data written as 3 and 3.0 give equal keys
   * and values; other token data is kept as is.
   */
  private Object getData(Token token) {
    Object data = token.getData();
    if (token.is(TokenKind.NUMBER))
      data = Double.parseDouble((String) data);
    return data;
  }

  /**
   * Each '*' position goes into wildcards and every other item into template; wildcard slots keep
   * old values until rows fill them. Items (a, *, 3) give wildcards[0] = 1, numWildcards = 1,
   * template[0] = a, template[2] = 3.0 and key null. Without wildcards the template is a whole
   * key: a single item stands for itself, otherwise a Tuple over a copy, since template is reused
   * for later rows.
   */
  private void setTemplate(List<Token> items) {
    numWildcards = 0;
    for (int i = 0, n = items.size(); i < n; i++) {
      Token item = items.get(i);
      if (item.is(TokenKind.STAR)) {
        wildcards[numWildcards++] = i;
      } else {
        template[i] = getData(item);
      }
    }
    if (numWildcards == 0)
      key = (template.length != 1 ? new Tuple(template.clone()) : template[0]);
    else
      key = null;
  }

  /**
   * Without a template every key position is a wildcard taken from the row, so keySize 2 gives
   * wildcards {0, 1}. A scalar parameter passes 0 and gets empty arrays. template.length is the
   * key size later read by checkTemplate and onObjectList.
   */
  private void initKeys(int keySize) {
    numWildcards = keySize;
    template = new Object[keySize];
    wildcards = new int[keySize];
    for (int i = 0; i < numWildcards; i++)
      wildcards[i] = i;
  }

  /**
   * isDataNumeric holds one bit per value column; a non-number token in a numeric column is
   * reported and stops further data from reaching the consumer.
   */
  private void checkDataType(int index, Token token) {
    if (!token.is(TokenKind.NUMBER) && isDataNumeric.get(index)) {
      report(token.getStartPosition(), "Expected number");
      validData = false;
    }
  }

  /**
   * A '.' token marks a missing value: the statement's default is used, or the item is skipped
   * when there is none. The value reaches the consumer only while no data error has occurred,
   * though later items are still checked.
   */
  private void handleData(Object key, Token token, int index) {
    Object value;
    if (!token.getData().equals(".")) {
      checkDataType(index, token);
      value = getData(token);
    } else {
      if (defaultValue == null)  // Nothing to do here.
        return;
      value = defaultValue;
    }
    if (validData)
      consumer.onData(key, value, index);
  }

  /**
   * A template must list exactly one item per key position; otherwise the error is reported at the
   * first extra item or at the closing parenthesis, and the rest of the statement's data is
   * ignored.
   */
  private boolean checkTemplate(List<Token> items, int rparenPos) {
    int numItems = items.size();
    if (numItems == template.length)
      return true;
    validData = false;
    if (numItems > template.length) {
      report(items.get(template.length).getStartPosition(), "Too many items");
    } else {
      report(rparenPos, "Too few items");
    }
    return false;
  }

  /**
   * Binds a built-in deterministic parameter of the given type; position -1 marks that it has no
   * place in the source.
   */
  private ParameterDecl addParameter(String name, Type type) {
    ParameterDecl decl = new ParameterDecl(
        -1, name, ParameterDecl.Kind.DETERMINISTIC);
    decl.setType(type);
    identifiers.get(name).setDecl(decl);
    return decl;
  }

  Suffix findSuffix(String name) {
    return suffixes.get(name);
  }

  /**
   * Binds every built-in name; the constructor calls it and so does the reset statement, right
   * after the identifier table is cleared. One one-dimensional indexing over an anonymous set is
   * shared by _varname, _var, _objname, _obj, _conname and _con. Clearing scenarioset, probability
   * and tree lets a later model declare each of them again without a redefinition report.
   */
  private void reset() {
    identifiers.get("Initial").setDecl(initialProblem);

    infinity = new ParameterDecl(-1, "Infinity",
                                 ParameterDecl.Kind.DETERMINISTIC);
    infinity.setType(Types.NUMERIC);
    identifiers.get("Infinity").setDecl(infinity);

    addParameter("solve_result", Types.SYMBOLIC);
    addParameter("solve_result_num", Types.NUMERIC);
    addParameter("solve_exitcode", Types.NUMERIC);

    addParameter("_nvars", Types.NUMERIC);
    addParameter("_nobjs", Types.NUMERIC);
    addParameter("_ncons", Types.NUMERIC);

    Decl decl = addParameter("_varname", MapType.get(1, Types.SYMBOLIC));
    Indexing indexing =
        new Indexing(-1, -1, SetType.get(1), null, null);
    decl.setIndexing(indexing);

    decl = new VariableDecl(-1, "_var", false);
    decl.setType(MapType.get(1, Types.VARIABLE));
    decl.setIndexing(indexing);
    identifiers.get("_var").setDecl(decl);

    decl = addParameter("_objname", MapType.get(1, Types.SYMBOLIC));
    decl.setIndexing(indexing);

    decl = new ObjectiveDecl(-1, "_obj", false);
    decl.setType(MapType.get(1, Types.OBJECTIVE));
    decl.setIndexing(indexing);
    identifiers.get("_obj").setDecl(decl);

    decl = addParameter("_conname", MapType.get(1, Types.SYMBOLIC));
    decl.setIndexing(indexing);

    decl = new ConstraintDecl(-1, "_con", false);
    decl.setType(MapType.get(1, Types.CONSTRAINT));
    decl.setIndexing(indexing);
    identifiers.get("_con").setDecl(decl);

    // set _HANDLERS;
    decl = new SetDecl(-1, "_HANDLERS", false);
    SetType type = SetType.get(1);
    decl.setType(type);
    identifiers.get("_HANDLERS").setDecl(decl);

    decl = addParameter("_handler_desc", MapType.get(1, Types.SYMBOLIC));
    decl.setIndexing(new Indexing(-1, -1, type, null, null));

    decl = addParameter("_handler_lib", MapType.get(1, Types.SYMBOLIC));
    decl.setIndexing(new Indexing(-1, -1, type, null, null));

    addParameter("_default_handler_path", Types.SYMBOLIC);

    for (Function f : Function.values())
      identifiers.get(f.toString()).setDecl(f);

    scenarioset = probability = tree = null;
  }

  /**
   * Suffixes are registered under their string names for onSuffixExpr. The Initial problem is
   * created once and rebound by every reset, so it stays the same object.
   */
  public Sema(DiagnosticHandler diagHandler, ASTConsumer consumer,
              IdentifierTable identifiers, IncludeDirProvider includes) {
    this.diagHandler = diagHandler;
    this.consumer = consumer;
    this.identifiers = identifiers;
    this.includes = includes;
    tables = new HashMap<String, TableDecl>();
    suffixes = new HashMap<String, Suffix>();
    for (Suffix s : Suffix.values())
      suffixes.put(s.toString(), s);
    initialProblem = new ProblemDecl(-1, "Initial");
    initialProblem.setType(Types.PROBLEM);
    reset();
  }

  /**
   * The message is a format string filled with args; the location is in the current source, which
   * onSourceStart and onIncludeStmt switch.
   */
  void report(int pos, String message, Object... args) {
    diagHandler.diagnostic(
        new DiagnosticException(String.format(message, args), source, pos));
  }

  /**
   * Errors against an invalid node are dropped, since whatever made it invalid has been reported
   * already.
   */
  void report(Node node, String message, Object... args) {
    if (!isValid(node)) return;
    diagHandler.diagnostic(new DiagnosticException(
        String.format(message, args), source, node.getStart()));
  }

  /**
   * The new declaration is marked invalid, so onDeclEnd passes it on as invalid; callers leave the
   * earlier declaration holding the name.
   */
  private void reportRedeclaration(Decl decl, Referable prevDecl) {
    decl.setInvalid();
    report(decl.getStart(), "Redeclaration of '%s'", decl.getName());
  }

  Referable find(String name) {
    return identifiers.get(name).getDecl();
  }

  /**
   * Sets the source named in diagnostics and tells the consumer about the switch.
   */
  @Override
  public void onSourceStart(Source s) {
    source = s;
    consumer.onSourceSwitch(s);
  }

  @Override
  public void onSourceEnd() {}

  /**
   * A new DeclSema is made for the kind and kept in declSema until onDeclEnd; while it is set,
   * references are collected and subscripts and indices are handled as inside a declaration. A
   * scenario set, probability parameter or scenario tree may appear once: a second one is reported
   * but still takes over the field. Tables live in their own map and never bind the identifier.
   */
  @Override
  public DeclAction onDecl(DeclKind kind, Token start, Token name,
                           Token alias) {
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
      declSema = new ParameterDeclSema(
          this, pos, id, ParameterDecl.Kind.DETERMINISTIC);
      break;
    case RANDOM:
      declSema = new ParameterDeclSema(
          this, pos, id, ParameterDecl.Kind.RANDOM);
      break;
    case PROBABILITY:
      declSema = new ParameterDeclSema(
          this, pos, id, ParameterDecl.Kind.PROBABILITY);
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
    case TABLE:
      declSema = new TableDeclSema(this, pos, id);
      TableDecl decl = (TableDecl) declSema.getDecl();
      TableDecl prevDecl = tables.putIfAbsent(id, decl);
      if (prevDecl != null) reportRedeclaration(decl, prevDecl);
      return declSema;
    case TREE:
      declSema = new TreeDeclSema(this, pos, id);
      if (tree != null)
        report(pos, "Redefinition of scenario tree");
      tree = declSema.getDecl();
      break;
    default:
      break;
    }
    // An existing declaration makes this a redeclaration and keeps the old binding; a bound dummy
    // index gives the indexing error; any other target, such as a built-in function, is replaced
    // by the new declaration.
    Decl decl = declSema.getDecl();
    Referable prevDecl = idInfo.getDecl();
    if (prevDecl != null) {
      if (prevDecl instanceof Decl) {
        reportRedeclaration(decl, prevDecl);
      } else if (prevDecl instanceof IndexDef) {
        report(name.getStartPosition(),
               "Name being declared can't be used in the declaration indexing.");
      } else {
        idInfo.setDecl(decl);
      }
    } else {
      idInfo.setDecl(decl);
    }
    return declSema;
  }

  /**
   * A missing semicolon (NOPOS) or errors found by the DeclSema mark the declaration invalid, but
   * it still reaches the consumer. The references gathered since onDecl move onto the declaration
   * and the list is reset, and clearing declSema returns the checker to statement context.
   */
  @Override
  public void onDeclEnd(int semiPos) {
    Decl decl = declSema.getDecl();
    if (declSema.hasErrors() || semiPos == Parser.NOPOS)
      decl.setInvalid();
    decl.setEnd(semiPos);
    if (references != null) {
      decl.setReferences(references);
      references = null;
    }
    consumer.onDecl(decl);
    declSema = null;
  }

  /**
   * A check with a bad indexing or condition is dropped without producing a declaration.
   */
  @Override
  public void onCheckDecl(int checkPos, Indexing indexing, Expr expr,
                          int semiPos) {
    if (!isValidOrNull(indexing) || !checkCondition(expr))
      return;
    consumer.onDecl(new CheckDecl(checkPos, semiPos, indexing, expr));
  }

  /**
   * A token of any other kind gives null, meaning no direction.
   */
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
   * The column's end comes from its last written part: the direction keyword, else the column
   * name, else the expression. The name length is taken before unquoting, so a quoted name's end
   * covers its quotes.
   */
  @Override
  public ColGroup onColumn(Indexing indexing, Expr expr, Token colName,
                           Token inout) {
    int start = expr.getStart();
    String colNameStr = colName != null ? colName.getData().toString() : null;
    Direction dir = null;
    int end;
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
   * In 'i ~ col' the index i is bound as a SYMBOLIC dummy in the current scope and joined to the
   * column by a TILDE expression. A column name bound to nothing still gives an untyped Reference,
   * since onReference allows that for COLUMN_NAME.
   */
  @Override
  public Expr onKeyColSpec(Token index, Token colName) {
    Expr ref = onReference(colName, Action.ReferenceKind.COLUMN_NAME);
    if (index == null) return ref;
    assert index.isKeywordOrIdentifier();
    IndexDef indexDef = new IndexDef(index.getStartPosition(),
                                     index.getIdentifier());
    handleIndexDef(indexDef, Types.SYMBOLIC);
    return new BinaryExpr(Types.LOGICAL, BinaryExpr.Kind.TILDE, indexDef, ref);
  }

  /**
   * A d or D exponent is read as e, so 1.5d3 parses as 1500.0. The end position is inclusive: a
   * five-character literal starting at 10 ends at 14.
   */
  @Override
  public Expr onNumericLiteral(Token number) {
    String str = (String) number.getData();
    double value = Double.parseDouble(str.replaceAll("[dD]", "e"));
    int start = number.getStartPosition();
    return new NumericLiteral(start, start + str.length() - 1, value);
  }

  @Override
  public Expr onStringLiteral(Token string) {
    // Surrounding quotes are removed, with the escapes inside them, only when the first and the
    // last character are the same quote.
    String value = (String) string.getData();
    if (value.length() >= 2) {
      char c = value.charAt(0);
      if ((c == '\'' || c == '"') && value.charAt(value.length() - 1) == c)
        value = Util.unquote(value);
    }
    int start = string.getStartPosition();
    return new StringLiteral(start, start + value.length() - 1, value);
  }

  /**
   * Adjacent string tokens are joined as they are, without unquoting; the span runs from the first
   * token to the last character of the last one. The list must not be empty.
   */
  @Override
  public Expr onStringLiteral(List<Token> strings) {
    StringBuilder sb = new StringBuilder();
    int start = strings.get(0).getStartPosition();
    Token last = strings.get(strings.size() - 1);
    int end = last.getStartPosition() + ((String) last.getData()).length() - 1;
    for (Token str : strings)
      sb.append((String) str.getData());
    return new StringLiteral(start, end, sb.toString());
  }

  /**
   * Every member must have the first member's dimension; tuple members have each item checked,
   * single members themselves, as arithmetic or string. In {(1,2), 3} the dimension is 2 and the
   * member 3 gets 'Too few items'. An empty literal is a set of dimension 0, which onLetStmt
   * accepts for any set target.
   */
  @Override
  public Expr onSetLiteral(int lbracePos, List<Expr> members, int rbracePos) {
    int dimension = 0;
    if (!members.isEmpty()) {
      boolean isValid = true;
      Expr first = members.get(0);
      if (isValid(first)) dimension = first.getType().getDimension();
      for (Expr member : members) {
        if (!isValid(member)) {
          isValid = false;
          continue;
        }

        int d = member.getType().getDimension();
        if (d != 1) {
          for (Expr item: ((ParenExpr)member).getItems())
            isValid &= expectArithmeticOrStringExpr(item);
        } else {
          isValid &= expectArithmeticOrStringExpr(member);
        }

        if (d != dimension) {
          isValid = false;
          report(member, d < dimension ? "Too few items" : "Too many items");
        }
      }
      if (!isValid)
        return Expr.INVALID;
    }
    return new SetLiteral(lbracePos, rbracePos, SetType.get(dimension),
        members);
  }

  /**
   * Table names come from the table map, other names from the identifier binding. An unbound name
   * becomes a new IndexDef in ALLOW_INDEX context, so onIndex can bind it, or an untyped Reference
   * in COLUMN_NAME context; otherwise it is undeclared. A declared entity without a type yet is
   * reported as not defined.
   */
  @Override
  public Expr onReference(Token name, ReferenceKind kind) {
    assert name.isKeywordOrIdentifier();
    Identifier id = name.getIdentifier();
    Referable target = kind == ReferenceKind.TABLE_NAME ?
        tables.get(id.toString()) : id.getDecl();
    if (target == null) {
      if (kind == ReferenceKind.ALLOW_INDEX)
        return new IndexDef(name.getStartPosition(), id);
      if (kind == ReferenceKind.COLUMN_NAME)
        return new Reference(name.getStartPosition(), null, id, null);
      report(name.getStartPosition(), "'%s' is not declared", id);
      return Expr.INVALID;
    }
    Type type = target.getType();
    if (target instanceof Decl) {
      Decl decl = (Decl) target;
      if (!decl.isValid()) return Expr.INVALID;
      if (type == null) {
        report(name.getStartPosition(), "'%s' is not defined", id);
        return Expr.INVALID;
      }
      if (!checkRandomParameter(name, decl))
        return Expr.INVALID;
      // Inside a declaration every referenced declaration except Infinity is recorded, and
      // onDeclEnd attaches the list to that declaration.
      if (declSema != null && decl != infinity) {
        if (references == null) references = new ArrayList<Decl>();
        references.add(decl);
      }
      // Outside declarations a scalar variable, objective or constraint reads as a number; indexed
      // ones keep their map type.
      if (declSema == null && decl.getIndexing() == null)
        type = convertReferenceType(type);
    } else if (target instanceof Function) {
      // A function name used without arguments is an error; calls go through onCallExpr.
      report(name.getStartPosition(), "Invalid use of function");
      return Expr.INVALID;
    }
    return new Reference(name.getStartPosition(), type, id, target);
  }

  /**
   * The subscripted name must be a declaration with a map type. A declaration whose type is still
   * unknown while another declaration is being checked takes it from the current DeclSema's
   * fixType.
   */
  @Override
  public Expr onSubscriptExpr(Token name, List<Expr> subscripts,
                              int rbracketPos, boolean isTableName) {
    assert name.isKeywordOrIdentifier();
    Identifier id = name.getIdentifier();
    Referable named = isTableName ?
        tables.get(id.toString()) : id.getDecl();
    if (named != null && !(named instanceof Decl)) {
      report(name.getStartPosition(), "Invalid use of function");
      return Expr.INVALID;
    }
    Decl decl = (Decl) named;
    Type type = null;
    if (decl != null) {
      type = decl.getType();
      if (type == null && declSema != null)
        type = declSema.fixType();
    }
    if (!(type instanceof MapType)) {
      if (type != null)
        report(name.getStartPosition(), "'%s' can't have subscript", id);
      else
        report(name.getStartPosition(), "'%s' is not defined", id);
      return Expr.INVALID;
    }
    if (!checkRandomParameter(name, decl))
      return Expr.INVALID;
    // Collected as in onReference, so the declaration depends on the subscripted entity too; a
    // declaration's own items (a recursive definition) are left out.
    if (declSema != null && decl != declSema.getDecl()) {
      if (references == null) references = new ArrayList<Decl>();
      references.add(decl);
    }
    boolean isValid = true;
    int scenarioSubIndex = -1;
    Type itemType = ((MapType) type).getValueType();
    // Inside a declaration, the subscript at the indexing's scenario position must be a SCENARIO
    // index, and then the item is typed EXPR; outside, the item type gets the same numeric
    // conversion as onReference.
    if (declSema != null) {
      Indexing indexing = decl.getIndexing();
      if (indexing != null) {
        scenarioSubIndex = indexing.getScenarioSubIndex();
        // Too few subscripts may leave none at the scenario position; the count check reports it.
        if (scenarioSubIndex != -1 && scenarioSubIndex < subscripts.size()) {
          Expr sub = subscripts.get(scenarioSubIndex);
          if (sub.getType() != Types.SCENARIO) {
            report(sub, "Invalid scenario subscript");
            isValid = false;
          } else {
            itemType = Types.EXPR;
          }
        }
      }
    } else {
      itemType = convertReferenceType(itemType);
    }
    // The count must match the map's dimension: two subscripts on a one-dimensional map are
    // reported at the second, too few at the closing bracket.
    int numSubs = subscripts.size();
    int expectedNumSubs = type.getDimension();
    if (numSubs != expectedNumSubs) {
      if (numSubs > expectedNumSubs)
        report(subscripts.get(expectedNumSubs), "Too many subscripts");
      else
        report(rbracketPos, "Too few subscripts");
      isValid = false;
    }
    // Every subscript is checked so all bad ones are reported; only the scenario position may hold
    // a SCENARIO index.
    for (int i = 0; i < numSubs; i++) {
      Expr sub = subscripts.get(i);
      if (isArithmeticOrString(sub) ||
          (sub.getType() == Types.SCENARIO && i == scenarioSubIndex))
        continue;
      report(sub, "Expected arithmetic or string expression");
      isValid = false;
    }
    if (!isValid) return Expr.INVALID;
    return new SubscriptExpr(name.getStartPosition(), rbracketPos, itemType,
                             decl, subscripts);
  }

  /**
   * The suffix must be known by name and must support the referenced entity. The reference gets
   * its original type back, undoing the numeric conversion of onReference, because the suffix
   * applies to the entity itself; the result takes the suffix's type.
   */
  @Override
  public Expr onSuffixExpr(Expr reference, Token suffix) {
    assert suffix.isKeywordOrIdentifier();
    if (!isValid(reference)) return Expr.INVALID;
    String suffixName = suffix.getIdentifier().toString();
    Suffix decl = suffixes.get(suffixName);
    if (decl == null) {
      report(suffix.getStartPosition(), "Unknown suffix '%s'", suffixName);
      return Expr.INVALID;
    }
    Referable refDecl = reference.getTarget();
    if (!decl.supports(refDecl)) {
      report(suffix.getStartPosition(), "Suffix '%s' can't be used with '%s'",
          suffixName, refDecl.getName());
      return Expr.INVALID;
    }
    reference.setType(reference.getOriginalType());
    return new SuffixExpr(suffix.getStartPosition(), decl.getType(),
        reference, decl);
  }

  /**
   * Each character of the function's argument-type string stands for one parameter: D for
   * arithmetic, S for a set. Null args count as none. For types DS called with one argument, that
   * argument is checked as arithmetic and 'Too few arguments' is reported at the parenthesis;
   * surplus arguments are reported at the first one only. A valid call is NUMERIC.
   */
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
    Function funcDecl = (Function) decl;
    boolean isValid = true;
    String argTypes = funcDecl.getArgTypes();
    int numExpectedArgs = argTypes.length();
    int numArgs = args != null ? args.size() : 0;
    for (int i = 0; i < numArgs; i++) {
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
    return new CallExpr(name.getStartPosition(), rparenPos, Types.NUMERIC,
                        funcDecl, args);
  }

  /**
   * One item is plain grouping and keeps the item's type; any other count makes a tuple of that
   * many items.
   */
  @Override
  public Expr onParenExpr(int lparenPos, List<Expr> items, int rparenPos) {
    int numItems = items.size();
    Type type;
    if (numItems == 1) {
      Expr item = items.get(0);
      if (!isValid(item)) return Expr.INVALID;
      type = item.getType();
    } else {
      type = TupleType.get(numItems);
    }
    return new ParenExpr(lparenPos, rparenPos, type, items);
  }

  /**
   * Unary plus and minus keep NUMERIC and EXPR, turn SYMBOLIC into NUMERIC and VARIABLE into EXPR,
   * and reject other types. Negation accepts arithmetic or logical operands and gives LOGICAL.
   */
  @Override
  public Expr onUnaryExpr(Token op, Expr arg) {
    if (op.is(TokenKind.MINUS) || op.is(TokenKind.PLUS)) {
      Type type = arg.getType();
      if (type != Types.NUMERIC) {
        if (type == Types.SYMBOLIC) {
          type = Types.NUMERIC;
        } else if (type == Types.VARIABLE) {
          type = Types.EXPR;
        } else if (type != Types.EXPR) {
          report(arg, "Expected arithmetic expression");
          return Expr.INVALID;
        }
      }
      UnaryExpr.Kind kind = op.is(TokenKind.PLUS) ?
          UnaryExpr.Kind.PLUS : UnaryExpr.Kind.MINUS;
      return new UnaryExpr(op.getStartPosition(), type, kind, arg);
    }
    assert op.is(TokenKind.EXCL) || op.is(TokenKind.KW_not);
    if (!expectArithmeticOrLogicalExpr(arg)) return Expr.INVALID;
    return new UnaryExpr(op.getStartPosition(),
                         Types.LOGICAL, UnaryExpr.Kind.NOT, arg);
  }

  /**
   * Maps each operator token to a BinaryExpr kind and its type rules. Several spellings share a
   * kind: != and <> give NE, = and == give EQ, && and 'and' give AND, ^ and ** give EXP.
   */
  @Override
  public Expr onBinaryExpr(Expr lhs, Token op, Expr rhs, boolean hasNot) {
    switch (op.getKind()) {
    case PLUS:
      return handleBinaryArithExpr(BinaryExpr.Kind.ADD, lhs, rhs);
    case MINUS:
      return handleBinaryArithExpr(BinaryExpr.Kind.SUB, lhs, rhs);
    case STAR:
      return handleBinaryArithExpr(BinaryExpr.Kind.MUL, lhs, rhs);
    case SLASH:
      return handleBinaryArithExpr(BinaryExpr.Kind.DIV, lhs, rhs);
    case KW_div:
      return handleBinaryArithExpr(BinaryExpr.Kind.IDIV, lhs, rhs);
    case KW_mod:
      return handleBinaryArithExpr(BinaryExpr.Kind.MOD, lhs, rhs);
    case CARET:
    case STAR_STAR:
      return handleBinaryArithExpr(BinaryExpr.Kind.EXP, lhs, rhs);
    case EXCL_EQUAL:
    case LESS_GREATER:
      return handleEqualityExpr(BinaryExpr.Kind.NE, lhs, rhs);
    // Concatenation takes arithmetic or string operands and always gives STRING.
    case AMP:
      if (expectArithmeticOrStringExpr(lhs) &&
          expectArithmeticOrStringExpr(rhs))
        return new BinaryExpr(Types.STRING, BinaryExpr.Kind.CONCAT, lhs, rhs);
      return Expr.INVALID;
    case AMP_AMP:
    case KW_and:
      return handleLogicalExpr(BinaryExpr.Kind.AND, lhs, rhs);
    case PIPE_PIPE:
    case KW_or:
      return handleLogicalExpr(BinaryExpr.Kind.OR, lhs, rhs);
    case EQUAL:
    case EQUAL_EQUAL:
      return handleEqualityExpr(BinaryExpr.Kind.EQ, lhs, rhs);
    case LESS:
      return handleRelationalExpr(BinaryExpr.Kind.LT, lhs, rhs);
    case LESS_EQUAL:
      return handleRelationalExpr(BinaryExpr.Kind.LE, lhs, rhs);
    case GREATER:
      return handleRelationalExpr(BinaryExpr.Kind.GT, lhs, rhs);
    case GREATER_EQUAL:
      return handleRelationalExpr(BinaryExpr.Kind.GE, lhs, rhs);
    case KW_union:
      return handleSetExpr(BinaryExpr.Kind.UNION, lhs, rhs);
    case KW_diff:
      return handleSetExpr(BinaryExpr.Kind.DIFF, lhs, rhs);
    case KW_symdiff:
      return handleSetExpr(BinaryExpr.Kind.SYMDIFF, lhs, rhs);
    // The dimension of a cross product is the sum: a one-dimensional set crossed with a
    // two-dimensional one gives three.
    case KW_cross:
      if (expectSetExpr(lhs) && expectSetExpr(rhs)) {
        Type type = SetType.get(lhs.getDimension() + rhs.getDimension());
        return new BinaryExpr(type, BinaryExpr.Kind.CROSS, lhs, rhs);
      }
      return Expr.INVALID;
    // Membership in a one-dimensional set takes an arithmetic or string element, in a wider set a
    // tuple of exactly its dimension. 'not in' arrives as hasNot and gives NOTIN.
    case KW_in:
      {
        Type rhsType = rhs.getType();
        if (!(rhsType instanceof SetType)) {
          report(rhs, "Expected set expression");
          return Expr.INVALID;
        }
        int dimen = rhsType.getDimension();
        if (dimen == 1) {
          if (!expectArithmeticOrStringExpr(lhs)) return Expr.INVALID;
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
        BinaryExpr.Kind kind =
            hasNot ? BinaryExpr.Kind.NOTIN : BinaryExpr.Kind.IN;
        return new BinaryExpr(Types.LOGICAL, kind, lhs, rhs);
      }
    case KW_less:
      return handleBinaryArithExpr(BinaryExpr.Kind.LESS, lhs, rhs);
    default:
      assert false : "Invalid binary operator.";
    }
    // Reached only for an unknown operator with assertions off; it falls back to addition.
    return handleBinaryArithExpr(BinaryExpr.Kind.ADD, lhs, rhs);
  }

  /**
   * A range a..b by c is a one-dimensional set; each bound and the optional step must be constant
   * arithmetic, and checking stops at the first failure.
   */
  @Override
  public Expr onRangeExpr(Expr lhs, Expr rhs, Expr by) {
    if (!expectConstArithmeticExpr(lhs) || !expectConstArithmeticExpr(rhs) ||
        by != null && !expectConstArithmeticExpr(by))
      return Expr.INVALID;
    return new RangeExpr(SetType.get(1), lhs, rhs, by);
  }

  @Override
  public Expr onIteratedExpr(Token op, Indexing indexing, Expr arg) {
    // An invalid indexing has reported its own error, so it is dropped without another.
    if (!isValid(indexing)) return Expr.INVALID;
    Type type;
    IteratedExpr.Kind kind;
    switch (op.getKind()) {
    case KW_exists:
      return handleIteratedLogicalExpr(
        IteratedExpr.Kind.EXISTS, op, indexing, arg);
    // Expectation iterates over the scenario set and keeps the argument's type.
    case KW_expectation:
      if (!checkScenarioIndexing(indexing) || !expectArithmeticExpr(arg))
        return Expr.INVALID;
      type = arg.getType();
      kind = IteratedExpr.Kind.EXPECTATION;
      break;
    case KW_forall:
      return handleIteratedLogicalExpr(
        IteratedExpr.Kind.FORALL, op, indexing, arg);
    case KW_max:
      return handleIteratedArithExpr(IteratedExpr.Kind.MAX, op, indexing, arg);
    case KW_min:
      return handleIteratedArithExpr(IteratedExpr.Kind.MIN, op, indexing, arg);
    // Probability takes its predicate from the indexing condition: a LOGICAL condition gives
    // NUMERIC, any other, such as LOGICAL_EXPR, gives EXPR.
    case KW_probability:
      {
        if (!checkScenarioIndexing(indexing)) return Expr.INVALID;
        Expr condition = indexing.getCondition();
        if (condition == null) {
          report(indexing.getEnd(), "Expected ':'");
          return Expr.INVALID;
        }
        type = condition.getType() == Types.LOGICAL ?
            Types.NUMERIC : Types.EXPR;
        kind = IteratedExpr.Kind.PROBABILITY;
        break;
      }
    case KW_prod:
    case KW_product:
      return handleIteratedArithExpr(
        IteratedExpr.Kind.PROD, op, indexing, arg);
    case KW_sum:
      return handleIteratedArithExpr(IteratedExpr.Kind.SUM, op, indexing, arg);
    // setof collects single values or tuples; the set's dimension is the argument's, so (i, j)
    // gives a two-dimensional set.
    case KW_setof:
      if (!isArithmeticOrString(arg) && !(arg.getType() instanceof TupleType)) {
        report(arg, "Expected arithmetic or string expression or tuple");
        return Expr.INVALID;
      }
      type = SetType.get(arg.getDimension());
      kind = IteratedExpr.Kind.SETOF;
      break;
    // An iterated union keeps its argument's set type.
    case KW_union:
      if (!expectSetExpr(arg)) return Expr.INVALID;
      type = arg.getType();
      kind = IteratedExpr.Kind.UNION;
      break;
    default:
      // With assertions off an unknown operator is treated as sum.
      assert false : "Invalid binary operator.";
      return handleIteratedArithExpr(IteratedExpr.Kind.SUM, op, indexing, arg);
    }
    return new IteratedExpr(op.getStartPosition(), type, kind, indexing, arg);
  }

  /**
   * The result maps the indexing's dimension to the argument's type; any invalid input gives
   * INVALID without another report.
   */
  @Override
  public Expr onIndexedExpr(Indexing indexing, Expr arg) {
    if (!isValid(indexing) || !isValid(arg))
      return Expr.INVALID;
    Type type = MapType.get(indexing.getDimension(), arg.getType());
    return new IndexedExpr(type, indexing, arg);
  }

  /**
   * Tells the parser whether an expression can be an indexing part: an 'in' test or any set.
   */
  @Override
  public boolean isIndex(Expr expr) {
    if (expr instanceof BinaryExpr)
      if (((BinaryExpr) expr).getKind() == BinaryExpr.Kind.IN)
        return true;
    return expr.getType() instanceof SetType;
  }

  /**
   * Turns a parsed indexing part into an index. A bare set passes through; 'lhs in S' binds the
   * new names in lhs as dummy indices of the innermost scope.
   */
  @Override
  public Expr onIndex(Expr expr) {
    BinaryExpr binExpr = null;
    Expr setExpr;
    if (expr.getType() instanceof SetType) {
      setExpr = expr;
    } else if (expr instanceof BinaryExpr) {
      binExpr = (BinaryExpr) expr;
      if (binExpr.getKind() != BinaryExpr.Kind.IN) {
        report(expr, "Expected set expression");
        return Expr.INVALID;
      }
      setExpr = binExpr.getRHS();
    } else {
      report(expr, "Expected set expression");
      return Expr.INVALID;
    }
    Referable decl = setExpr.getTarget();
    boolean isValid = true;
    // Scenario indexing is refused inside a robust constraint or inside another scenario indexing;
    // otherwise the current scope is remembered in scenarioScope, which leaveScope clears when
    // that scope closes.
    boolean isScenarioSet = decl != null && ((SetDecl) decl).isScenarioSet();
    if (isScenarioSet) {
      if (isRobustConstraintExpr) {
        report(expr, "Scenario indexing can't be used in a robust constraint");
        isValid = false;
      } else if (scenarioScope != null) {
        report(expr, "Nested scenario indexing");
        isValid = false;
      } else {
        scenarioScope = scopes.lastElement();
      }
    }
    if (binExpr == null) return isValid ? expr : Expr.INVALID;
    // Indices over the scenario set are typed SCENARIO only when the current DeclSema asks for
    // scenario conversion; all others are SYMBOLIC.
    Type indexType = Types.SYMBOLIC;
    if (isScenarioSet && declSema != null && declSema.needsScenarioConversion())
      indexType = Types.SCENARIO;
    Expr lhs = binExpr.getLHS();
    Type type;
    int rhsDimen = setExpr.getDimension();
    // For a multi-dimensional set lhs is a parenthesized list; only items that are new names
    // become indices and count towards the tuple type, so (i, 'a') in S gives a tuple type of one.
    // For a one-dimensional set lhs must be a new name, so a declared name there is reported.
    if (rhsDimen != 1) {
      int numDummyIndices = 0;
      for (Expr item : ((ParenExpr) lhs).getItems())
        numDummyIndices += handleIndexDef(item, indexType) ? 1 : 0;
      type = TupleType.get(numDummyIndices);
    } else {
      if (!handleIndexDef(lhs, indexType)) {
        report(lhs, "Expected new index name");
        return Expr.INVALID;
      }
      type = lhs.getType();
    }
    // The part's type becomes that of its indices rather than the LOGICAL of the 'in' test.
    expr.setType(type);
    return isValid ? expr : Expr.INVALID;
  }

  /**
   * Each scope holds the dummy indices bound by handleIndexDef while it is open.
   */
  @Override
  public void enterScope() {
    scopes.push(new ArrayList<Identifier>());
  }

  /**
   * Every index bound in the closing scope is unbound by setting its declaration to null; closing
   * the scope that opened scenario indexing allows scenario indexing again.
   */
  @Override
  public void leaveScope() {
    List<Identifier> scope = scopes.pop();
    for (Identifier id : scope)
      id.setDecl(null);
    if (scope == scenarioScope)
      scenarioScope = null;
  }

  /**
   * The indexing's dimension is the sum over its parts, so {i in S, (j, k) in T} has dimension 3.
   * One invalid part or a bad condition makes the whole indexing invalid.
   */
  @Override
  public Indexing onIndexingExpr(int lbracePos, List<Expr> parts,
                                 Expr condition, int rbracePos) {
    int dimension = 0;
    for (Expr part : parts) {
      if (!isValid(part)) return Expr.INVALID;
      dimension += part.getDimension();
    }
    if (condition != null && !checkCondition(condition))
      return Expr.INVALID;
    return new Indexing(lbracePos, rbracePos, SetType.get(dimension),
                        parts, condition);
  }

  /**
   * A missing else counts as NUMERIC. Equal types are kept if numeric, symbolic, string, variable
   * or EXPR. A number with a string gives SYMBOLIC, a number with a variable or EXPR gives EXPR, a
   * VARIABLE then-branch with an EXPR else-branch gives EXPR, and two sets need equal dimension.
   * Any other pairing, such as a logical branch, is a mismatch reported at the if.
   */
  @Override
  public Expr onConditionalExpr(int ifPos, Expr condition, Expr thenExpr,
                                Expr elseExpr) {
    if (!checkCondition(condition)) return Expr.INVALID;
    Type type;
    Type thenType = thenExpr.getType();
    Type elseType = elseExpr != null ? elseExpr.getType() : Types.NUMERIC;
    type = null;
    if (thenType == elseType) {
      if (thenType == Types.NUMERIC || thenType == Types.SYMBOLIC ||
          thenType == Types.STRING || thenType == Types.VARIABLE ||
          thenType == Types.EXPR)
        type = thenType;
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
    } else if (thenType instanceof SetType &&
               elseType instanceof SetType) {
      if (((SetType) thenType).getDimension() !=
          ((SetType) elseType).getDimension()) {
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

  /**
   * Only the direction is recorded, true for <= and false for >=; the three operands are passed on
   * without a type.
   */
  @Override
  public Expr onDoubleInequalityExpr(
      Token op, Expr lhs, Expr mid, Expr rhs) {
    assert op.is(TokenKind.LESS_EQUAL) || op.is(TokenKind.GREATER_EQUAL);
    boolean lessEqual = op.is(TokenKind.LESS_EQUAL);
    return new DoubleInequalityExpr(null, lessEqual, lhs, mid, rhs);
  }

  /**
   * Breakpoints and slopes are checked item by item as constant arithmetic unless a list is one
   * indexed expression. With plain lists there must be one slope more than breakpoints: <<1, 3;
   * -1, 0, 1>> x has two breakpoints and three slopes. A variable argument gives EXPR, a constant
   * one NUMERIC.
   */
  @Override
  public Expr onPiecewiseLinearExpr(int lessLessPos, List<Expr> breakpoints,
                                    List<Expr> slopes, int greaterGreaterPos,
                                    Expr expr) {
    boolean valid = true;
    boolean indexed = false;
    if (!isIndexed(breakpoints))
      for (Expr breakpoint : breakpoints)
        valid &= expectConstArithmeticExpr(breakpoint);
    else
      indexed = true;
    if (!isIndexed(slopes))
      for (Expr slope : slopes)
        valid &= expectConstArithmeticExpr(slope);
    else
      indexed = true;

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
    if (expr.getType() == Types.VARIABLE) {
      type = Types.EXPR;
    } else if (isConstArithmetic(expr)) {
      type = Types.NUMERIC;
    } else {
      report(expr, "Expected constant arithmetic expression or variable");
      return Expr.INVALID;
    }
    // An argument error returns at once; list errors, reported above, take effect only here.
    if (!valid) return Expr.INVALID;
    return new PiecewiseLinearExpr(lessLessPos, greaterGreaterPos, type,
                                   breakpoints, slopes, expr);
  }

  /**
   * Maps net_in, net_out and to_come to their kinds; the operator token is not used.
   */
  @Override
  public Expr onNetExpr(Token keyword, Token op, Expr expr) {
    NetExpr.Kind kind;
    switch (keyword.getKind()) {
    case KW_net_in:
      kind = NetExpr.Kind.NET_IN;
      break;
    case KW_net_out:
      kind = NetExpr.Kind.NET_OUT;
      break;
    case KW_to_come:
      kind = NetExpr.Kind.TO_COME;
      break;
    default:
      assert false : "Invalid net expression.";
      kind = NetExpr.Kind.NET_IN;
    }
    return new NetExpr(keyword.getStartPosition(), kind, expr);
  }

  /**
   * Invalid statements, including the sentinel returned for an include, are not passed on.
   */
  @Override
  public void onTopLevelStmt(Stmt stmt) throws SAMPLException {
    if (isValid(stmt))
      consumer.onTopLevelStmt(stmt);
  }

  @Override
  public Stmt onEmptyStmt(Token semi) {
    return new EmptyStmt(semi.getStartPosition());
  }

  /**
   * Loops form a stack; a named jump searches from the innermost loop outwards, comparing
   * identifiers by identity, and an unnamed one targets the innermost loop.
   */
  @Override
  public Stmt onJumpStmt(Token keyword, Token loopName, int semiPos) {
    boolean isContinue = keyword.is(TokenKind.KW_continue);
    if (loops.isEmpty()) {
      report(keyword.getStartPosition(), "'%s' is outside of a loop",
             keyword.getData());
      return Stmt.INVALID;
    }
    LoopContext loop = null;
    int lastIndex = loops.size() - 1;
    if (loopName != null) {
      assert loopName.isKeywordOrIdentifier();
      Identifier name = loopName.getIdentifier();
      for (int i = lastIndex; i >= 0; i--) {
        LoopContext li = loops.get(i);
        if (li.getName() == name) {
          loop = li;
          break;
        }
      }
      if (loop == null) {
        report(loopName.getStartPosition(), "'%s' is not a loop name", name);
        return Stmt.INVALID;
      }
    } else {
      loop = loops.get(lastIndex);
    }
    return new JumpStmt(keyword.getStartPosition(), semiPos, isContinue, loop);
  }

  /**
   * data takes nothing, shell and write take an optional arithmetic or string argument, and
   * solution a required one.
   */
  @Override
  public Stmt onBasicStmt(Token keyword, Expr expr, Expr filename,
                          int semiPos) {
    BasicStmt.Kind kind;
    switch (keyword.getKind()) {
    case KW_data:
      assert filename == null && expr == null;
      kind = BasicStmt.Kind.DATA;
      break;
    // reset clears the identifier table and rebinds the built-ins while the statement is being
    // checked, before it reaches the consumer.
    case KW_reset:
      assert filename == null;
      if (expr != null) {
        report(expr, "Expected ';'");
        return Stmt.INVALID;
      }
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
      if (!expectArithmeticOrStringExpr(expr)) return Stmt.INVALID;
      kind = BasicStmt.Kind.SOLUTION;
      break;
    // solve takes nothing, a problem, or an objective; an objective reference, typed NUMERIC by
    // onReference, is retyped OBJECTIVE.
    case KW_solve:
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
    return new BasicStmt(
        keyword.getStartPosition(), semiPos, kind, expr, filename);
  }

  /**
   * The file name must be a string literal. Include directories come as one newline-separated
   * string and the first directory holding the file is used; an IOException while opening counts
   * as not found.
   */
  @Override
  public Stmt onIncludeStmt(Token keyword, Expr expr, Token end)
      throws SAMPLException {
    if (!(expr instanceof StringLiteral)) {
      report(expr, "Expected string");
      return Stmt.INVALID;
    }
    if (includes == null) return Stmt.INVALID;
    String filename = ((StringLiteral) expr).getValue();
    Source included = null;
    try {
      for (String dir: includes.getIncludes().split("\n")) {
        String path = dir + File.separatorChar + filename;
        if (new File(path).exists()) {
          included = Source.newFileSource(path);
          break;
        }
      }
    } catch (IOException e) {
    }
    if (included == null) {
      report(expr, "File not found");
      return Stmt.INVALID;
    }
    // The included file is parsed at once by a new Parser that calls back into this object, so its
    // declarations and statements are checked and passed on as they come; whether the keyword was
    // data is passed to parse. The finally block restores the source, and the consumer's view of
    // it, even when parsing throws. The include itself yields INVALID, which onTopLevelStmt drops.
    Source savedSource = source;
    source = included;
    Parser parser = new Parser(this, identifiers, diagHandler);
    try {
      parser.parse(included, keyword.is(TokenKind.KW_data));
    } finally {
      source = savedSource;
      consumer.onSourceSwitch(source);
    }
    return Stmt.INVALID;
  }

  /**
   * An option may be qualified by a problem name. On any error the option name is set to null,
   * which onOptionStmt treats as failure; the end is the value's end or, with no value, the
   * option's start.
   */
  @Override
  public Option onOption(Token name, Token option, Expr value) {
    assert option.isKeywordOrIdentifier();
    Identifier optionName = option.getIdentifier();
    int startPos;
    Referable decl;
    if (name != null) {
      startPos = name.getStartPosition();
      Identifier id = name.getIdentifier();
      decl = id.getDecl();
      if (decl == null) {
        report(name.getStartPosition(), "'%s' is not declared", id);
        optionName = null;
      } else if (!(decl instanceof ProblemDecl)) {
        report(name.getStartPosition(), "'%s' is not a problem name", id);
        optionName = null;
        decl = null;
      }
    } else {
      startPos = option.getStartPosition();
      decl = null;
    }
    int endPos;
    if (value != null) {
      endPos = value.getEnd();
      if (!expectArithmeticOrStringExpr(value))
        optionName = null;
    } else {
      endPos = option.getStartPosition();
    }
    return new Option(
        startPos, endPos, (Decl) decl, optionName, value);
  }

  /**
   * One failed option invalidates the whole statement.
   */
  @Override
  public Stmt onOptionStmt(int optionPos, List<Option> options, int semiPos) {
    for (Option opt: options)
      if (opt.getName() == null)
        return Stmt.INVALID;
    return new OptionStmt(optionPos, semiPos, options);
  }

  @Override
  public Stmt onCheckStmt(int checkPos, int semiPos) {
    return new CheckStmt(checkPos, semiPos);
  }

  /**
   * The target must be an assignable reference. Differing types pass when a NUMERIC target gets a
   * SYMBOLIC value, a SYMBOLIC target gets NUMERIC or STRING, or a set target gets an empty set:
   * let S := {} passes for any S, as {} has dimension 0, while any other differing set type is a
   * dimension mismatch.
   */
  @Override
  public Stmt onLetStmt(int letPos, Indexing indexing, Expr lhs, Expr rhs,
                        int semiPos) {
    Referable decl = lhs.getTarget();
    if (decl == null) {
      report(lhs, "Expected a reference");
      return Stmt.INVALID;
    }
    if (!lhs.isAssignable()) {
      report(lhs, "Expression is not assignable");
      return Stmt.INVALID;
    }
    Type lhsType = lhs.getType();
    Type rhsType = rhs.getType();
    if (!lhsType.equals(rhsType) || !isValid(lhs)) {
      if (lhsType == Types.NUMERIC && rhsType == Types.SYMBOLIC ||
          lhsType == Types.SYMBOLIC &&
          (rhsType == Types.NUMERIC || rhsType == Types.STRING))
        ;
      else if (lhsType instanceof SetType &&
               rhsType instanceof SetType) {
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
    if (!isValid(indexing))
      return Stmt.INVALID;
    return new LetStmt(letPos, semiPos, indexing, lhs, rhs);
  }

  /**
   * The target must resolve to an entity whose class name is VariableMap; the optional value must
   * be NUMERIC.
   */
  @Override
  public Stmt onFixStmt(int fixPos, Indexing indexing, Expr lhs, Expr rhs, int semiPos) {
    Referable decl = lhs.getTarget();
    if (decl == null) {
      report(lhs, "Expected a reference");
      return Stmt.INVALID;
    }
    if (!lhs.getTarget().getClassName().equals("VariableMap")) {
      report(lhs, "Expected a variable");
      return Stmt.INVALID;
    }
    if (rhs != null) {
      Type rhsType = rhs.getType();
      if (rhsType != Types.NUMERIC) {
        report(rhs, "Numeric expression expected");
        return Stmt.INVALID;
      }
    }
    if (!isValid(indexing))
      return Stmt.INVALID;
    return new FixStmt(fixPos, semiPos, indexing, lhs, rhs);
  }

  /**
   * The condition, the then branch and the optional else must all be valid.
   */
  @Override
  public Stmt onIfStmt(int ifPos, Expr condition, Stmt thenStmt,
                       Stmt elseStmt) {
    if (!checkCondition(condition) || !isValid(thenStmt) ||
        !isValidOrNull(elseStmt))
      return Stmt.INVALID;
    return new IfStmt(ifPos, condition, thenStmt, elseStmt);
  }

  /**
   * Pushes the loop context used by jump statements and by the loop statement built before
   * onLoopEnd.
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

  /**
   * Pops the innermost loop, so it must come after the loop statement is built.
   */
  @Override
  public void onLoopEnd() {
    loops.remove(loops.size() - 1);
  }

  /**
   * Takes the innermost loop context, so it must be called between onLoopStart and onLoopEnd.
   */
  @Override
  public Stmt onForStmt(int pos, Indexing indexing, Stmt body) {
    if (!isValid(indexing) || !isValid(body))
      return Stmt.INVALID;
    return new ForStmt(pos, loops.get(loops.size() - 1), indexing, body);
  }

  /**
   * The optional pre- and post-conditions are both checked, so both errors are reported. Without a
   * semicolon the end falls back to the post condition or the body.
   */
  @Override
  public Stmt onRepeatStmt(int repeatPos, Condition pre, Stmt body,
                           Condition post, int semiPos) {
    boolean valid = isValid(body);
    if (pre != null && !checkCondition(pre.expr))
      valid = false;
    if (post != null && !checkCondition(post.expr))
      valid = false;
    if (!valid) return Stmt.INVALID;
    int end = semiPos;
    if (end == Parser.NOPOS)
      end = post != null ? post.expr.getEnd() : body.getEnd();
    return new RepeatStmt(repeatPos, end, loops.get(loops.size() - 1),
                          pre, post, body);
  }

  /**
   * Returns the first invalid statement, itself the sentinel, so one bad statement invalidates the
   * block.
   */
  @Override
  public Stmt onCompoundStmt(int lbracePos, List<Stmt> stmts, int rbracePos) {
    for (Stmt stmt : stmts)
      if (!isValid(stmt))
        return stmt;
    return new CompoundStmt(lbracePos, rbracePos, stmts);
  }

  /**
   * read needs at least one assignable argument and only '<' redirection. Output statements check
   * arguments by kind, then accept only '>' or '>>', the latter setting append.
   */
  @Override
  public Stmt onIOStmt(
      Token keyword, Indexing indexing, List<Expr> args, Redirection r,
      int semiPos) {
    boolean valid = isValidOrNull(indexing);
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
        } else {
          filename = r.filename;
        }
      }
      return valid ? new ReadStmt(
          keyword.getStartPosition(), semiPos, indexing, args, filename) :
          Stmt.INVALID;
    }

    OutputStmt.Kind kind;
    switch (keyword.getKind()) {
    case KW_display:
      kind = OutputStmt.Kind.DISPLAY;
      for (Expr arg : args)
        valid &= checkPrintArg(arg);
      break;
    // expand restores each argument's original type, undoing the numeric conversion of
    // onReference, and requires variables, objectives or constraints, plain or indexed.
    case KW_expand:
      kind = OutputStmt.Kind.EXPAND;
      for (Expr arg : args) {
        if (!isValid(arg)) {
          valid = false;
          continue;
        }
        Type type = arg.getOriginalType();
        arg.setType(type);
        if (type instanceof MapType) {
          type = ((MapType) type).getValueType();
        }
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
    // printf needs a STRING format first; the remaining arguments are checked like print
    // arguments.
    case KW_printf:
      kind = OutputStmt.Kind.PRINTF;
      if (args.isEmpty()) {
        report(semiPos, "Expected expression");
        valid = false;
        break;
      }

      Expr format = args.get(0);
      if (!isValid(format)) {
        valid = false;
      } else if (format.getType() != Types.STRING) {
        report(format, "Expected string expression");
        valid = false;
      }
      for (int i = 1, n = args.size(); i < n; i++)
        valid &= checkPrintArg(args.get(i));
      break;
    // xref takes references to entities.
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
    default:
      assert false : "Invalid IO statement.";
      kind = OutputStmt.Kind.DISPLAY;
      for (Expr arg : args)
        valid &= checkPrintArg(arg);
    }

    Expr filename = null;
    boolean append = false;
    if (r != null) {
      append = r.op == Redirection.Op.GREATER_GREATER;
      if (!append && r.op != Redirection.Op.GREATER) {
        report(r.opPos, "Expected '>' or '>>'");
        valid = false;
      } else {
        filename = r.filename;
      }
    }
    return valid ? new OutputStmt(
        keyword.getStartPosition(), semiPos, kind, indexing, args, filename,
        append) : Stmt.INVALID;
  }

  /**
   * The problem reference is optional; if given it must name a problem.
   */
  @Override
  public Stmt onProblemStmt(int problemPos, Expr ref, int semiPos) {
    if (ref != null) {
      Referable decl = ref.getTarget();
      if (!(decl instanceof ProblemDecl)) {
        report(ref, "expected problem name");
        return Stmt.INVALID;
      }
    }
    return new BasicStmt(problemPos, semiPos, BasicStmt.Kind.PROBLEM, ref,
                         null);
  }

  /**
   * The keyword picks the direction: write gives true, read false.
   */
  @Override
  public Stmt onTableIOStmt(
      Token keyword, int tablePos, Expr ref, int semiPos) {
    if (!isValid(ref)) return Stmt.INVALID;
    return new TableIOStmt(keyword.getStartPosition(), semiPos,
                           keyword.is(TokenKind.KW_write), ref);
  }

  /**
   * Starts set data. validData stays false, so later items are ignored, until every check passes.
   * A subscripted set names one member set: S[2] gives key 2.0 and S[a, 2] the tuple (a, 2.0). Set
   * members go to the consumer as keys, so handleKeys is set.
   */
  @Override
  public void onSetDataStart(
      int setPos, Token name, Subscript sub) throws SAMPLException {
    assert name.isKeywordOrIdentifier();
    validData = false;
    handleKeys = true;
    Identifier id = name.getIdentifier();
    Referable decl = id.getDecl();
    if (!(decl instanceof SetDecl)) {
      report(name.getStartPosition(), "'%s' is not a set", id);
      return;
    }
    SetDecl setDecl = (SetDecl) decl;
    initKeys(setDecl.getDimension());
    Object key = null;
    if (sub != null) {
      Indexing indexing = setDecl.getIndexing();
      if (indexing == null) {
        report(sub.lbracketPos, "'%s' can't have subscripts", id);
        return;
      }
      int dimension = indexing.getDimension(), numSubs = sub.items.size();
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
        Object[] tupleItems = new Object[numItems];
        for (int i = 0; i < numItems; i++)
          tupleItems[i] = getData(items.get(i));
        key = new Tuple(tupleItems);
      } else {
        key = getData(items.get(0));
      }
    } else if (setDecl.getIndexing() != null) {
      report(name.getStartPosition(), "'%s' doesn't have subscripts", id);
      return;
    }
    consumer.onDataStart(setDecl, key);
    validData = true;
  }

  /**
   * Starts data for one parameter. Bit 0 of isDataNumeric records whether values must be numbers;
   * a default token is checked against it and stored. The key template gets the indexing
   * dimension, or 0 for a scalar.
   */
  @Override
  public void onDataStart(Token keyword, Token name, Token defaultValue)
      throws SAMPLException {
    assert name.isKeywordOrIdentifier();
    validData = false;
    handleKeys = false;
    Identifier id = name.getIdentifier();
    Referable named = id.getDecl();
    if (!(named instanceof ParameterDecl)) {
      report(name.getStartPosition(), "'%s' is not a parameter", id);
      return;
    }
    ParameterDecl decl = (ParameterDecl) named;
    // A declaration in error, reported already, has no entity: its data is skipped.
    if (!decl.isValid()) return;
    Indexing indexing = decl.getIndexing();
    Type type = decl.getType();
    if (indexing != null)
      type = ((MapType) type).getValueType();
    isDataNumeric.set(0, type == Types.NUMERIC);
    validData = true;
    this.defaultValue = null;
    if (defaultValue != null) {
      checkDataType(0, defaultValue);
      this.defaultValue = getData(defaultValue);
    }
    initKeys(indexing != null ? indexing.getDimension() : 0);
    paramDecls = new ParameterDecl[] { decl };
    // A non-numeric default for a numeric parameter has cleared validData just above.
    if (validData)
      consumer.onDataStart(paramDecls);
  }

  /**
   * Starts tabular data for several parameters, optionally with a set whose members are the row
   * keys. Each parameter must be valid and indexed, and its dimension must match the set's, or the
   * first parameter's when there is no set. initKeys runs per parameter, so the template follows
   * the last one checked, and the default is checked against the last numeric parameter.
   */
  @Override
  public void onDataStart(
      Token keyword, Token defaultValue, Token setName,
      List<Token> paramNames) throws SAMPLException {
    validData = true;
    handleKeys = false;
    SetDecl setDecl = null;
    int requiredDimension = 0;
    if (setName != null) {
      Identifier id = setName.getIdentifier();
      Referable decl = id.getDecl();
      if (!(decl instanceof SetDecl)) {
        report(setName.getStartPosition(), "'%s' is not a set", id);
        validData = false;
      } else {
        setDecl = (SetDecl) decl;
        initKeys(setDecl.getDimension());
        consumer.onDataStart(setDecl, null);
        handleKeys = true;
        requiredDimension = setDecl.getDimension();
      }
    }
    int numParams = paramNames.size();
    paramDecls = new ParameterDecl[numParams];
    int numericParamIndex = -1;
    for (int i = 0; i < numParams; i++) {
      Token name = paramNames.get(i);
      assert name.isKeywordOrIdentifier();
      Identifier id = name.getIdentifier();
      Referable named = id.getDecl();
      if (!(named instanceof ParameterDecl)) {
        report(name.getStartPosition(), "'%s' is not a parameter", id);
        validData = false;
        continue;
      }

      ParameterDecl decl = (ParameterDecl) named;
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

      initKeys(indexing.getDimension());

      Type type = decl.getType();
      if (indexing != null) type = ((MapType) type).getValueType();
      boolean isNumeric = type == Types.NUMERIC;
      isDataNumeric.set(i, isNumeric);
      if (isNumeric)
        numericParamIndex = i;
      paramDecls[i] = decl;
      int dimension = decl.getType().getDimension();
      if (setDecl != null) {
        if (dimension != requiredDimension) {
          report(name.getStartPosition(),
              "'%s' requires %d subscript(s) while '%s' has dimension %d",
              decl.getName(), dimension, setDecl.getName(), requiredDimension);
          validData = false;
        }
      } else {
        // An invalid first parameter has already made the data invalid and sets no dimension.
        if (i != 0 && paramDecls[0] != null) {
          if (dimension != requiredDimension) {
            ParameterDecl firstDecl = paramDecls[0];
            report(name.getStartPosition(),
                "'%s' and '%s' require different number of subscripts (%d and %d)",
                firstDecl.getName(), decl.getName(), requiredDimension,
                dimension);
            validData = false;
          }
        } else {
          requiredDimension = dimension;
        }
      }
    }
    this.defaultValue = null;
    if (defaultValue != null) {
      if (numericParamIndex != -1)
        checkDataType(numericParamIndex, defaultValue);
      this.defaultValue = getData(defaultValue);
    }
    if (validData)
      consumer.onDataStart(paramDecls);
  }

  /**
   * Decodes data items with the state of the current data statement. A scalar parameter takes one
   * value; otherwise items form rows of key items followed by one value per parameter (row format)
   * or one entry per header column (column format).
   */
  @Override
  public void onObjectList(List<Token> objects) {
    if (!validData) return;
    if (paramDecls != null && paramDecls.length == 1 &&
        paramDecls[0].getIndexing() == null) {  // One non-indexed parameter.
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
    // With a header one key wildcard comes from the columns, the last one or with tr the first,
    // and rows fill the others. For a two-dimensional parameter with header c1 c2 and items r1 1
    // 2, rowSize is 1 + 2 = 3 and the values 1 and 2 get keys (r1, c1) and (r1, c2).
    int dataSize = paramDecls != null ? paramDecls.length : 0;
    int startColWildcard = transpose ? 0 : (numWildcards - 1);
    int startRowWildcard = transpose ? 1 : 0;
    int numRowWildcards, rowSize;
    if (header != null) {
      assert dataSize <= 1;
      numRowWildcards = Math.max(numWildcards - 1, 1);
      rowSize = numRowWildcards + header.length;
    } else {
      numRowWildcards = numWildcards;
      rowSize = numRowWildcards + dataSize;
    }
    // Items must form whole rows: with rowSize 3 and 7 items there are two rows, and the error at
    // the seventh item asks for 2 more.
    int numObjects = objects.size();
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
    // For multi-item keys the row's items fill the wildcard slots and each key is a fresh Tuple
    // copied from the template. A one-item key is the row's first item, or in column format the
    // header entry.
    for (int i = 0; i < numObjects; i += rowSize) {
      Token token = objects.get(i);
      if (keySize != 1) {
        for (int j = 0; j < numRowWildcards; j++)
          template[wildcards[startRowWildcard + j]] = getData(objects.get(i + j));
      }
      int dataStart = i + numRowWildcards;
      if (header == null) {  // Row format.
        if (keySize != 1) {
          key = new Tuple(Arrays.copyOf(template, keySize));
        } else {
          if (numRowWildcards != 0)
            key = getData(token);
        }
        // Set data also sends each key as a member.
        if (handleKeys)
          consumer.onKey(key);
        for (int j = 0; j < dataSize; j++)
          handleData(key, objects.get(dataStart + j), j);
      } else {  // Column format.
        for (int j = 0; j < header.length; j++) {
          if (keySize != 1) {
            template[wildcards[startColWildcard]] = header[j];
            key = new Tuple(Arrays.copyOf(template, keySize));
          } else {
            key = header[j];
          }
          token = objects.get(dataStart + j);
          // Without parameters the column entries mark membership: '+' adds the key, '-' leaves it
          // out, anything else is an error.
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

  /**
   * A tr marker, reported as a nonzero position, transposes the table; header items become key
   * values.
   */
  @Override
  public void onTableHeader(int trPos, int colonPos, List<Token> objects) {
    transpose = trPos != 0;
    int numObjects = objects.size();
    header = new Object[numObjects];
    for (int i = 0; i < numObjects; i++)
      header[i] = getData(objects.get(i));
  }

  /**
   * Row lists decode the same way as object lists.
   */
  @Override
  public void onRowList(int colonEqualPos, List<Token> objects) {
    onObjectList(objects);
  }

  /**
   * A one-item template is a whole member and is sent at once. A longer one without wildcards is
   * also a complete key; with wildcards, the following items fill them.
   */
  @Override
  public void onSetTemplate(int lparenPos, List<Token> items, int rparenPos) {
    if (!validData || !checkTemplate(items, rparenPos)) return;
    if (items.size() == 1) {
      consumer.onKey(getData(items.get(0)));
      return;
    }
    setTemplate(items);
    if (key != null)
      consumer.onKey(key);
  }

  @Override
  public void onParamTemplate(
      int lbracketPos, List<Token> items, int rbracketPos) {
    // paramDecls[0] must be set by a preceding onDataStart; after a failed one the template is
    // ignored. A scalar parameter can't take a [..] template.
    if (!validData) return;
    if (paramDecls[0].getIndexing() == null) {
      report(lbracketPos, "'%s' can't have subscripts", paramDecls[0].getName());
      validData = false;
      return;
    }
    // A wrong item count is reported by checkTemplate and stops the statement's data.
    if (checkTemplate(items, rbracketPos))
      setTemplate(items);
  }

  /**
   * Default data is sent only for parameter statements that stayed valid; the cleared state leaves
   * the next statement to set up its own through a start call.
   */
  @Override
  public void onDataEnd(int semiPos) {
    if (validData && defaultValue != null && paramDecls != null) {
      consumer.onDefaultData(defaultValue);
    }
    paramDecls = null;
    defaultValue = null;
    template = null;
    header = null;
    key = null;
  }
  
  
  
  /////////////////////////////////////////
  // Decl Sema
  private DeclSema declSema;
  /**
   * Set by enterRobustConstraintExpr and cleared by onDecl; read by checkRandomParameter and
   * onIndex.
   */
  private boolean isRobustConstraintExpr;
  
  
  /////////////////////////////////////////
  // Action
  private DiagnosticHandler diagHandler;
  /**
   * Receives declarations, statements, source switches and data.
   */
  private ASTConsumer consumer;
  /**
   * Source named in diagnostics; swapped while an included file is parsed.
   */
  private Source source;
  private IdentifierTable identifiers;
  private IncludeDirProvider includes;
  /**
   * Tables have their own namespace, apart from the identifier table.
   */
  private HashMap<String, TableDecl> tables;
  private HashMap<String, Suffix> suffixes;
  /**
   * Enclosing loops, innermost last, pushed by onLoopStart and popped by onLoopEnd.
   */
  private List<LoopContext> loops = new ArrayList<LoopContext>();
  /**
   * Built-in Infinity, left out of a declaration's references.
   */
  private Decl infinity;
  private Decl initialProblem;
  /**
   * The model's single scenario set, probability parameter and scenario tree, null until declared
   * and after reset.
   */
  private Decl scenarioset;
  private Decl probability;
  private Decl tree;
  /**
   * One list per open scope, holding the dummy indices bound in it.
   */
  private Stack<List<Identifier>> scopes = new Stack<List<Identifier>>();
  /**
   * Scope that opened scenario indexing, null when none is open.
   */
  private List<Identifier> scenarioScope;
  /**
   * Declarations referenced by the declaration being checked; null when none has been recorded.
   */
  private List<Decl> references;
  
  /////////////////////////////////////////
  // onDataStart
  private boolean validData;
  /**
   * Parameters filled by the current data statement.
   */
  private ParameterDecl[] paramDecls;
  /**
   * Bit i is set when the i-th value column must hold numbers.
   */
  private BitSet isDataNumeric = new BitSet();
  /**
   * Value used for '.' items, taken from the default token.
   */
  private Object defaultValue;

  // The known values of keys with wildcards replaced by arbitrary objects.
  private Object[] template;

  private int numWildcards;  // The number of wildcards in the template.

  // wildcards[i] is the position of the i-th wildcard in the template.
  private int[] wildcards;

  // Entry key if the expression is a literal or null otherwise.
  private Object key;
  /**
   * Whether keys are also set members to be sent to the consumer.
   */
  private boolean handleKeys;
  /**
   * Set by onTableHeader when tr was given; picks which wildcard the header fills and where row
   * items start.
   */
  private boolean transpose;
  private Object[] header;  // Header of the row/column list.
  
}
