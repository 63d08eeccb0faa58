/*
 * One column of a native table buffer: dval points to per-row doubles and sval to per-row string
 * pointers; toArray returns typed arrays.
 */
package sampl.lang.asl;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

@Structure.FieldOrder({"dval", "sval"})
public class DBCol extends Structure {

	public static class ByReference extends DBCol implements com.sun.jna.Structure.ByReference {

		@Override
		public DBCol.ByReference[] toArray(int size) {
			return (DBCol.ByReference[]) super.toArray(size);
		}

	}

	public Pointer dval, sval;

	@Override
	public DBCol[] toArray(int size) {
		return (DBCol[]) super.toArray(size);
	}

}
