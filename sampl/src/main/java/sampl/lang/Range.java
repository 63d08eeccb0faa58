package sampl.lang;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The set a..b by c: the numbers a, a+c, a+2c, ... that do not pass b, as Doubles.
 */
public final class Range extends AbstractSet<Object> {
    private final double from, by;
    private final int size;

    public Range(double from, double to, double by) {
        this.from = from;
        this.by = by;
        // a small tolerance keeps the last member when (to - from) / by is inexact
        double n = Math.floor((to - from) / by + 1e-10) + 1;
        // For example, 0..0.3 by 0.1 gives 0.3/0.1 = 2.9999999999999996, so n = 4 with the
        // tolerance and 3 without. A to below from with a positive by gives n <= 0, an empty set.
        size = n > 0 ? (int) n : 0;
    }

    public Range(double from, double to) {
        this(from, to, 1);
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean contains(Object o) {
        if (!(o instanceof Double))
            return false;
        double i = ((Double) o - from) / by;
        // Only Double values can match, and the quotient must be an exact whole number below size.
        // A value that is off by rounding is not a member.
        return i >= 0 && i < size && i == Math.rint(i);
    }

    @Override
    public Iterator<Object> iterator() {
        return new Iterator<Object>() {
            private int i;

            @Override
            public boolean hasNext() {
                return i < size;
            }

            @Override
            public Object next() {
                if (i >= size)
                    throw new NoSuchElementException();
                // Each member is computed afresh as from + by * i, so rounding does not build up
                // over a long range.
                return from + by * i++;
            }
        };
    }
}
