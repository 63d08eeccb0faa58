/*
 * Fixed scalar types, each of dimension one and carrying a descriptor string; RANDOM, EXPR and
 * LOGICAL_EXPR share the Expr descriptor.
 */
package sampl.types;

public enum Types implements Type {

	UNKNOWN,

	NUMERIC("D"),

	RANDOM("Lsampl/lang/Expr;"),

	STRING("Ljava/lang/String;"),
	
	SYMBOLIC,
	
	VARIABLE("Lsampl/lang/Variable;"),
	
	EXPR("Lsampl/lang/Expr;"),
	
	LOGICAL("Z"),
	
	LOGICAL_EXPR("Lsampl/lang/Expr;"),

	OBJECTIVE("Lsampl/lang/Objective;"),

	CONSTRAINT("Lsampl/lang/Constraint;"),
	
	PROBLEM("Lsampl/lang/Problem;"),

	ENVIRONMENT,
	
	FUNCTION,
	
	SCENARIO,
	
	TABLE("Lsampl/lang/Table;");

	private final String descriptor;

	/**
	 * Used by UNKNOWN, SYMBOLIC, ENVIRONMENT, FUNCTION and SCENARIO, which fall back to the Object
	 * descriptor.
	 */
	private Types()
	{
		this.descriptor = "Ljava/lang/Object;";
	}
	
	private Types(String descriptor) 
	{
		this.descriptor = descriptor;
	}

	@Override
	public int getDimension() {
		return 1;
	}

	@Override
	public String getDescriptor() {
		return this.descriptor;
	}

}
