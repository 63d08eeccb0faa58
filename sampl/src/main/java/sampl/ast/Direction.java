/*
 * Data direction whose toString gives its arrow, so INOUT prints as "<->".
 */
package sampl.ast;

public enum Direction {
	IN("<-"), OUT("->"), INOUT("<->");

	private String arrow;
	
	private Direction(String arrow) {
		this.arrow = arrow;
	}
	
	public String toString() {
		return arrow;
	}
}
