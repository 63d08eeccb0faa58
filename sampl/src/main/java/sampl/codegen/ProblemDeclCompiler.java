/*
 * Generates the JVM class for a problem declaration, a subclass of sampl/lang/ProblemMap, whose
 * constructor just forwards the environment and name. emitItem calls addProblem on the receiver
 * and key already on the init method's stack. It then adds each listed entity to the returned
 * Problem, choosing the add overload from the entity's type.
 */
package sampl.codegen;

import org.objectweb.asm.MethodVisitor;

import sampl.ast.Decl;
import sampl.ast.ProblemDecl;
import sampl.types.MapType;
import sampl.types.Type;
import sampl.types.Types;

final class ProblemDeclCompiler extends DeclCompiler
{
	private ProblemDecl decl;

	ProblemDeclCompiler(AbstractASTCompiler compiler, ProblemDecl decl)
	{
		super(compiler);
		this.decl = decl;
	}

	@Override
	String getParentName()
	{
		return "sampl/lang/ProblemMap";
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
		mv.visitMethodInsn(INVOKESPECIAL, getParentName(), "<init>",
				"(Lsampl/lang/SAMPL;Ljava/lang/String;)V");
		mv.visitInsn(RETURN);

		me.endMethod();
	}

	@Override
	void emitItem(MethodEmitter initEmitter)
	{
		MethodVisitor mv = initEmitter.getMethodVisitor();

		mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/ProblemMap",
				"addProblem", "(Ljava/lang/Object;)Lsampl/lang/Problem;");

		for (Decl item : decl.getItems()) {
			// DUP keeps the Problem on the stack for the next item, and the final POP drops it.
			mv.visitInsn(DUP);

			Type type = item.getType();
			// An indexed item has a map type, so its value type decides the overload.
			if (type instanceof MapType)
				type = ((MapType) type).getValueType();

			initEmitter.emitEntityReference(item);

			String className;
			// For example, an item whose map value type is VARIABLE calls add with the descriptor
			// (Lsampl/lang/VariableMap;)V.
			if (type == Types.VARIABLE)
				className = "sampl/lang/VariableMap";
			else if (type == Types.OBJECTIVE)
				className = "sampl/lang/ObjectiveMap";
			else {
				assert type == Types.CONSTRAINT;
				className = "sampl/lang/ConstraintMap";
			}

			mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/Problem", "add",
					"(L" + className + ";)V");
		}

		mv.visitInsn(POP);
	}
}
