/*
 * Lists the suffixes that can follow a model element. Each suffix carries a value type and a
 * bitmask of the element kinds that accept it, and it records whether it can be assigned and
 * whether it is internal. supports tests that mask against a Referable's getSuffixTarget. Each
 * suffix is itself a Referable with no class name, no indexing and a target of 0.
 */
package sampl.ast;

import sampl.types.Type;
import sampl.types.Types;

public enum Suffix implements Referable {

	astatus(Suffix.VARIABLE | Suffix.OBJECTIVE | Suffix.CONSTRAINT | Suffix.PROBLEM, Types.STRING),
	body(Suffix.CONSTRAINT),
	defeqn(Suffix.VARIABLE, false, true, Types.NUMERIC),
	defvar(Suffix.CONSTRAINT, false, true, Types.NUMERIC),
	dinit(Suffix.CONSTRAINT),
	dinit0(Suffix.CONSTRAINT),
	ldual(Suffix.CONSTRAINT),
	udual(Suffix.CONSTRAINT),
	dual(Suffix.VARIABLE | Suffix.CONSTRAINT),
	init,
	init0,
	lb(Suffix.VARIABLE | Suffix.CONSTRAINT),
	ub(Suffix.VARIABLE | Suffix.CONSTRAINT),
	lb0,
	ub0,
	lb1,
	ub1,
	lb2,
	ub2,
	lrc,
	urc,
	lbs(Suffix.CONSTRAINT),
	ubs(Suffix.CONSTRAINT),
	lslack(Suffix.VARIABLE | Suffix.CONSTRAINT),
	uslack(Suffix.VARIABLE | Suffix.CONSTRAINT),
	rc,
	slack(Suffix.VARIABLE | Suffix.CONSTRAINT),
	sstatus(Suffix.VARIABLE | Suffix.OBJECTIVE | Suffix.CONSTRAINT | Suffix.PROBLEM, true, true, Types.STRING),
	status(Suffix.VARIABLE | Suffix.CONSTRAINT, Types.STRING),
	val(Suffix.VARIABLE | Suffix.OBJECTIVE),
	exitcode(Suffix.OBJECTIVE | Suffix.PROBLEM, false, true, Types.NUMERIC),
	message(Suffix.OBJECTIVE | Suffix.PROBLEM, false, false, Types.STRING),
	result(Suffix.OBJECTIVE | Suffix.PROBLEM, false, false, Types.STRING),
	stage(Suffix.VARIABLE, true, true, Types.NUMERIC),
	robustness(Suffix.CONSTRAINT, true, false, Types.NUMERIC);

	private Type type;
	private int targets;  // bitmask of Referable types that can use this suffix
	private boolean assignable;  // can set value?
	private boolean internal;  // not user-definable

	/**
	 * The bits are distinct powers of two so that they can be combined with |; the constants list
	 * above may use them because they are compile-time constants.
	 */
	public static final int VARIABLE = 1;
	public static final int OBJECTIVE = 2;
	public static final int CONSTRAINT = 4;
	public static final int PROBLEM = 8;

	private Suffix(int targets, boolean assignable, boolean internal, Type t) {
		this.type = t;
		this.targets = targets;
		this.assignable = assignable;
		this.internal = internal;
	}

	/**
	 * Covers suffixes that are not assignable, not internal and numeric, such as body or ldual.
	 */
	private Suffix(int targets) {
		this(targets, false, false, Types.NUMERIC);
	}

	/**
	 * Marks the suffix internal and leaves assignable false; astatus and status use this form.
	 */
	private Suffix(int targets, Type type) {
		this.type = type;
		this.targets = targets;
		this.internal = true;
	}

	/**
	 * Applies to variables only, with numeric values, which is what init, lb0 or rc get.
	 */
	private Suffix() {
		this(VARIABLE, false, false, Types.NUMERIC);
	}

	/**
	 * For example, lb has the mask VARIABLE | CONSTRAINT = 5 while an objective's target is 2, so
	 * 5 & 2 = 0 and lb is rejected.
	 */
	public final boolean supports(Referable decl) {
		return (targets & decl.getSuffixTarget()) != 0;
	}

	public boolean isAssignable() {
		return assignable;
	}

	public boolean isInternal() {
		return internal;
	}

	@Override public String getName() {
		// The name is the constant's own name, such as "lb" or "sstatus".
		return toString();
	}

	public Type getType() {
		return type;
	}

	@Override public String getClassName() {
		return null;
	}

	@Override public Indexing getIndexing() {
		return null;
	}

	/**
	 * A target of 0 means supports returns false whenever it is given a Suffix.
	 */
	@Override public int getSuffixTarget() {
		return 0;
	}

}
