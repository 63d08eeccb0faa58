package sampl.lang;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import sampl.SAMPLException;
import sampl.Tuple;

/**
 * A model parameter: a map from subscripts to values.
 */
public class Parameter extends Entity<Object>
{
    private Object defaultValue;
    private boolean checked;
    // Keys whose values init gave (not data or let); invalidate drops them, so a key that left the
    // indexing does not stay behind.
    private Set<Object> initKeys = new HashSet<>();

    protected final void putInitial(Object key, Object value)
    {
        map.put(key, value);
        initKeys.add(key);
    }

    /**
     * Keeps an existing non-null value; a key absent or mapped to null gets the new value.
     */
    protected final void putDefault(Object key, Object value)
    {
        Object prev = map.put(key, value);
        if (prev != null)
        {
            // don't overwrite an existing value
            map.put(key, prev);
        }
        else
            initKeys.add(key);
    }

    @Override
    protected void init()
    {
        // default implementation does nothing
    }

    public final void prepareForData()
    {
        // Dependents are invalidated only when this parameter is currently valid.
        clearNoData();
        if (isValid())
            invalidateDependents();
    }

    protected void check(SAMPL env)
    {
        // default implementation does nothing
    }

    final Object getUnchecked(Object key)
    {
        return map.get(key);
    }

    public Parameter(SAMPL env, String name, boolean hasInitializer)
    {
        super(env, name);
        // Without an initializer the parameter has no data until data is supplied.
        if (!hasInitializer)
            setNoData();
    }

    public static Parameter newParameter(SAMPL env, String name)
    {
        Parameter p = new Parameter(env, name, true);
        // key = null, value = null
        p.putDefault(null, null);
        return p;
    }

    public void setDefault(Object value)
    {
        defaultValue = value;
    }

    @Override
    public String toString()
    {
        update();
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        for (Map.Entry<Object, Object> entry: map.entrySet())
        {
            // Null values mark subscripts without data and are not printed.
            if (entry.getValue() == null)
                continue;
            if (sb.length() > 1)
                sb.append(", ");
            sb.append(entry.getKey());
            sb.append('=');
            sb.append(entry.getValue());
        }
        sb.append('}');
        return sb.toString();
    }

    @Override
    public void invalidate()
    {
        super.invalidate();
        // Clearing checked makes the next get rerun update() and check().
        checked = false;
        map.keySet().removeAll(initKeys);
        initKeys.clear();
    }

    @Override
    public final Object get(Object key)
        throws SAMPLException
    {
        // update() and check() run once per invalidation, not on every lookup.
        if (!checked)
        {
            update();
            check(sampl());
            checked = true;
        }
        Object value = map.get(key);
        if (value != null)
        {
            return value;
        }
        else if (!map.containsKey(key) && key != null)
        {
            throw new SAMPLException("Invalid subscript");
        }
        else if (defaultValue != null)
        {
            return defaultValue;
        }
        else
        {
            throw new NoDataException(this, key);
        }
    }

    public final DiscreteRV getStochastic()
        throws SAMPLException
    {
        // TODO check constraints on probabilities
        //TODO replace 'probabilities' with a pointer in the model
        Parameter prob = sampl().problem.probabilities();
        if (prob == null)
            throw new SAMPLException("Probabilities are not specified");
        // One realization per probabilities key, in that map's iteration order; each value must be
        // a Double or the cast fails.
        double[] realizations = new double[prob.size()];
        int realizationIndex = 0;
        for (Map.Entry<Object, Object> p: prob.entrySet())
        {
            realizations[realizationIndex++] = (Double)get(p.getKey());
        }
        return new DiscreteRV(realizations);
    }

    public final DiscreteRV getStochastic(Tuple tuple, int scenarioItemIndex)
        throws SAMPLException
    {
        // TODO check constraints on probabilities
        //TODO replace 'probabilities' with a pointer in the model
        Parameter prob = sampl().problem.probabilities();
        if (prob == null)
            throw new SAMPLException("Probabilities are not specified");
        double[] realizations = new double[prob.size()];
        int realizationIndex = 0;
        Object[] items = tuple.elements();
        for (Map.Entry<Object, Object> p: prob.entrySet())
        {
            // Each scenario key replaces the element at scenarioItemIndex before the lookup tuple
            // is built.
            items[scenarioItemIndex] = p.getKey();
            realizations[realizationIndex++] = (Double)get(new Tuple(items));
        }
        return new DiscreteRV(realizations);
    }

    /**
     * Stores a value; if the key was not present and the map grew, the entry
     * is removed again and false is returned.
     */
    public final boolean put(Object key, double value)
    {
        update();
        int size = map.size();
        // A present key, even one mapped to null, is updated. A brand-new key is taken out again,
        // so put never adds subscripts.
        if (map.put(key, value) != null || map.size() == size)
        {
            initKeys.remove(key);
            return true;
        }
        else
        {
            map.remove(key);
            return false;
        }
    }

    /**
     * Equivalent to put(key, Object value), but with static type information
     * for the compiler.
     */
    public final boolean put(Object key, String value)
    {
        update();
        int size = map.size();
        if (map.put(key, value) != null || map.size() == size)
        {
            initKeys.remove(key);
            return true;
        }
        else
        {
            map.remove(key);
            return false;
        }
    }

    public final boolean put(Object key, Object value)
    {
        update();
        int size = map.size();
        if (map.put(key, value) != null || map.size() == size)
        {
            initKeys.remove(key);
            return true;
        }
        else
        {
            map.remove(key);
            return false;
        }
    }

    /**
     * Insert an item without any checks and conversions.
     */
    public final void insert(Object key, Object value)
    {
        initKeys.remove(key);
        map.put(key, value);
    }
}
