/*
 * Common contract for types: a descriptor string and a dimension.
 */
package sampl.types;

public interface Type {
	
	public String getDescriptor();
	
	public int getDimension();

}
