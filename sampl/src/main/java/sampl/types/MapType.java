/*
 * Describes a map type by its dimension and value type; instances from get compare and hash by
 * both fields. Every map yields the same entity class descriptor, whatever its value type.
 */
package sampl.types;

public final class MapType implements Type {
	
	private int dimension;
	
	private Type valueType;
	
	private MapType(int dimension, Type valueType)
	{
		this.dimension = dimension;
		
		this.valueType = valueType;
	}
	
	/**
	 * Builds a fresh instance on each call, so compare with equals and not ==.
	 */
	public static MapType get(int dimension, Type valueType)
	{
		return new MapType(dimension, valueType);
	}
	
	public Type getValueType()
	{
		return valueType;
	}

	@Override
	public boolean equals(Object obj) 
	{
		if (!(obj instanceof MapType))
		{
			return false;
		}
		
		MapType mt = (MapType) obj;
		
		if (dimension == mt.dimension && valueType.equals(mt.valueType))
		{
			return true;
		}
		
		return false;
	}

	@Override
	public int hashCode() 
	{
		// Standard 17/31 mixing; for example, dimension 2 gives 31*17+2 = 529 before the value
		// type's hash is folded in.
		int result = 17;

		result = 31 * result + dimension;
		
		result = 31 * result + valueType.hashCode();

		return result;

	}

	@Override
	public String getDescriptor() 
	{
		return "Lsampl/lang/Entity;";
	}

	@Override
	public int getDimension() {
		return dimension;
	}
}
