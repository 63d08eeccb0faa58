/*
 * Built-in functions as enum constants, each with an argument-type string and a kind, also serving
 * as referables with the function type and no class name, indexing or suffix target.
 */
package sampl.ast;

import sampl.types.Type;
import sampl.types.Types;

public enum Function implements Referable {
	/**
	 * Each argument-type string has one character per declared parameter, so atan2 declares two
	 * and Normal01 none.
	 */
	abs("D"), acos("D"), asin("D"), atan("D"), atan2("DD"), 
	ceil("D"), cos("D"), exp("D"), floor("D"), log("D"), 
	max("DD", Kind.VARARG), min("DD", Kind.VARARG),
	round("D"), sin("D"), sqrt("D"), tan("D"),
	
	card("S", Kind.STATIC),
	
	Normal("DD", Kind.NONSTATIC), Normal01("", Kind.NONSTATIC),
	Uniform("DD", Kind.NONSTATIC), Uniform01("", Kind.NONSTATIC);
	
	public enum Kind {
		MATH, VARARG, STATIC, NONSTATIC
	}

	private String argTypes;
	private Kind kind;

	/**
	 * Stores the argument-type string and the kind unchanged.
	 */
	private Function(String argTypes, Kind kind) {
		this.argTypes = argTypes;
		this.kind = kind;
	}
	
	/**
	 * A constant given only argument types defaults to the MATH kind, which covers abs through tan
	 * except max and min.
	 */
	private Function(String argTypes) {
		this(argTypes, Kind.MATH);
	}
	
	public String getArgTypes() {
		return argTypes;
	}
	
	public Kind getKind() {
		return kind;
	}
	
	@Override
	public String getName() {
		// The name is the constant's own spelling, so case matters: Normal, not normal.
		return this.toString();
	}
	
	@Override
	public Type getType() {
		return Types.FUNCTION;
	}
	
	@Override
	public String getClassName() {
		return null;
	}
	
	@Override
	public Indexing getIndexing() {
		return null;
	}
	
	@Override
	public int getSuffixTarget() {
		return 0;
	}
}
