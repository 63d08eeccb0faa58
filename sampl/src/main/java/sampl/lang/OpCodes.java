package sampl.lang;

/**
 * This class contains constants corresponding to the codes for the AMPL
 * operations recognized by the AMPL .nl format.
 */
class OpCodes {
	
	/**
	 * The values are the fixed operation codes of the .nl format, so they are written and read as
	 * they stand; the gaps between them are intentional and must not be renumbered.
	 */
	// arithmetic
	static final int PLUS               = 0;
	static final int MINUS              = 1;
	static final int MULT               = 2;
	static final int DIV                = 3;
	static final int REM                = 4;
	static final int POW                = 5;
	static final int LESS               = 6;
	static final int MIN                = 11;
	static final int MAX                = 12;
	static final int FLOOR              = 13;
	static final int CEIL               = 14;
	static final int ABS                = 15;
	static final int NEG                = 16;

	// relations
	static final int OR                 = 20;
	static final int AND                = 21;
	static final int LT                 = 22;
	static final int LE                 = 23;
	static final int EQ                 = 24;
	static final int GE                 = 28;
	static final int GT                 = 29;
	static final int NE                 = 30;

	static final int NOT                = 34;
	static final int IF                 = 35; // if ... then ... else ...

	// standard functions

	static final int TANH               = 37;
	static final int TAN                = 38;
	static final int SQRT               = 39;
	static final int SINH               = 40;
	static final int SIN                = 41;
	static final int LOG10              = 42;
	static final int LOG                = 43;
	static final int EXP                = 44;
	static final int COSH               = 45;
	static final int COS                = 46;
	static final int ATANH              = 47;
	static final int ATAN2              = 48;
	static final int ATAN               = 49;
	static final int ASINH              = 50;
	static final int ASIN               = 51;
	static final int ACOSH              = 52;
	static final int ACOS               = 53;

	static final int SUM                = 54;

	static final int INTDIV    			= 55;
	static final int PRECISION 			= 56;
	static final int ROUND     			= 57;
	static final int TRUNC     			= 58;
	                               
	static final int COUNT          	= 59;
	static final int NUMBEROF       	= 60;
	static final int NUMBEROFS      	= 61;

	/**
	 * NLReader parses only PLUS, SUM, MULT, DIV, NEG, POW and this code; any other code read from a file
	 * raises "Invalid opcode".
	 */
	static final int PIECEWISE_LINEAR	= 64;
	static final int IFS                = 65;

	static final int ANDN               = 70;
	static final int ORN                = 71;
	static final int IMPLIES            = 72;
	static final int IFF                = 73;
	static final int ALLDIFF            = 74;
	
}
