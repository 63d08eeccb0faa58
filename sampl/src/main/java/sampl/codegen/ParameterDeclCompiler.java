/*
 * Generates the JVM class for a parameter declaration, a subclass of sampl/lang/Parameter.
 * emitMembers builds the check method and visits the attributes. That visit records value,
 * hasInitializer and dist, and emitItem and emitConstructor read these fields, so those two
 * methods give correct output only after emitMembers has run. For an indexed parameter, check
 * loops over the indexing. Inside the loop it collects each key into a set and runs the
 * integrality and attribute checks for that key. After the loop it validates the collected set.
 */
package sampl.codegen;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import sampl.Integrality;
import sampl.ast.Attr;
import sampl.ast.Decl;
import sampl.ast.DistAttr;
import sampl.ast.Expr;
import sampl.ast.Indexing;
import sampl.ast.ParameterDecl;
import sampl.ast.UnaryAttr;
import sampl.types.Types;

final class ParameterDeclCompiler extends DeclCompiler
{
	private ParameterDecl decl;

	private Expr value;

	private boolean hasInitializer;

	private MethodEmitter checkEmitter;

	private DistAttr dist;

	ParameterDeclCompiler(AbstractASTCompiler compiler, ParameterDecl decl)
	{
		super(compiler);
		this.decl = decl;
	}

	@Override
	String getParentName()
	{
		return "sampl/lang/Parameter";
	}

	@Override
	Decl getDecl()
	{
		return decl;
	}

	@Override
	void emitItem(MethodEmitter initEmitter)
	{
		MethodVisitor mv = initEmitter.getMethodVisitor();

		// A distribution attribute wins over any value: the item's value becomes a SymmetricRV
		// built from the lower and upper bounds as doubles. Without either, null is stored.
		if (dist != null) {
			mv.visitTypeInsn(Opcodes.NEW, "sampl/lang/SymmetricRV");
			mv.visitInsn(Opcodes.DUP);
			initEmitter.emitNumber(dist.getLower());
			initEmitter.emitNumber(dist.getUpper());
			mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "sampl/lang/SymmetricRV",
					"<init>", "(DD)V");
		} else if (value != null) {
			initEmitter.emitBoxed(value);
		} else {
			mv.visitInsn(Opcodes.ACONST_NULL);
		}

		// The receiver and key are expected on the stack already. EQ and ASSIGN store the value
		// with putInitial, while DEFAULT or no value uses putDefault.
		String methodName = hasInitializer ? "putInitial" : "putDefault";
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, getParentName(), methodName,
				"(Ljava/lang/Object;Ljava/lang/Object;)V");
	}

	@Override
	void emitConstructor()
	{
		MethodEmitter me = classEmitter.beginMethod(ACC_PUBLIC, "<init>",
				"(Lsampl/lang/SAMPL;Ljava/lang/String;)V");
		MethodVisitor mv = me.getMethodVisitor();

		mv.visitVarInsn(Opcodes.ALOAD, 0);
		mv.visitVarInsn(Opcodes.ALOAD, 1);
		mv.visitVarInsn(Opcodes.ALOAD, 2);
		// The flag is true whenever an EQ, ASSIGN or DEFAULT attribute supplied a value.
		mv.visitInsn(value != null ? Opcodes.ICONST_1 : Opcodes.ICONST_0);
		mv.visitMethodInsn(Opcodes.INVOKESPECIAL, getParentName(), "<init>",
				"(Lsampl/lang/SAMPL;Ljava/lang/String;Z)V");
		mv.visitInsn(Opcodes.RETURN);

		me.endMethod();
	}

	@Override
	void emitMembers()
	{
		checkEmitter = classEmitter.beginMethod(ACC_PROTECTED | ACC_FINAL,
				"check", "(Lsampl/lang/SAMPL;)V");
		MethodVisitor mv = checkEmitter.getMethodVisitor();

		int set = -1;

		Indexing indexing = decl.getIndexing();
		indexingEmitter = null;
		if (indexing != null) {
			mv.visitTypeInsn(NEW, "java/util/LinkedHashSet");
			mv.visitInsn(DUP);
			mv.visitMethodInsn(INVOKESPECIAL, "java/util/LinkedHashSet",
					"<init>", "()V");
			// The key set is kept in a local slot of check so it can be read again after the loop
			// ends.
			set = checkEmitter.getVarIndex();
			mv.visitVarInsn(ASTORE, set);

			indexingEmitter = new IndexingCompiler(checkEmitter, indexing);
			indexingEmitter.start();

			mv.visitVarInsn(ALOAD, set);
			mv.visitVarInsn(ALOAD, indexingEmitter.getKeyVar());

			// Keys with more than one part are Tuple objects and are cloned before being added.
			// Single-part keys are added as they are.
			if (indexing.getNumParts() != 1) {
				mv
						.visitMethodInsn(INVOKEVIRTUAL, "sampl/Tuple", "clone",
								"()Lsampl/Tuple;");
			}

			mv.visitMethodInsn(INVOKEVIRTUAL, "java/util/LinkedHashSet", "add",
					"(Ljava/lang/Object;)Z");
			// The boolean result of add is dropped.
			mv.visitInsn(POP);
		}

		Integrality type = decl.getNumericType();
		// Only INTEGER and BINARY parameters get an integrality check, and it runs once for each
		// key inside the loop.
		if (type != null
				&& (type == Integrality.INTEGER || type == Integrality.BINARY)) {
			emitEntityAndKey(mv);
			String methodName = type == Integrality.INTEGER ? "checkInteger"
					: "checkBinary";
			mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", methodName,
					"(Lsampl/lang/Parameter;Ljava/lang/Object;)V");
		}

		// Each attribute dispatches to a visit method. Because these calls come before end(), any
		// checks they emit land inside the indexing loop.
		for (Attr attr : decl.getAttrs())
			attr.accept(this);

		// Close indexing loop if present.
		if (indexing != null)
			indexingEmitter.end();

		// Check the collected keys against the indexing.
		if (indexing != null) {
			// Slot 0 of check is the parameter itself, and it is passed with the collected keys
			// after the loop.
			mv.visitVarInsn(ALOAD, 0);
			mv.visitVarInsn(ALOAD, set);
			mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL",
					"checkIndexing",
					"(Lsampl/lang/Parameter;Ljava/util/Set;)V");
		}

		mv.visitInsn(RETURN);
		checkEmitter.endMethod();
	}

	@Override
	void emitAddEntity()
	{
		// Only probability parameters emit code here.
		if (!decl.isProbability())
			return;

		MethodEmitter me = compiler.getBlockMethodEmitter();
		MethodVisitor mv = me.getMethodVisitor();

		// The stack holds the environment, then a new instance built from the environment and the
		// declared name; addProbability then consumes both.
		me.emitEnvironmentRef();
		mv.visitTypeInsn(NEW, name);
		mv.visitInsn(DUP);
		me.emitEnvironmentRef();
		mv.visitLdcInsn(decl.getName());
		mv.visitMethodInsn(INVOKESPECIAL, name, "<init>",
				"(Lsampl/lang/SAMPL;Ljava/lang/String;)V");
		mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/SAMPL", "addProbability",
				"(Lsampl/lang/Parameter;)V");
	}

	private void emitCheck(String methodName, Expr arg)
	{
		MethodVisitor mv = checkEmitter.getMethodVisitor();
		// The stack holds the entity, the key and the argument as a double, matching the
		// (Parameter, Object, double) descriptor.
		emitEntityAndKey(mv);
		checkEmitter.emitNumeric(arg);
		mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", methodName,
				"(Lsampl/lang/Parameter;Ljava/lang/Object;D)V");
	}

	@Override
	public void visit(UnaryAttr attr)
	{
		MethodVisitor mv = checkEmitter.getMethodVisitor();
		Expr arg = attr.getArg();

		switch (attr.getKind()) {
		default:
			assert false : "Invalid attribute.";
		case LT:
			emitCheck("checkLess", arg);
			break;
		case LE:
			emitCheck("checkLessEqual", arg);
			break;
		// EQ and ASSIGN mark an initializer and fall through to record the value, while DEFAULT
		// only records it. A later value attribute overwrites an earlier one.
		case EQ:
		case ASSIGN:
			hasInitializer = true;
		case DEFAULT:
			value = arg;
			break;
		case GT:
			emitCheck("checkGreater", arg);
			break;
		case GE:
			emitCheck("checkGreaterEqual", arg);
			break;
		case NE:
			emitEntityAndKey(mv);
			String typeDescriptor;
			// A numeric argument is passed as a double, and any other argument as an Object, which
			// selects the checkNotEqual overload.
			if (arg.getType() == Types.NUMERIC) {
				typeDescriptor = "D";
				checkEmitter.emitNumeric(arg);
			} else {
				typeDescriptor = "Ljava/lang/Object;";
				checkEmitter.emit(arg);
			}

			mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL",
					"checkNotEqual",
					"(Lsampl/lang/Parameter;Ljava/lang/Object;"
							+ typeDescriptor + ")V");
			break;
		case IN:
		// IN and WITHIN emit the same checkIn call, passing the set argument and the string
		// produced by checkEmitter.format for it.
		case WITHIN:
			emitEntityAndKey(mv);
			checkEmitter.emit(arg);
			mv.visitLdcInsn(checkEmitter.format(arg));
			mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", "checkIn",
					"(Lsampl/lang/Parameter;Ljava/lang/Object;"
							+ "Ljava/util/Set;Ljava/lang/String;)V");
			break;
		}
	}

	@Override
	public void visit(DistAttr attr)
	{
		// Only recorded here; emitItem turns it into the stored value.
		dist = attr;
	}
}
