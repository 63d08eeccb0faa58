/*
 * Checks an objective declaration and records it in an ObjectiveDecl typed OBJECTIVE, or a map
 * onto OBJECTIVE when indexed. The body must be numeric, symbolic, variable or expression typed,
 * or a to-come net expression. When a scenario set is in use the body must also be an expectation,
 * a sum whose term multiplies a probability parameter by another factor. That factor, summed over
 * the remaining index parts, is stored as the base expression.
 */
package sampl.sema;

import sampl.ast.BinaryExpr;
import sampl.ast.Expr;
import sampl.ast.Indexing;
import sampl.ast.IteratedExpr;
import sampl.ast.NetExpr;
import sampl.ast.ObjectiveDecl;
import sampl.ast.ParameterDecl;
import sampl.ast.Referable;
import sampl.types.MapType;
import sampl.types.Type;
import sampl.types.Types;

final class ObjectiveDeclSema extends DeclSema {

private ObjectiveDecl decl;

private static boolean isProbability(Expr e) {
	Referable decl = e.getTarget();
	if (decl instanceof ParameterDecl && ((ParameterDecl) decl).isProbability())
		return true;
	return false;
}

/**
 * With one indexing part, which is assumed to be the scenario set, the factor itself is the base.
 * Otherwise it is wrapped in a new iterated expression of the same kind over the indexing minus
 * the scenario set. For example, sum{s in S, i in I} p[s]*c[i,s] gives base sum{i in I} c[i,s].
 */
private void setBaseExpr(IteratedExpr iterExpr, Expr expr) {
	Indexing indexing = iterExpr.getIndexing();
	if (indexing.getNumParts() != 1) {
		checkScenarioIndex(indexing, false);
		expr = new IteratedExpr(iterExpr.getStart(), iterExpr.getType(),
								iterExpr.getKind(), indexing.copyWithoutScenarioSet(), expr);
	}
	decl.setBaseExpr(expr);
}

private boolean checkExpectation(Expr e) {
	IteratedExpr iterExpr = e instanceof IteratedExpr ? (IteratedExpr) e : null;
	// The probability parameter may be either operand of the product; the left one is tried first.
	if (iterExpr != null && iterExpr.getKind() == IteratedExpr.Kind.SUM) {
		e = iterExpr.getArg();
		BinaryExpr binExpr = e instanceof BinaryExpr ? (BinaryExpr) e : null;
		if (binExpr != null && binExpr.getKind() == BinaryExpr.Kind.MUL) {
			if (isProbability(binExpr.getLHS())) {
				setBaseExpr(iterExpr, binExpr.getRHS());
				return true;
			}
			if (isProbability(binExpr.getRHS())) {
				setBaseExpr(iterExpr, binExpr.getLHS());
				return true;
			}
		}
		sema.report(e, "Expected probability multiplier");
		return false;
	}
	sema.report(e, "Expected sum over scenario set");
	return false;
}

ObjectiveDeclSema(Sema sema, int pos, String name, boolean max) {
	super(sema);
	decl = new ObjectiveDecl(pos, name, max);
	decl.setType(Types.OBJECTIVE);
}

boolean needsScenarioConversion() {
	return true;
}

ObjectiveDecl getDecl() {
	return decl;
}

public void onIndexing(Indexing indexing) {
	if (!Sema.isValid(indexing))
		return;
	checkScenarioIndex(indexing, false);
	int scenarioPartIndex = indexing.getScenarioPartIndex();
	// The error is reported, but the indexing and map type are still recorded.
	if (scenarioPartIndex >= 0)
		sema.report(indexing.getPart(scenarioPartIndex),
					"Objective can't be indexed over scenario set");
	decl.setIndexing(indexing);
	decl.setType(MapType.get(indexing.getDimension(), Types.OBJECTIVE));
}

public void onDeclExpr(int colonPos, Expr expr) {
	boolean isValid = false;
	Type type = expr.getType();
	if (type == Types.NUMERIC ||
			type == Types.SYMBOLIC ||
			type == Types.VARIABLE ||
			type == Types.EXPR)
		isValid = true;
	else if (expr instanceof NetExpr) {
		NetExpr ne = (NetExpr) expr;
		if (ne.getKind() == NetExpr.Kind.TO_COME) {
			decl.setToCome();
			isValid = true;
		}
	}
	if (!isValid) {
		sema.report(expr, "Invalid objective expression");
		return;
	}
	if (sema.isScenariosetUsed() && !checkExpectation(expr))
		return;
	decl.setExpr(expr);
}
}
