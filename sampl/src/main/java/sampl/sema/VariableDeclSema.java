/*
 * Checks the attributes of one variable or arc declaration as the parser reports them, and builds
 * a VariableDecl as it goes. onIndexing sets the declaration's type to a map over Types.VARIABLE.
 * Each attribute handler checks its arguments through Sema and then either adds the attribute to
 * the declaration or sets hasErrors and drops it. So the declaration holds only attributes that
 * passed their checks.
 */
package sampl.sema;

import sampl.ast.ArcAttr;
import sampl.ast.BasicAttr;
import sampl.ast.CoeffAttr;
import sampl.ast.ConstraintDecl;
import sampl.ast.Expr;
import sampl.ast.Indexing;
import sampl.ast.ObjectiveDecl;
import sampl.ast.Referable;
import sampl.ast.SuffixAttr;
import sampl.ast.UnaryAttr;
import sampl.ast.VariableDecl;
import sampl.parser.Token;
import sampl.parser.TokenKind;
import sampl.types.MapType;
import sampl.types.Types;

/**
 * Checks a variable or arc declaration: bounds, integrality, suffixes, and the terms it adds to
 * nodes (from, to; arcs only), constraints (coeff, cover) and objectives (obj).
 */
final class VariableDeclSema extends DeclSema {

private VariableDecl decl;

VariableDeclSema(Sema sema, int pos, String name, boolean arc) {
	super(sema);
	decl = new VariableDecl(pos, name, arc);
}

/**
 * Returns true unconditionally, so every variable or arc declaration is marked for scenario
 * conversion.
 */
boolean needsScenarioConversion() {
	return true;
}

VariableDecl getDecl() {
	return decl;
}

public void onIndexing(Indexing indexing) {
	// An invalid indexing leaves the declaration unindexed, and its type is not set here.
	if (!Sema.isValid(indexing))
		return;
	checkScenarioIndex(indexing, false);
	decl.setIndexing(indexing);
	// An indexing of dimension n gives a map from n-tuples to variables.
	decl.setType(MapType.get(indexing.getDimension(), Types.VARIABLE));
}

public void onBasicAttr(Token keyword) {
	// Only binary and integer are accepted; ordered, circular and any other basic keyword are
	// reported as invalid.
	if (keyword.is(TokenKind.KW_binary) || keyword.is(TokenKind.KW_integer))
		decl.addAttr(new BasicAttr(keyword.getStartPosition(),
				keyword.is(TokenKind.KW_binary) ? BasicAttr.Kind.BINARY : BasicAttr.Kind.INTEGER));
	else
		reportInvalidAttr(keyword);
}

public void onUnaryAttr(Token op, Expr arg) {
	UnaryAttr.Kind kind = unaryAttrKind(op.getKind());
	if (kind == null) {
		reportInvalidAttr(op);
		return;
	}
	boolean valid;
	switch (kind) {
	// A defining = may be any arithmetic expression, while := , default and the bounds must be
	// constant, and in takes a set.
	case EQ:
		valid = sema.expectArithmeticExpr(arg);
		break;
	case ASSIGN:
	case DEFAULT:
	case GE:
	case LE:
		valid = sema.expectConstArithmeticExpr(arg);
		break;
	case IN:
		valid = sema.expectSetExpr(arg);
		break;
	default:
		reportInvalidAttr(op);
		return;
	}
	// A failed expectation has already been reported by sema, so only the error flag is set here.
	if (!valid) {
		hasErrors = true;
		return;
	}
	decl.addAttr(new UnaryAttr(op.getStartPosition(), kind, arg));
}

public void onSuffixAttr(int suffixKWPos, Token suffix, Expr expr) {
	SuffixAttr attr = handleSuffixAttr(suffixKWPos, suffix, expr);
	if (attr != null)
		decl.addAttr(attr);
}

public void onArcAttr(Token keyword, Expr ref, Expr expr) {
	// from and to are accepted only when the declaration was created as an arc.
	if (!decl.isArc()) {
		reportInvalidAttr(keyword);
		return;
	}
	Referable target = ref.getTarget();
	// The reference must resolve to a constraint declared as a node; any other target, including
	// null, is reported as "Expected node".
	if (!(target instanceof ConstraintDecl && ((ConstraintDecl) target).isNode())) {
		hasErrors = true;
		sema.report(ref, "Expected node");
		return;
	}
	// The amount is optional (null when absent), but when it is given it must be constant.
	if (expr != null && !sema.expectConstArithmeticExpr(expr)) {
		hasErrors = true;
		return;
	}
	// The boolean records the direction: true for to, false for from.
	decl.addAttr(new ArcAttr(keyword.getStartPosition(), keyword.is(TokenKind.KW_to), ref, expr));
}

public void onCoeffAttr(Token keyword, Indexing indexing, Expr ref, Expr coeff) {
	// obj and cover map to their own kinds, and every other keyword is treated as coeff.
	CoeffAttr.Kind kind = keyword.is(TokenKind.KW_obj) ? CoeffAttr.Kind.OBJ :
		keyword.is(TokenKind.KW_cover) ? CoeffAttr.Kind.COVER : CoeffAttr.Kind.COEFF;
	Referable target = ref.getTarget();
	// obj needs an objective as its target, while coeff and cover need a constraint.
	if (kind == CoeffAttr.Kind.OBJ ? !(target instanceof ObjectiveDecl) : !(target instanceof ConstraintDecl)) {
		hasErrors = true;
		sema.report(ref, kind == CoeffAttr.Kind.OBJ ? "Expected objective" : "Expected constraint");
		return;
	}
	// Both the indexing and the coefficient are optional; an invalid one drops the whole
	// attribute.
	if ((indexing != null && !Sema.isValid(indexing)) ||
			(coeff != null && !sema.expectConstArithmeticExpr(coeff))) {
		hasErrors = true;
		return;
	}
	decl.addAttr(new CoeffAttr(keyword.getStartPosition(), kind, indexing, ref, coeff));
}
}
