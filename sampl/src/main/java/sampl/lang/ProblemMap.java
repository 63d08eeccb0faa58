/*
 * Keys problems by subscript and keeps a table of named options for them. A new map copies the
 * options of the current problem's map when there is one, cloning each Option so later changes
 * don't leak back. Otherwise it starts from built-in defaults, each overridable by an environment
 * variable of the same name. Options are numeric, holding a double, or symbolic, holding any
 * object; the prompt option also pushes its value to the prompt handler.
 */
package sampl.lang;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import sampl.SAMPLException;

public class ProblemMap extends Entity<Problem>
{
    private Map<String, Option> options = new HashMap<String, Option>();

    /**
     * Option implements Cloneable, so the field-by-field Object.clone cannot throw, and that case
     * becomes an AssertionError.
     */
    abstract static class Option implements Cloneable
    {
        abstract Object getValue();

        abstract boolean setValue(Object newValue);

        double getNumericValue()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        protected Option clone()
        {
            try
            {
                return (Option)super.clone();
            }
            catch (CloneNotSupportedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    private static String invalidValueErrorMessage(String name, Object value)
    {
        return "Non-numeric value for option " + name + ": " + value;
    }

    private static class NumericOption extends Option
    {
        private double value;

        public NumericOption(double value)
        {
            this.value = value;
        }

        @Override
        public Object getValue()
        {
            return value;
        }

        /**
         * A Double is taken directly; anything else is parsed from value.toString(), so the string
         * "1e3" sets 1000.0. A parse failure keeps the old value and returns false, which
         * initOption reports and setOption turns into an exception.
         */
        @Override
        public boolean setValue(Object value)
        {
            if (value instanceof Double)
            {
                this.value = (Double)value;
                return true;
            }
            else
            {
                try
                {
                    this.value = Double.parseDouble(value.toString());
                    return true;
                }
                catch (NumberFormatException e)
                {
                    return false;
                }
            }
        }

        @Override
        double getNumericValue()
        {
            return value;
        }
    }

    private static class SymbolicOption extends Option
    {
        private Object value;

        public SymbolicOption(Object value)
        {
            this.value = value;
        }

        @Override
        public Object getValue()
        {
            return value;
        }

        @Override
        public boolean setValue(Object value)
        {
            this.value = value;
            return true;
        }
    }

    /**
     * Non-static so it can reach the owning map's environment. It forwards each new value to the
     * prompt handler, when one is set, before storing it.
     */
    private class PromptOption extends SymbolicOption
    {
        public PromptOption(Object value)
        {
            super(value);
        }

        @Override
        public boolean setValue(Object value)
        {
            PromptHandler handler = ProblemMap.this.sampl().promptHandler;
            if (handler != null)
                handler.setPrompt(value.toString());
            return super.setValue(value);
        }
    }

    /**
     * An environment value that fails to convert is reported on sampl.out and the default is kept.
     * The option is registered either way.
     */
    private void initOption(String name, Option option)
    {
        SAMPL sampl = sampl();

        String value;
        // environment overrides the default option value
        value = sampl.getEnvironment().getVariable(name);
        if (value != null)
        {
            if (!option.setValue(value))
            {
                sampl.out.println(invalidValueErrorMessage(name, value));
            }
        }

        options.put(name, option);
    }

    private void initOption(String name, double value)
    {
        initOption(name, new NumericOption(value));
    }

    private void initOption(String name, String value)
    {
        initOption(name, new SymbolicOption(value));
    }

    public ProblemMap(SAMPL sampl, String name)
    {
        super(sampl, name);

        // TODO verify the types of options inherited from the current problem
        Problem p = sampl.getCurrentProblem();
        if (p != null)
        {
            ProblemMap pm = p.map();
            for (Map.Entry<String, Option> e: pm.options())
            {
                options.put(e.getKey(), e.getValue().clone());
            }
            // Returning here skips the defaults, so a new map inherits exactly the current
            // problem's option set, including options added through setOption.
            return;
        }

        initOption("ampl_include", ".");
        initOption("solver", "lpsolve");
        initOption("solver_msg", 1);
        initOption("objective_precision", +10.0);
        initOption("relax_integrality", 0);
        initOption("outopt", "");
        initOption("pl_linearize", 1);
        initOption(
            "solve_result_table",
            "\n"
            + "0\tsolved\n"
            + "100\tsolved?\n"
            + "200\tinfeasible\n"
            + "300\tunbounded\n"
            + "400\tlimit\n"
            + "500\tfailure\n"
        );
        initOption("prompt1", new PromptOption("sampl: "));
        initOption("nl_permute", 3);
    }

    public static Problem newProblem(SAMPL env, String name)
    {
        ProblemMap pm = new ProblemMap(env, name);
        return pm.addProblem(null);
    }

    /**
     * Puts first and restores the old entry on a collision. An existing problem for the key is
     * kept and returned, and the new one is discarded.
     */
    public final Problem addProblem(Object key)
    {
        Problem p = new Problem(this, key);
        Problem old = map.put(key, p);
        if (old == null)
        {
            return p;
        }
        else
        {
            map.put(key, old);
            return old;
        }
    }

    @Override
    public void invalidate()
    {
        super.invalidate();
        for (Map.Entry<Object, Problem> entry: entrySet())
        {
            entry.getValue().invalidate();
        }
    }

    /**
     * Unknown option names fall back to the environment variable of that name.
     */
    public Object getOption(String name)
    {
        // TODO check name
        Option option = options.get(name);
        return option != null ? option.getValue() : sampl().getEnvironment().getVariable(name);
    }

    /**
     * A missing option reads as false here and as 0 in getIntOption, which truncates. A symbolic
     * option throws UnsupportedOperationException from Option.getNumericValue.
     */
    public boolean getBooleanOption(String name)
    {
        // TODO check name
        Option opt = options.get(name);
        return opt != null && opt.getNumericValue() != 0;
    }

    public int getIntOption(String name)
    {
        // TODO check name
        Option opt = options.get(name);
        return opt != null ? (int)opt.getNumericValue() : 0;
    }

    /**
     * An unknown name creates a symbolic option, so it is never type-checked later. An existing
     * numeric option rejects non-numeric values with a SAMPLException.
     */
    public void setOption(String name, Object value)
        throws SAMPLException
    {
        // TODO: check the name of the option
        Option option = options.get(name);
        if (option != null)
        {
            if (!option.setValue(value))
                throw new SAMPLException(invalidValueErrorMessage(name, value));
        }
        else
        {
            options.put(name, new SymbolicOption(value));
        }
    }

    //TODO: should return unmodifiable set
    Set<Map.Entry<String, Option>> options()
    {
        return options.entrySet();
    }

    /**
     * Replaces the problem under the null key with a fresh one and returns the previous one, or
     * null if there was none.
     */
    Problem reset()
    {
        return map.put(null, new Problem(this, null));
    }
}
