/*
 * Generates the JVM class for one objective declaration, a subclass of sampl/lang/ObjectiveMap.
 * The emitted constructor passes the environment and name to the parent together with a maximize
 * flag. emitItem registers one key in the init method. The generated doExpand loops over the
 * indexing, if there is one; for each key it fetches that key's Objective and sets its expression.
 */
package sampl.codegen;

import org.objectweb.asm.MethodVisitor;

import sampl.ast.Decl;
import sampl.ast.Expr;
import sampl.ast.Indexing;
import sampl.ast.ObjectiveDecl;

final class ObjectiveDeclCompiler extends DeclCompiler
{
	private ObjectiveDecl decl;

	ObjectiveDeclCompiler(AbstractASTCompiler compiler, ObjectiveDecl decl)
	{
		super(compiler);
		this.decl = decl;
	}

	@Override
	String getParentName()
	{
		return "sampl/lang/ObjectiveMap";
	}

	@Override
	Decl getDecl()
	{
		return decl;
	}

	@Override
	void emitConstructor()
	{
		MethodEmitter me = classEmitter.beginMethod(ACC_PUBLIC, "<init>",
				"(Lsampl/lang/SAMPL;Ljava/lang/String;)V");
		MethodVisitor mv = me.getMethodVisitor();

		mv.visitVarInsn(ALOAD, 0);
		mv.visitVarInsn(ALOAD, 1);
		mv.visitVarInsn(ALOAD, 2);
		// A maximizing objective pushes 1 here, and any other objective pushes 0, as the boolean
		// argument.
		mv.visitInsn(decl.isMaximization() ? ICONST_1 : ICONST_0);
		mv.visitMethodInsn(INVOKESPECIAL, getParentName(), "<init>",
				"(Lsampl/lang/SAMPL;Ljava/lang/String;Z)V");
		mv.visitInsn(RETURN);

		me.endMethod();
	}

	@Override
	void emitItem(MethodEmitter initEmitter)
	{
		MethodVisitor mv = initEmitter.getMethodVisitor();

		// The init method must already have pushed the receiver and the key, since the descriptor
		// takes one Object.
		mv.visitMethodInsn(INVOKESPECIAL, "sampl/lang/ObjectiveMap",
				"addObjective", "(Ljava/lang/Object;)Lsampl/lang/Objective;");
		// The returned Objective is dropped so that the init method's stack stays balanced.
		mv.visitInsn(POP);
	}

	@Override
	void emitMembers()
	{
		Expr expr = decl.getExpr();

		MethodEmitter me = classEmitter.beginMethod(ACC_PUBLIC | ACC_FINAL,
				"doExpand", "()V");
		MethodVisitor mv = me.getMethodVisitor();

		prepareEnvironment(me);

		Indexing indexing = decl.getIndexing();
		// This shared field is cleared so that an unindexed objective cannot reuse a loop emitter
		// from an earlier emission.
		indexingEmitter = null;
		if (indexing != null) {
			indexingEmitter = new IndexingCompiler(me, indexing);
			indexingEmitter.start();
		}

		mv.visitVarInsn(ALOAD, 0);

		// Unindexed objectives store their single entry under a null key.
		if (indexing != null)
			mv.visitVarInsn(ALOAD, indexingEmitter.getKeyVar());
		else
			mv.visitInsn(ACONST_NULL);

		mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/ObjectiveMap", "get",
				"(Ljava/lang/Object;)Ljava/lang/Object;");
		mv.visitTypeInsn(CHECKCAST, "sampl/lang/Objective");

		Expr baseExpr = decl.getBaseExpr();
		// When a base expression is present, it replaces the full expression.
		if (baseExpr != null)
			expr = baseExpr;
		me.emitRuntimeExpr(expr, 0);
		mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/Objective", "setExpr",
				"(Lsampl/lang/ExprBuilder;)V");

		// The loop is closed only after setExpr, so the expression is set once for each key.
		if (indexing != null)
			indexingEmitter.end();

		mv.visitInsn(RETURN);

		me.endMethod();
	}
}
