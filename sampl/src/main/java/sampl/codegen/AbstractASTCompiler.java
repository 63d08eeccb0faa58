/*
 * Receives declarations and top-level statements and emits them as bytecode into a block class. A
 * block class implements sampl/lang/Block, and its execute(SAMPL) method is opened on first need
 * and closed by endBlock. Each valid declaration goes to a compiler for its kind, except check
 * declarations, which become their own generated/CheckN class that the block adds to the
 * environment's checks list. Statements are emitted directly into the open execute method.
 * Subclasses supply the class visitor that receives each class.
 */
package sampl.codegen;

import static org.objectweb.asm.Opcodes.*;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;

import sampl.ast.CheckDecl;
import sampl.ast.ConstraintDecl;
import sampl.ast.Decl;
import sampl.ast.DeclVisitor;
import sampl.ast.Expr;
import sampl.ast.Indexing;
import sampl.ast.ObjectiveDecl;
import sampl.ast.ParameterDecl;
import sampl.ast.ProblemDecl;
import sampl.ast.SetDecl;
import sampl.ast.Stmt;
import sampl.ast.TableDecl;
import sampl.ast.TreeDecl;
import sampl.ast.VariableDecl;
import sampl.sema.ASTConsumer;

public abstract class AbstractASTCompiler implements ASTConsumer {
    /**
     * When null, blocks are named Block1, Block2 and so on.
     */
    private String blockClassName;
    private ClassEmitter blockClassEmitter;
    private MethodEmitter blockMethodEmitter;
    /**
     * This counter and checkID are incremented before use, so the first names end in 1.
     */
    private int blockID;
    private int checkID;

    /**
     * Supplies the class visitor for each generated class. Subclass is
     * responsible for I/O
     */
    protected abstract ClassVisitor getClassVisitor();

    /**
     * Starts a new block class with a default constructor and an open
     * execute method. Unnamed blocks are numbered.
     */
    private void createBlock() {
        String className;
        // Only unnamed blocks advance the counter, so a second unnamed block after endBlock
        // becomes Block2, while a set name is reused for every block.
        if (blockClassName == null) {
            blockID++;
            className = "Block" + blockID;
        } else
            className = blockClassName;
        blockClassEmitter = new ClassEmitter(getClassVisitor(), className,
            "java/lang/Object", "sampl/lang/Block");
        blockClassEmitter.emitDefaultConstructor();
        blockMethodEmitter = blockClassEmitter.beginMethod(ACC_PUBLIC | ACC_FINAL,
            "execute", "(Lsampl/lang/SAMPL;)V");
    }

    void setBlockClassName(String name) {
        this.blockClassName = name;
    }

    @Override
    public void onDecl(Decl decl) {
        // An invalid declaration produces no code at all.
        if (!decl.isValid())
            return;

        decl.accept(new DeclVisitor() {
            @Override
            public void visit(SetDecl decl) {
                new SetDeclCompiler(AbstractASTCompiler.this, decl).emitDecl();
            }

            @Override
            public void visit(ParameterDecl decl) {
                new ParameterDeclCompiler(AbstractASTCompiler.this, decl).emitDecl();
            }

            @Override
            public void visit(VariableDecl decl) {
                new VariableDeclCompiler(AbstractASTCompiler.this, decl).emitDecl();
            }

            @Override
            public void visit(ObjectiveDecl decl) {
                new ObjectiveDeclCompiler(AbstractASTCompiler.this, decl).emitDecl();
            }

            @Override
            public void visit(ConstraintDecl decl) {
                new ConstraintDeclCompiler(AbstractASTCompiler.this, decl).emitDecl();
            }

            @Override
            public void visit(ProblemDecl decl) {
                new ProblemDeclCompiler(AbstractASTCompiler.this, decl).emitDecl();
            }

            @Override
            public void visit(CheckDecl decl) {
                checkID++;
                String className = "generated/Check" + checkID;
                ClassEmitter ce = new ClassEmitter(getClassVisitor(), className,
                    "java/lang/Object", "sampl/lang/Block");
                ce.emitDefaultConstructor();
                MethodEmitter me = ce.beginMethod(ACC_PUBLIC | ACC_FINAL, "execute",
                    "(Lsampl/lang/SAMPL;)V");
                MethodVisitor mv = me.getMethodVisitor();
                // reserve a local variable slot
                me.getVarIndex();

                Indexing indexing = decl.getIndexing();
                IndexingCompiler emitter = null;
                // The check call is emitted between start and end, so it sits inside whatever code
                // the indexing compiler emits around it.
                if (indexing != null) {
                    emitter = new IndexingCompiler(me, decl.getIndexing());
                    emitter.start();
                }

                Expr arg = decl.getExpr();
                // The expression's text is captured for SAMPL.check's message; emitLogical then
                // pushes the boolean and ldc pushes the text, matching the (Z, String) descriptor.
                String formattedArg = me.format(arg);
                me.emitLogical(arg);
                mv.visitLdcInsn(formattedArg);
                mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", "check",
                    "(ZLjava/lang/String;)V");
                if (indexing != null)
                    emitter.end();
                mv.visitInsn(RETURN);
                me.endMethod();
                // The check class is finished before the block's code that instantiates it is
                // emitted.
                ce.end();

                // Adds a new instance of the check class to the environment's checks list; the
                // boolean result of add is popped, so the block's stack stays balanced.
                getBlockMethodEmitter().emitEnvironmentRef();
                // This call comes after getBlockMethodEmitter, which guarantees that
                // blockMethodEmitter is no longer null when its field is read directly.
                mv = blockMethodEmitter.getMethodVisitor();
                mv.visitFieldInsn(GETFIELD, "sampl/lang/SAMPL", "checks", "Ljava/util/List;");
                mv.visitTypeInsn(NEW, className);
                mv.visitInsn(DUP);
                mv.visitMethodInsn(INVOKESPECIAL, className, "<init>", "()V");
                mv.visitMethodInsn(INVOKEINTERFACE, "java/util/List", "add", "(Ljava/lang/Object;)Z");
                mv.visitInsn(POP);
            }

            @Override
            public void visit(TableDecl decl) {
                new TableDeclCompiler(AbstractASTCompiler.this, decl).emitDecl();
            }

            @Override
            public void visit(TreeDecl decl) {
                new TreeDeclCompiler(AbstractASTCompiler.this, decl).emitDecl();
            }
        });
    }

    @Override
    public void onTopLevelStmt(Stmt stmt) {
        // The block's method emitter serves as the statement visitor, so each statement's code
        // goes straight into the open execute method.
        stmt.accept(getBlockMethodEmitter());
    }

    /**
     * Finishes the open block class.
     * @return the block class name, or null if no block is open
     */
    public String endBlock() {
        // With no open block this returns null, so a second call in a row emits nothing.
        if (blockMethodEmitter == null)
            return null;
        blockMethodEmitter.getMethodVisitor().visitInsn(RETURN);
        blockMethodEmitter.endMethod();
        // Clearing this field marks the block as closed, so the next getBlock call starts a new
        // class.
        blockMethodEmitter = null;
        blockClassEmitter.end();
        return blockClassEmitter.getName();
    }

    ClassEmitter getBlockClassEmitter() {
        // Whether a block is open is tracked by blockMethodEmitter, not blockClassEmitter, so
        // after endBlock a fresh class is created rather than the finished one being returned.
        if (blockMethodEmitter == null)
            createBlock();
        return blockClassEmitter;
    }

    MethodEmitter getBlockMethodEmitter() {
        if (blockMethodEmitter == null)
            createBlock();
        return blockMethodEmitter;
    }
}
