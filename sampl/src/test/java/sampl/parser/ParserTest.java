/*
 * Checks that the parser recovers after errors and two precedence rules: the first test drives
 * Parser directly with an Action that records declaration names, and the others run scripts
 * through ModelRunner.
 */
package sampl.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import sampl.SAMPLException;
import sampl.Source;
import sampl.lang.ModelRunner;

class ParserTest {
	@Test
	void syntaxErrorsCarryLineAndColumnAndParsingResumes() throws SAMPLException {
		List<String> seen = new ArrayList<>();
		Action action = new EmptyAction() {
			public DeclAction onDecl(DeclKind kind, Token start, Token name, Token alias) {
				seen.add(name.getIdentifier().toString());
				return this;
			}
		};
		// Diagnostics go into the same list, so the order shows that parsing resumes after each
		// error: p is recorded before its bad bound, and q comes after the unsupported delete.
		new Parser(action, new IdentifierTable(false), d -> seen.add(
				d.getLineNumber() + ":" + d.getColumnNumber() + " " + d.getMessage()))
				.parse(Source.newStringSource("t", "set S;\nparam p{S} >= ;\n  delete S;\nparam q;"), false);
		assertEquals("[S, p, 2:15 Expected expression, "
				+ "3:3 Delete, load and purge are not implemented in this version of SAMPL., q]",
				seen.toString());
	}

	@Test
	void notTakesTheWholeMembershipOrComparison() throws SAMPLException {
		// not covers all of 3 in S and all of 1 = 2, so both print 1 and the filter keeps only 3.
		assertEquals("!3 in S = 1\n!1 == 2 = 1\n3\n", ModelRunner.run(
				"set S = {1,2};\ndisplay not 3 in S, not 1 = 2;\nprint {i in 1..3: not i in S} i;\n"));
	}

	@Test
	void ioStmtAppliesOperatorsToALeadingBraceItem() throws SAMPLException {
		// In display, an operator after a leading brace set applies to that set, and the 4 after
		// the comma is a separate item.
		assertEquals("set {1, 2} cross {3} := (1,3) (2,3);\nset {1, 2} union {3} := 1 2 3;\n4 = 4\n",
				ModelRunner.run("display {1,2} cross {3};\ndisplay {1,2} union {3}, 4;\n"));
	}
}
