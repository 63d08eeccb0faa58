package sampl.lang;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import sampl.SAMPLException;

public abstract class Entity<T> {
	private SAMPL sampl;
	private String name;
	protected Map<Object, T> map = new LinkedHashMap<>(1);

	// Set when the stored values are up to date.
	static final int IS_VALID = 1;
	
	// Set when the entity has no data.
	static final int NO_DATA = 2;

	private int flags;

	private ArrayList<Entity<?>> dependents = new ArrayList<>();

	/**
	 * Dependents already invalid are skipped, which stops the walk from repeating shared branches.
	 */
	final void invalidateDependents() {
		for (Entity<?> e : dependents) {
			if (!e.isValid())
				continue;
			e.invalidate();
			e.invalidateDependents();
		}
	}

	/**
	 * The set absorbs entities reached twice, but the recursion does not stop at ones already
	 * seen, so a cycle would not end.
	 */
	private void getAllDependents(Set<Entity<?>> deps) {
		deps.addAll(dependents);
		for (Entity<?> d : dependents)
			d.getAllDependents(deps);
	}

	protected void init() {}

	final void update() {
		if (isValid())
			return;
		// IS_VALID is set before init so that an init reaching update again returns instead of
		// recursing.
		flags |= IS_VALID;
		init();
	}

	public Entity(SAMPL sampl, String name) {
		this.sampl = sampl;
		this.name = name;
	}

	public final SAMPL sampl() {
		return sampl;
	}

	/**
	 * Returns the name of the entity.
	 */
	public final String name() {
		return name;
	}
	
	/**
	 * Returns whether the values stored are valid.
	 */
	public final boolean isValid() {
		return (flags & IS_VALID) != 0;
	}

	/**
	 * Clears the valid flag so that the values are recomputed on the next update.
	 */
	public void invalidate() {
		flags &= ~IS_VALID;
	}
	
	/**
	 * Returns whether the entity has data.
	 */
	public final boolean hasData() {
		return (flags & NO_DATA) == 0;
	}
	
	final void setNoData() {
		flags |= NO_DATA;
	}
	
	final void clearNoData() {
		flags &= ~NO_DATA;
	}

	/**
	 * Returns the number of items in the entity.
	 */
	public final int size() {
		update();
		return map.size();
	}
	
	public final Set<Map.Entry<Object, T>> entrySet() {
		update();
		return map.entrySet();
	}
	
	public final void addDependent(Entity<?> dep) {
		dependents.add(dep);
	}
	
	/**
	 * Lists all entities that depend on this entity.
	 */
	public void xref(PrintWriter out) {
		out.print("# ");
		Set<Entity<?>> allDeps = new LinkedHashSet<>();
		// Get all entities that depend on that entity transitively.
		getAllDependents(allDeps);
		int size = allDeps.size();
		out.print(size);
		out.print(size != 1 ? " entities depend on " : " entity depends on ");
		out.print(name);
		out.println(":");
		for (Entity<?> d : allDeps)
			out.println(d.name);

		out.println();
	}
	
	/**
	 * Prepares the parameters/sets for assignment.
	 *
	 * Invalidates the dependents if the entity is valid, otherwise updates it.
	 */
	public final void prepareForAssignment() {
		// Clear NO_DATA before updating.
		flags &= ~NO_DATA;
		// A valid entity keeps its data and only dependents are invalidated; an invalid one is
		// first filled by update.
		if (isValid())
			invalidateDependents();
		else
			update();
	}

	/**
	 * Returns the value corresponding to the given key.
	 */
	public T get(Object key) throws SAMPLException {
		if (!isValid())
			update();
		T value = map.get(key);
		if (value != null)
			return value;
		throw new NoDataException(this, key, true);
	}
}
