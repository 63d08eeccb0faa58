/*
 * Generates JVM bytecode, through ASM, for one variable declaration: a class extending
 * sampl/lang/VariableMap with a constructor, per-item variable creation and, when needed, a
 * doExpand method. The visit overloads only record attribute state in the fields (bounds, initial
 * value, integrality, arc ends, coefficients, suffixes), and the emit methods read that state
 * afterwards. emitMembers creates coeffAttrs before calling the superclass. It must therefore run
 * before any CoeffAttr visit and before emitConstructor, which reads coeffAttrs.isEmpty();
 * otherwise both hit a null list.
 */
package sampl.codegen;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.MethodVisitor;

import sampl.Integrality;
import sampl.ast.ArcAttr;
import sampl.ast.BasicAttr;
import sampl.ast.CoeffAttr;
import sampl.ast.ConstraintDecl;
import sampl.ast.Decl;
import sampl.ast.Expr;
import sampl.ast.Indexing;
import sampl.ast.SuffixAttr;
import sampl.ast.UnaryAttr;
import sampl.ast.VariableDecl;

final class VariableDeclCompiler extends DeclCompiler {

	private VariableDecl decl;

	/**
	 * A null bound means unbounded on that side: emitItem then pushes negative or positive
	 * infinity instead.
	 */
	private Expr lower;
	private Expr upper;
	private ArcAttr from;
	private ArcAttr to;
	private List<CoeffAttr> coeffAttrs;
	/**
	 * Initial value; when isDefined is set it is instead the defining expression passed to the
	 * two-argument addVariable.
	 */
	private Expr initializer;
	private List<SuffixAttr> suffixAttrs = new ArrayList<SuffixAttr>();
	/**
	 * Starts continuous; visit(BasicAttr) moves it to INTEGER or BINARY, and emitConstructor
	 * passes it to the parent constructor as the matching static Integrality constant.
	 */
	private Integrality type = Integrality.CONTINUOUS;
	/**
	 * Set only by an EQ attribute.
	 */
	private boolean isDefined;

	 VariableDeclCompiler(AbstractASTCompiler compiler, VariableDecl decl) {
		super(compiler, true);
		this.decl = decl;
	}

	 @Override
	String getParentName() { return "sampl/lang/VariableMap"; }

	 @Override
	Decl getDecl() { return decl; }

	@Override
	void emitConstructor() {
		MethodEmitter me = classEmitter.beginMethod(
				ACC_PUBLIC, "<init>", "(Lsampl/lang/SAMPL;Ljava/lang/String;)V");
		MethodVisitor mv = me.getMethodVisitor();
		mv.visitVarInsn(ALOAD, 0);
		mv.visitVarInsn(ALOAD, 1);
		mv.visitVarInsn(ALOAD, 2);
		mv.visitFieldInsn(GETSTATIC, "sampl/Integrality", type.toString(), "Lsampl/Integrality;");
		Indexing indexing = decl.getIndexing();
		// The scenario sub-index, or -1 without indexing, is pushed with BIPUSH, so it must fit in
		// a signed byte, -128 to 127.
		mv.visitIntInsn(BIPUSH, indexing != null ? indexing.getScenarioSubIndex() : -1);
		mv.visitMethodInsn(INVOKESPECIAL, getParentName(), "<init>",
				"(Lsampl/lang/SAMPL;Ljava/lang/String;Lsampl/Integrality;I)V");
		
		// Arc variables and variables with coefficient attributes get their terms added later by
		// the generated doExpand, so the map is flagged for expansion here.
		if (decl.isArc() || !coeffAttrs.isEmpty()) {
			mv.visitVarInsn(ALOAD, 0);
			mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/VariableMap",
					"setNeedsExpand", "()V");
		}
		
		mv.visitInsn(RETURN);
		me.endMethod();
	}

	@Override
	void emitItem(MethodEmitter initEmitter) {
		MethodVisitor mv = initEmitter.getMethodVisitor();
           
		// The caller has already pushed the map and the item key, because only the double
		// arguments are pushed here; both branches leave the returned Variable on the stack.
		if (isDefined) {
			// A defined variable gets a single value: its expression when it is numeric or
			// symbolic, otherwise 0.0.
			if (initializer.hasNumericOrSymbolicType()) {
				initEmitter.emitNumeric(initializer);
			} else {
				mv.visitInsn(DCONST_0);
			}
			mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/VariableMap", "addVariable",
					"(Ljava/lang/Object;D)Lsampl/lang/Variable;");
		} else {
			// Binary variables always get bounds 0 and 1, and any GE or LE attributes are ignored.
			if(type==Integrality.BINARY){
				mv.visitInsn(DCONST_0);
				mv.visitInsn(DCONST_1);
			}
			else{
				if (lower == null) {
					mv.visitLdcInsn(Double.NEGATIVE_INFINITY);
				} else {
					initEmitter.emitNumeric(lower);
				}
				if (upper == null) {
					mv.visitLdcInsn(Double.POSITIVE_INFINITY);
				} else {
					initEmitter.emitNumeric(upper);
				}
			}
			if (initializer != null) {
				initEmitter.emitNumber(initializer);
			} else {
				mv.visitInsn(DCONST_0); // Default value is zero.
			}
			mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/VariableMap", "addVariable",
					"(Ljava/lang/Object;DDD)Lsampl/lang/Variable;");
		}
		
		// Attributes
		for (SuffixAttr attr : suffixAttrs) {
			// Only the stage suffix is compiled; every other suffix is skipped.
			if (!attr.getSuffix().toString().equals("stage")) {
				continue;
			}
			// DUP keeps the Variable for the next suffix and for the final POP, since
			// stageInternal consumes the copy.
			mv.visitInsn(DUP);
			initEmitter.emitNumber(attr.getValue());
			mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/Variable", "stageInternal", "(D)V");
		}
		
		mv.visitInsn(POP); // Pop variable from VariableMap.addVariable
	}

	 @Override
	void emitMembers() {
		// A new list is created on each call, so coefficients from an earlier pass are not kept.
		coeffAttrs = new ArrayList();
		super.emitMembers();
		// With no arc ends and no coefficients, no doExpand method is generated.
		if (from == null && to == null && coeffAttrs.isEmpty()) {
			return;
		}
		// Need to write method to add variable terms to constraints/objectives.
		MethodEmitter me = classEmitter.beginMethod(ACC_PUBLIC | ACC_FINAL, "doExpand", "()V");
		MethodVisitor mv = me.getMethodVisitor();
		prepareEnvironment(me);
		Indexing indexing = decl.getIndexing();
		if (indexing != null && indexing.hasScenarioIndex()) {
			// Remove the scenario set from the variable indexing.
			indexing = indexing.copyWithoutScenarioSet();
		}
		this.indexingEmitter = null;
		if (indexing != null) {
			this.indexingEmitter = new IndexingCompiler(me, indexing, true);
			indexingEmitter.start();
		}
		// Get this variable.
		mv.visitVarInsn(ALOAD, 0);
		if (indexing != null) {
			// Inside the loop the current key selects the Variable for this index tuple; it is
			// stored in a new local so every term below reuses it.
			mv.visitVarInsn(ALOAD, indexingEmitter.getKeyVar());
		} else {
			// Use the null key if this isn't indexed.
			mv.visitInsn(ACONST_NULL);
		}
		// Have stack: VarMap key
		mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/VariableMap", "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
		mv.visitTypeInsn(CHECKCAST, "sampl/lang/Variable");
		int var = me.getVarIndex();
		mv.visitVarInsn(ASTORE, var);
		// Add term to 'from' constraint.
		if (from != null) {
			Expr ref = from.getReference();
			me.emit(ref);
			Expr expr = from.getExpr();
			if (expr == null) {
				mv.visitInsn(DCONST_1);
			} else {
				me.emitNumeric(expr);
			}
			// Sign rule: the from end adds the negated coefficient unless its constraint has net
			// out, and the to end adds the negated coefficient only if its constraint has net out.
			// For example, coefficient 2 into constraints without net out gives -2 at the from
			// node and +2 at the to node.
			if(!((ConstraintDecl)ref.getTarget()).hasNetOut()){
				mv.visitInsn(DNEG);
			}
			mv.visitVarInsn(ALOAD, var);
			mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/Constraint", "addTerm", "(DLsampl/lang/Variable;)V");
		}
		// Add term to 'to' constraint.
		if (to != null) {
			Expr ref = to.getReference();
			me.emit(ref);
			Expr expr = to.getExpr();
			if (expr == null) {
				mv.visitInsn(DCONST_1);
			} else {
				me.emitNumeric(expr);
			}
			if(((ConstraintDecl)ref.getTarget()).hasNetOut()){
				mv.visitInsn(DNEG);
			}
			mv.visitVarInsn(ALOAD, var);
			mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/Constraint", "addTerm", "(DLsampl/lang/Variable;)V");
		}
		// Iterate over coefficients.
		for (CoeffAttr attr : coeffAttrs) {
			// OBJ coefficients go to an Objective with no inner indexing. Other kinds go to a
			// Constraint, inside their own nested indexing loop when they have one, and that loop
			// is closed right after the term is added.
			if (attr.is(CoeffAttr.Kind.OBJ)) {
				me.emit(attr.getReference());
				Expr coeff = attr.getCoeff();
				if (coeff != null) {
					me.emitNumeric(coeff);
				} else {
					mv.visitInsn(DCONST_1);
				}
				mv.visitVarInsn(ALOAD, var);
				mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/Objective", "addTerm", "(DLsampl/lang/Variable;)V");
			} else {
				Indexing innerIndexing = attr.getIndexing();
				IndexingCompiler emitter = null;
				if (innerIndexing != null) {
					emitter = new IndexingCompiler(me, innerIndexing, true);
					emitter.start();
				}
				me.emit(attr.getReference());
				Expr value = attr.getCoeff();
				if (value != null) {
					me.emitNumeric(value);
				} else {
					mv.visitInsn(DCONST_1);
				}
				mv.visitVarInsn(ALOAD, var);
				mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/Constraint", "addTerm", "(DLsampl/lang/Variable;)V");
				if (innerIndexing != null) {
					emitter.end();
				}
			}
		}
		// The outer loop is closed last, after every term, so each term is added once per index
		// tuple.
		if (indexing != null) {
			indexingEmitter.end();
		}
		mv.visitInsn(RETURN);
		me.endMethod();
	}

	@Override
	public void visit(BasicAttr attr) {
		// binary takes priority over integer
		if (type != Integrality.BINARY) {
			// Once the type is BINARY, later attributes leave it unchanged. For example, integer
			// then binary gives BINARY, and binary then integer stays BINARY.
			type = attr.is(BasicAttr.Kind.BINARY) ? Integrality.BINARY : Integrality.INTEGER;
		}
	}

	@Override
	public void visit(UnaryAttr attr) {
		Expr arg = attr.getArg();
		switch (attr.getKind()) {
			// EQ marks the variable as defined and falls through to store its expression as the
			// initializer; a repeated attribute of one kind replaces the earlier one.
			case EQ: isDefined = true;
			case ASSIGN: // fall through
			case DEFAULT: initializer = arg; break;
			case GE: lower = arg; break;
			// IN attributes are accepted but produce no code here.
			case IN:
				break;
			default: assert false : "Invalid attribute.";
			case LE: upper = arg; break;
		}
	}

	@Override
	public void visit(SuffixAttr attr) {
		suffixAttrs.add(attr);
	}

	@Override
	public void visit(ArcAttr attr) {
		// A second from or to attribute replaces the first.
		if (attr.isFrom()) {
			from = attr;
		} else {
			to = attr;
		}
	}

	@Override
	public void visit(CoeffAttr attr) {
	
		coeffAttrs.add(attr);
	}
}
