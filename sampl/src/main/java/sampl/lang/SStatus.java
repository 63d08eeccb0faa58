package sampl.lang;

/**
 * Solution status values.
 *
 */
public enum SStatus {
	/** No information **/
	NONE,
	/** Basic variable **/
	BAS,

	/** Superbasic **/
	SUP,
	/** Nonbasic, at lower bound **/
	LOW,
	/** Nonbasic, at upper bound **/
	UPP,
	/** Nonbasic, fixed **/
	EQU,
	/** Nonbasic, between bounds **/
	BTW;
	
	/**
	 * Status codes from a solver are looked up by position, so this order must match the
	 * declaration.
	 */
	static final SStatus [ ] map = { NONE, BAS, SUP, LOW, UPP, EQU, BTW };
	
}
