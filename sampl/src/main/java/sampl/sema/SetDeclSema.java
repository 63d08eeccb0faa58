package sampl.sema;

import sampl.ast.Expr;
import sampl.ast.Indexing;
import sampl.ast.NumericLiteral;
import sampl.ast.SetDecl;
import sampl.ast.UnaryAttr;
import sampl.parser.Token;
import sampl.types.MapType;
import sampl.types.SetType;
import sampl.types.Type;

/**
 * Checks a set or scenario set declaration; its dimension comes from dimen or from the set
 * expressions of its attributes, and is 1 without either.
 */
final class SetDeclSema extends DeclSema {

private SetDecl decl;
private int dimen = -1; // -1 while no attribute has given the dimension

SetDeclSema(Sema sema, int pos, String name, boolean scenarioset) {
	super(sema);
	decl = new SetDecl(pos, name, scenarioset);
}

SetDecl getDecl() {
	return decl;
}

/**
 * The type from the attributes seen so far, also used for a subscripted reference to the set
 * inside its own declaration.
 */
Type fixType() {
	Type type = SetType.get(dimen != -1 ? dimen : 1);
	Indexing indexing = decl.getIndexing();
	return indexing != null ? MapType.get(indexing.getDimension(), type) : type;
}

public void onIndexing(Indexing indexing) {
	// Invalid indexing is dropped, so fixType then gives a plain set type.
	if (Sema.isValid(indexing))
		decl.setIndexing(indexing);
}

public void onBasicAttr(Token keyword) {
	switch (keyword.getKind()) {
	case KW_ordered:
		decl.setOrdered();
		break;
	case KW_circular:
		decl.setCircular();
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
	int d;
	switch (kind) {
	case DIMEN:
		// Accepts only a numeric literal that is a whole number of at least 1: 2.0 gives dimension
		// 2, while 0 and 1.5 are rejected and nothing is added.
		if (!(arg instanceof NumericLiteral) || ((NumericLiteral) arg).getValue() < 1 ||
				((NumericLiteral) arg).getValue() % 1 != 0) {
			hasErrors = true;
			sema.report(arg, "Expected positive integer constant");
			return;
		}
		d = (int) ((NumericLiteral) arg).getValue();
		break;
	case EQ:
	case ASSIGN:
	case DEFAULT:
	case IN:
	case WITHIN:
		if (!sema.expectSetExpr(arg)) {
			hasErrors = true;
			return;
		}
		d = arg.getDimension();
		break;
	default:
		reportInvalidAttr(op);
		return;
	}
	// An empty set literal has dimension 0 and fits any dimension.
	if (d != 0) {
		// The first nonzero dimension fixes dimen, and every later attribute must agree with it. A
		// mismatching attribute is reported and not added.
		if (dimen != -1 && d != dimen) {
			hasErrors = true;
			sema.report(arg, "Dimension mismatch");
			return;
		}
		dimen = d;
	}
	decl.addAttr(new UnaryAttr(op.getStartPosition(), kind, arg));
}

public void onEndAttrs() {
	decl.setType(fixType());
}
}
