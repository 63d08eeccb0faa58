/*
 * Wraps the identifier that names a loop; loop statements and jump statements both hold such an
 * object.
 */
package sampl.ast;

import sampl.parser.Identifier;

public class LoopContext {
    private Identifier name;

    public LoopContext(Identifier name) {
	this.name = name;
    }

    public Identifier getName() {
	return name;
    }
}
