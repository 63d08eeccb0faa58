package sampl.ast;

/**
 * Data direction of a column, written in its arrow form.
 */
public enum Direction {
	IN("<-"), OUT("->"), INOUT("<->");

	private String str;
	
	private Direction(String s) {
		str = s;
	}
	
	public String toString() {
		return str;
	}
}
