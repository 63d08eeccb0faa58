package sampl.lang;

import java.io.IOException;
import java.util.Arrays;

/**
 * Represents the sum of weighted expressions {@code sum w[i]*e[i]}.
 **/
public final class WeightedSum extends AbstractExpr {
    static final class Builder {
        private int size;
        private double[] weights;
        private Expr[] exprs;

        Builder() {
            int capacity = 8; //TODO: Consider using a constant.
            weights = new double[capacity];
            exprs = new Expr[capacity];
        }

        int size() {
            return size;
        }

        double getWeight(int index) {
            return weights[index];
        }

        Expr getExpr(int index) {
            return exprs[index];
        }

        void addTerm(double weight, Expr expr) {
            // Capacity doubles when the arrays are full, so with the initial 8 slots the ninth
            // term grows them to 16.
            if (size == weights.length) {
                int newLength = weights.length * 2;
                weights = Arrays.copyOf(weights, newLength);
                exprs = Arrays.copyOf(exprs, newLength);
            }
            weights[size] = weight;
            exprs[size] = expr;
            ++size;
        }

        WeightedSum toSum() {
            WeightedSum result = new WeightedSum(size, weights, exprs);
            // The arrays are handed to the sum without copying. The builder then drops them, so it
            // must not be used again after this call.
            size = 0;
            weights = null;
            exprs = null;
            return result;
        }
    }

    private int size;
    private double[] weights;
    private Expr[] exprs;

    private void writeTerm(int index, NLConnection writer) throws IOException {
        double coef = weights[index];
        // A weight of exactly 1 writes the bare expression, -1 writes a negation, and any other
        // weight is written as a multiplication by a constant.
        if (coef != 1) { //TODO: Consider using some tolerance to compare with 1 and -1
            if (coef == -1)
                writer.writeOp(OpCodes.NEG); // unary minus
            else {
                writer.writeOp(OpCodes.MULT); // multiplication
                writer.writeConstant(coef);
            }
        }
        exprs[index].write(writer);
    }

    private WeightedSum(int size, double[] weights, Expr[] exprs) {
        // The arrays may be longer than size, because builder arrays keep their spare capacity;
        // only the first size entries are terms.
        assert size <= weights.length && size <= exprs.length;
        this.size = size;
        this.weights = weights;
        this.exprs = exprs;
    }

    public static WeightedSum newNegation(Expr e) {
        return new WeightedSum(1, new double[] { -1.0 }, new Expr[] { e });
    }

    public static WeightedSum newSubtraction(Expr a, Expr b) {
        return new WeightedSum(2, new double[] { 1.0, -1.0 }, new Expr[] { a, b });
    }

    public static WeightedSum newAddition(Expr a, Expr b) {
        return new WeightedSum(2, new double[] { 1.0, 1.0 }, new Expr[] { a, b });
    }

    /**
     * Returns the number of terms in this sum.
     **/
    public int size() {
        return size;
    }

    /**
     * Returns the weight of the term with a specified index.
     **/
    public double getWeight(int index) {
        return weights[index]; //TODO: Make sure exception for index > size. CHECK AND WRITE JUNIT TESTS
    }

    /**
     * Returns the expression of the term with a specified index.
     **/
    public Expr getExpr(int index) {
        return exprs[index];
    }

    /* Implementation of Expr interface */

    @Override
    public boolean hasVariables() {
        for (int i = 0; i < size; i++)
            if (exprs[i].hasVariables())
                return true;
        return false;
    }

    @Override
    public double eval() {
        double value = 0.0;
        for (int i = 0; i < size; i++)
            value += weights[i] * exprs[i].eval();
        return value;
    }

    @Override
    public void accept(ExprVisitor v) {
        v.visit(this);
    }

    @Override
    public void write(NLConnection c) throws IOException {
        // Three or more terms are written as one list-sum with a count, and two terms as a binary
        // addition. A single term gets no sum operator, so for example a negation is written as
        // the negated expression alone.
        if (size > 2) {
            c.writeOp(OpCodes.SUM); // sum of a list of terms
            c.writeInt(size);
        } else if (size == 2)
            c.writeOp(OpCodes.PLUS); // binary addition
        for (int i = 0; i < size; ++i)
            writeTerm(i, c);
    }
}
