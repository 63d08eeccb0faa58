package sampl;

import java.util.Arrays;

/**
 * Value of tuple type.
 * Instances of this class are final and immutable (like java.lang.String),
 * so that you may not change tuple's elements after construction.
 */

public final class Tuple
{
    private Tuple(Object[] elements, int from, int to)
    {
        // copyOfRange throws for a negative from or from > to, but pads with nulls when to exceeds
        // the length.
        this.elements = Arrays.copyOfRange(elements, from, to);
    }
    
    /**
     * Constructs a tuple from array of objects.
     * 
     * @param elements objects to form a tuple
     */
    
    public Tuple(Object ... elements)
    {
        // The array is copied, so later changes to the caller's array do not reach the tuple. A
        // null array throws NullPointerException.
        this.elements = Arrays.copyOf(elements, elements.length);
    }
    
    /**
     * Returns tuple size (number of elements in it).
     * 
     * @return tuple size
     */
    
    public int size()
    {
        return elements.length;
    }
    
    /**
     * Returns i-th element of the tuple.
     * 
     * @param index element index
     * @return i-th element of the tuple
     */
    
    public Object get(int index)
    {
        // An index out of range throws ArrayIndexOutOfBoundsException.
        return elements[index];
    }
    
    /**
     * Returns sub-tuple
     * 
     * @param from the first element to keep (inclusive)
     * @param to the last element to keep (exclusive)
     * @return new tuple containing elements of the current one with indices
     * from <em>from</em> (inclusive) to <em>to</em> (exclusive)
     */
    
    public Tuple subtuple(int from, int to)
    {
        // Rejects the case copyOfRange would otherwise pad with nulls.
        if (to > elements.length)
            throw new ArrayIndexOutOfBoundsException();
        return new Tuple(elements, from, to);
    }
    
    /**
     * Returns array of elements in the tuple.
     * 
     * @return elements of the tuple
     */
    
    public Object[] elements()
    {
        // A copy, so callers cannot alter the tuple through the result.
        return Arrays.copyOf(elements, elements.length);
    }
    
    /**
     * Stores tuple values in specified array.
     * 
     * @param values array to store elements in
     * @param index starting index to store elements into the array
     */
    
    public void insert(Object[] values, int index)
    {
        // values needs room for index + size(); elements are stored by reference, not copied.
        int n = elements.length;
        for (int i = 0; i < n; ++i)
            values[index + i] = elements[i]; 
    }
    
    /**
     * Checks two tuples for equality.
     * 
     * @param other another tuple
     * @return true iff <em>other</em> is equal to this tuple
     */
    
    public boolean equals(Object other)
    {
        // Element-wise equality, matching the element-wise hashCode below.
        return this == other || other instanceof Tuple &&
            Arrays.equals(elements, ((Tuple)other).elements);
    }
    
    /**
     * Returns tuple's hashcode.
     * 
     * @return hashcode
     */
    
    public int hashCode()
    {
        return Arrays.hashCode(elements);
    }
    
    /**
     * Returns string representation of the tuple.
     * 
     * @return string representation of the tuple
     */
    
    public String toString()
    {
        // Doubles print through Util.format, so (1.0, 2.5) becomes "(1,2.5)"; a null element
        // throws NullPointerException.
        StringBuilder sb = new StringBuilder("(");
        int n = elements.length;
        if (n != 0)
        {
            sb.append(Util.format(elements[0]));
            for (int i = 1; i < n; ++i)
            {
                sb.append(',');
                sb.append(Util.format(elements[i]));
            }
        }
        sb.append(')');
        return sb.toString();
    }
    
    /**
     * Returns a clone of the tuple.
     * 
     * @return clone of the tuple
     */
    
    public Tuple clone()
    {
        // Built through the copying constructor, so Cloneable is not needed.
        return new Tuple(elements);
    }
    
    /** Elements of the tuple */
    
    private final Object[] elements; 
}
