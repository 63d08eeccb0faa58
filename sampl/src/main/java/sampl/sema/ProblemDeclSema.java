/*
 * Checks a problem declaration and records its items in a ProblemDecl. Each named item must
 * resolve to a declaration whose type, or the value type of its map type when indexed, is
 * variable, objective or constraint. Indexing makes the problem's type a map of that dimension
 * onto PROBLEM.
 */
package sampl.sema;

import java.util.ArrayList;
import java.util.List;

import sampl.ast.Decl;
import sampl.ast.Indexing;
import sampl.ast.ProblemDecl;
import sampl.ast.Referable;
import sampl.parser.Identifier;
import sampl.parser.Token;
import sampl.types.MapType;
import sampl.types.Type;
import sampl.types.Types;

final class ProblemDeclSema extends DeclSema {

private ProblemDecl decl;

ProblemDeclSema(Sema sema, int pos, String name) {
	super(sema);
	decl = new ProblemDecl(pos, name);
}

ProblemDecl getDecl() {
	return decl;
}

public void onIndexing(Indexing indexing) {
	decl.setIndexing(indexing);
	decl.setType(MapType.get(indexing.getDimension(), Types.PROBLEM));
}
/**
 * Check for each item whether it is visible here and have correct type.
 */
public void onProblemItems(int colonPos, List<Token> names) {
	// Items are collected in a local list and stored only after every name passes.
	List<Decl> items = new ArrayList<>(names.size());
	for (Token name : names) {
		Identifier id = name.getIdentifier();
		Referable named = id.getDecl();
		// The first bad name is reported and ends the check, so no items are stored and later
		// names go unchecked.
		if (named == null) {
			report(name, "'%s' is not declared", id);
			return;
		}
		if (!(named instanceof Decl)) {
			report(name, "Expected variable, objective or constraint");
			return;
		}
		Decl decl = (Decl) named;
		Type type = decl.getType();
		// Unwrapping the map type lets indexed declarations pass.
		if (type instanceof MapType)
			type = ((MapType) type).getValueType();
		if (type != Types.VARIABLE &&
				type != Types.OBJECTIVE &&
				type != Types.CONSTRAINT) {
			report(name, "Expected variable, objective or constraint");
			return;
		}
		items.add(decl);
	}
	this.decl.setItems(items);
}
}
