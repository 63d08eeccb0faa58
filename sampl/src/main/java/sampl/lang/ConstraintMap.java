package sampl.lang;

import java.io.IOException;
import java.io.Writer;

import sampl.SAMPLException;
import sampl.Util;

/**
 * A collection of constraints.
 */
public class ConstraintMap extends Entity<Constraint> {
	/**
	 * Reset by invalidate so doExpand runs again after data changes.
	 */
	private boolean expanded;
	private boolean robust;

	protected void doExpand() {}
	
	public ConstraintMap(SAMPL sampl, String name, boolean robust) {
		super(sampl, name);
		this.robust = robust;
	}
	
	public Constraint addConstraint(Object key, double dinit) {
		Constraint c = new Constraint(this, key, dinit);
		// A duplicate key replaces the earlier constraint.
		map.put(key, c);
		return c;
	}
	
	public static Constraint newConstraint(SAMPL sampl, String name, double dinit) {
		// A single constraint is stored under the null key in its own map.
		return new ConstraintMap(sampl, name, false).addConstraint(null, dinit);
	}
	
	public boolean isRobust() {
		return robust;
	}
	
	/**
	 * Returns the value of a dual variable for given constraint.
	 *
	 * The value of a constraint is its dual variable value. It is looked up
	 * as by get, so a missing key throws NoDataException.
	 *
	 * @param key key for which to obtain the value
	 */
	public final double getValue(Object key) throws SAMPLException {
		return get(key).dual();
	}
	
	final void expand() {
		if (expanded)
			return;
		doExpand();
		expanded = true;
	}
	
	@Override
	public Constraint get(Object key) throws SAMPLException {
		// Expanding the whole problem fills in this map; only done when invalid.
		if (!isValid()) {
			// Make sure the problem is expanded which makes sure
			// that all constraints are expanded.
			update();
			sampl().problem.expand();
		}
		Constraint value = map.get(key);
		if (value != null)
			return value;
		throw new NoDataException(this, key, true);
	}
	
	@Override
	public void invalidate() {
		super.invalidate();
		expanded = false;
		// init adds every item again, so an item whose key left the indexing does not stay.
		map.clear();
	}
	
	/**
	 * Writes SAMPL text representation of the constraints to the given stream.
	 */
	public void expand(Writer writer) throws IOException {
		// The problem is expanded first so the map holds current constraints.
		sampl().problem.expand();
		for (Constraint c : map.values()) {
			c.expand(writer);
			writer.write(Util.NEWLINE);
		}
	}
}
