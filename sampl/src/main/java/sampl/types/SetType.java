/*
 * Describes a set type by its dimension alone; two sets are equal exactly when their dimensions
 * match, and each yields the java.util.Set descriptor.
 */
package sampl.types;

public final class SetType implements Type {
	
	private int dimension;
	
	private SetType(int dimension)
	{
		this.dimension = dimension;
	}
	
	public static SetType get(int dimension)
	{
		return new SetType(dimension);
	}

	@Override
	public boolean equals(Object obj) 
	{
		if(obj instanceof SetType && dimension == ((SetType) obj).dimension)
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
		return "Ljava/util/Set;";
	}

	@Override
	public int getDimension() {
		return dimension;
	}

}
