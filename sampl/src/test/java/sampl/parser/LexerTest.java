/*
 * Tests the lexer on its own. lexer builds a Lexer over a Reader, stores it in the field, and
 * records every token the lexer reports into reported. tokens lexes one string in a single Mode,
 * so the same kinds of text can be compared across DEFAULT, DATA, OPTION and FILENAME. Later tests
 * check reported positions, including those of comments, that lexing reads no further than the
 * current token, and that bad input is consumed before its error so the next call continues.
 */
package sampl.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import sampl.DiagnosticException;
import sampl.SAMPLException;
import sampl.Source;

class LexerTest {
	/**
	 * Entries are kind@start+length, where start is a character offset into the source.
	 */
	private final List<String> reported = new ArrayList<>();
	private Lexer lexer;

	private Lexer lexer(String text) {
		return lexer(new StringReader(text));
	}

	private Lexer lexer(Reader reader) {
		lexer = new Lexer(new IdentifierTable(false));
		// The handler also receives comments and EOF; in the positions test, three lex calls
		// return only x, ';' and EOF.
		lexer.setTokenHandler((kind, start, length) -> reported.add(kind + "@" + start + "+" + length));
		lexer.setSource(new Source("t", reader));
		return lexer;
	}

	/** Lexes every token in mode and lists kind and data, up to ';' or the end. */
	private String tokens(String text, Lexer.Mode mode) throws SAMPLException {
		lexer(text);
		StringBuilder sb = new StringBuilder();
		// Stops at EOF or right after appending SEMI, so text past the first ';' is never lexed.
		for (TokenKind k = lexer.lex(mode); k != TokenKind.EOF; k = lexer.lex(mode)) {
			sb.append(k).append(' ').append(lexer.getTokenData()).append(" | ");
			if (k == TokenKind.SEMI)
				break;
		}
		return sb.toString();
	}

	@Test
	void defaultMode() throws SAMPLException {
		// In DEFAULT mode, 1..n splits into number, range and identifier, and numbers and strings
		// keep their text as written, quotes included.
		assertEquals("s.t. s.t. | <identifier> x | . . | <identifier> lb | <number> 1 | .. .. | "
				+ "<identifier> n | <number> 1d3 | <number> .5e-2 | <string> 'it''s' | ** ** | <= <= | "
				+ "<> <> | in in | ; ; | ",
				tokens("s.t. x.lb 1..n 1d3 .5e-2 'it''s' ** <= <> in;", Lexer.Mode.DEFAULT));
	}

	@Test
	void dataMode() throws SAMPLException {
		// In DATA mode a signed number is one token, and lone signs, dots and bare words become
		// strings. (tr) with no space is a single token while (tr ) splits in three. Quotes are
		// removed and 1d3 becomes 1e3.
		assertEquals("<number> -2.5 | <string> + | <string> . | <string> - | (tr) (tr) | ( ( | "
				+ "<string> tr | ) ) | <string> param | <string> it's | <number> 1e3 | <string> a.b-1 | "
				+ "* * | := := | ; ; | ",
				tokens("-2.5 + . - (tr) (tr ) param 'it''s' 1d3 a.b-1 * := ;", Lexer.Mode.DATA));
	}

	@Test
	void optionAndFilenameModes() throws SAMPLException {
		// OPTION mode unquotes both quote styles; FILENAME keeps a path as one string and leaves
		// quotes in place.
		assertEquals("<string> cplex | <string> a b | <string> c | , , | <number> 2 | . . | ; ; | ",
				tokens("cplex 'a b' \"c\", 2 .;", Lexer.Mode.OPTION));
		assertEquals("<string> dir/m.mod | <string> 'x y' | ( ( | ; ; | ",
				tokens("dir/m.mod 'x y' (;", Lexer.Mode.FILENAME));
	}

	@Test
	void reportsEveryTokenWithLengthAndFillsLines() throws SAMPLException {
		lexer("# c\nx /* a\nb */ ;");
		lexer.lex(Lexer.Mode.DEFAULT);
		lexer.lex(Lexer.Mode.DEFAULT);
		lexer.lex(Lexer.Mode.DEFAULT);
		assertEquals("[<comment>@0+3, <identifier>@4+1, <comment>@6+9, ;@16+1, <EOF>@17+0]",
				reported.toString());
		assertEquals(3, new DiagnosticException("", lexer.getSource(), 16).getLineNumber());
		assertEquals(6, new DiagnosticException("", lexer.getSource(), 16).getColumnNumber());
	}

	@Test
	void readsNoFurtherThanTheToken() throws SAMPLException {
		int[] reads = {0};
		// The reader hands over the whole line on its first read and fails on any second read, so
		// lexing up to ';' must not ask for more input.
		lexer(new Reader() {
			public int read(char[] buf, int off, int len) {
				if (reads[0]++ > 0)
					throw new AssertionError("read past the first line");
				"solve;\n".getChars(0, 7, buf, off);
				return 7;
			}
			public void close() {}
		});
		lexer.lex(Lexer.Mode.DEFAULT);
		assertEquals(TokenKind.SEMI, lexer.lex(Lexer.Mode.DEFAULT));
	}

	@Test
	void badInputIsConsumedBeforeTheError() throws SAMPLException {
		lexer("a\n  $b 'open");
		lexer.lex(Lexer.Mode.DEFAULT);
		// The '$' at 2:3 is consumed with its error, so the next lex returns b. The unterminated
		// string is consumed as well, leaving EOF.
		DiagnosticException e = assertThrows(DiagnosticException.class, () -> lexer.lex(Lexer.Mode.DEFAULT));
		assertEquals("Invalid character '$' 2:3", e.getMessage() + " " + e.getLineNumber() + ":" + e.getColumnNumber());
		assertEquals(TokenKind.IDENTIFIER, lexer.lex(Lexer.Mode.DEFAULT));
		e = assertThrows(DiagnosticException.class, () -> lexer.lex(Lexer.Mode.DEFAULT));
		assertEquals("Unterminated string", e.getMessage());
		assertEquals(TokenKind.EOF, lexer.lex(Lexer.Mode.DEFAULT));
	}
}
