/*
 * Allocates native memory of the requested size for the tempmem export.
 */
package sampl.lang.asl;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;

interface TMInfo extends Callback {

	Pointer invoke(long size);

}
