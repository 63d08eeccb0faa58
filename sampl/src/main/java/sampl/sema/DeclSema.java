/*
 * Base class for the semantic handlers of single declarations, driven by the parser through
 * DeclAction callbacks. Every attribute callback reports the attribute as invalid by default, so a
 * subclass overrides only the ones its declaration kind accepts, and getDecl returns the node it
 * builds. Shared helpers check single-dimension sets, locate a scenario set in an indexing and
 * validate suffix attributes. Errors reported through report or reportInvalidAttr also set
 * hasErrors.
 */
package sampl.sema;

import java.util.List;

import sampl.ast.ColGroup;
import sampl.ast.Decl;
import sampl.ast.Direction;
import sampl.ast.Expr;
import sampl.ast.Indexing;
import sampl.ast.Referable;
import sampl.ast.SetDecl;
import sampl.ast.Suffix;
import sampl.ast.SuffixAttr;
import sampl.ast.UnaryAttr;
import sampl.parser.DeclAction;
import sampl.parser.Identifier;
import sampl.parser.Token;
import sampl.parser.TokenKind;
import sampl.types.SetType;
import sampl.types.Type;
import sampl.types.Types;

abstract class DeclSema implements DeclAction {

Sema sema;
/**
 * Set only by report and reportInvalidAttr; errors sent straight to sema.report leave it false.
 */
boolean hasErrors;

final void report(Token token, String message, Object... args) {
	hasErrors = true;
	sema.report(token.getStartPosition(), message, args);
}

final void reportInvalidAttr(int pos, TokenKind kind) {
	hasErrors = true;
	sema.report(pos, "The attribute '%s' is invalid in this declaration", kind);
}

final void reportInvalidAttr(Token op) {
	reportInvalidAttr(op.getStartPosition(), op.getKind());
}

/**
 * The UnaryAttr kind of an attribute operator, or null for one without a kind (by, the tree
 * attributes).
 */
static UnaryAttr.Kind unaryAttrKind(TokenKind op) {
	switch (op) {
	case LESS: return UnaryAttr.Kind.LT;
	case LESS_EQUAL: return UnaryAttr.Kind.LE;
	case EQUAL: case EQUAL_EQUAL: return UnaryAttr.Kind.EQ;
	case GREATER: return UnaryAttr.Kind.GT;
	case GREATER_EQUAL: return UnaryAttr.Kind.GE;
	case EXCL_EQUAL: case LESS_GREATER: return UnaryAttr.Kind.NE;
	case KW_in: return UnaryAttr.Kind.IN;
	case KW_within: return UnaryAttr.Kind.WITHIN;
	case COLON_EQUAL: return UnaryAttr.Kind.ASSIGN;
	case KW_default: return UnaryAttr.Kind.DEFAULT;
	case KW_dimen: return UnaryAttr.Kind.DIMEN;
	default: return null;
	}
}

final boolean expectSingleDimenSet(Expr e) {
	Type type = e.getType();
	if (!(type instanceof SetType)) {
		sema.report(e, "Type mismatch");
		return false;
	}
	if (type.getDimension() != 1) {
		sema.report(e, "Dimension mismatch");
		return false;
	}
	return true;
}

/**
 * Records where a scenario set sits in the indexing as the part index and the offset of its first
 * component among all index components. For example, parts {I, J cross K, S} with S the scenario
 * set give part 2 and sub-index 1 + 2 = 3. With probability true, every part that is not over a
 * scenario set is reported.
 */
final void checkScenarioIndex(Indexing indexing, boolean probability) {
	int scenarioPartIndex = -1;
	List<Expr> parts = indexing.getParts();
	for (int i = 0; i < parts.size(); i++) {
		Expr part = parts.get(i);
		Referable decl = Sema.getIndexSetExpr(part).getTarget();
		// If several parts are over a scenario set, the last one wins.
		if (decl != null && ((SetDecl) decl).isScenarioSet()) {
			scenarioPartIndex = i;
		} else if (probability) {//report error for invalid indexing on probability
			sema.report(part, "Probability parameter can only be indexed over scenario set");
		}
	}
	if (scenarioPartIndex != -1) {
		int scenarioSubIndex = 0;
		for (int i = 0; i < scenarioPartIndex; i++)
			scenarioSubIndex += parts.get(i).getDimension();
		indexing.setScenarioIndices(scenarioPartIndex, scenarioSubIndex);
	}
}

/**
 * Returns null without a message when the expression's type is unknown; an unknown or
 * non-assignable suffix is reported through report, and a non-constant value is left to
 * expectConstArithmeticExpr.
 */
final SuffixAttr handleSuffixAttr(int suffixKWPos, Token name, Expr expr) {
	if (expr.getType() == Types.UNKNOWN)
		return null; // skip
	Identifier id = name.getIdentifier();
	Suffix suffix = sema.findSuffix(id.toString());
	if (suffix == null) {
		report(name, "Unknown suffix '%s'", id);
		return null;
	}
	if (!suffix.isAssignable()) {
		report(name, "Suffix '%s' is not assignable", id);
		return null;
	}
	if (!sema.expectConstArithmeticExpr(expr)) {
		return null;
	}
	return new SuffixAttr(suffixKWPos, id, suffix, expr);
}

DeclSema(Sema s) {
	sema = s;
}

boolean hasErrors() {
	return hasErrors;
}

/**
 * Constraint and objective handlers return true here.
 */
boolean needsScenarioConversion() {
	return false;
}

abstract Decl getDecl();

Type fixType() {
	return null;
}

/**
 * The defaults below reject each attribute form; subclasses override the ones their declaration
 * accepts.
 */
public void onBasicAttr(Token keyword) {
	reportInvalidAttr(keyword);
}

public void onUnaryAttr(Token op, Expr arg) {
	reportInvalidAttr(op);
}

public void onSuffixAttr(int suffixKWPos, Token suffix, Expr expr) {
	reportInvalidAttr(suffixKWPos, TokenKind.KW_suffix);
}

public void onArcAttr(Token keyword, Expr ref, Expr expr) {
	reportInvalidAttr(keyword);
}

public void onCoeffAttr(Token keyword, Indexing indexing, Expr ref, Expr coeff) {
	reportInvalidAttr(keyword);
}

public void onDistAttr(int distPos, Token name, List<Expr> args, int rparenPos) {
	reportInvalidAttr(distPos, TokenKind.KW_dist);
}

public void onEndAttrs() {}

public void onDeclExpr(int colonPos, Expr expr) {}

public void onTableBody(Token inout, List<Expr> strings,
						Expr keySet, Direction direction, int lbracketPos, List<Expr> keyCols, int rbracketPos,
						Token keyInout, Expr inExpr, List<ColGroup> dataCols) {}

/**
 * Only a problem declaration is expected to get this call; it trips when assertions are enabled.
 */
public void onProblemItems(int colonPos, List<Token> names) {
	assert false;
}
}
