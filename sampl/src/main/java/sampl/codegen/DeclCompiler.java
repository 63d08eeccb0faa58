package sampl.codegen;

import static org.objectweb.asm.Opcodes.*;

import org.objectweb.asm.MethodVisitor;

import sampl.ast.ArcAttr;
import sampl.ast.Attr;
import sampl.ast.AttrVisitor;
import sampl.ast.BasicAttr;
import sampl.ast.CoeffAttr;
import sampl.ast.Decl;
import sampl.ast.DistAttr;
import sampl.ast.Indexing;
import sampl.ast.SuffixAttr;
import sampl.ast.TableDecl;
import sampl.ast.UnaryAttr;

/**
 * A compiler that generates a class file for some declaration, such as a
 * constraint or objective.
 */
abstract class DeclCompiler implements AttrVisitor, org.objectweb.asm.Opcodes
{
    /**
     * Fields are set up by emitDecl and read by subclasses while it runs; they are only valid
     * during one emitDecl call.
     */
    AbstractASTCompiler compiler;
    ClassEmitter classEmitter;
    IndexingCompiler indexingEmitter;
    String name;

    /**
     * When true, IndexingCompiler replaces the indexing part marked by Indexing with
     * SAMPL.SCENARIO_SET.
     */
    private boolean skipScenarioSet;

    DeclCompiler(AbstractASTCompiler compiler, boolean skipScenarioSet)
    {
        this.compiler = compiler;
        this.skipScenarioSet = skipScenarioSet;
    }

    DeclCompiler(AbstractASTCompiler compiler)
    {
        this(compiler, false);
    }

    /**
     * Pushes the entity and key in the same order that emitDecl's init method uses, for calls such
     * as ConstraintMap.get.
     */
    void emitEntityAndKey(MethodVisitor mv)
    {
        mv.visitVarInsn(ALOAD, 0);
        if (indexingEmitter != null)
            mv.visitVarInsn(ALOAD, indexingEmitter.getKeyVar());
        else
            mv.visitInsn(ACONST_NULL);
    }

    void emitConstructor()
    {
        MethodEmitter me = classEmitter.beginMethod(ACC_PUBLIC,
                "<init>",
                "(Lsampl/lang/SAMPL;Ljava/lang/String;)V");
        MethodVisitor mv = me.getMethodVisitor();

        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitVarInsn(ALOAD, 2);
        mv.visitMethodInsn(INVOKESPECIAL,
                getParentName(),
                "<init>",
                "(Lsampl/lang/SAMPL;Ljava/lang/String;)V");
        mv.visitInsn(RETURN);

        me.endMethod();
    }

    void emitMembers()
    {
        for (Attr attr : getDecl().getAttrs())
            attr.accept(this);
    }

    void emitAddEntity()
    {
    }

    abstract Decl getDecl();

    abstract String getParentName();

    /**
     * Called with the entity and key on the operand stack; it must consume both, leaving the stack
     * empty before RETURN.
     */
    abstract void emitItem(MethodEmitter initEmitter);

    void prepareEnvironment(MethodEmitter me)
    {
        // Expand any tables in the environment we might need.
        int env = me.getVarIndex();
        // Local 1 is taken for the SAMPL environment right after "this", so this must run before
        // any other local is allocated.
        assert (env == 1); // the environment must be the first local
        MethodVisitor mv = me.getMethodVisitor();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL,
                "sampl/lang/Entity",
                "sampl",
                "()Lsampl/lang/SAMPL;");
        mv.visitVarInsn(ASTORE, env);
    }

    final void emitDecl()
    {
        String parentName = getParentName();
        Decl decl = getDecl();
        name = decl.getName();

        // Table decl classes are marked with a prefix since two classes cannot
        // have the same name in Java.
        if (decl instanceof TableDecl)
            name = "$" + name;

        name = "entities/" + name;

        classEmitter = new ClassEmitter(compiler.getClassVisitor(),
                name,
                parentName);

        // Members are emitted before the constructor so that attribute visitors, such as
        // robustness, have set their state when it is written.
        emitMembers();

        // Emit the constructor of the entity class.
        emitConstructor();

        MethodEmitter me;
        MethodVisitor mv;

        // Emit an init method which fills the entity with items based on the
        // global environment.
        me = classEmitter.beginMethod(ACC_PROTECTED + ACC_FINAL,
                "init",
                "()V");
        mv = me.getMethodVisitor();

        // Expand any tables in the environment we might need.
        prepareEnvironment(me);

        Indexing indexing = decl.getIndexing();
        // Reset so that emitEntityAndKey pushes null for declarations without indexing.
        indexingEmitter = null;
        if (indexing != null)
        {
            indexingEmitter = new IndexingCompiler(me, indexing, skipScenarioSet);
            indexingEmitter.start();
        }

        mv.visitVarInsn(ALOAD, 0);

        if (indexing != null)
        {
            mv.visitVarInsn(ALOAD, indexingEmitter.getKeyVar());

            // Multi-part keys are tuples; store a copy of the key.
            if (indexing.getNumParts() != 1)
                mv.visitMethodInsn(INVOKEVIRTUAL,
                        "sampl/Tuple",
                        "clone",
                        "()Lsampl/Tuple;");
        }
        else
        {
            // Without indexing the key is null.
            mv.visitInsn(ACONST_NULL);
        }

        emitItem(me);

        if (indexing != null)
            indexingEmitter.end();

        mv.visitInsn(RETURN);

        me.endMethod();

        classEmitter.end();

        // Emit the entity registration code.

        me = compiler.getBlockMethodEmitter();
        mv = me.getMethodVisitor();

        me.emitEnvironmentRef();
        mv.visitTypeInsn(NEW, name);
        mv.visitInsn(DUP);

        me.emitEnvironmentRef();
        mv.visitLdcInsn(decl.getName());
        mv.visitMethodInsn(INVOKESPECIAL,
                name,
                "<init>",
                "(Lsampl/lang/SAMPL;Ljava/lang/String;)V");

        // Register the new entity with the environment.

        mv.visitMethodInsn(INVOKEVIRTUAL,
                "sampl/lang/SAMPL",
                "addEntity",
                "(L" + parentName + ";)V");

        for (Decl ref : decl.getReferences())
        {
            // Pushes the referenced entity and then this one, registering this declaration as
            // dependent on each entity it refers to.
            me.emitEntityReference(ref);
            me.emitEntityReference(decl);
            mv.visitMethodInsn(INVOKEVIRTUAL,
                    "sampl/lang/Entity",
                    "addDependent",
                    "(Lsampl/lang/Entity;)V");
        }

        emitAddEntity();
    }

    /*
     * Attribute visitor methods for declaration classes.
     */

    public void visit(BasicAttr attr)
    {
    }

    public void visit(UnaryAttr attr)
    {
        assert (false) : "Invalid attribute.";
    }

    public void visit(SuffixAttr attr)
    {
        assert (false) : "Invalid attribute.";
    }

    public void visit(ArcAttr attr)
    {
        assert (false) : "Invalid attribute.";
    }

    public void visit(CoeffAttr attr)
    {
        assert (false) : "Invalid attribute.";
    }

    public void visit(DistAttr attr)
    {
        assert (false) : "Invalid attribute.";
    }
}
