/*
 * An expression node for a piecewise-linear function of one variable, given by breakpoints and one
 * more slope than breakpoints. The constructor derives one intercept per segment, so each segment
 * reads slope*x+intercept. eval picks the segment that holds the variable's current value, and
 * write emits slopes and breakpoints interleaved.
 */
package sampl.lang;

import java.io.IOException;

public final class PiecewiseLinear extends AbstractExpr
{
    private double[] breakpoints;
    private double[] slopes;
    private double[] intercepts;
    private Variable var;

    // condition: len(slopes) == len(breakpoints) + 1
    public PiecewiseLinear(double[] breakpoints, double[] slopes, Variable var)
    {
        this.breakpoints = breakpoints;
        this.slopes = slopes;
        this.var = var;
        this.intercepts = computeIntercepts(breakpoints, slopes);
    }

    public Variable getVariable()
    {
        return var;
    }

    public int getNumSlopes()
    {
        return slopes.length;
    }

    public double getSlope(int index)
    {
        return slopes[index];
    }

    public double getBreakpoint(int index)
    {
        return breakpoints[index];
    }

    /**
     * Pins the function to 0 at x = 0. The segment holding zero keeps intercept 0; it is the one
     * at the first breakpoint >= 0, or the last segment if there is none. The other intercepts are
     * filled outward so that neighbouring segments agree at their shared breakpoint. Example:
     * breakpoints {2}, slopes {1, 3} give found = 0 and intercepts[1] = 1*2 + 0 - 3*2 = -4, so
     * both segments give 2 at x = 2.
     */
    public static double[] computeIntercepts(double[] breakpoints, double[] slopes)
    {
        double[] intercepts = new double[slopes.length];
        // index of the segment containing zero; its intercept stays 0
        int found = breakpoints.length;
        for (int i = 0; i < breakpoints.length; i++)
        {
            if (breakpoints[i] >= 0)
            {
                found = i;
                break;
            }
        }
        for (int i = found - 1; i >= 0; i--)
        {
            intercepts[i] =
                slopes[i + 1] * breakpoints[i] + intercepts[i + 1]
                    - slopes[i] * breakpoints[i];
        }
        for (int i = found; i < breakpoints.length; i++)
        {
            intercepts[i + 1] =
                slopes[i] * breakpoints[i] + intercepts[i] - slopes[i + 1]
                    * breakpoints[i];
        }
        return intercepts;
    }

    /**
     * Segment i is the first whose breakpoint is >= value. A value exactly on a breakpoint uses
     * the left segment, and values past the last breakpoint use the last slope.
     */
    public static double getValue(double[] breakpoints, double[] slopes, double[] intercepts, double value)
    {
        int i = 0;
        while (i < breakpoints.length && value > breakpoints[i])
        {
            i++;
        }
        return value * slopes[i] + intercepts[i];
    }

    public boolean isConvex()
    {
        double lastSlope = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < slopes.length; i++)
        {
            if (slopes[i] < lastSlope)
                return false;
            lastSlope = slopes[i];
        }
        return true;
    }

    public boolean isConcave()
    {
        double lastSlope = Double.POSITIVE_INFINITY;
        for (int i = 0; i < slopes.length; i++)
        {
            if (slopes[i] > lastSlope)
                return false;
            lastSlope = slopes[i];
        }
        return true;
    }

    @Override
    public boolean hasVariables()
    {
        return true;
    }

    @Override
    public double eval()
    {
        return getValue(breakpoints, slopes, intercepts, var.val());
    }

    @Override
    public void accept(ExprVisitor v)
    {
        v.visit(this);
    }

    /**
     * Writes the slope count, then each slope followed by its breakpoint, then the final slope and
     * the variable. So n breakpoints yield 2n+1 constants.
     */
    @Override
    public void write(NLConnection c)
        throws IOException
    {
        c.writeOp(OpCodes.PIECEWISE_LINEAR);
        c.writeInt(slopes.length);
        for (int i = 0; i < breakpoints.length; i++)
        {
            c.writeConstant(slopes[i]);
            c.writeConstant(breakpoints[i]);
        }
        c.writeConstant(slopes[slopes.length - 1]);
        c.write(var);
    }
}
