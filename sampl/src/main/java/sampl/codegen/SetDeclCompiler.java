/*
 * Generates, with ASM, the bytecode of a class for a set declaration whose runtime parent is
 * sampl/lang/SetMap. emitMembers emits a protected final check() method and visits each attribute
 * through visit, which both records initializer data and emits membership checks into check().
 * initializer and hasInitializer are set only during that visit, so emitMembers must run before
 * emitItem and emitConstructor for those methods to see them.
 */
package sampl.codegen;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import sampl.ast.Attr;
import sampl.ast.Decl;
import sampl.ast.Expr;
import sampl.ast.Indexing;
import sampl.ast.SetDecl;
import sampl.ast.UnaryAttr;

final class SetDeclCompiler
    extends DeclCompiler {

    private SetDecl decl;
    private Expr initializer;
    private boolean hasInitializer;
    private MethodEmitter checkEmitter;

    SetDeclCompiler(AbstractASTCompiler compiler, SetDecl decl) {
	super(compiler);
	this.decl = decl;
    }

    String getParentName() {
	return "sampl/lang/SetMap";
    }

    Decl getDecl() {
	return decl;
    }

    /**
     * The INVOKEVIRTUAL below takes a receiver, a key and a set, but only the set is pushed here,
     * so the receiver and key must already be on the stack.
     */
    void emitItem(MethodEmitter initEmitter) {
	MethodVisitor mv = initEmitter.getMethodVisitor();

	if (initializer != null) {
	    initEmitter.emit(initializer);
	}
	else {
	    mv.visitInsn(Opcodes.ACONST_NULL);
	}

	String methodName;
	// hasInitializer becomes true only for EQ or ASSIGN, and stays true. For example, "= a" then
	// "default b" leaves initializer b, so putInitial receives b.
	if (hasInitializer)
	    methodName = "putInitial";
	else
	    methodName = "putDefault";

	// Call "putInitial" or "putDefault" method on parent
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, getParentName(),
	    methodName, "(Ljava/lang/Object;Ljava/util/Set;)V");
    }

    void emitConstructor() {
	MethodEmitter emitter = classEmitter.beginMethod(
	    Opcodes.ACC_PUBLIC, "<init>",
	    "(Lsampl/lang/SAMPL;Ljava/lang/String;)V");
	MethodVisitor mv = emitter.getMethodVisitor();

	mv.visitVarInsn(Opcodes.ALOAD, 0);
	mv.visitVarInsn(Opcodes.ALOAD, 1);
	mv.visitVarInsn(Opcodes.ALOAD, 2);
	// Passes hasInitializer to the parent constructor as its boolean third argument.
	mv.visitInsn(hasInitializer ? Opcodes.ICONST_1 : Opcodes.ICONST_0);
	mv.visitMethodInsn(Opcodes.INVOKESPECIAL, getParentName(), "<init>",
	    "(Lsampl/lang/SAMPL;Ljava/lang/String;Z)V");

	mv.visitInsn(Opcodes.RETURN);
	emitter.endMethod();
    }

    void emitMembers() {
	checkEmitter = classEmitter.beginMethod(
	    Opcodes.ACC_PROTECTED | Opcodes.ACC_FINAL, "check", "()V");
	MethodVisitor mv = checkEmitter.getMethodVisitor();

	// Allocate variables necessary for compilation
	prepareEnvironment(checkEmitter);

	// Initialize any Indexing
	Indexing indexing = decl.getIndexing();
	indexingEmitter = null;
	if (indexing != null) {
	    indexingEmitter = new IndexingCompiler(
		checkEmitter, indexing);
	    indexingEmitter.start();
	}

	for (Attr attr : decl.getAttrs())
	    attr.accept(this);

	// Closes the loops opened by start(), after the attribute checks, so that each check is
	// emitted inside them.
	if (indexing != null)
	    indexingEmitter.end();

	mv.visitInsn(Opcodes.RETURN);
	checkEmitter.endMethod();
    }

    public void visit(UnaryAttr attr) {
	MethodVisitor mv = checkEmitter.getMethodVisitor();
	Expr arg = attr.getArg();

	switch (attr.getKind()) {
	case EQ:
	case ASSIGN:
	    // Falls through to DEFAULT so that EQ and ASSIGN also record their argument as the
	    // initializer.
	    hasInitializer = true;

	case DEFAULT:
	    initializer = arg;
	    break;

	default:
	    assert false : "Invalid attribute.";
	    // Falls through to the membership check

	case IN:
	case WITHIN:
	    // Prepare for SAMPL.checkWithin() call
	    emitEntityAndKey(mv);

	    // Push set expression
	    checkEmitter.emit(arg);

	    // Push string representation
	    mv.visitLdcInsn(checkEmitter.format(arg));

	    // Check that set contains value in map
	    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "sampl/lang/SAMPL",
		"checkWithin", "(Lsampl/lang/SetMap;Ljava/lang/Object;" +
		"Ljava/util/Set;Ljava/lang/String;)V");

	    break;

	case DIMEN:
	    // Ignored attribute	
	    break;
	}
    }

}
