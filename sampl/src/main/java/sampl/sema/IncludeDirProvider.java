package sampl.sema;

// Allows to specify default include directories
public interface IncludeDirProvider {
	/**
	 * Returns the default include directories as one string.
	 */
	String getIncludes();
}
