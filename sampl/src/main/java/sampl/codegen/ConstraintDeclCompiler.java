/*
 * Generates the entity class for a constraint declaration as a subclass of
 * sampl/lang/ConstraintMap. In the base class's emitDecl, emitMembers runs first, so visit records
 * any robustness suffix before emitConstructor and the init method's emitItem read it. The init
 * method calls emitItem once per key, with the entity and the key already on the stack; it adds an
 * empty constraint and applies robustness. When the declaration has a body, a doExpand method
 * loops over the same keys, looks up each constraint and gives it an expression builder and
 * bounds.
 */
package sampl.codegen;

import static org.objectweb.asm.Opcodes.*;

import org.objectweb.asm.MethodVisitor;

import sampl.ast.BinaryExpr;
import sampl.ast.ConstraintDecl;
import sampl.ast.Decl;
import sampl.ast.DoubleInequalityExpr;
import sampl.ast.Expr;
import sampl.ast.Indexing;
import sampl.ast.Suffix;
import sampl.ast.SuffixAttr;
import sampl.types.Types;

/**
 * A specialized compiler for converting constraint AST declarations to entity
 * classes.
 */
final class ConstraintDeclCompiler extends DeclCompiler
{
    private ConstraintDecl decl;
    /**
     * Stays null unless visit sees a robustness suffix; both the constructor flag and the
     * setRobustness call depend on it.
     */
    private SuffixAttr robustness;

    ConstraintDeclCompiler(AbstractASTCompiler compiler, ConstraintDecl decl)
    {
        // Passing true makes the base class's init loop use SAMPL.SCENARIO_SET in place of the
        // indexing's scenario part.
        super(compiler, true);

        this.decl = decl;
    }

    String getParentName()
    {
        return "sampl/lang/ConstraintMap";
    }

    Decl getDecl()
    {
        return decl;
    }

    @Override
    void emitConstructor()
    {
        MethodEmitter me = classEmitter.beginMethod(ACC_PUBLIC,
                "<init>",
                "(Lsampl/lang/SAMPL;Ljava/lang/String;)V");
        MethodVisitor mv = me.getMethodVisitor();

        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitVarInsn(ALOAD, 2);
        // Passes the parent constructor a boolean that is true only when a robustness suffix was
        // declared.
        mv.visitInsn(robustness != null ? ICONST_1 : ICONST_0);
        mv.visitMethodInsn(INVOKESPECIAL,
                getParentName(),
                "<init>",
                "(Lsampl/lang/SAMPL;Ljava/lang/String;Z)V");

        mv.visitInsn(RETURN);
        me.endMethod();
    }

    @Override
    void emitItem(MethodEmitter initEmitter)
    {
        MethodVisitor mv = initEmitter.getMethodVisitor();

        // Leave the added constraint on the stack for later modification.
        mv.visitInsn(DCONST_0);
        // This consumes the entity and key pushed by emitDecl and leaves the new Constraint for
        // the steps below.
        mv.visitMethodInsn(INVOKEVIRTUAL,
                "sampl/lang/ConstraintMap",
                "addConstraint",
                "(Ljava/lang/Object;D)Lsampl/lang/Constraint;");

        if (decl.getExpr() == null)
        {
            // Constraints without a body get zero bounds.
            mv.visitInsn(DUP);
            // These two zeros are the lower and upper bounds; the DUP above keeps the constraint
            // for the robustness step.
            mv.visitInsn(DCONST_0);
            mv.visitInsn(DCONST_0);
            mv.visitMethodInsn(INVOKEVIRTUAL,
                    "sampl/lang/Constraint",
                    "setBounds",
                    "(DD)V");
        }

        if (robustness != null)
        {
            // setRobustness consumes the remaining constraint reference; without robustness the
            // POP below discards it, so init's loop body leaves nothing on the stack.
            initEmitter.emitNumber(robustness.getValue());
            mv.visitMethodInsn(INVOKEVIRTUAL,
                    "sampl/lang/Constraint",
                    "setRobustness",
                    "(D)V");
        }
        else
            mv.visitInsn(POP);
    }

    @Override
    void emitMembers()
    {
        super.emitMembers();

        Expr expr = decl.getExpr();
        if (expr == null)
            return;

        // doExpand is emitted only for constraints with a body; body-less ones keep the zero
        // bounds set in init.
        MethodEmitter me = classEmitter.beginMethod(ACC_PUBLIC + ACC_FINAL,
                "doExpand",
                "()V");

        MethodVisitor mv = me.getMethodVisitor();

        // Expand any tables in the environment we might need.
        prepareEnvironment(me);

        Indexing indexing = decl.getIndexing();
        indexingEmitter = null;
        if (indexing != null)
        {
            // Indexes have their own scope within the expression too.
            indexingEmitter = new IndexingCompiler(me, indexing, true);
            indexingEmitter.start();
        }

        mv.visitVarInsn(ALOAD, 0);

        if (indexing != null)
            mv.visitVarInsn(ALOAD, indexingEmitter.getKeyVar());
        else
            mv.visitInsn(ACONST_NULL);

        // With no indexing the key is null, matching the null key init used when it added the
        // constraint.
        mv.visitMethodInsn(INVOKEVIRTUAL,
                "sampl/lang/ConstraintMap",
                "get",
                "(Ljava/lang/Object;)Ljava/lang/Object;");
        mv.visitTypeInsn(CHECKCAST, "sampl/lang/Constraint");

        // Now write out the expression builder the constraint will own.

        Expr lower = null, upper = null, rhs = null;

        if (expr instanceof BinaryExpr)
        {
            BinaryExpr binary = (BinaryExpr) expr;
            expr = binary.getLHS();
            rhs = binary.getRHS();

            switch (binary.getKind())
            {
                // After the assert, this falls through to the LE case.
                default:
                    assert (false) : "Invalid binary operator.";
                case LE:
                    upper = rhs;
                    break;
                case GE:
                    lower = rhs;
                    break;
                case EQ:
                    upper = rhs;
                    lower = rhs;
                    break;
            }

            // A numeric right side becomes the bound itself, so "x <= 5" gives bounds (-inf, 5).
            // Any other right side stays in rhs and is subtracted into the builder.
            if (rhs.getType() == Types.NUMERIC)
                rhs = null;
        }
        else
        {
            // Every non-binary body is treated as a double inequality: "a <= x <= b" gives lower a
            // and upper b, and the other form swaps them.
            DoubleInequalityExpr die = (DoubleInequalityExpr) expr;
            expr = die.getMid();

            if (die.isLessEqual())
            {
                lower = die.getLHS();
                upper = die.getRHS();
            }
            else
            {
                upper = die.getLHS();
                lower = die.getRHS();
            }
        }

        // The returned local is passed when emitting rhs, so both sides are written into one
        // builder.
        int exprBuilderVar = me.emitRuntimeExpr(expr, 0);

        // Builds lhs - rhs (neg turns the sign of the terms added after it), so "x <= y" becomes
        // x - y <= 0: the bound on the side of rhs becomes 0.
        if (rhs != null)
        {
            mv.visitMethodInsn(INVOKEVIRTUAL,
                    "sampl/lang/ExprBuilder",
                    "neg",
                    "()V");
            me.emitRuntimeExpr(rhs, exprBuilderVar);
        }

        // Upper might be less than lower, that is fine in this case but
        // probably no where else (and it is fine since the neg operation will
        // take care of it!).

        if (lower == null)
            mv.visitLdcInsn(Double.NEGATIVE_INFINITY);
        else if (rhs != null)
            mv.visitInsn(DCONST_0);
        else
            me.emitNumeric(lower);

        // For EQ with a numeric side, lower and upper are the same expression, so DUP2 copies the
        // double just pushed: "x == 3" yields bounds (3, 3).
        if (upper == null)
            mv.visitLdcInsn(Double.POSITIVE_INFINITY);
        else if (rhs != null)
            mv.visitInsn(DCONST_0);
        else if (lower == upper) // avoid repeat code generation
            mv.visitInsn(DUP2);
        else
            me.emitNumeric(upper);

        mv.visitMethodInsn(INVOKEVIRTUAL,
                "sampl/lang/Constraint",
                "setExpr",
                "(Lsampl/lang/ExprBuilder;DD)V");

        // Closing the loops here makes setExpr run once for each key.
        if (indexing != null)
            indexingEmitter.end();

        mv.visitInsn(RETURN);
        me.endMethod();
    }

    @Override
    public void visit(SuffixAttr attr)
    {
        // Other suffixes are ignored here, whereas the base visit asserts on every SuffixAttr.
        if (attr.getSuffix() == Suffix.robustness)
            robustness = attr;
    }
}
