package sampl.sema;

import java.util.List;

import sampl.Integrality;
import sampl.ast.DistAttr;
import sampl.ast.Expr;
import sampl.ast.Indexing;
import sampl.ast.ParameterDecl;
import sampl.ast.UnaryAttr;
import sampl.parser.Token;
import sampl.parser.TokenKind;
import sampl.types.MapType;
import sampl.types.Type;
import sampl.types.Types;

/**
 * Checks a parameter declaration: deterministic, random or probability. Its values are numeric
 * unless symbolic or logical; a random parameter's values are random.
 */
final class ParameterDeclSema extends DeclSema {

private ParameterDecl decl;
private Type valueType;

/**
 * A value the parameter can hold or be compared with.
 */
private static boolean isValue(Expr e) {
	Type t = e.getType();
	return Sema.isConstArithmetic(e) || t == Types.STRING || t == Types.LOGICAL;
}

ParameterDeclSema(Sema sema, int pos, String name, ParameterDecl.Kind kind) {
	super(sema);
	decl = new ParameterDecl(pos, name, kind);
	// A random parameter starts with RANDOM values, but a later symbolic or logical attribute
	// still replaces valueType.
	valueType = kind == ParameterDecl.Kind.RANDOM ? Types.RANDOM : Types.NUMERIC;
}

ParameterDecl getDecl() {
	return decl;
}

/**
 * The type from the attributes seen so far, also used for a subscripted reference to the
 * parameter inside its own declaration.
 */
Type fixType() {
	Indexing indexing = decl.getIndexing();
	return indexing != null ? MapType.get(indexing.getDimension(), valueType) : valueType;
}

public void onIndexing(Indexing indexing) {
	// An invalid indexing was reported where it was built, so it is dropped here without a second
	// diagnostic.
	if (!Sema.isValid(indexing))
		return;
	checkScenarioIndex(indexing, decl.isProbability());
	decl.setIndexing(indexing);
}

public void onBasicAttr(Token keyword) {
	switch (keyword.getKind()) {
	case KW_binary:
		decl.setNumericType(Integrality.BINARY);
		break;
	case KW_integer:
		decl.setNumericType(Integrality.INTEGER);
		break;
	case KW_symbolic:
		valueType = Types.SYMBOLIC;
		break;
	case KW_logical:
		valueType = Types.LOGICAL;
		break;
	default:
		reportInvalidAttr(keyword);
	}
}

public void onUnaryAttr(Token op, Expr arg) {
	UnaryAttr.Kind kind = unaryAttrKind(op.getKind());
	if (kind == null) {
		reportInvalidAttr(op);
		return;
	}
	boolean valid;
	switch (kind) {
	case LT:
	case LE:
	case GT:
	case GE:
		valid = sema.expectConstArithmeticExpr(arg);
		break;
	case NE:
	case EQ:
	case ASSIGN:
	case DEFAULT:
		// Equality, assignment and default values may also be strings or logical values, not only
		// constant numbers.
		valid = isValue(arg);
		if (!valid)
			sema.report(arg, "Type mismatch");
		break;
	case IN:
	case WITHIN:
		valid = expectSingleDimenSet(arg);
		break;
	default:
		reportInvalidAttr(op);
		return;
	}
	// The failing check has already reported, and hasErrors is set so the declaration is marked
	// invalid at its end.
	if (!valid) {
		hasErrors = true;
		return;
	}
	decl.addAttr(new UnaryAttr(op.getStartPosition(), kind, arg));
}

/**
 * Only a random parameter has a distribution, given by its lower and upper bounds.
 */
public void onDistAttr(int distPos, Token name, List<Expr> args, int rparenPos) {
	// Reported at the position of the dist keyword, as there is no token for it here.
	if (!decl.isRandom()) {
		reportInvalidAttr(distPos, TokenKind.KW_dist);
		return;
	}
	if (!sema.checkArgs(args, rparenPos, "DD")) {
		hasErrors = true;
		return;
	}
	decl.addAttr(new DistAttr(distPos, args.get(0), args.get(1)));
	// After this, references to the parameter are rejected outside robust constraints.
	decl.setDistAttr();
}

public void onEndAttrs() {
	// Runs once after all attributes, so a symbolic or logical attribute reaches the declared
	// type.
	decl.setType(fixType());
}
}
