/*
 * Describes one table transfer to a native handler, in the structure layout its field order fixes.
 * The constructor fills the table name, strings, column names and the missing marker, then sets up
 * either reading or writing. For reading, it installs callbacks through which the handler sizes
 * columns and delivers rows into the table map. For writing, it copies the map's rows into native
 * column arrays up front. Memory that tmi hands out stays reachable as long as this TableInfo
 * does.
 */
package sampl.lang.asl;

import com.sun.jna.Callback;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.StringArray;
import com.sun.jna.Structure;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import sampl.SAMPLException;
import sampl.Tuple;
import sampl.lang.Column;
import sampl.lang.SAMPL;
import sampl.lang.Table;
import sampl.lang.TableMap;

@Structure.FieldOrder({"addRows", "tname", "strings", "colnames", "dbcols", "missing", "errmsg",
	"vinfo", "tmi", "nstrings", "arity", "ncols", "flags", "nrows", "private_", "lookup",
	"adjustMaxrows", "colAlloc", "maxrows"})
public final class TableInfo extends Structure {

	// Bit values stored in flags: IN marks a read and OUT a write.
	static int IN = 1, OUT = 2, INSET = 4;

	private interface AddRows extends Callback {

		int invoke(TableInfo ti, DBCol cols, NativeLong nrows);

	}

	private interface AdjustMaxrows extends Callback {

		NativeLong invoke(TableInfo ti, NativeLong newMaxrows);

	}

	private interface ColAlloc extends Callback {

		Pointer invoke(TableInfo ti, int ncol, int sval);

	}

	private interface Lookup extends Callback {

		int invoke(DoubleByReference dval, PointerByReference sval, TableInfo ti);

	}

	public AddRows addRows;

	public String tname;

	public Pointer strings;

	public Pointer colnames;

	public DBCol.ByReference dbcols;

	public Pointer missing;

	public String errmsg;

	public Pointer vinfo;

	public TMInfo tmi;

	public int nstrings;

	public int arity;

	public int ncols;

	public int flags;

	public NativeLong nrows;

	public Pointer private_;

	public Lookup lookup;

	public AdjustMaxrows adjustMaxrows;

	public ColAlloc colAlloc;

	public NativeLong maxrows;

	public TableInfo() {
		super();
	}

	// Native size of a double, used as the per-row stride in dval arrays.
	private static int DOUBLE_SIZE = Native.getNativeSize(Double.class);

	// A row is a string when sval exists and its entry is non-null and not the missing marker;
	// otherwise the double at the same row is used. With 8-byte pointers, row 3 reads the pointer
	// at offset 24.
	private Object getValue(DBCol col, int rowIndex) {
		if (col.sval != null) {
			Pointer ptr = col.sval.getPointer(Native.POINTER_SIZE * rowIndex);
			if (ptr != null && !ptr.equals(missing))
				return ptr.getString(0);
		}
		return col.dval.getDouble(DOUBLE_SIZE * rowIndex);
	}

	// Doubles go straight into native memory sized for numRows, allocated on first use. Other
	// values are gathered in sval[col] and turned into a StringArray once all rows are set.
	private void setValue(DBCol.ByReference[] cols, String[][] sval, int row, int col, Object value, int numRows) {
		if (value instanceof Double) {
			Pointer dval = cols[col].dval;
			if (dval == null)
				cols[col].dval = dval = new Memory(DOUBLE_SIZE * numRows);
			dval.setDouble(DOUBLE_SIZE * row, (Double) value);
		} else {
			if (sval[col] == null)
				sval[col] = new String[numRows];
			sval[col][row] = (String)value;
		}
	}

	private void initializeForRead(Table table, DBCol.ByReference[] cols) throws SAMPLException {
		flags = IN;
		// The placeholders below hold one row, so one row is what AddRows and colAlloc take.
		maxrows = new NativeLong(1);
		for (int i = 0; i < cols.length; i++) {
			cols[i].dval = new Memory(DOUBLE_SIZE);
			cols[i].sval = new Memory(Native.POINTER_SIZE);
		}
		final TableMap map = table.map();
		final SAMPL env = map.sampl();
		final Set<?> inSet = table.getInSet();
		// Reused for every row, overwritten each time before map.addRow.
		final Object[] values = new Object[ncols];
		addRows = new AddRows() {
			@Override public int invoke(TableInfo ti, DBCol cols, NativeLong nrows) {
				try {
					int numKeyCols = ti.arity, numDataCols = ti.ncols;
					int numRows = nrows.intValue(), numCols = numKeyCols + numDataCols;
					DBCol[] colArray = cols.toArray(numCols);
					Object[] items = null;
					for (int i = 0; i < numRows; i++) {
						// With one key column the key is the bare value; otherwise a new items
						// array per row becomes a Tuple, e.g. arity 2 gives a two-element Tuple.
						if (numKeyCols != 1)
							items = new Object[numKeyCols];
						Object value = null;
						int j;
						for (j = 0; j < numKeyCols; j++) {
							value = getValue(colArray[j], i);
							if (items != null)
								items[j] = value;
						}
						Object key = items != null? new Tuple(items): value;
						// When the table has an in-set, rows whose key is not in it are skipped.
						if (inSet != null && !inSet.contains(key))
							continue;
						// j continues after the key columns while k indexes values; with arity 1
						// and two data columns, columns 1 and 2 fill values[0] and values[1].
						for (int k = 0; j < numCols; j++, k++)
							values[k] = getValue(colArray[j], i);
						map.addRow(env, key, values);
					}
					return 0;
				} catch (Exception e) {
					ti.errmsg = e.getMessage();
					return 1;
				}
			}
		};
		lookup = new Lookup() {
			@Override public int invoke(DoubleByReference dval, PointerByReference sval, TableInfo ti) {
				// Lookup always reports -1.
				return -1;
			}
		};
		adjustMaxrows = new AdjustMaxrows() {
			@Override public NativeLong invoke(TableInfo ti, NativeLong newMaxrows) {
				// Requests to change maxrows are answered with the unchanged value.
				return ti.maxrows;
			}
		};
		colAlloc = new ColAlloc() {
			@Override public Pointer invoke(TableInfo ti, int ncol, int sval) {
				// ncol counts the key columns first, as cols does; the column gets maxrows entries.
				DBCol.ByReference[] cols = ti.dbcols.toArray(ti.arity + ti.ncols);
				long rows = ti.maxrows.longValue();
				// A nonzero sval selects a pointer array; with maxrows 1 and 8-byte doubles a dval
				// column gets 8 bytes, and the new memory replaces the column's pointer.
				if (sval != 0)
					return cols[ncol].sval = new Memory(Native.POINTER_SIZE * rows);
				return cols[ncol].dval = new Memory(DOUBLE_SIZE * rows);
			}
		};
	}

	private void initializeForWrite(Table table, DBCol.ByReference[] cols) {
		flags = OUT;
		List<Object> data = new ArrayList<Object>();
		TableMap map = table.map();
		// data holds, for each row, the key followed by ncols data values
		map.collectData(map.sampl(), data);
		// Each row takes ncols + 1 items, so with ncols 2 a list of 9 items gives 3 rows.
		int numRows = data.size() / (ncols + 1);
		maxrows = nrows = new NativeLong(numRows);
		String[][] sval = new String[cols.length][];
		// Keys with more than one column come as Tuples, split across the first arity columns.
		boolean isTuple = arity != 1;
		for (int i = 0; i < numRows; i++) {
			int start = i * (ncols + 1);
			Object key = data.get(start);
			if (isTuple) {
				Tuple tuple = (Tuple) key;
				for (int j = 0; j < arity; j++)
					setValue(cols, sval, i, j, tuple.get(j), numRows);
			} else
				setValue(cols, sval, i, 0, key, numRows);
			for (int j = 0, k = start + 1; j < ncols; j++, k++)
				setValue(cols, sval, i, arity + j, data.get(k), numRows);
		}
		// Columns that received no strings keep sval null.
		for (int j = 0; j < cols.length; j++)
			if (sval[j] != null)
				cols[j].sval = new StringArray(sval[j]);
	}

	public TableInfo(Table table, List<Column> dataCols, boolean read) throws SAMPLException {
		TableMap map = table.map();
		tname = map.name();
		String[] strings = table.getStrings();
		// With no strings given, the file defaults to the table name plus .tab, e.g. diet gives
		// diet.tab.
		if (strings.length == 0)
			strings = new String[] { tname + ".tab" };
		Object tableDir = map.sampl().getCurrentProblem().map().getOption("table_dir");
		// The table_dir option prefixes only the first string.
		if (tableDir != null)
			strings[0] = new File(tableDir.toString(), strings[0]).toString();
		this.strings = new StringArray(strings);
		nstrings = strings.length;
		arity = table.getNumKeyCols();
		ncols = dataCols.size();
		int totalNumCols = arity + ncols;
		// copyOf pads the key names with nulls up to the total, and the loop fills those slots
		// with the data column names.
		String[] colnames = Arrays.copyOf(table.getKeyColNames(), totalNumCols);
		for (int i = 0; i < ncols; i++)
			colnames[arity+i] = dataCols.get(i).getName();
		this.colnames = new StringArray(colnames);
		// Its address serves as the missing-value marker that getValue compares string pointers
		// against.
		missing = new Memory(1);
		// Keeps memory handed out to the native side reachable
		final List<Memory> memory = new ArrayList<>();
		tmi = new TMInfo() {
			@Override public Pointer invoke(long size) {
				Memory mem = new Memory(size);
				memory.add(mem);
				return mem;
			}
		};
		dbcols = new DBCol.ByReference();
		// toArray lays all columns out contiguously starting at dbcols, key columns first.
		DBCol.ByReference[] cols = dbcols.toArray(totalNumCols);
		if (read)
			initializeForRead(table, cols);
		else
			initializeForWrite(table, cols);
	}

}
