/*
 * Runs text through Parser with Sema as its action, passing the same identifier table to both. A
 * consumer records declarations, top-level statements and data callbacks as strings in events,
 * while diagnostics go to errors as line:column message. name renders types compactly, so expected
 * lists show sets, maps and their value types. errorsOf clears both lists before each parse, and
 * the tests check which declarations and statements still reach the consumer after an error.
 */
package sampl.sema;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import sampl.Diagnostic;
import sampl.SAMPLException;
import sampl.Source;
import sampl.ast.Decl;
import sampl.ast.Expr;
import sampl.ast.OptionStmt;
import sampl.ast.OutputStmt;
import sampl.ast.ParameterDecl;
import sampl.ast.SetDecl;
import sampl.ast.Stmt;
import sampl.ast.StringLiteral;
import sampl.parser.IdentifierTable;
import sampl.parser.Parser;
import sampl.types.MapType;
import sampl.types.SetType;
import sampl.types.Type;

/**
 * Parses text through Parser and Sema, as Translator does, into a consumer that records what
 * reaches it.
 */
class SemaTest {
	private final List<String> events = new ArrayList<>();
	private final List<String> errors = new ArrayList<>();

	private void parse(String text) throws SAMPLException {
		ASTConsumer consumer = new EmptyASTConsumer() {
			public void onDecl(Decl d) {
				// Invalid declarations still reach the consumer, prefixed with invalid.
				events.add((d.isValid() ? "" : "invalid ") + d.getName() + ":" + name(d.getType()));
			}
			public void onTopLevelStmt(Stmt s) {
				// Only string literal values of option and output statements are recorded, after
				// the class name; every other statement shows just its class.
				List<Expr> values = new ArrayList<>();
				if (s instanceof OptionStmt)
					((OptionStmt) s).getOptions().forEach(o -> values.add(o.getValue()));
				if (s instanceof OutputStmt)
					values.addAll(((OutputStmt) s).getArgs());
				StringBuilder sb = new StringBuilder(s.getClass().getSimpleName());
				for (Expr e : values)
					if (e instanceof StringLiteral)
						sb.append(' ').append(((StringLiteral) e).getValue());
				events.add(sb.toString());
			}
			public void onDataStart(SetDecl d, Object key) { events.add("set " + d.getName()); }
			public void onDataStart(ParameterDecl[] ps) { events.add("param " + ps[0].getName()); }
			public void onKey(Object key) { events.add("key " + key); }
			public void onData(Object value) { events.add("data " + value); }
			public void onDefaultData(Object value) { events.add("default " + value); }
			// Keys and values print in their Java form, so 1d1 appears as 10.0.
			public void onData(Object key, Object value, int i) { events.add(key + "=" + value); }
		};
		IdentifierTable ids = new IdentifierTable(false);
		new Parser(new Sema(this::diagnostic, consumer, ids, () -> ""), ids, this::diagnostic)
				.parse(Source.newStringSource("t", text), false);
	}

	private static String name(Type t) {
		// Recurses into the value type, so a set indexed over one set prints as map1<set1>.
		if (t instanceof MapType)
			return "map" + t.getDimension() + "<" + name(((MapType) t).getValueType()) + ">";
		return t instanceof SetType ? "set" + t.getDimension() : String.valueOf(t);
	}

	private void diagnostic(Diagnostic d) {
		errors.add(d.getLineNumber() + ":" + d.getColumnNumber() + " " + d.getMessage());
	}

	@Test
	void modelAndDataReachTheConsumer() throws SAMPLException {
		parse("set I;\nparam p{I} >= 0 default 1;\nvar x{i in I} >= 0, <= p[i];\n"
				+ "minimize z: sum{i in I} x[i];\ndisplay p, 'it''s';\n"
				+ "option solver cplex, s 'a b' \"c\";\n"
				+ "data;\nset I := a 'b c';\nparam p := a 2.5 'b c' 1d1;\n");
		assertEquals(List.of(), errors);
		assertEquals("[I:set1, p:map1<NUMERIC>, x:map1<VARIABLE>, z:OBJECTIVE, OutputStmt it's, OptionStmt cplex a bc, BasicStmt, "
				+ "set I, key a, key b c, param p, a=2.5, b c=10.0]", events.toString());
	}

	private String errorsOf(String text) throws SAMPLException {
		events.clear();
		errors.clear();
		parse(text);
		return String.join("; ", errors);
	}

	@Test
	void errors() throws SAMPLException {
		assertEquals("1:12 'r' is not declared", errorsOf("param q := r;"));
		assertEquals("1:8 Redeclaration of 'S'", errorsOf("set S; param S;"));
		// binary is invalid for a set, yet S is still delivered, marked invalid.
		assertEquals("1:15 The attribute 'binary' is invalid in this declaration [invalid S:set1]",
				errorsOf("set S ordered binary;") + " " + events);
		assertEquals("1:9 The attribute 'dist' is invalid in this declaration",
				errorsOf("param p dist u(0, 1);"));
		// dist is accepted once the parameter is declared random.
		assertEquals("", errorsOf("random param p dist u(0, 1);"));
		assertEquals("1:27 The attribute 'from' is invalid in this declaration",
				errorsOf("node n: net_in = 0; var x from n;"));
		assertEquals("1:28 Expected node", errorsOf("s.t. c: 0 <= 1; arc x from c;"));
		assertEquals("1:22 Dimension mismatch", errorsOf("set T dimen 2 within 1..3;"));
		assertEquals("1:12 Expected constant arithmetic expression", errorsOf("param p >= 'a';"));
		// An invalid statement invalidates the block around it.
		assertEquals("1:27 'foo' is not declared []",
				errorsOf("for {i in 1..2} { display foo; display i; }") + " " + events);
		// A subscripted reference to the parameter being declared takes its type so far.
		assertEquals("", errorsOf("param f{i in 1..3} := if i = 1 then 1 else f[i - 1] * i;"));
		// p was never declared, so the tabular data header rejects it at its position.
		assertEquals("1:29 'p' is not a parameter", errorsOf("param q{1..2}; data; param: p q := 1 2 3;"));
		// The missing items of a partial data row are counted.
		assertEquals("1:37 Expected 2 more item(s)", errorsOf("set S dimen 3; data; set S := a b c d;"));
	}

	@Test
	void statementsInErrorAreDropped() throws SAMPLException {
		// fix takes only variables, so the parameter p is refused at its name.
		assertEquals("1:14 Expected a variable", errorsOf("param p; fix p;"));
		// The fix with a string value is dropped, leaving only the declaration of x in events.
		assertEquals("1:17 Numeric expression expected [x:VARIABLE]",
				errorsOf("var x; fix x := 'a';") + " " + events);
		// Assigning the two-dimensional A to the one-dimensional B is refused, and the let never
		// reaches the consumer.
		assertEquals("1:27 Dimension mismatch [A:set2, B:set1]",
				errorsOf("set A dimen 2; set B; let B := A;") + " " + events);
		// Too few subscripts for an entity indexed over the scenario set.
		assertEquals("1:67 Too few subscripts", errorsOf(
				"scenarioset S; set I; random param d{I, S}; param q{i in I} := d[i];"));
	}

	@Test
	void dataStatementsInErrorDeliverNothing() throws SAMPLException {
		// A bare word as the default of a numeric parameter is refused. The data statement then
		// delivers no callback, leaving only BasicStmt after p.
		assertEquals("1:32 Expected number [p:NUMERIC, BasicStmt]",
				errorsOf("param p; data; param p default a := 1;") + " " + events);
		// Data for an undeclared q, or set data for an undeclared X, names the entity in the
		// error.
		assertEquals("1:22 'q' is not a parameter", errorsOf("param p; data; param q := [a] 1;"));
		assertEquals("1:26 'X' is not a set", errorsOf("set S dimen 2; data; set X := (a,b);"));
		// S is indexed over one set, so S[1,2] has one subscript too many, and nothing follows
		// BasicStmt.
		assertEquals("1:28 Too many subscripts [S:map1<set1>, BasicStmt]",
				errorsOf("set S{1..2}; data; set S[1,2] := (a) (b);") + " " + events);
	}
}
