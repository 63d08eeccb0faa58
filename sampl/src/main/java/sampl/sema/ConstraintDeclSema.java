/*
 * Checks a constraint declaration's indexing, suffixes and body, and records the results in a
 * ConstraintDecl. A 'robustness' suffix sets isRobust, which onEndAttrs passes on to sema and
 * which lifts the scenario-indexing rule in onDeclExpr. The body must be a relational or
 * double-inequality expression whose sides pass checkSide or checkConstSide, with at most one net
 * expression in the whole body. That net expression is kept in netExpr and decides whether the
 * declaration is marked net-out or to-come.
 */
package sampl.sema;

import sampl.ast.BinaryExpr;
import sampl.ast.ConstraintDecl;
import sampl.ast.DoubleInequalityExpr;
import sampl.ast.Expr;
import sampl.ast.Indexing;
import sampl.ast.IteratedExpr;
import sampl.ast.NetExpr;
import sampl.ast.SuffixAttr;
import sampl.parser.Token;
import sampl.types.MapType;
import sampl.types.Types;

final class ConstraintDeclSema extends DeclSema {

private ConstraintDecl decl;
/**
 * Set by checkSide on the first NetExpr it accepts; any later NetExpr in the same body is
 * rejected.
 */
private Expr netExpr; // There is at most one NetExpr in this constraint.
private boolean isRobust;

/**
 * Accepts an arithmetic side, or the first net expression seen; reports and returns false
 * otherwise.
 */
private boolean checkSide(Expr side) {
	if (Sema.isArithmetic(side))
		return true;
	if (side instanceof NetExpr) {
		if (this.netExpr != null) {
			sema.report(side, "Expected expression");
			return false;
		}
		this.netExpr = side;
		return true;
	}
	sema.report(side, "Type mismatch");
	return false;
}

/**
 * Outer bounds of a double inequality must be constant arithmetic; a net expression there gets the
 * same message as a second net expression in checkSide.
 */
private boolean checkConstSide(Expr side) {
	if (Sema.isConstArithmetic(side))
		return true;
	if (side instanceof NetExpr)
		sema.report(side, "Expected expression");
	else sema.report(side, "Expected constant arithmetic expression");
	return false;
}

private static boolean isProbabilityOrExpectation(Expr expr) {
	if (!(expr instanceof IteratedExpr))
		return false;
	IteratedExpr.Kind kind = ((IteratedExpr) expr).getKind();
	if (kind != IteratedExpr.Kind.PROBABILITY && kind != IteratedExpr.Kind.EXPECTATION)
		return false;
	return true;
}

ConstraintDeclSema(Sema sema, int pos, String name, boolean node) {
	super(sema);
	decl = new ConstraintDecl(pos, name, node);
}

boolean needsScenarioConversion() {
	return true;
}

ConstraintDecl getDecl() {
	return decl;
}

public void onIndexing(Indexing indexing) {
	if (!Sema.isValid(indexing))
		return;
	checkScenarioIndex(indexing, false);
	decl.setIndexing(indexing);
	// The declared type becomes a map of the indexing's dimension onto CONSTRAINT.
	decl.setType(MapType.get(indexing.getDimension(), Types.CONSTRAINT));
}

public void onSuffixAttr(int suffixKWPos, Token suffix, Expr expr) {
	SuffixAttr attr = handleSuffixAttr(suffixKWPos, suffix, expr);
	if (attr == null)
		return;
	// Besides being recorded like any other suffix, 'robustness' is reported when the indexing
	// already contains a scenario set, and it marks the constraint robust.
	if(attr.getSuffix().toString().equals("robustness")) {
		Indexing indexing = decl.getIndexing();
		if(indexing != null && indexing.hasScenarioIndex()) {
			sema.report(suffix.getStartPosition(), "Suffix 'robustness' can't be used with scenario indexing");
		}
		isRobust = true;
	}
	decl.addAttr(attr);
}

public void onEndAttrs() {
	if(isRobust)
		sema.enterRobustConstraintExpr();
}

public void onDeclExpr(int colonPos, Expr expr) {
	if (expr instanceof BinaryExpr) {
		BinaryExpr binExpr = (BinaryExpr) expr;
		// The second check runs only if the first side passed, so at most one error is reported
		// and netExpr is set at most once per side.
		if (!checkSide(binExpr.getLHS()) || !checkSide(binExpr.getRHS()))
			return;
	}
	else if (expr instanceof DoubleInequalityExpr) {
		DoubleInequalityExpr die = (DoubleInequalityExpr) expr;
		if (!checkConstSide(die.getLHS()) || !checkSide(die.getMid()) || !checkConstSide(die.getRHS()))
			return;
	}
	else {
		sema.report(expr, "Invalid constraint expression");
		return;
	}
	// A net expression of any kind other than NET_OUT marks the constraint as to-come.
	if (netExpr != null) {
		if (((NetExpr) netExpr).getKind() == NetExpr.Kind.NET_OUT)
			decl.setNetOut();
		else decl.setToCome();
	}
	// With a scenario set in use, a non-robust constraint must be indexed over it, unless it
	// compares a probability or expectation on one side with a constant arithmetic expression on
	// the other. For example, with P[...] on the left and a constant on the right, no scenario
	// index is needed.
	if (!isRobust && sema.isScenariosetUsed()) {//and is not robust
		Indexing indexing = decl.getIndexing();
		if (indexing == null || !indexing.hasScenarioIndex()) {
			boolean needScenarioIndex = true;
			if (expr instanceof BinaryExpr) {
				BinaryExpr binExpr = (BinaryExpr) expr;
				Expr lhs = binExpr.getLHS();
				Expr rhs = binExpr.getRHS();
				if (isProbabilityOrExpectation(lhs)) {
					if (!sema.expectConstArithmeticExpr(rhs))
						return;
					needScenarioIndex = false;
				}
				else if (isProbabilityOrExpectation(rhs)) {
					if (!sema.expectConstArithmeticExpr(lhs))
						return;
					needScenarioIndex = false;
				}
			}
			if (needScenarioIndex) {
				sema.report(decl.getStart(),
							"Stochastic constraint is not indexed over scenario set");
				return;
			}
		}
	}
	// Reached only when every check passed; on any failure the declaration keeps no expression.
	decl.setExpr(expr);
}
}
