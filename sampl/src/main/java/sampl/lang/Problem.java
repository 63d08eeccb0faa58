/*
 * Holds one problem: the variable, objective and constraint maps added to it, solve-result fields
 * (exit code, message, result, statuses) and an optional probabilities parameter. expand turns the
 * maps into a cached Instance of concrete variables, objectives and constraints. Only variables
 * that an objective or constraint reaches, or that are fixed, are kept. The cache is dropped by
 * add, by invalidate, or when any member map reports itself no longer valid.
 */
package sampl.lang;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public final class Problem extends MapItem<ProblemMap>
{
    private List<VariableMap> variables = new ArrayList<VariableMap>();
    private List<ObjectiveMap> objectives = new ArrayList<ObjectiveMap>();
    private List<ConstraintMap> constraints = new ArrayList<ConstraintMap>();
    private Parameter probabilities;
    private int exitcode;
    private String message = "?";
    private String result = "?";
    private int astatus;
    private int sstatus;
    private Instance instance;
    private boolean expanding;

    /**
     * Marks each UNUSED variable it reaches as IN and counts it once. A FIX variable is counted on
     * every visit because its status never changes, so the count can exceed the number of distinct
     * variables. It is only used to size the result list.
     */
    private static class VariableUsageCounter
        extends AbstractExprVisitor
    {
        private int numUsedVars;

        void useVariable(Variable var)
        {
            AStatus astatus = var.astatus();
            if (astatus == AStatus.IN)
            {
                // already counted
                return;
            }
            numUsedVars++;
            if (astatus == AStatus.UNUSED)
            {
                // first visit
                var.setAStatus(AStatus.IN);
            }
        }

        int numUsedVars()
        {
            return numUsedVars;
        }

        @Override
        public void visit(Variable var)
        {
            useVariable(var);
        }
    }

    /**
     * Result of one expansion: the kept variables, plus all objectives and constraints, each in
     * map order.
     */
    static class Instance
    {
        private List<Variable> vars;
        private List<Objective> objs;
        private List<Constraint> cons;

        private Instance(List<Variable> vars, List<Objective> objs, List<Constraint> cons)
        {
            this.vars = vars;
            this.objs = objs;
            this.cons = cons;
        }

        List<Variable> variables()
        {
            return vars;
        }

        List<Objective> objectives()
        {
            return objs;
        }

        List<Constraint> constraints()
        {
            return cons;
        }
    }

    Problem(ProblemMap parent, Object key)
    {
        super(parent, key);
    }

    public List<VariableMap> variables()
    {
        return variables;
    }

    public List<ObjectiveMap> objectives()
    {
        return objectives;
    }

    public List<ConstraintMap> constraints()
    {
        return constraints;
    }

    /**
     * Each add drops the cached instance, so the next expand includes the new map.
     */
    public void add(VariableMap v)
    {
        instance = null;
        variables.add(v);
    }

    public void add(ObjectiveMap o)
    {
        instance = null;
        objectives.add(o);
    }

    public void add(ConstraintMap c)
    {
        instance = null;
        constraints.add(c);
    }

    public int exitcode()
    {
        return exitcode;
    }

    public double exitcodeInternal()
    {
        return exitcode;
    }

    void setExitcode(int exitcode)
    {
        this.exitcode = exitcode;
    }

    public String message()
    {
        return message;
    }

    void setMessage(String message)
    {
        this.message = message;
    }

    public String result()
    {
        return result;
    }

    void setResult(String result)
    {
        this.result = result;
    }

    /**
     * Statuses are stored as ordinals and mapped back through AStatus.map and SStatus.map. The
     * round trip relies on entry i of each array matching ordinal i.
     */
    public AStatus astatus()
    {
        return AStatus.map[astatus];
    }

    void setAStatus(AStatus s)
    {
        this.astatus = s.ordinal();
    }

    public String astatusInternal()
    {
        return astatus().toString().toLowerCase();
    }

    public SStatus sstatus()
    {
        return SStatus.map[sstatus];
    }

    public String sstatusInternal()
    {
        return sstatus().toString().toLowerCase();
    }

    void setSStatus(SStatus s)
    {
        this.sstatus = s.ordinal();
    }

    /** Sets the solver status by its name, as let P.sstatus := 'bas' gives it. */
    public void sstatusInternal(String s) throws sampl.SAMPLException
    {
        // The name is upper-cased before valueOf, so matching against the constant names ignores
        // case. An unknown name surfaces as a SAMPLException.
        try {
            setSStatus(SStatus.valueOf(s.toUpperCase()));
        } catch (IllegalArgumentException e) {
            throw new sampl.SAMPLException("Invalid sstatus " + s);
        }
    }

    public Parameter probabilities()
    {
        return probabilities;
    }

    public void setProbabilities(Parameter p)
    {
        probabilities = p;
    }

    /**
     * Expands every objective and constraint map, then the variable maps. Every variable is
     * numbered 0, 1, 2… in map order, and each non-fixed one is reset to UNUSED, so kept variables
     * can have gaps in their indices. Like linear terms are then combined in place. The counter
     * marks variables reached through linear or nonlinear parts as IN.
     */
    private Instance doExpand()
    {
        List<Objective> objs = new ArrayList<Objective>();
        List<Constraint> cons = new ArrayList<Constraint>();
        int numVars = 0;

        for (ObjectiveMap map: objectives)
        {
            map.expand();
            for (Map.Entry<Object, Objective> entry: map.entrySet())
            {
                objs.add(entry.getValue());
            }
        }

        for (ConstraintMap map: constraints)
        {
            map.expand();
            for (Map.Entry<Object, Constraint> entry: map.entrySet())
            {
                cons.add(entry.getValue());
            }
        }

        for (VariableMap map: variables)
        {
            map.expand();
            for (Map.Entry<Object, Variable> entry: map.entrySet())
            {
                Variable var = entry.getValue();
                if (var.astatus() != AStatus.FIX)
                {
                    var.setAStatus(AStatus.UNUSED);
                }
                var.setIndex(numVars++);
            }
        }

        VariableUsageCounter vuc = new VariableUsageCounter();
        for (Objective obj: objs)
        {
            List<LinearTerm> linear = obj.getLinear();
            if (linear != null)
            {
                obj.setLinear(linear = LinearTerm.combineLikeTerms(linear));
                for (LinearTerm term: linear)
                {
                    vuc.useVariable(term.getVariable());
                }
            }
            Expr nonlinear = obj.getNonlinear();
            if (nonlinear != null)
            {
                nonlinear.accept(vuc);
            }
        }

        for (Constraint con: cons)
        {
            List<LinearTerm> linear = con.getLinear();
            if (linear != null)
            {
                con.setLinear(linear = LinearTerm.combineLikeTerms(linear));
                for (LinearTerm term: linear)
                {
                    vuc.useVariable(term.getVariable());
                }
            }
            Expr nonlinear = con.getNonlinear();
            if (nonlinear != null)
            {
                nonlinear.accept(vuc);
            }
        }

        // The count only gives an initial capacity. The kept list comes from a second scan of the
        // maps, so its order follows the maps, not first use.
        int numUsedVars = vuc.numUsedVars();
        List<Variable> vars = new ArrayList<Variable>(numUsedVars);
        for (VariableMap map: variables)
        {
            for (Map.Entry<Object, Variable> entry: map.entrySet())
            {
                Variable v = entry.getValue();
                if (v.astatus() != AStatus.UNUSED)
                {
                    vars.add(v);
                }
            }
        }

        return new Instance(vars, objs, cons);
    }

    /**
     * The expanding flag guards re-entry. A nested call during expansion skips both the staleness
     * check and the rebuild, and returns the current, possibly null, instance. map().update() runs
     * before rebuilding so the problem map is current.
     */
    final Instance expand()
    {
        // A member invalidated by let or data since the last expansion makes the cached one stale.
        if (!expanding && Stream.of(variables, objectives, constraints)
                .flatMap(List::stream).anyMatch(e -> !e.isValid()))
            instance = null;
        if (instance == null)
        {
            map().update();
            if (!expanding)
            {
                expanding = true;
                try
                {
                    instance = doExpand();
                }
                finally
                {
                    expanding = false;
                }
            }
        }
        return instance;
    }

    void invalidate()
    {
        instance = null;
    }

    @Override
    public String toString()
    {
        return "problem " + name() + ";";
    }
}
