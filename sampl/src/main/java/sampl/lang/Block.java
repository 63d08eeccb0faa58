/*
 * A unit of work run against a SAMPL instance, which may fail with a SAMPLException.
 */
package sampl.lang;

import sampl.SAMPLException;

public interface Block {
    void execute(SAMPL sampl) throws SAMPLException;
}
