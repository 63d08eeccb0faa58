package sampl.parser;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.regex.Pattern;

import sampl.DiagnosticException;
import sampl.SAMPLException;
import sampl.Source;
import sampl.Util;

/**
 * Scanner of a Source. It holds one current token; lex(mode) reads the next one under the rules of
 * mode and reports it, and every comment before it, to the token handler. It reads no further than
 * the current token needs, so interactive input is requested one line at a time, and it fills the
 * source's line table as it passes each line end.
 */
final class Lexer {

	/** Rules for the next token. */
	enum Mode {
		/** Model and command text. */
		DEFAULT,
		/** Data statements: words and signed numbers are objects, no keywords but '(tr)'. */
		DATA,
		/** A file name: an unquoted run up to white space or ';' is one STRING. */
		FILENAME,
		/** An option value: unquoted text is one STRING, quoted strings arrive unquoted. */
		OPTION
	}

	/** A data-mode run that reads as a number; a d or D exponent is read as e. */
	private static final Pattern DATA_NUMBER =
			Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eEdD][+-]?\\d+)?");

	private final IdentifierTable identifiers;
	private TokenHandler handler;
	private Source source;
	private Reader reader;

	/** Characters read but not consumed: buf[bufPos..bufEnd). */
	private char[] buf = new char[4096];
	private int bufPos, bufEnd;
	private boolean eof;

	/** Offset of the next unconsumed character and of the start of its line. */
	private int pos, lineStart;

	/** The current token. */
	private TokenKind kind;
	private int tokenPos;
	private Object data;
	private final StringBuilder text = new StringBuilder();

	Lexer(IdentifierTable identifiers) {
		this.identifiers = identifiers;
	}

	void setTokenHandler(TokenHandler handler) {
		this.handler = handler;
	}

	/** Starts reading a new source from its beginning. */
	void setSource(Source source) {
		this.source = source;
		reader = source.getReader();
		bufPos = bufEnd = 0;
		eof = false;
		pos = lineStart = tokenPos = 0;
		kind = null;
		data = null;
	}

	Source getSource() {
		return source;
	}

	int getTokenPosition() {
		return tokenPos;
	}

	Object getTokenData() {
		return data;
	}

	Identifier getIdentifier() {
		return (Identifier) data;
	}

	Token createToken() {
		return new Token(kind, tokenPos, data);
	}

	/**
	 * Scans the next token under mode's rules and makes it current. A bad token is consumed and
	 * reported before the DiagnosticException is thrown.
	 */
	TokenKind lex(Mode mode) throws SAMPLException {
		skipSpaceAndComments();
		start();
		int c = peek(0);
		if (c < 0) {
			data = "";
			return finish(TokenKind.EOF);
		}
		if (c == '\'' || c == '"') {
			String raw = scanString((char) c);
			// Model text keeps the quotes, which Sema strips; option values and data arrive
			// unquoted.
			data = mode == Mode.OPTION || mode == Mode.DATA ? Util.unquote(raw) : raw;
			return finish(TokenKind.STRING);
		}
		switch (mode) {
		case DATA:
			if (c == '(' && peek(1) == 't' && peek(2) == 'r' && peek(3) == ')') {
				next(4);
				data = identifiers.get("(tr)");
				return finish(TokenKind.KW_tr);
			}
			if (isDataChar(c)) {
				while (isDataChar(peek(0)))
					next(1);
				data = text.toString();
				if (!DATA_NUMBER.matcher(text).matches())
					return finish(TokenKind.STRING);
				// In a matched number the only letter can be the exponent marker, so replacing
				// every d and D touches just that letter: "1.5D3" becomes "1.5e3". Runs such as
				// "2d" or "-x" fail the pattern and stay STRING.
				data = text.toString().replace('d', 'e').replace('D', 'e');
				return finish(TokenKind.NUMBER);
			}
			if ("[](),;:=*".indexOf(c) < 0)
				break;
			return scanOperator();
		case FILENAME:
			if (c == ';' || c == '(')
				return scanOperator();
			return scanWord(false);
		case OPTION:
			if (c == ';' || c == ',' || c == '(')
				return scanOperator();
			if (!isDigit(c) && c != '.')
				return scanWord(true);
			// numbers and '.' as in DEFAULT
		default:
			break;
		}
		if (mode != Mode.DATA) {
			if (Character.isLetter(c) || c == '_') {
				while (isNameChar(peek(0)))
					next(1);
				// Only a name that is exactly "s" becomes S_DOT_T_DOT. "st" and "s.x" stay names,
				// and in "s.t.x" the x is left for the next token.
				if (text.length() == 1 && c == 's' && peek(0) == '.' && peek(1) == 't' && peek(2) == '.') {
					next(3);
					data = text.toString();
					return finish(TokenKind.S_DOT_T_DOT);
				}
				Identifier id = identifiers.get(text.toString());
				data = id;
				return finish(id.getKind());
			}
			if (isDigit(c) || (c == '.' && isDigit(peek(1))))
				return scanNumber();
			if (operator(c, peek(1)) != null)
				return scanOperator();
		}
		// The bad character is consumed before the throw, so the next lex moves past it instead of
		// failing on it again.
		next(1);
		data = text.toString();
		finish(TokenKind.UNKNOWN);
		throw error("Invalid character '" + (char) c + "'");
	}

	/** Skips white space, and comments, which are reported as COMMENT. */
	private void skipSpaceAndComments() throws SAMPLException {
		for (;;) {
			int c = peek(0);
			if (c >= 0 && Character.isWhitespace(c)) {
				next(1);
			} else if (c == '#') {
				start();
				while (peek(0) >= 0 && peek(0) != '\n')
					next(1);
				finish(TokenKind.COMMENT);
			} else if (c == '/' && peek(1) == '*') {
				start();
				next(2);
				while (!(peek(0) == '*' && peek(1) == '/')) {
					if (peek(0) < 0) {
						finish(TokenKind.COMMENT);
						throw error("Unterminated comment");
					}
					next(1);
				}
				next(2);
				finish(TokenKind.COMMENT);
			} else {
				return;
			}
		}
	}

	/** digits [. digits] [(e|E|d|D) [+|-] digits], or . digits ...; a '.' before '.' stays out. */
	private TokenKind scanNumber() throws SAMPLException {
		while (isDigit(peek(0)))
			next(1);
		// A '.' followed by another '.' is left out, so "1..10" lexes as NUMBER "1", DOT_DOT,
		// NUMBER "10". "1." is NUMBER "1.".
		if (peek(0) == '.' && peek(1) != '.') {
			next(1);
			while (isDigit(peek(0)))
				next(1);
		}
		// An exponent is taken only when digits follow it, so "2e" is NUMBER "2" followed by the
		// name e. Unlike DATA mode, a d exponent stays as written in the data.
		if ("eEdD".indexOf(peek(0)) >= 0) {
			int sign = peek(1) == '+' || peek(1) == '-' ? 1 : 0;
			if (isDigit(peek(1 + sign))) {
				next(1 + sign);
				while (isDigit(peek(0)))
					next(1);
			}
		}
		data = text.toString();
		return finish(TokenKind.NUMBER);
	}

	/** A quoted string; a doubled quote and a backslash before a line end stay in it. */
	private String scanString(char quote) throws SAMPLException {
		next(1);
		for (;;) {
			int c = peek(0);
			if (c < 0) {
				data = text.toString();
				finish(TokenKind.STRING);
				throw error("Unterminated string");
			}
			next(1);
			if (c == quote) {
				if (peek(0) != quote)
					return text.toString();
				next(1);
			} else if (c == '\\' && peek(0) == '\n') {
				next(1);
			}
		}
	}

	/** An unquoted run up to white space, ';' or, if comma ends it, ','. */
	private TokenKind scanWord(boolean comma) throws SAMPLException {
		for (int c = peek(0); c >= 0 && !Character.isWhitespace(c) && c != ';' && !(comma && c == ','); c = peek(0))
			next(1);
		data = text.toString();
		return finish(TokenKind.STRING);
	}

	/** The longest operator or punctuation at the current character. */
	private TokenKind scanOperator() throws SAMPLException {
		TokenKind op = operator(peek(0), peek(1));
		next(op.toString().length());
		data = text.toString();
		return finish(op);
	}

	private static TokenKind operator(int c, int c2) {
		TokenKind found = null;
		// Scans every kind from PLUS up to but not including S_DOT_T_DOT, so all operator kinds
		// must lie in that ordinal range and have their spelling as toString. A two-character
		// match replaces a one-character one, and a one-character match never replaces anything,
		// so the longest spelling wins whatever the enum order: '<<' gives LESS_LESS and '<x'
		// gives LESS.
		for (int i = TokenKind.PLUS.ordinal(); i < TokenKind.S_DOT_T_DOT.ordinal(); i++) {
			TokenKind k = TokenKind.values()[i];
			String s = k.toString();
			if (s.charAt(0) == c && (s.length() == 1 ? found == null : s.charAt(1) == c2))
				found = k;
		}
		return found;
	}

	private static boolean isDigit(int c) {
		return c >= '0' && c <= '9';
	}

	private static boolean isNameChar(int c) {
		return c >= 0 && (Character.isLetterOrDigit(c) || c == '_');
	}

	private static boolean isDataChar(int c) {
		return isNameChar(c) || c == '.' || c == '+' || c == '-';
	}

	private DiagnosticException error(String message) {
		return new DiagnosticException(message, source, tokenPos);
	}

	private void start() {
		tokenPos = pos;
		text.setLength(0);
	}

	/** Makes kind current and reports it with its start and length. */
	private TokenKind finish(TokenKind kind) {
		// A COMMENT is reported but not made current, so a comment between tokens never replaces
		// the kind that createToken uses.
		if (kind != TokenKind.COMMENT)
			this.kind = kind;
		if (handler != null)
			handler.token(kind, tokenPos, pos - tokenPos);
		return kind;
	}

	/** The k-th unconsumed character, or -1 past the end of input; reads only as far as needed. */
	private int peek(int k) throws SAMPLException {
		// This is a loop because one read may deliver fewer characters than asked. When the buffer
		// is full, the consumed prefix is shifted out first. The buffer grows, 4096 to 8192 and so
		// on, only when nothing has been consumed, so a long token is never cut.
		while (bufPos + k >= bufEnd) {
			if (eof)
				return -1;
			if (bufEnd == buf.length) {
				if (bufPos > 0) {
					System.arraycopy(buf, bufPos, buf, 0, bufEnd - bufPos);
					bufEnd -= bufPos;
					bufPos = 0;
				} else {
					buf = Arrays.copyOf(buf, buf.length * 2);
				}
			}
			try {
				int n = reader.read(buf, bufEnd, buf.length - bufEnd);
				if (n < 0)
					eof = true;
				else
					bufEnd += n;
			} catch (IOException e) {
				throw new SAMPLException(e);
			}
		}
		return buf[bufPos + k];
	}

	/** Consumes n characters that peek has already read, ending lines in the source. */
	private void next(int n) {
		for (int i = 0; i < n; i++) {
			// Every character consumed here must already have been reached by peek. Positions past
			// bufEnd do not hold input.
			char c = buf[bufPos++];
			text.append(c);
			pos++;
			if (c == '\n') {
				// The length passed includes the line end: "ab\n" ends a line of 3.
				source.endLine(pos - lineStart);
				lineStart = pos;
			}
		}
	}
}
