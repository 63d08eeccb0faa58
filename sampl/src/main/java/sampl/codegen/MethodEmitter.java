/*
 * Compiles the modelling language's expressions and statements to JVM bytecode through an ASM
 * MethodVisitor, acting as the visitor for every expression and statement node. Expressions leave
 * a double, a 0/1 int or an object on the operand stack, and statements call into the runtime
 * environment that this code keeps in local slot 1. When a linear expression is being assembled at
 * run time, emitRuntimeExpr pushes a builder's local slot onto exprBuilderVars and sets
 * useExprBuilder; the arithmetic visitors then add terms to that builder instead of leaving
 * values. Indexed constructs hand iteration to IndexingCompiler, whose start and end calls bracket
 * the per-key body and whose check label skips to the next key. Local slots come from one counter
 * that only grows, so no slot is handed out twice within a method.
 */
package sampl.codegen;

import static org.objectweb.asm.Opcodes.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;

import sampl.ast.ASTVisitor;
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
import sampl.ast.StringLiteral;
import sampl.ast.SubscriptExpr;
import sampl.ast.Suffix;
import sampl.ast.SuffixExpr;
import sampl.ast.TableDecl;
import sampl.ast.TableIOStmt;
import sampl.ast.TreeDecl;
import sampl.ast.UnaryExpr;
import sampl.ast.VariableDecl;
import sampl.types.MapType;
import sampl.types.SetType;
import sampl.types.Type;
import sampl.types.Types;

/**
 * One instance emits one method body; the lvalue, builder and loop fields carry state between
 * nested visit calls, so nodes must be visited in the order their code is to run.
 */
final class MethodEmitter implements ASTVisitor {
  private MethodVisitor mv;
  /**
   * Next free local slot; the constructor starts it just past the slots taken by the method's
   * arguments.
   */
  private int nextVarIndex;

  /**
   * True only while emitLValue runs; reference and subscript visitors then leave entity and key
   * for a store instead of reading the item.
   */
  private boolean lvalue;
  /**
   * Internal class name of the entity or object that emitAssignment and emitFixUnfix call into,
   * set by whichever visitor produced the lvalue.
   */
  private String lvalueClassName;
  /**
   * Non-null only when the lvalue ends in a suffix; it names the method emitAssignment calls in
   * place of put or insert.
   */
  private String lvalueFieldName;
  /**
   * Local slots of the active builders; the top one receives terms, and a nested emitRuntimeExpr
   * pushes its own slot over the enclosing one.
   */
  private IntStack exprBuilderVars = new IntStack();

  /**
   * Cache of call descriptors keyed by a function's argument-type string, so equal signatures
   * build their descriptor once.
   */
  private Map<String, String> argsToDescriptor = new HashMap<String, String>();

  /**
   * True when the numeric expression now being emitted should add its terms to the builder at the
   * top of exprBuilderVars rather than leave a value.
   */
  private boolean useExprBuilder;

  // Keeps track of break / continue labels.
  private Map<LoopContext, Loop> loops = new HashMap<LoopContext, Loop>();

  /** Emits the specified expression. */
  void emit(Expr e) {
    // Dispatches to the visitor for the node's class; the value is left in whatever form that
    // visitor produces, with no conversion to a number, string or boolean.
    e.accept(this);
  }

  /** Emits a reference to the current environment. */
  void emitEnvironmentRef() {
    // This code treats local slot 1 as the runtime environment in every method it emits.
    mv.visitVarInsn(ALOAD, 1);
  }

  /**
   * Leaves a double[] on the stack. A lone indexed item such as {i in S} c[i] is gathered into an
   * ArrayList, one value per key, and turned into an array by listToArray; otherwise an array of
   * exactly the listed items is filled, e.g. three items give a new double[3] stored at 0, 1 and
   * 2.
   */
  private void emitArray(List<Expr> items) {
    if (items.size() == 1 && items.get(0) instanceof IndexedExpr) {
      // The list is kept in a local so the per-key body can reach it with ALOAD on every key.
      int list = getVarIndex();
      mv.visitTypeInsn(NEW, "java/util/ArrayList");
      mv.visitInsn(DUP);
      mv.visitMethodInsn(INVOKESPECIAL, "java/util/ArrayList", "<init>", "()V");
      mv.visitVarInsn(ASTORE, list);

      IndexedExpr indexed = (IndexedExpr) items.get(0);
      Indexing indexing = indexed.getIndexing();
      IndexingCompiler emitter = new IndexingCompiler(this, indexing);
      emitter.start();

      mv.visitVarInsn(ALOAD, list);
      emitNumeric(indexed.getArg());
      mv.visitMethodInsn(INVOKESTATIC, "java/lang/Double", "valueOf", "(D)Ljava/lang/Double;");
      mv.visitMethodInsn(INVOKEINTERFACE, "java/util/List", "add", "(Ljava/lang/Object;)Z");
      // List.add returns a boolean that is dropped to keep the stack balanced inside the per-key
      // body.
      mv.visitInsn(POP);

      emitter.end();
      mv.visitVarInsn(ALOAD, list);
      mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", "listToArray", "(Ljava/util/List;)[D");
      return;
    }

    mv.visitIntInsn(BIPUSH, items.size());
    mv.visitIntInsn(NEWARRAY, T_DOUBLE);

    int n = items.size();
    for (int i = 0; i < n; i++) {
      // DUP keeps the array reference on the stack after DASTORE consumes one copy, so the
      // finished array remains as the result.
      mv.visitInsn(DUP);
      mv.visitIntInsn(BIPUSH, i);
      emitNumeric(items.get(i));
      mv.visitInsn(DASTORE);
    }
  }

  /**
   * Pushes both operands through emitNumeric, left then right, matching the parameter order that
   * getDescriptor builds for the runtime operator.
   */
  private void emitArgs(BinaryExpr expr) {
    emitNumeric(expr.getLHS());
    emitNumeric(expr.getRHS());
  }

  /**
   * Turns a conditional jump into a 0/1 int: when opcode's test holds it jumps to the branch that
   * pushes 1, otherwise it falls through to push 0. After DCMPG leaves -1, for example, IFLT jumps
   * and the result is 1.
   */
  private void emitCondition(int opcode) {
    Label trueLabel = new Label();
    mv.visitJumpInsn(opcode, trueLabel);

    mv.visitInsn(ICONST_0);
    Label endLabel = new Label();
    mv.visitJumpInsn(GOTO, endLabel);
    mv.visitLabel(trueLabel);

    mv.visitInsn(ICONST_1);
    mv.visitLabel(endLabel);
  }

  /**
   * DCMPG leaves -1, 0 or 1 from comparing left with right, and the IF opcode tests that against
   * zero; for 2 < 3 DCMPG gives -1 and IFLT yields 1.
   */
  private void emitRelationalExpr(BinaryExpr expr, int opcode) {
    emitArgs(expr);
    mv.visitInsn(DCMPG);
    emitCondition(opcode);
  }

  /**
   * Two numbers are compared as doubles with DCMPG, where 0 means equal. Otherwise a numeric
   * operand is moved to the right side, so the receiver of Object.equals is always the non-numeric
   * operand and a numeric right side is boxed as Double just before the call.
   */
  private void emitEqualityExpr(BinaryExpr expr, int opcode) {
    Expr lhs = expr.getLHS();
    Expr rhs = expr.getRHS();
    if (lhs.hasNumericType()) {
      emit(lhs);
      if (rhs.hasNumericType()) {
        emit(rhs);
        mv.visitInsn(DCMPG);
        emitCondition(opcode);
        return;
      }

      Expr temp = lhs;
      lhs = rhs;
      rhs = temp;
    }

    emit(lhs);
    emit(rhs);
    if (rhs.hasNumericType()) {
      mv.visitMethodInsn(INVOKESTATIC, "java/lang/Double", "valueOf", "(D)Ljava/lang/Double;");
    }
    mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "equals", "(Ljava/lang/Object;)Z");
    // equals leaves 1 for equal, the opposite sense of DCMPG's 0 for equal, so the jump opcode is
    // inverted: EQ jumps on a nonzero result and NE on zero.
    emitCondition(opcode == IFNE ? IFEQ : IFNE);
  }

  /**
   * Emits expr as terms added to an ExprBuilder and leaves that builder on the stack. A slot of 0
   * creates a new builder in a fresh local, which cannot be 0 because fresh slots start above the
   * arguments; a nonzero slot reuses an existing builder so several calls accumulate into it. The
   * slot used is returned so a caller can pass it back, and a null expr only loads the builder.
   */
  int emitRuntimeExpr(Expr expr, int exprBuilderVar) {
    if (exprBuilderVar == 0) {
      mv.visitTypeInsn(NEW, "sampl/lang/ExprBuilder");
      mv.visitInsn(DUP);
      mv.visitMethodInsn(INVOKESPECIAL, "sampl/lang/ExprBuilder", "<init>", "()V");

      exprBuilderVar = getVarIndex();
      mv.visitVarInsn(ASTORE, exprBuilderVar);
    }

    // The pushed slot and the flag are undone in finally, so an exception while emitting cannot
    // leave later expressions in builder mode.
    exprBuilderVars.push(exprBuilderVar);
    useExprBuilder = true;
    try {
      if (expr != null) {
        emitNumeric(expr);
      }
      mv.visitVarInsn(ALOAD, exprBuilderVar);
    } finally {
      useExprBuilder = false;
      exprBuilderVars.pop();
    }
    return exprBuilderVar;
  }

  /**
   * Pushes, as a double, the probability of the scenario key held in the given local, looked up in
   * the current problem's probabilities parameter and unboxed from Double.
   */
  private void emitScenarioProbability(int scenario) {
    emitEnvironmentRef();
    mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/SAMPL", "getCurrentProblem",
                       "()Lsampl/lang/Problem;");
    mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/Problem", "probabilities",
                       "()Lsampl/lang/Parameter;");
    mv.visitVarInsn(ALOAD, scenario);
    mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/Parameter", "get",
                       "(Ljava/lang/Object;)Ljava/lang/Object;");
    mv.visitTypeInsn(CHECKCAST, "java/lang/Double");
    mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Double", "doubleValue", "()D");
  }

  /**
   * Pushes a header built from the expression's source form: "x [*] :=" when the indexing has one
   * dimension, "x :=" otherwise.
   */
  private void emitDisplayPrefix(Indexing indexing, Expr arg) {
    StringBuilder sb = new StringBuilder();
    arg.format(sb);
    if (indexing.getDimension() == 1) {
      sb.append(" [*]");
    }
    sb.append(" :=");
    mv.visitLdcInsn(sb.toString());
  }

  /**
   * With no arguments only an empty line is written. An indexed argument prints a header line, one
   * display call per key and a closing ';' line; a reference to an indexed set or entity, or a
   * suffix of a whole indexed entity, goes to the runtime display in one call; any other argument
   * prints its source text and its value.
   */
  private void emitDisplayArgs(List<Expr> args, int writer) {
    if (args.isEmpty()) {
      mv.visitVarInsn(ALOAD, writer);
      mv.visitMethodInsn(INVOKEVIRTUAL, "java/io/PrintWriter", "println", "()V");
      return;
    }

    for (Expr arg : args) {
      // In the indexed branch this copy of the writer stays under the per-key body and is consumed
      // by the final println of ';'; the other branches use it as the first display argument.
      mv.visitVarInsn(ALOAD, writer);
      // A map in single parentheses, such as ({i in S} x[i]), is unwrapped so it can match the
      // indexed case below.
      if (arg.hasMapType()) {
        arg = unwrap(arg);
      }

      if (arg instanceof IndexedExpr) {
        IndexedExpr indexed = (IndexedExpr) arg;
        arg = indexed.getArg();
        Indexing indexing = indexed.getIndexing();

        mv.visitInsn(DUP);
        emitDisplayPrefix(indexing, arg);
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/io/PrintWriter", "println",
                           "(Ljava/lang/String;)V");

        IndexingCompiler emitter = new IndexingCompiler(this, indexing);
        emitter.start();

        // Each key's call receives the writer, the current key and the value, and the display
        // descriptor is built from the value's type.
        mv.visitVarInsn(ALOAD, writer);
        mv.visitVarInsn(ALOAD, emitter.getKeyVar());
        arg.accept(this);
        Type argType = arg.getType();
        mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", "display",
                           "(Ljava/io/PrintWriter;Ljava/lang/Object;" + argType.getDescriptor() + ")V");

        emitter.end();
        mv.visitIntInsn(BIPUSH, ';');
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/io/PrintWriter", "println", "(C)V");
        continue;
      } else if (arg instanceof Reference) {
        // A reference to an entity without indexing falls through to the scalar form after the
        // type tests.
        Referable decl = arg.getTarget();
        Indexing indexing = decl.getIndexing();
        if (indexing != null) {
          // Indexed sets have their own display overload and print no header here.
          if (decl instanceof SetDecl) {
            emitEntityReference(decl);
            mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", "display",
                               "(Ljava/io/PrintWriter;Lsampl/lang/SetMap;)V");
            continue;
          }

          emitDisplayPrefix(indexing, arg);
          emitEntityReference(decl);
          // The last argument is the suffix name; null means the entity's own values, unlike the
          // suffix branch below, which passes the suffix's name.
          mv.visitInsn(ACONST_NULL);
          mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", "display",
              "(Ljava/io/PrintWriter;Ljava/lang/String;Lsampl/lang/Entity;Ljava/lang/String;)V");
          continue;
        }
      } else if (arg instanceof SuffixExpr) {
        SuffixExpr suffixExpr = (SuffixExpr) arg;
        Referable decl = suffixExpr.getReference().getTarget();
        Indexing indexing = decl.getIndexing();
        // Only a suffix of the whole entity is shown as a table; x[2].lb is one value.
        if (indexing != null && suffixExpr.getReference() instanceof Reference) {
          emitDisplayPrefix(indexing, arg);
          emitEntityReference(decl);
          mv.visitLdcInsn(suffixExpr.getSuffix().getName());
          mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", "display",
              "(Ljava/io/PrintWriter;Ljava/lang/String;Lsampl/lang/Entity;Ljava/lang/String;)V");
          continue;
        }
      }

      // Scalar form: a set is shown as "set S := " followed by its members, any other value as "p
      // = " followed by the value.
      Type argType = arg.getType();
      boolean isSet = argType instanceof SetType;

      StringBuilder sb = new StringBuilder();
      if (isSet) {
        sb.append("set ");
      }
      arg.format(sb);
      sb.append(isSet ? " := " : " = ");

      mv.visitLdcInsn(sb.toString());
      arg.accept(this);
      mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", "display",
                         "(Ljava/io/PrintWriter;Ljava/lang/String;" + argType.getDescriptor() + ")V");
    }
  }

  /**
   * Prints one value, preceded by a space unless the int local isFirst still holds 1. Numbers use
   * the runtime print, booleans PrintWriter.print(boolean), and other objects the runtime's Writer
   * overload.
   */
  private void emitPrintArg(Expr arg, int writer, int isFirst) {
    // The writer goes on the stack first; the DUP in the skipped block gives the space its own
    // copy, leaving this one for the value's print call.
    mv.visitVarInsn(ALOAD, writer);

    Label end = new Label();
    mv.visitVarInsn(ILOAD, isFirst);
    mv.visitJumpInsn(IFNE, end);
    mv.visitInsn(DUP);
    mv.visitIntInsn(BIPUSH, ' ');
    mv.visitMethodInsn(INVOKEVIRTUAL, "java/io/PrintWriter", "print", "(C)V");
    mv.visitLabel(end);

    // The flag is cleared at run time after every item, so from the second item on, including
    // later keys of an indexed argument, each item gets a leading space.
    mv.visitInsn(ICONST_0);
    mv.visitVarInsn(ISTORE, isFirst);

    arg.accept(this);
    if (arg.hasNumericType()) {
      mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", "print", "(Ljava/io/PrintWriter;D)V");
    } else if (arg.hasLogicalType()) {
      mv.visitMethodInsn(INVOKEVIRTUAL, "java/io/PrintWriter", "print", "(Z)V");
    } else {
      mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", "print",
                         "(Ljava/io/Writer;Ljava/lang/Object;)V");
    }
  }

  /**
   * Strips parentheses that hold exactly one item, repeatedly, so ((e)) gives e; a parenthesised
   * tuple is returned unchanged.
   */
  private Expr unwrap(Expr e) {
    while (e instanceof ParenExpr) {
      ParenExpr parenExpr = (ParenExpr) e;
      if (parenExpr.getNumItems() != 1) {
        break;
      }

      e = parenExpr.getItem(0);
    }
    return e;
  }

  /**
   * The first-item flag is a run-time local rather than a compile-time boolean because one indexed
   * argument prints many items from a single emitted call. A newline always ends the statement, so
   * print with no arguments writes an empty line.
   */
  private void emitPrintArgs(List<Expr> args, int writer) {
    if (!args.isEmpty()) {
      int isFirst = getVarIndex();
      mv.visitInsn(ICONST_1);
      mv.visitVarInsn(ISTORE, isFirst);
      for (Expr arg : args) {
        if (arg.hasMapType()) {
          arg = unwrap(arg);
        }

        if (arg instanceof IndexedExpr) {
          IndexedExpr indexed = (IndexedExpr) arg;
          arg = indexed.getArg();

          IndexingCompiler emitter = new IndexingCompiler(this, indexed.getIndexing());
          emitter.start();
          emitPrintArg(arg, writer, isFirst);
          emitter.end();
        } else {
          emitPrintArg(arg, writer, isFirst);
        }
      }
    }

    mv.visitVarInsn(ALOAD, writer);
    mv.visitMethodInsn(INVOKEVIRTUAL, "java/io/PrintWriter", "println", "()V");
  }

  /**
   * Expects the ArrayList being filled on the stack; the boxed value is appended and add's boolean
   * dropped, which consumes that list reference.
   */
  private void emitPrintfArg(Expr arg) {
    emitBoxed(arg);
    mv.visitMethodInsn(INVOKEVIRTUAL, "java/util/ArrayList", "add", "(Ljava/lang/Object;)Z");
    mv.visitInsn(POP);
  }

  /**
   * The first argument is the format string; the remaining values are collected into an ArrayList
   * sized to their count and handed to the runtime printf as an Object array. Before the loop the
   * stack holds writer, format and list.
   */
  private void emitPrintfArgs(List<Expr> args, int writer) {
    mv.visitVarInsn(ALOAD, writer);
    args.get(0).accept(this);
    mv.visitTypeInsn(NEW, "java/util/ArrayList");
    mv.visitInsn(DUP);
    mv.visitIntInsn(BIPUSH, args.size() - 1);
    mv.visitMethodInsn(INVOKESPECIAL, "java/util/ArrayList", "<init>", "(I)V");

    for (int i = 1; i < args.size(); i++) {
      Expr arg = args.get(i);
      // DUP keeps a list reference for the next argument and for toArray, because emitPrintfArg
      // consumes one.
      mv.visitInsn(DUP);
      if (!(arg instanceof IndexedExpr)) {
        emitPrintfArg(arg);
      } else {
        // For an indexed argument the duplicated reference is parked in a local so the per-key
        // body can reload it and append one value per key; the original stays on the stack
        // underneath.
        int list = getVarIndex();
        mv.visitVarInsn(ASTORE, list);

        IndexedExpr indexed = (IndexedExpr) arg;
        arg = indexed.getArg();
        IndexingCompiler emitter = new IndexingCompiler(this, indexed.getIndexing());
        emitter.start();

        mv.visitVarInsn(ALOAD, list);
        emitPrintfArg(arg);

        emitter.end();
      }
    }

    mv.visitMethodInsn(INVOKEVIRTUAL, "java/util/ArrayList", "toArray", "()[Ljava/lang/Object;");
    mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", "printf",
                       "(Ljava/io/PrintWriter;Ljava/lang/String;[Ljava/lang/Object;)V");
  }

  /**
   * Maps of constraints use ConstraintMap, maps of variables VariableMap and other maps use
   * ObjectiveMap. Scalar entities use the
   * class in their descriptor, with the leading "L" and trailing ";" removed.
   */
  private void emitExpandArg(Expr arg, int writer) {
    arg.accept(this);
    Type type = arg.getType();
    String className;
    if (type instanceof MapType) {
      type = ((MapType) type).getValueType();
      className = type == Types.CONSTRAINT ? "sampl/lang/ConstraintMap"
          : type == Types.VARIABLE ? "sampl/lang/VariableMap" : "sampl/lang/ObjectiveMap";
    } else {
      // Cutting the first and last characters turns a descriptor of the form Lpkg/Name; into the
      // internal name pkg/Name that INVOKEVIRTUAL needs.
      className = type.getDescriptor();
      className = className.substring(1, className.length() - 1);
    }
    // The entity is already on the stack, so loading the writer completes the receiver and
    // argument of expand.
    mv.visitVarInsn(ALOAD, writer);
    mv.visitMethodInsn(INVOKEVIRTUAL, className, "expand", "(Ljava/io/Writer;)V");
  }

  /**
   * With no arguments the environment expands everything to the writer; otherwise each argument,
   * or each key of an indexed argument, is expanded on its own.
   */
  private void emitExpandArgs(List<Expr> args, int writer) {
    if (args.isEmpty()) {
      emitEnvironmentRef();
      mv.visitVarInsn(ALOAD, writer);
      mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/SAMPL", "expand", "(Ljava/io/Writer;)V");
      return;
    }

    for (Expr arg : args) {
      if (arg instanceof IndexedExpr) {
        IndexedExpr indexed = (IndexedExpr) arg;
        arg = indexed.getArg();
        IndexingCompiler emitter = new IndexingCompiler(this, indexed.getIndexing());
        emitter.start();
        emitExpandArg(arg, writer);
        emitter.end();
      } else {
        emitExpandArg(arg, writer);
      }
    }
  }

  /**
   * Each argument is cast to a declaration, and its entity writes its cross-reference to the
   * writer.
   */
  private void emitXrefArgs(List<Expr> args, int writer) {
    for (Expr arg : args) {
      emitEntityReference((Decl) arg.getTarget());
      mv.visitVarInsn(ALOAD, writer);
      mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/Entity", "xref", "(Ljava/io/PrintWriter;)V");
    }
  }

  /**
   * Builds a Tuple from an Object array of the boxed items, e.g. (i, 2) becomes a two-element
   * array holding the key i and Double 2.0.
   */
  private void emitTuple(List<Expr> items) {
    int numItems = items.size();
    mv.visitTypeInsn(NEW, "sampl/Tuple");
    mv.visitInsn(DUP);
    mv.visitIntInsn(BIPUSH, numItems);
    mv.visitTypeInsn(ANEWARRAY, "java/lang/Object");
    for (int i = 0; i < numItems; i++) {
      mv.visitInsn(DUP);
      mv.visitIntInsn(BIPUSH, i);
      emitBoxed(items.get(i));
      mv.visitInsn(AASTORE);
    }
    mv.visitMethodInsn(INVOKESPECIAL, "sampl/Tuple", "<init>", "([Ljava/lang/Object;)V");
  }

  /**
   * Like emitTuple, but the slot at excludeIndex is not stored, so the array keeps its full length
   * and that position stays null as a new Java array element does.
   */
  private void emitTupleWithoutItem(List<Expr> items, int excludeIndex) {
    int numItems = items.size();
    mv.visitTypeInsn(NEW, "sampl/Tuple");
    mv.visitInsn(DUP);
    mv.visitIntInsn(BIPUSH, numItems);
    mv.visitTypeInsn(ANEWARRAY, "java/lang/Object");
    for (int i = 0; i < numItems; i++) {
      if (i != excludeIndex) {
        mv.visitInsn(DUP);
        mv.visitIntInsn(BIPUSH, i);
        emitBoxed(items.get(i));
        mv.visitInsn(AASTORE);
      }
    }
    mv.visitMethodInsn(INVOKESPECIAL, "sampl/Tuple", "<init>", "([Ljava/lang/Object;)V");
  }

  /** Emits an lvalue expression. */
  void emitLValue(Expr expr) {
    try {
      this.lvalue = true;
      this.lvalueFieldName = null;
      expr.accept(this);
    } finally {
      this.lvalue = false;
    }
  }

  /**
   * Expects the lvalue's stack followed by a value of the given type. A suffix target calls its
   * named method with the value; otherwise key and value go to insert or put on lvalueClassName,
   * and put's boolean result is dropped.
   */
  void emitAssignment(Type type, boolean insert) {
    String desc = type.getDescriptor();
    if (this.lvalueFieldName != null) {
      mv.visitMethodInsn(INVOKEVIRTUAL, this.lvalueClassName, this.lvalueFieldName, "(" + desc + ")V");
    } else if (insert) {
      mv.visitMethodInsn(INVOKEVIRTUAL, this.lvalueClassName, "insert", "(Ljava/lang/Object;" + desc + ")V");
    } else {
      mv.visitMethodInsn(INVOKEVIRTUAL, this.lvalueClassName, "put", "(Ljava/lang/Object;" + desc + ")Z");
      mv.visitInsn(POP);
    }
  }

  /**
   * Calls fix or unfix on the object below, with a double value on top when withValue is set
   * ((D)V) and none otherwise (()V), using lvalueClassName as the owner.
   */
  void emitFixUnfix(boolean fix, boolean withValue) {
    String fname, msignature;
    if (fix) {
      fname = "fix";
    } else {
      fname = "unfix";
    }
    if (withValue) {
      msignature = "(D)V";
    } else {
      msignature = "()V";
    }
    mv.visitMethodInsn(INVOKEVIRTUAL, this.lvalueClassName, fname, msignature);
  }

  /**
   * The type an operand has once pushed: a variable is passed as an expression, a symbolic value
   * as an unboxed double, and every other type by its own descriptor.
   */
  private String getNumericDescriptor(Expr expr) {
    Type type = expr.getType();
    if (type == Types.VARIABLE) {
      return Types.EXPR.getDescriptor();
    } else if (type == Types.SYMBOLIC) {
      return "D";
    }
    return type.getDescriptor();
  }

  /**
   * Builds the runtime operator's descriptor from both operands and the result, e.g. a numeric
   * left side and a variable right side give "(D" plus the expression descriptor plus ")" and then
   * the result's descriptor.
   */
  private String getDescriptor(BinaryExpr expr) {
    return "(" + getNumericDescriptor(expr.getLHS()) +
                 getNumericDescriptor(expr.getRHS()) + 
                 ")" + expr.getType().getDescriptor();
  }

  /**
   * Looks the entity up by name in the environment at run time and casts it to sampl/lang/ plus
   * the declaration's class name; that name is returned so callers can use it as the owner of
   * later calls.
   */
  String emitEntityReference(Referable decl) {
    String name = "sampl/lang/" + decl.getClassName();
    emitEnvironmentRef();
    mv.visitLdcInsn(decl.getName());
    mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/SAMPL", "getEntity",
                       "(Ljava/lang/String;)Lsampl/lang/Entity;");
    mv.visitTypeInsn(CHECKCAST, name);
    return name;
  }

  /**
   * Replaces entity and key on the stack with one item. Numeric declarations hold boxed Doubles,
   * which are unboxed; a numeric read of any other declaration calls getValue for a double;
   * otherwise the item is cast to the class from the declared type's descriptor.
   */
  void doEmitItem(Type declType, Type exprType, String name) {
    if (declType == Types.NUMERIC) {
      mv.visitMethodInsn(INVOKEVIRTUAL, name, "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
      mv.visitTypeInsn(CHECKCAST, "java/lang/Double");
      mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Double", "doubleValue", "()D");
    } else if (exprType == Types.NUMERIC) {
      mv.visitMethodInsn(INVOKEVIRTUAL, name, "getValue", "(Ljava/lang/Object;)D");
    } else {
      mv.visitMethodInsn(INVOKEVIRTUAL, name, "get", "(Ljava/lang/Object;)Ljava/lang/Object;");

      String desc = declType.getDescriptor();
      mv.visitTypeInsn(CHECKCAST, desc.substring(1, desc.length() - 1));
    }
  }

  /**
   * Slots 0 through numArgs are taken, so fresh locals start at numArgs + 1; with one argument,
   * the first fresh slot is 2.
   */
  public MethodEmitter(MethodVisitor mv, int numArgs) {
    this.mv = mv;
    this.nextVarIndex = numArgs + 1;
  }

  /**
   * Name of the generated class for a declaration, e.g. a declaration named cost gives
   * entities.cost.
   */
  public static String getClassName(Decl d) {
    return "entities." + d.getName();
  }

  /**
   * Reserves one slot, enough for an int or a reference.
   */
  int getVarIndex() {
    return nextVarIndex++;
  }

  /**
   * A double takes two local slots, so the counter moves by two; from 5 this returns 5 and the
   * next free slot becomes 7.
   */
  int getDoubleVarIndex() {
    int index = nextVarIndex;
    nextVarIndex += 2;
    return index;
  }

  /**
   * Pushes an object: a double becomes Double and a boolean Boolean, while values that are already
   * references are left as they are.
   */
  void emitBoxed(Expr expr) {
    expr.accept(this);
    if (expr.hasNumericType()) {
      mv.visitMethodInsn(INVOKESTATIC, "java/lang/Double", "valueOf", "(D)Ljava/lang/Double;");
    } else if (expr.hasLogicalType()) {
      mv.visitMethodInsn(INVOKESTATIC, "java/lang/Boolean", "valueOf", "(Z)Ljava/lang/Boolean;");
    }
  }

  /**
   * Numeric and symbolic expressions end as a double, the symbolic reference being cast to Double
   * and unboxed; variables and expressions stay objects.
   */
  void emitNumber(Expr expr) {
    expr.accept(this);
    if (expr.getType() == Types.SYMBOLIC) {
      mv.visitTypeInsn(CHECKCAST, "java/lang/Double");
      mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Double", "doubleValue", "()D");
    }
  }

  /**
   * Heuristic for determining whether an expression should be placed in an ExprBuilder.
   */
  private boolean isAdditiveOrScaling(Expr e) {
    if (e instanceof BinaryExpr) {
      BinaryExpr bin = (BinaryExpr) e;
      switch (bin.getKind()) {
        case ADD:
        case SUB:
          return true;

        // A product qualifies only when one side is a plain number, e.g. 3 * x; x * y does not.
        case MUL:
          return bin.getLHS().hasNumericOrSymbolicType() || bin.getRHS().hasNumericOrSymbolicType();

        // Only division by a number qualifies: x / 2 does, 2 / x does not.
        case DIV:
          return bin.getRHS().hasNumericOrSymbolicType();

        default:
          break;
      }
    } else if (e instanceof IteratedExpr) {
      if (((IteratedExpr) e).getKind() == IteratedExpr.Kind.SUM) {
        return true;
      }
    } else if (e instanceof ParenExpr) {
      List<Expr> items = ((ParenExpr) e).getItems();
      return items.size() == 1 && isAdditiveOrScaling(items.get(0));
    } else if (e instanceof UnaryExpr) {
      UnaryExpr.Kind kind = ((UnaryExpr) e).getKind();
      return kind == UnaryExpr.Kind.MINUS || kind == UnaryExpr.Kind.PLUS;
    } else if (e instanceof ConditionalExpr || e instanceof NetExpr) {
      return true;
    }

    return false;
  }

  /**
   * Scales the terms of expr by a number inside the active builder. The builder method named by
   * functionName (mul or div) takes the multiplier and returns a double that stays on the stack
   * while expr adds its terms, and that double is then passed to setMultiplier; the builder is
   * loaded twice so each call has a receiver.
   */
  private void emitScaled(Expr multiplier, Expr expr, String functionName) {
    mv.visitVarInsn(ALOAD, exprBuilderVars.top());
    mv.visitInsn(DUP);
    // The multiplier is a plain number, so it is emitted with the builder off.
    useExprBuilder = false;
    emitNumber(multiplier);
    useExprBuilder = true;
    mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/ExprBuilder", functionName, "(D)D");
    emitNumeric(expr);
    mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/ExprBuilder", "setMultiplier", "(D)V");
  }

  /**
   * Outside a builder (an operand of another operator), a sum or negation is pushed as a
   * WeightedSum of its operands, numbers becoming Number.
   */
  private void emitWeightedSum(String factory, Expr lhs, Expr rhs) {
    String desc = "";
    // One operand for a negation, two for addition or subtraction; the descriptor grows by one
    // Expr per operand, giving (Lsampl/lang/Expr;Lsampl/lang/Expr;) for two.
    for (Expr e : rhs == null ? new Expr[] {lhs} : new Expr[] {lhs, rhs}) {
      emitNumber(e);
      if (e.hasNumericOrSymbolicType()) {
        // Plain numbers are wrapped as Number so every operand matches the Expr parameters of the
        // factory.
        convert(Types.NUMERIC, Types.EXPR);
      }
      desc += "Lsampl/lang/Expr;";
    }
    mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/WeightedSum", factory, "(" + desc + ")Lsampl/lang/WeightedSum;");
  }

  /**
   * Emits a numeric operand. With a builder active, a number or any expression that is not
   * additive or scaling is added to the top builder as one term, evaluated with builder mode off;
   * additive or scaling expressions keep builder mode so their own visitors split them. For 2 * x
   * + y, the sum emits each side, the product scales x by 2, and y is added as one Expr term.
   */
  void emitNumeric(Expr expr) {
    boolean savedUseEB = useExprBuilder;
    boolean useEB = useExprBuilder && (expr.hasNumericOrSymbolicType() || !isAdditiveOrScaling(expr));
    if (useEB) {
      useExprBuilder = false;
      // The builder goes on the stack before the value so add finds its receiver beneath the
      // argument.
      mv.visitVarInsn(ALOAD, exprBuilderVars.top());
    }

    emitNumber(expr);

    if (useEB) {
      // A number is added as a double, anything else as an Expr.
      String desc = expr.hasNumericOrSymbolicType() ? "D" : "Lsampl/lang/Expr;";
      mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/ExprBuilder", "add", "(" + desc + ")V");
    }

    // The caller's mode is restored, so an enclosing sum can go on adding terms after this
    // operand.
    useExprBuilder = savedUseEB;
  }

  /**
   * Pushes a String, converting any other type with the runtime convertToString overload for its
   * descriptor; a null expr pushes null, which callers use for an absent file name or argument.
   */
  void emitString(Expr expr) {
    if (expr == null) {
      mv.visitInsn(ACONST_NULL);
      return;
    }

    expr.accept(this);
    Type type = expr.getType();
    if (type == Types.STRING) {
      return;
    }

    mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", "convertToString",
                       "(" + type.getDescriptor() + ")Ljava/lang/String;");
  }

  /**
   * Leaves an int for IFEQ or IFNE. A number becomes its DCMPL result against 0, nonzero exactly
   * when the number is nonzero, so 2.5 gives 1 and 0 gives 0; a symbolic value goes through
   * convertToBoolean; a logical expression is left unchanged.
   */
  void emitLogical(Expr expr) {
    expr.accept(this);
    Type type = expr.getType();
    if (type == Types.NUMERIC) {
      mv.visitInsn(DCONST_0);
      mv.visitInsn(DCMPL);
    } else if (type == Types.SYMBOLIC) {
      mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", "convertToBoolean", "(Ljava/lang/Object;)Z");
    }
  }

  String format(Expr expr) {
    StringBuilder sb = new StringBuilder();
    expr.format(sb);
    return sb.toString();
  }
  
  /**
   * Closes the method; the visitor takes no further calls for it afterwards.
   */
  void endMethod() {
    mv.visitMaxs(0, 0);
    mv.visitEnd();
  }

  /**
   * The owner class comes from the type's descriptor. As an lvalue only class and method name are
   * recorded for a later assignment or fix; otherwise the getter is called and returns the
   * suffix's type. Internal suffixes add Internal to the name, so lb becomes lbInternal.
   */
  void emitGetSuffix(Suffix suffix, Type type, boolean isLValue) {
    String descriptor = type.getDescriptor();
    String className = descriptor.substring(1, descriptor.length() - 1);
    if (isLValue) {
      this.lvalueClassName = className;
      this.lvalueFieldName = suffix.getName();
      if (suffix.isInternal()) {
        this.lvalueFieldName += "Internal";
      }
    } else {
      String name = suffix.getName();
      if (suffix.isInternal()) {
        name += "Internal";
      }
      mv.visitMethodInsn(INVOKEVIRTUAL, className, name, "()" + suffix.getType().getDescriptor());
    }
  }

  /**
   * Only a number is converted: to a symbolic value as a boxed Double, or to an expression as a
   * Number. Any other source type, or a target equal to the source, leaves the stack unchanged.
   */
  private void convert(Type from, Type to) {
    if (from != Types.NUMERIC || to.equals(from)) {
      return;
    }

    if (to == Types.SYMBOLIC) {
      mv.visitMethodInsn(INVOKESTATIC, "java/lang/Double", "valueOf", "(D)Ljava/lang/Double;");
    } else {
      assert to == Types.EXPR;
      mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/Number", "valueOf", "(D)Lsampl/lang/Number;");
    }
  }

  /**
   * Returns the method visitor.
   */
  MethodVisitor getMethodVisitor() {
    return mv;
  }

  /**
   * Declarations produce no code inside a method body, so these visits emit nothing.
   */
  @Override
  public void visit(SetDecl node) {}

  @Override
  public void visit(ParameterDecl node) {}

  @Override
  public void visit(VariableDecl node) {}

  @Override
  public void visit(ObjectiveDecl node) {}

  @Override
  public void visit(ConstraintDecl node) {}

  @Override
  public void visit(ProblemDecl node) {}

  @Override
  public void visit(CheckDecl node) {}

  @Override
  public void visit(TableDecl node) {}

  @Override
  public void visit(TreeDecl node) {}

  @Override
  public void visit(ColGroup cg) {}

  /**
   * 0 and 1 have their own constant opcodes; every other value is loaded from the constant pool
   * with LDC.
   */
  @Override
  public void visit(NumericLiteral num) {
    double value = num.getValue();
    if (value == 0.0) {
      mv.visitInsn(DCONST_0);
    } else if (value == 1.0) {
      mv.visitInsn(DCONST_1);
    } else {
      mv.visitLdcInsn(num.getValue());
    }
  }

  @Override
  public void visit(StringLiteral str) {
    mv.visitLdcInsn(str.getValue());
  }

  @Override
  public void visit(SetLiteral set) {
    mv.visitTypeInsn(NEW, "java/util/LinkedHashSet");
    mv.visitInsn(DUP);
    // The capacity is 1.3 times the member count, which keeps the set under the default load
    // factor. For example, 10 members give a capacity of 13. ldc takes any int, where BIPUSH
    // would wrap above 127.
    mv.visitLdcInsn((int) (set.getNumMembers() * 1.3));
    mv.visitMethodInsn(INVOKESPECIAL, "java/util/LinkedHashSet", "<init>", "(I)V");

    for (Expr member : set.getMembers()) {
      // DUP keeps the set on the stack after add, whose boolean result is popped, so the filled
      // set remains as the value.
      mv.visitInsn(DUP);
      emitBoxed(member);
      mv.visitMethodInsn(INVOKEVIRTUAL, "java/util/LinkedHashSet", "add", "(Ljava/lang/Object;)Z");
      mv.visitInsn(POP);
    }
  }

  /**
   * Index variables are read from their local slot, or as the shared scenario instance when typed
   * as a scenario, and are never assigned. The name Infinity becomes positive infinity. Any other
   * name looks up its entity: an indexed entity is left as a whole, while a scalar gets a null key
   * and is then kept for a store or read through doEmitItem.
   */
  @Override
  public void visit(Reference ref) {
    Referable target = ref.getTarget();
    if (target instanceof IndexDef) {
      assert !lvalue;
      if (ref.getType() == Types.SCENARIO) {
        mv.visitFieldInsn(GETSTATIC, "sampl/lang/SAMPL$Scenario", "INSTANCE", "Lsampl/lang/SAMPL$Scenario;");
      } else {
        mv.visitVarInsn(ALOAD, ((IndexDef) target).getVarIndex());
      }
      return;
    }

    Decl decl = (Decl) target;
    if (decl.getName().equals("Infinity")) {
      mv.visitLdcInsn(Double.POSITIVE_INFINITY);
      return;
    }

    String name = emitEntityReference(decl);
    if (decl.getIndexing() != null) {
      return;
    }

    // A scalar is addressed with a null key, in the same stack position a subscript's key takes.
    mv.visitInsn(ACONST_NULL);
    if (lvalue) {
      lvalueClassName = name;
      return;
    }

    doEmitItem(decl.getType(), ref.getType(), name);
  }

  @Override
  public void visit(IndexDef def) {}

  /**
   * A parameter indexed by scenario, subscripted with the scenario index itself and not typed as a
   * number, yields a stochastic value: the other subscripts form a tuple with that position left
   * null, and the position is passed along. Otherwise the key is one boxed subscript or a Tuple of
   * them, and entity and key are kept for a store or read through doEmitItem with the map's value
   * type.
   */
  @Override
  public void visit(SubscriptExpr expr) {
    Decl decl = expr.getTarget();
    List<Expr> subs = expr.getSubscripts();

    Indexing indexing = decl.getIndexing();
    if (indexing.hasScenarioIndex() && !expr.hasNumericType() && decl instanceof ParameterDecl) {
      int subIndex = indexing.getScenarioSubIndex();
      Reference scenarioSub = (Reference) subs.get(subIndex);
      if (scenarioSub.getType() == Types.SCENARIO) {
        emitEntityReference(decl);
        if (subs.size() != 1) {
          emitTupleWithoutItem(subs, subIndex);
          mv.visitLdcInsn(subIndex);
          mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/Parameter", "getStochastic",
                             "(Lsampl/Tuple;I)Lsampl/lang/DiscreteRV;");
        } else {
          mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/Parameter", "getStochastic",
                             "()Lsampl/lang/DiscreteRV;");
        }
        return;
      }
    }

    String name = emitEntityReference(decl);
    // Subscripts are always read as values, even inside an lvalue, so the flag is cleared before
    // they are emitted.
    boolean isLValue = lvalue;
    lvalue = false;
    if (expr.getNumSubscripts() == 1) {
      emitBoxed(subs.get(0));
    } else {
      emitTuple(subs);
    }

    if (isLValue) {
      lvalueClassName = name;
      return;
    }
    doEmitItem(((MapType) decl.getType()).getValueType(), expr.getType(), name);
  }

  @Override
  public void visit(SuffixExpr expr) {
    Expr ref = expr.getReference();
    // The base is read as a value even for an lvalue, since the suffix method is called on the
    // object it yields.
    boolean isLValue = lvalue;
    lvalue = false;
    ref.accept(this);
    emitGetSuffix(expr.getSuffix(), ref.getType(), isLValue);
  }

  /**
   * Each character of the function's argument-type string stands for one parameter, D for a number
   * and S for a Set. Vararg functions fold their arguments left with the two-argument Math method
   * of the same name, so max(a, b, c) emits max(max(a, b), c), and a lone argument is left as is.
   * Math functions call java.lang.Math; others call the runtime class, on the environment when
   * non-static.
   */
  @Override
  public void visit(CallExpr expr) {
    Function func = expr.getFunction();
    String name = func.getName();
    List<Expr> args = expr.getArgs();
    String argTypes = func.getArgTypes();
    Function.Kind kind = func.getKind();

    if (kind == Function.Kind.VARARG) {
      boolean first = true;
      for (Expr arg : args) {
        emitNumeric(arg);
        if (!first) {
          mv.visitMethodInsn(INVOKESTATIC, "java/lang/Math", name, "(DD)D");
        } else {
          first = false;
        }
      }
      return;
    }

    int opcode = INVOKESTATIC;
    String className;
    if (kind == Function.Kind.MATH) {
      className = "java/lang/Math";
      // rint keeps the double result the (D)D-style descriptor expects and rounds ties to the even
      // neighbour, so round(2.5) gives 2.0.
      if (name.equals("round")) {
        name = "rint";
      }
    } else {
      className = "sampl/lang/SAMPL";
      if (kind == Function.Kind.NONSTATIC) {
        opcode = INVOKEVIRTUAL;
        emitEnvironmentRef();
      }
    }

    int n = args.size();
    for (int i = 0; i < n; i++) {
      Expr arg = args.get(i);
      if (argTypes.charAt(i) == 'D') {
        emitNumeric(arg);
      } else {
        emit(arg);
      }
    }

    // Descriptors are cached by type string; "DS" builds (DLjava/util/Set;)D, and every such
    // function returns a double.
    String desc = argsToDescriptor.get(argTypes);
    if (desc == null) {
      desc = "(";
      int numArgTypes = argTypes.length();
      for (int i = 0; i < numArgTypes; i++) {
        desc += (argTypes.charAt(i) == 'S') ? "Ljava/util/Set;" : "D";
      }
      desc += ")D";
      argsToDescriptor.put(argTypes, desc);
    }

    mv.visitMethodInsn(opcode, className, name, desc);
  }

  @Override
  public void visit(ParenExpr expr) {
    // One item is just that item; several items form a Tuple.
    if (expr.getNumItems() == 1) {
      expr.getItem(0).accept(this);
    } else {
      emitTuple(expr.getItems());
    }
  }

  @Override
  public void visit(UnaryExpr expr) {
    Expr arg = expr.getArg();
    switch (expr.getKind()) {
      case PLUS:
        arg.accept(this);
        break;

      case MINUS:
        if (expr.hasNumericType()) {
          emitNumber(arg);
          mv.visitInsn(DNEG);
        } else if (!useExprBuilder) {
          emitWeightedSum("newNegation", arg, null);
        } else {
          // The builder is loaded twice: one copy for each neg call, the second waiting beneath
          // the operand's terms.
          mv.visitVarInsn(ALOAD, exprBuilderVars.top());
          mv.visitInsn(DUP);
          mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/ExprBuilder", "neg", "()V");
          emitNumeric(arg);
          mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/ExprBuilder", "neg", "()V");
        }
        break;

      case NOT:
        emitLogical(arg);
        emitCondition(IFEQ);
        break;

      default:
        assert false : "Invalid unary operator.";
    }
  }

  @Override
  public void visit(BinaryExpr expr) {
    switch (expr.getKind()) {
      default:
        assert false : "Invalid binary operator.";
      case EXP:
        emitArgs(expr);
        if (expr.hasNumericType()) {
          mv.visitMethodInsn(INVOKESTATIC, "java/lang/Math", "pow", "(DD)D");
        } else {
          mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/BinaryExpr", "pow", getDescriptor(expr));
        }
        break;

      case MUL: {
        Expr lhs = expr.getLHS();
        Expr rhs = expr.getRHS();

        if (expr.hasNumericType()) {
          emitNumber(lhs);
          emitNumber(rhs);
          mv.visitInsn(DMUL);
          break;
        }

        // Scaling needs an active builder; an operand of another operator is built as a value.
        if (useExprBuilder && lhs.hasNumericOrSymbolicType()) {
          emitScaled(lhs, rhs, "mul");
          break;
        } else if (useExprBuilder && rhs.hasNumericOrSymbolicType()) {
          emitScaled(rhs, lhs, "mul");
          break;
        }

        emitArgs(expr);
        mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/BinaryExpr", "mul", getDescriptor(expr));
        break;
      }

      case DIV: {
        Expr lhs = expr.getLHS();
        Expr rhs = expr.getRHS();

        if (expr.hasNumericType()) {
          emitNumber(lhs);
          emitNumber(rhs);
          mv.visitInsn(DDIV);
          break;
        }

        if (useExprBuilder && rhs.hasNumericOrSymbolicType()) {
          emitScaled(rhs, lhs, "div");
        } else {
          emitArgs(expr);
          mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/BinaryExpr", "div", getDescriptor(expr));
        }
        break;
      }

      case IDIV:
        emitArgs(expr);
        if (expr.hasNumericType()) {
          mv.visitMethodInsn(INVOKESTATIC, "sampl/Util", "intdiv", "(DD)D");
        } else {
          mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/BinaryExpr", "intdiv", getDescriptor(expr));
        }
        break;

      case MOD:
        emitArgs(expr);
        if (expr.hasNumericType()) {
          // DREM keeps the sign of the dividend, as Java's % does, so -7 mod 3 gives -1.
          mv.visitInsn(DREM);
        } else {
          mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/BinaryExpr", "mod", getDescriptor(expr));
        }
        break;

      case ADD:
        // In builder mode both sides are simply emitted as terms into the active builder, with no
        // value left on the stack.
        if (expr.hasNumericType()) {
          emitNumber(expr.getLHS());
          emitNumber(expr.getRHS());
          mv.visitInsn(DADD);
        } else if (!useExprBuilder) {
          emitWeightedSum("newAddition", expr.getLHS(), expr.getRHS());
        } else {
          useExprBuilder = true;
          emitNumeric(expr.getLHS());
          emitNumeric(expr.getRHS());
        }
        break;

      case SUB:
        // In builder mode the right side's terms are added between two neg calls on the builder,
        // in the same way as a unary minus.
        if (expr.hasNumericType()) {
          emitNumber(expr.getLHS());
          emitNumber(expr.getRHS());
          mv.visitInsn(DSUB);
        } else if (!useExprBuilder) {
          emitWeightedSum("newSubtraction", expr.getLHS(), expr.getRHS());
        } else {
          useExprBuilder = true;
          emitNumeric(expr.getLHS());
          mv.visitVarInsn(ALOAD, exprBuilderVars.top());
          mv.visitInsn(DUP);
          mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/ExprBuilder", "neg", "()V");
          useExprBuilder = true;
          emitNumeric(expr.getRHS());
          mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/ExprBuilder", "neg", "()V");
        }
        break;

      case LESS:
        emitArgs(expr);
        // For numbers, a less b is max(a - b, 0): 5 less 3 gives 2, 3 less 5 gives 0.
        if (expr.hasNumericType()) {
          mv.visitInsn(DSUB);
          mv.visitInsn(DCONST_0);
          mv.visitMethodInsn(INVOKESTATIC, "java/lang/Math", "max", "(DD)D");
        } else {
          mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/BinaryExpr", "less", getDescriptor(expr));
        }
        break;

      case UNION:
        emitArgs(expr);
        mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", "union",
                           "(Ljava/util/Set;Ljava/util/Set;)Ljava/util/Set;");
        break;

      case DIFF:
        emitArgs(expr);
        mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", "diff",
                           "(Ljava/util/Set;Ljava/util/Set;)Ljava/util/Set;");
        break;

      case SYMDIFF:
        emitArgs(expr);
        mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", "symdiff",
                           "(Ljava/util/Set;Ljava/util/Set;)Ljava/util/Set;");
        break;

      case CROSS:
        emitArgs(expr);
        // The dimensions of both operand sets are pushed as int constants after the two sets,
        // matching the (Set, Set, int, int) descriptor.
        mv.visitLdcInsn(expr.getLHS().getDimension());
        mv.visitLdcInsn(expr.getRHS().getDimension());
        mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", "cross",
                           "(Ljava/util/Set;Ljava/util/Set;II)Ljava/util/Set;");
        break;

      case CONCAT:
        // A non-string operand on either side is first converted with convertToString, since
        // String.concat needs strings on both sides.
        emitString(expr.getLHS());
        emitString(expr.getRHS());
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/String", "concat",
            "(Ljava/lang/String;)Ljava/lang/String;");
        break;

      case IN:
        // The set is pushed before the boxed element so contains finds its receiver first; NOTIN
        // differs only in pushing 1 on a false result.
        expr.getRHS().accept(this);
        emitBoxed(expr.getLHS());
        mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Set", "contains", "(Ljava/lang/Object;)Z");
        emitCondition(IFNE);
        break;

      case NOTIN:
        expr.getRHS().accept(this);
        emitBoxed(expr.getLHS());
        mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Set", "contains", "(Ljava/lang/Object;)Z");
        emitCondition(IFEQ);
        break;

      case LT:
      case GT:
        boolean lt = expr.getKind() == BinaryExpr.Kind.LT;
        // A logical result compares the two numbers directly; otherwise the runtime lt or gt
        // method builds the result from the operands.
        if (expr.hasLogicalType()) {
          emitRelationalExpr(expr, lt ? IFLT : IFGT);
        } else {
          emitArgs(expr);
          mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/BinaryExpr", lt ? "lt" : "gt", getDescriptor(expr));
        }
        break;

      case LE:
        if (expr.hasLogicalType()) {
          emitRelationalExpr(expr, IFLE);
        } else {
          emitArgs(expr);
          mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/BinaryExpr", "le", getDescriptor(expr));
        }
        break;

      case GE:
        if (expr.hasLogicalType()) {
          emitRelationalExpr(expr, IFGE);
        } else {
          emitArgs(expr);
          mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/BinaryExpr", "ge", getDescriptor(expr));
        }
        break;

      case EQ:
        emitEqualityExpr(expr, IFEQ);
        break;

      case NE:
        emitEqualityExpr(expr, IFNE);
        break;

      case OR: {
        // A nonzero left side jumps straight to pushing 1, so the right side is evaluated only
        // when the left is false.
        Label trueLabel = new Label();
        emitLogical(expr.getLHS());
        mv.visitJumpInsn(IFNE, trueLabel);
        emitLogical(expr.getRHS());
        mv.visitJumpInsn(IFNE, trueLabel);

        mv.visitInsn(ICONST_0);
        Label endLabel = new Label();
        mv.visitJumpInsn(GOTO, endLabel);
        mv.visitLabel(trueLabel);

        mv.visitInsn(ICONST_1);
        mv.visitLabel(endLabel);
        break;
      }

      case AND: {
        // A zero left side jumps straight to pushing 0, so the right side is evaluated only when
        // the left is true.
        Label falseLabel = new Label();
        emitLogical(expr.getLHS());
        mv.visitJumpInsn(IFEQ, falseLabel);
        emitLogical(expr.getRHS());
        mv.visitJumpInsn(IFEQ, falseLabel);

        mv.visitInsn(ICONST_1);
        Label endLabel = new Label();
        mv.visitJumpInsn(GOTO, endLabel);
        mv.visitLabel(falseLabel);

        mv.visitInsn(ICONST_0);
        mv.visitLabel(endLabel);
        break;
      }
    }
  }

  @Override
  public void visit(RangeExpr expr) {
    mv.visitTypeInsn(NEW, "sampl/lang/Range");
    mv.visitInsn(DUP);
    emitNumeric(expr.getLHS());
    emitNumeric(expr.getRHS());
    Expr by = expr.getBy();
    if (by != null) {
      emitNumeric(by);
    }
    mv.visitMethodInsn(INVOKESPECIAL, "sampl/lang/Range", "<init>", by != null ? "(DDD)V" : "(DD)V");
  }

  /**
   * Wraps the emitted argument in a runtime CallExpr; used for expectations and probabilities that
   * do not have a numeric type.
   */
  private void emitCallExpr(Expr arg) {
    mv.visitTypeInsn(NEW, "sampl/lang/CallExpr");
    mv.visitInsn(DUP);
    emit(arg);
    mv.visitMethodInsn(INVOKESPECIAL, "sampl/lang/CallExpr", "<init>", "(Lsampl/lang/Expr;)V");
  }

  @Override
  public void visit(IteratedExpr expr) {
    Indexing indexing = expr.getIndexing();
    IndexingCompiler emitter = new IndexingCompiler(this, indexing);

    Expr arg = expr.getArg();
    switch (expr.getKind()) {
      case SUM:
        if (expr.hasNumericType()) {
          // For example, values 1, 2 and 4 over three keys leave 7 in the local.
          int result = getDoubleVarIndex();
          mv.visitInsn(DCONST_0);
          mv.visitVarInsn(DSTORE, result);

          emitter.start();
          emitNumber(arg);
          mv.visitVarInsn(DLOAD, result);
          mv.visitInsn(DADD);
          mv.visitVarInsn(DSTORE, result);
          emitter.end();
    
          mv.visitVarInsn(DLOAD, result);
        } else if (!useExprBuilder) {
          // An operand of another operator: the sum gets a builder of its own and becomes an Expr.
          emitRuntimeExpr(expr, 0);
          mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/ExprBuilder", "toValue", "()Lsampl/lang/Expr;");
        } else {
          // The indexing's own code is emitted with builder mode off so its key computations are
          // not added as terms; then each key's terms go to the enclosing builder.
          useExprBuilder = false;
          emitter.start();
          useExprBuilder = true;
          emitNumeric(arg);
          emitter.end();
        }
        break;

      case PROD: {
        int result = getDoubleVarIndex();
        mv.visitInsn(DCONST_1);
        mv.visitVarInsn(DSTORE, result);

        emitter.start();
        emitNumeric(arg);
        mv.visitVarInsn(DLOAD, result);
        mv.visitInsn(DMUL);
        mv.visitVarInsn(DSTORE, result);
        emitter.end();

        mv.visitVarInsn(DLOAD, result);
        break;
      }

      case MIN: {
        // When no key is visited the result stays +infinity.
        int result = getDoubleVarIndex();
        mv.visitLdcInsn(Double.POSITIVE_INFINITY);
        mv.visitVarInsn(DSTORE, result);

        emitter.start();
        emitNumeric(arg);
        mv.visitVarInsn(DLOAD, result);
        mv.visitMethodInsn(INVOKESTATIC, "java/lang/Math", "min", "(DD)D");
        mv.visitVarInsn(DSTORE, result);
        emitter.end();

        mv.visitVarInsn(DLOAD, result);
        break;
      }

      case MAX: {
        // When no key is visited the result stays -infinity.
        int result = getDoubleVarIndex();
        mv.visitLdcInsn(Double.NEGATIVE_INFINITY);
        mv.visitVarInsn(DSTORE, result);

        emitter.start();
        emitNumeric(arg);
        mv.visitVarInsn(DLOAD, result);
        mv.visitMethodInsn(INVOKESTATIC, "java/lang/Math", "max", "(DD)D");
        mv.visitVarInsn(DSTORE, result);
        emitter.end();

        mv.visitVarInsn(DLOAD, result);
        break;
      }

      case UNION: {
        // Each key's set is merged with the running result by the runtime union and the returned
        // set stored back, so the local always holds the union so far.
        int result = getVarIndex();
        mv.visitTypeInsn(NEW, "java/util/HashSet");
        mv.visitInsn(DUP);
        mv.visitMethodInsn(INVOKESPECIAL, "java/util/HashSet", "<init>", "()V");
        mv.visitVarInsn(ASTORE, result);

        emitter.start();

        mv.visitVarInsn(ALOAD, result);
        arg.accept(this);
        mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", "union",
                           "(Ljava/util/Set;Ljava/util/Set;)Ljava/util/Set;");
        mv.visitVarInsn(ASTORE, result);

        emitter.end();

        mv.visitVarInsn(ALOAD, result);
        break;
      }

      case EXISTS: {
        // 0 sits on the stack as the answer. A false key jumps to the check label and goes on; a
        // true one swaps the 0 for 1 and jumps past the loop, so with every key false the 0
        // remains.
        mv.visitInsn(ICONST_0);
        emitter.start();
        emitLogical(arg);
        mv.visitJumpInsn(IFEQ, emitter.getCheckLabel());
        mv.visitInsn(POP);
        mv.visitInsn(ICONST_1);
        Label end = new Label();
        mv.visitJumpInsn(GOTO, end);
        emitter.end();
        mv.visitLabel(end);
        break;
      }

      case FORALL: {
        // 1 sits on the stack as the answer. A true key goes on to the next; a false one swaps the
        // 1 for 0 and jumps past the loop, so with every key true the 1 remains.
        mv.visitInsn(ICONST_1);
        emitter.start();
        emitLogical(arg);
        mv.visitJumpInsn(IFNE, emitter.getCheckLabel());
        mv.visitInsn(POP);
        mv.visitInsn(ICONST_0);
        Label end = new Label();
        mv.visitJumpInsn(GOTO, end);
        emitter.end();
        mv.visitLabel(end);
        break;
      }

      case SETOF: {
        int result = getVarIndex();
        mv.visitTypeInsn(NEW, "java/util/LinkedHashSet");
        mv.visitInsn(DUP);
        // Of the three references, one is stored in the local, one is consumed by the constructor
        // and one stays on the stack as the result, so nothing is loaded after end.
        mv.visitInsn(DUP);
        mv.visitVarInsn(ASTORE, result);
        mv.visitMethodInsn(INVOKESPECIAL, "java/util/LinkedHashSet", "<init>", "()V");

        emitter.start();

        mv.visitVarInsn(ALOAD, result);
        emitBoxed(arg);
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/util/LinkedHashSet", "add", "(Ljava/lang/Object;)Z");
        mv.visitInsn(POP);

        emitter.end();
        break;
      }

      case EXPECTATION:
        // Sums value times the probability of each key, the key local holding the scenario: values
        // 10 and 20 with probabilities 0.3 and 0.7 give 3 + 14 = 17. A non-numeric expectation
        // becomes a runtime CallExpr.
        if (expr.hasNumericType()) {
          int result = getDoubleVarIndex();
          mv.visitInsn(DCONST_0);
          mv.visitVarInsn(DSTORE, result);

          emitter.start();
          arg.accept(this);
          emitScenarioProbability(emitter.getKeyVar());
          mv.visitInsn(DMUL);
          mv.visitVarInsn(DLOAD, result);
          mv.visitInsn(DADD);
          mv.visitVarInsn(DSTORE, result);
          emitter.end();
          mv.visitVarInsn(DLOAD, result);
          break;
        }
        emitCallExpr(arg);
        break;

      case PROBABILITY:
        // Adds the probability of each key whose indexing condition holds, while failing keys jump
        // to the check label: probabilities 0.2, 0.5 and 0.3 with the condition true for the first
        // two give 0.7.
        assert arg == null;

        if (expr.hasNumericType()) {
          int result = getDoubleVarIndex();
          mv.visitInsn(DCONST_0);
          mv.visitVarInsn(DSTORE, result);

          emitter.start();
          emitLogical(indexing.getCondition());
          mv.visitJumpInsn(IFEQ, emitter.getCheckLabel());
          mv.visitVarInsn(DLOAD, result);
          emitScenarioProbability(emitter.getKeyVar());
          mv.visitInsn(DADD);
          mv.visitVarInsn(DSTORE, result);
          emitter.end();
          mv.visitVarInsn(DLOAD, result);
          break;
        }
        emitCallExpr(indexing.getCondition());
        break;

      default:
        assert false : "Invalid iterated expression.";
    }
  }

  @Override
  public void visit(IndexedExpr expr) {
    assert false : "Invalid expression.";
  }

  @Override
  public void visit(Indexing expr) {
    mv.visitTypeInsn(NEW, "java/util/LinkedHashSet");
    mv.visitInsn(DUP);
    mv.visitMethodInsn(INVOKESPECIAL, "java/util/LinkedHashSet", "<init>", "()V");

    int set = getVarIndex();
    mv.visitVarInsn(ASTORE, set);

    IndexingCompiler emitter = new IndexingCompiler(this, expr);
    emitter.start();

    mv.visitVarInsn(ALOAD, set);
    mv.visitVarInsn(ALOAD, emitter.getKeyVar());
    if (expr.getNumParts() != 1) {
      mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/Tuple", "clone", "()Lsampl/Tuple;");
    }
    mv.visitMethodInsn(INVOKEVIRTUAL, "java/util/LinkedHashSet", "add", "(Ljava/lang/Object;)Z");
    mv.visitInsn(POP);

    emitter.end();
    mv.visitVarInsn(ALOAD, set);
  }

  @Override
  public void visit(ConditionalExpr expr) {
    boolean useEB = useExprBuilder;
    useExprBuilder = false;

    Type type = expr.getType();

    emitLogical(expr.getCondition());
    Label elseLabel = new Label();
    mv.visitJumpInsn(IFEQ, elseLabel);

    Expr thenExpr = expr.getThen();
    if (!useEB) {
      thenExpr.accept(this);
      convert(thenExpr.getType(), type);
    } else {
      useExprBuilder = true;
      emitNumeric(thenExpr);
    }

    Label endLabel = new Label();
    mv.visitJumpInsn(GOTO, endLabel);
    mv.visitLabel(elseLabel);

    Expr elseExpr = expr.getElse();
    if (!useEB) {
      Type elseType;
      if (elseExpr != null) {
        elseType = elseExpr.getType();
        elseExpr.accept(this);
      } else {
        elseType = Types.NUMERIC;
        mv.visitInsn(DCONST_0);
      }
      convert(elseType, type);
    } else if (elseExpr != null) {
      useExprBuilder = true;
      emitNumeric(elseExpr);
    }

    mv.visitLabel(endLabel);
  }

  @Override
  public void visit(DoubleInequalityExpr expr) {
    assert false : "Invalid expression.";
  }

  @Override
  public void visit(PiecewiseLinearExpr expr) {
    if (expr.hasNumericType()) {
      emitArray(expr.getBreakpoints());
      emitArray(expr.getSlopes());
      emitNumeric(expr.getArg());
      mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", "piecewiseLinear", "([D[DD)D");
    } else {
      mv.visitTypeInsn(NEW, "sampl/lang/PiecewiseLinear");
      mv.visitInsn(DUP);
      emitArray(expr.getBreakpoints());
      emitArray(expr.getSlopes());
      expr.getArg().accept(this);
      mv.visitMethodInsn(INVOKESPECIAL, "sampl/lang/PiecewiseLinear", "<init>",
                         "([D[DLsampl/lang/Variable;)V");
    }
  }

  @Override
  public void visit(NetExpr expr) {}

  @Override
  public void visit(EmptyStmt stmt) {}

  @Override
  public void visit(BasicStmt stmt) {
    Expr arg = stmt.getArg();
    switch (stmt.getKind()) {
      case DATA:
        break;  // Data statements are ignored.

      case MODEL:
        break;  // Model statements are ignored.

      case PROBLEM:
        emitEnvironmentRef();
        if (arg != null) {
          arg.accept(this);
        } else {
          mv.visitInsn(ACONST_NULL);
        }
        mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/SAMPL", "problem", "(Lsampl/lang/Problem;)V");
        break;

      case RESET:
        emitEnvironmentRef();
        mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/SAMPL", "reset", "()V");
        break;

      case SHELL:
        emitEnvironmentRef();
        if (arg != null) {
          emitString(arg);
        } else {
          mv.visitInsn(ACONST_NULL);
        }

        mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/SAMPL", "shell", "(Ljava/lang/String;)V");
        break;

      case SOLUTION:
        emitEnvironmentRef();
        arg.accept(this);
        mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/SAMPL", "solution", "(Ljava/lang/String;)V");
        break;

      case SOLVE:
        emitEnvironmentRef();
        if (arg != null) {
          // The argument stays on the stack for whichever solve overload follows.
          arg.accept(this);
          if (arg.getType() == Types.OBJECTIVE) {
            emitString(stmt.getFilename());
            mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/SAMPL", "solve",
                               "(Lsampl/lang/Objective;Ljava/lang/String;)V");
            break;
          }
        } else {
          mv.visitInsn(ACONST_NULL);
        }

        emitString(stmt.getFilename());
        mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/SAMPL", "solve",
                           "(Lsampl/lang/Problem;Ljava/lang/String;)V");
        break;

      case WRITE:
        emitEnvironmentRef();
        if (arg != null) {
          emitString(arg);
        } else {
          mv.visitInsn(ACONST_NULL);
        }

        mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/SAMPL", "write", "(Ljava/lang/String;)V");
        break;

      default:
        assert false : "Invalid statement.";
    }
  }

  @Override
  public void visit(OptionStmt stmt) {
    List<Option> options = stmt.getOptions();
    if (options.isEmpty()) {
      emitEnvironmentRef();
      mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/SAMPL", "option", "()V");
      return;
    }

    for (Option opt : options) {
      emitEnvironmentRef();

      Decl decl = opt.getDecl();
      if (decl != null) {
        emitEntityReference(decl);
      } else {
        mv.visitInsn(ACONST_NULL);
      }

      mv.visitLdcInsn(opt.getName().toString());

      Expr value = opt.getValue();
      if (value == null) {
        mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/SAMPL", "option",
                           "(Lsampl/lang/ProblemMap;Ljava/lang/String;)V");
        continue;
      }

      value.accept(this);
      if (value.hasNumericType()) {
        mv.visitMethodInsn(INVOKESTATIC, "java/lang/Double", "valueOf", "(D)Ljava/lang/Double;");
      }
      mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/SAMPL", "option",
                         "(Lsampl/lang/ProblemMap;Ljava/lang/String;Ljava/lang/Object;)V");
    }
  }

  @Override
  public void visit(CheckStmt stmt) {
    emitEnvironmentRef();
    mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/SAMPL", "runChecks", "()V");
  }

  @Override
  public void visit(LetStmt stmt) {
    Expr lhs = stmt.getLHS();

    emitEntityReference(lhs.getTarget());
    mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/Entity", "prepareForAssignment", "()V");

    Indexing indexing = stmt.getIndexing();
    IndexingCompiler emitter = null;
    if (indexing != null) {
      emitter = new IndexingCompiler(this, stmt.getIndexing());
      emitter.start();
    }

    emitLValue(lhs);

    Expr rhs = stmt.getRHS();
    rhs.accept(this);
    emitAssignment(rhs.getType(), false);

    if (indexing != null) {
      emitter.end();
    }
  }

  @Override
  public void visit(FixStmt stmt) {
    Expr lhs = stmt.getLHS();

    emitEntityReference(lhs.getTarget());
    mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/Entity", "prepareForAssignment", "()V");

    Indexing indexing = stmt.getIndexing();
    IndexingCompiler emitter = null;
    if (indexing != null) {
      emitter = new IndexingCompiler(this, stmt.getIndexing());
      emitter.start();
    }

    if (lhs instanceof Reference) {
      // The entity itself becomes the receiver of fix, and its class is recorded for emitFixUnfix.
      lvalueClassName = emitEntityReference(lhs.getTarget());
    } else {
      // A subscripted target fixes the one variable of its key.
      emitLValue(lhs);
      // emitLValue left entity and key; get replaces them with the item, which is then cast to
      // Variable.
      mv.visitMethodInsn(INVOKEVIRTUAL, lvalueClassName, "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
      lvalueClassName = "sampl/lang/Variable";
      mv.visitTypeInsn(CHECKCAST, lvalueClassName);
    }

    Expr rhs = null;
    if (stmt.getRHS() != null) {
      rhs = stmt.getRHS();
      rhs.accept(this);
    }
    // The whole variable (a plain reference) or the one of the key is fixed, with or without a value.
    emitFixUnfix(true, rhs != null);

    if (indexing != null) {
      emitter.end();
    }
  }

  @Override
  public void visit(IfStmt stmt) {
    emitLogical(stmt.getCondition());
    Label elseLabel = new Label();
    mv.visitJumpInsn(IFEQ, elseLabel);
    stmt.getThen().accept(this);
    Node elseStmt = stmt.getElse();
    if (elseStmt != null) {
      Label endLabel = new Label();
      mv.visitJumpInsn(GOTO, endLabel);

      mv.visitLabel(elseLabel);
      stmt.getElse().accept(this);
      mv.visitLabel(endLabel);
    } else {
      mv.visitLabel(elseLabel);
    }
  }

  @Override
  public void visit(ForStmt stmt) {
    IndexingCompiler emitter = new IndexingCompiler(this, stmt.getIndexing());
    emitter.start();

    Label end = new Label();
    loops.put(stmt.getContext(), new Loop(emitter.getCheckLabel(), end));

    stmt.getBody().accept(this);

    emitter.end();
    mv.visitLabel(end);
  }

  @Override
  public void visit(RepeatStmt stmt) {
    Label start = new Label();
    mv.visitLabel(start);

    Condition pre = stmt.getPrecondition();
    Condition post = stmt.getPostcondition();

    Label check = (post != null) ? new Label() : start;
    Label end = new Label();

    loops.put(stmt.getContext(), new Loop(check, end));

    if (pre != null) {
      emitLogical(pre.expr);
      mv.visitJumpInsn(pre.until ? IFNE : IFEQ, end);
    }

    stmt.getBody().accept(this);

    if (post != null) {
      mv.visitLabel(check);
      emitLogical(post.expr);
      mv.visitJumpInsn(post.until ? IFEQ : IFNE, start);
    } else {
      mv.visitJumpInsn(GOTO, start);
    }

    mv.visitLabel(end);
  }

  @Override
  public void visit(JumpStmt stmt) {
    Loop loop = loops.get(stmt.getTarget());
    mv.visitJumpInsn(GOTO, stmt.isBreak() ? loop.end : loop.check);
  }

  @Override
  public void visit(CompoundStmt stmt) {
    for (Node s : stmt.getStmts()) {
      s.accept(this);
    }
  }

  @Override
  public void visit(OutputStmt stmt) {
    int writer = getVarIndex();

    Expr filename = stmt.getFilename();
    if (filename != null) {
      emitEnvironmentRef();
      emitString(filename);
      mv.visitInsn(stmt.isAppending() ? ICONST_1 : ICONST_0);
      mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/SAMPL", "getWriter",
                         "(Ljava/lang/String;Z)Ljava/io/PrintWriter;");
      mv.visitVarInsn(ASTORE, writer);
    } else {
      emitEnvironmentRef();
      mv.visitFieldInsn(GETFIELD, "sampl/lang/SAMPL", "out", "Ljava/io/PrintWriter;");
      mv.visitVarInsn(ASTORE, writer);
    }

    Indexing indexing = stmt.getIndexing();
    IndexingCompiler emitter = null;
    if (indexing != null) {
      emitter = new IndexingCompiler(this, indexing);
      emitter.start();
    }

    List<Expr> args = stmt.getArgs();
    switch (stmt.getKind()) {
      case DISPLAY:
        emitDisplayArgs(args, writer);
        break;
      case EXPAND:
        emitExpandArgs(args, writer);
        break;
      case PRINT:
        emitPrintArgs(args, writer);
        break;
      case PRINTF:
        emitPrintfArgs(args, writer);
        break;
      case XREF:
        emitXrefArgs(args, writer);
        break;
      default:
        assert false : "Invalid statement.";
    }

    if (indexing != null) {
      emitter.end();
    }
  }

  @Override
  public void visit(ReadStmt stmt) {
    int reader = getVarIndex();

    Expr filename = stmt.getFilename();
    emitEnvironmentRef();
    if (filename != null) {
      emitString(filename);
      mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/SAMPL", "getReader",
                         "(Ljava/lang/String;)Ljava/io/BufferedReader;");
      mv.visitVarInsn(ASTORE, reader);
    } else {
      mv.visitFieldInsn(GETFIELD, "sampl/lang/SAMPL", "in", "Ljava/io/BufferedReader;");
      mv.visitVarInsn(ASTORE, reader);
    }

    for (Expr arg : stmt.getArgs()) {
      emitEntityReference(arg.getTarget());
      mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/Entity", "prepareForAssignment", "()V");
    }

    Indexing indexing = stmt.getIndexing();
    IndexingCompiler emitter = null;
    if (indexing != null) {
      emitter = new IndexingCompiler(this, indexing);
      emitter.start();
    }

    for (Expr arg : stmt.getArgs()) {
      emitLValue(arg);
      mv.visitVarInsn(ALOAD, reader);
      if (arg.hasNumericType()) {
        mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", "readNumeric",
                           "(Ljava/io/BufferedReader;)D");
      } else {
        mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", "readSymbolic",
                           "(Ljava/io/BufferedReader;)Ljava/lang/Object;");
      }
      emitAssignment(arg.getType(), false);
    }

    if (indexing != null) {
      emitter.end();
    }
  }

  @Override
  public void visit(TableIOStmt stmt) {
    emitEnvironmentRef();

    Expr ref = stmt.getReference();
    ref.accept(this);

    String descriptor = (ref.getType() == Types.TABLE) ? "Lsampl/lang/Table;" : "Lsampl/lang/TableMap;";
    mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/SAMPL", stmt.isWrite() ? "write" : "read",
                       "(" + descriptor + ")V");
  }

  @Override
  public void visit(Option opt) {}

  /**
   * Small int stack for builder slots; when full its array doubles, so the ninth push grows it
   * from 8 to 16 entries.
   */
  private static class IntStack {
    private int[] items = new int[8];
    private int size;

    public void push(int value) {
      if (size == items.length) {
        items = Arrays.copyOf(items, items.length * 2);
      }
      items[size++] = value;
    }

    public void pop() {
      --size;
    }

    public int top() {
      return items[size - 1];
    }
  }

  /**
   * Jump targets of one loop: check is where continue goes, end where break goes.
   */
  private static class Loop {
    Label check;
    Label end;

    Loop(Label check, Label end) {
      this.check = check;
      this.end = end;
    }
  }
}
