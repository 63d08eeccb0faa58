/*
 * Describes a tuple type by its dimension alone; tuples are equal exactly when their dimensions
 * match, and each yields the sampl/Tuple descriptor.
 */
package sampl.types;

public final class TupleType implements Type {
	
	private int dimension;
	
	private TupleType(int dimension)
	{
		this.dimension = dimension;
	}
	
	public static TupleType get(int dimension)
	{
		return new TupleType(dimension);
	}

	@Override
	public boolean equals(Object obj) 
	{
		if(obj instanceof TupleType && dimension == ((TupleType) obj).dimension)
			return true;
		
		return false;
	}

	@Override
	public int hashCode() 
	{
		// The dimension itself is the hash, which agrees with equals.
		return dimension;
	}

	@Override
	public String getDescriptor() 
	{
		return "Lsampl/Tuple;";
	}

	@Override
	public int getDimension() {
		return dimension;
	}

}
