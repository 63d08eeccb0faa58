/*
 * Fills a native structure, laid out in the declared field order, and passes it to the funcadd_ASL
 * entry point of plugin libraries, recording the table handlers they register through it. The
 * constructor installs the callbacks, then loads the fullbit library and, if present beside it,
 * the ampltabl library. Each load hands this structure to the library. The static HANDLERS list is
 * shared across instances, and invokeTableHandlers walks it in registration order to read or write
 * a table through a TableInfo.
 */
package sampl.lang.asl;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import sampl.SAMPLException;
import sampl.lang.Parameter;
import sampl.lang.SAMPL;
import sampl.lang.Table;

/**
 * The names must match the public fields below, and their order sets the memory layout the native
 * side reads, so adding, removing or reordering one shifts every later field.
 */
@Structure.FieldOrder({"stderr", "addfunc", "asldate", "fprintf", "printf", "sprintf", "vfprintf",
	"vsprintf", "strtod", "crypto", "asl", "atexit", "atreset", "tempmem", "addTableHandler",
	"private_", "qsortv", "stdin", "stdout", "clearerr", "fclose", "fdopen", "feof", "ferror",
	"fflush", "fgetc", "fgets", "fileno", "fopen", "fputc", "fputs", "fread", "freopen", "fscanf",
	"fseek", "ftell", "fwrite", "pclose", "perror", "popen", "puts", "rewind", "scanf", "setbuf",
	"setvbuf", "sscanf", "tempnam", "tmpfile", "tmpnam", "ungetc", "ai", "getenv", "breakfunc",
	"breakarg", "snprintf", "vsnprintf", "addrand"})
public final class AMPLExports extends Structure {

	private interface AddFunc extends Callback {

		void invoke(String name, Pointer f, int type, int nargs, Pointer funcinfo, Pointer ae);

	}

	private interface AddRand extends Callback {

		void invoke(String name, Pointer f, Pointer icdf, int type, int nargs, Pointer funcinfo, Pointer ae);

	}

	private interface AddTableHandler extends Callback {

		void invoke(DBReadWrite dbRead, DBReadWrite dbWrite, String handlerInfo, int flags, Pointer vinfo);

	}

	private interface AtExit extends Callback {

		void invoke(Pointer ae, Pointer exitFunc, Pointer arg);

	}

	private interface BreakFunc extends Callback {

		void invoke(int n, Pointer arg);

	}

	private interface Crypto extends Callback {

		Pointer invoke(String key, NativeLong scrbytes);

	}

	// A handler's read or write entry; invokeTableHandlers treats ERROR as failure, REFUSE as a
	// pass to the next handler, and any other result as done.
	interface DBReadWrite extends Callback {

		int DONE = 0, REFUSE = 1, ERROR = 2;

		int invoke(AMPLExports exports, TableInfo ti);

	}

	private interface PluginLibrary extends Library {

		void funcadd_ASL(AMPLExports exports);

	}

	// One registered handler; read or write may be null, and vinfo is copied into the TableInfo
	// before either is called.
	private static final class TableHandler {

		DBReadWrite read, write;

		Pointer vinfo;

		TableHandler(DBReadWrite read, DBReadWrite write, Pointer vinfo) {
			this.read = read;
			this.write = write;
			this.vinfo = vinfo;
		}

	}

	private interface Tempmem extends Callback {

		Pointer invoke(TMInfo tmi, NativeLong size);

	}

	// Builds the platform directory name from JNA's OS type and os.arch: Linux with x86_64 gives
	// linux-amd64, Windows with i386 gives win32-x86, and Mac ignores the architecture.
	private static String getOSPrefix() {
		String arch = System.getProperty("os.arch").toLowerCase();
		switch (Platform.getOSType()) {
		case Platform.MAC:
			return "darwin";
		case Platform.LINUX:
			if ("x86".equals(arch))
				arch = "i386";
			else if ("x86_64".equals(arch))
				arch = "amd64";
			return "linux-" + arch;
		case Platform.WINDOWS:
			if ("i386".equals(arch))
				arch = "x86";
			return "win32-" + arch;
		case Platform.SOLARIS:
			return "sunos-" + arch;
		default:
			// Other systems use the first word of os.name, lowercased; for example, os.name "Foo
			// Bar" with arch powerpc gives foo-ppc.
			String name = System.getProperty("os.name").toLowerCase();
			if ("x86".equals(arch))
				arch = "i386";
			else if ("x86_64".equals(arch))
				arch = "amd64";
			else if ("powerpc".equals(arch))
				arch = "ppc";
			int space = name.indexOf(' ');
			if (space != -1)
				name = name.substring(0, space);
			return name + "-" + arch;
		}
	}

	// Static and only appended to, so handlers from every construction build up in the order the
	// libraries registered them.
	static final List<TableHandler> HANDLERS = new ArrayList<>();

	// Holds the loaded library so it stays referenced; ampltablLib below is assigned only when its
	// file exists.
	static PluginLibrary fullbitLib;

	static PluginLibrary ampltablLib;

	public Pointer stderr;

	// Function registrations offered through addfunc are ignored.
	public AddFunc addfunc = new AddFunc() {
		@Override public void invoke(String name, Pointer f, int type, int nargs, Pointer funcinfo, Pointer ae) {}
	};

	public NativeLong asldate;

	public Pointer fprintf;

	public Pointer printf;

	public Pointer sprintf;

	public Pointer vfprintf;

	public Pointer vsprintf;

	public Pointer strtod;

	// crypto always answers null.
	public Crypto crypto = new Crypto() {
		@Override public Pointer invoke(String key, NativeLong scrbytes) { return null; }
	};

	public Pointer asl;

	public AtExit atexit;

	public AtExit atreset;

	public Tempmem tempmem;

	public AddTableHandler addTableHandler;

	public Pointer private_;

	public Pointer qsortv;

	public Pointer stdin;

	public Pointer stdout;

	public Pointer clearerr;

	public Pointer fclose;

	public Pointer fdopen;

	public Pointer feof;

	public Pointer ferror;

	public Pointer fflush;

	public Pointer fgetc;

	public Pointer fgets;

	public Pointer fileno;

	public Pointer fopen;

	public Pointer fputc;

	public Pointer fputs;

	public Pointer fread;

	public Pointer freopen;

	public Pointer fscanf;

	public Pointer fseek;

	public Pointer ftell;

	public Pointer fwrite;

	public Pointer pclose;

	public Pointer perror;

	public Pointer popen;

	public Pointer puts;

	public Pointer rewind;

	public Pointer scanf;

	public Pointer setbuf;

	public Pointer setvbuf;

	public Pointer sscanf;

	public Pointer tempnam;

	public Pointer tmpfile;

	public Pointer tmpnam;

	public Pointer ungetc;

	public Pointer ai;

	public Pointer getenv;

	public BreakFunc breakfunc;

	public Pointer breakarg;

	public Pointer snprintf;

	public Pointer vsnprintf;

	public AddRand addrand;

	// Loads the library at the file's absolute path and calls its funcadd_ASL with this structure.
	// addTableHandler is set first because the library can register handlers during that call, and
	// JNA writes the fields to native memory when the structure is passed.
	private PluginLibrary loadLibrary(final SAMPL env, File file) {
		String libName = file.getAbsolutePath();
		PluginLibrary lib = Native.loadLibrary(libName, PluginLibrary.class);
		addTableHandler = new AddTableHandler() {
			@Override
			public void invoke(DBReadWrite dbRead, DBReadWrite dbWrite, String handlerInfo, int flags, Pointer vinfo) {
				// handlerInfo is the handler name, a newline, then its description
				int lineEnd = handlerInfo.indexOf('\n');
				String name = handlerInfo.substring(0, lineEnd);
				Set<Object> set;
				try {
					// If the handler set can't be fetched, the registration is dropped without
					// error.
					set = env._HANDLERS.get(null);
				} catch (SAMPLException e) {
					return;
				}
				// A name already registered, for example by an earlier library, is ignored, so the
				// first registration of a name wins.
				if (!set.add(name))
					return;
				String description = handlerInfo.substring(lineEnd + 1);
				env._handler_desc.insert(name, description);
				// Records which library file supplied the handler.
				env._handler_lib.insert(name, libName);
				HANDLERS.add(new TableHandler(dbRead, dbWrite, vinfo));
			}
		};
		lib.funcadd_ASL(this);
		return lib;
	}

	public AMPLExports(SAMPL env) {
		// The exit, reset, break and addrand hooks do nothing.
		atexit = atreset = new AtExit() {
			@Override public void invoke(Pointer ae, Pointer exitFunc, Pointer arg) {}
		};
		breakfunc = new BreakFunc() {
			@Override public void invoke(int n, Pointer arg) {}
		};
		tempmem = new Tempmem() {
			// tempmem delegates to the tmi callback of the TableInfo the native side passes in.
			@Override public Pointer invoke(TMInfo tmi, NativeLong size) { return tmi.invoke(size.longValue()); }
		};
		addrand = new AddRand() {
			@Override public void invoke(String name, Pointer f, Pointer icdf, int type, int nargs, Pointer funcinfo, Pointer ae) {}
		};
		// On Linux with x86_64, for example, this is linux-amd64/fullbit.dll, looked for first
		// under SAMPL_DIR and then under lib.
		String relPath = new File(getOSPrefix(), "fullbit.dll").getPath();
		File libFile = new File(SAMPL.SAMPL_DIR, relPath);
		// The SAMPL_DIR path is recorded as the default handler path even when the file is then
		// taken from lib instead.
		env._default_handler_path.insert(null, libFile.toString());
		if (!libFile.exists())
			libFile = new File("lib", relPath);
		fullbitLib = loadLibrary(env, libFile);
		// ampltabl.dll is looked for in the same directory as whichever fullbit file was chosen.
		File amplTablFile = new File(libFile.getParent(), "ampltabl.dll");
		if (amplTablFile.exists())
			ampltablLib = loadLibrary(env, amplTablFile);
	}

	// Builds a TableInfo for the table and its read or write columns, then offers it to the
	// handlers in order; for reads, every non-null parameter is prepared for data first.
	public void invokeTableHandlers(Table t, boolean read) throws SAMPLException {
		TableInfo ti = new TableInfo(t, t.map().getColumns(read), read);
		if (read)
			for (Parameter p : t.getParameters())
				if (p != null)
					p.prepareForData();
		// Try each registered handler until one does not refuse the table
		for (TableHandler th : HANDLERS) {
			ti.vinfo = th.vinfo;
			DBReadWrite function = read? th.read: th.write;
			// Handlers without an entry for this direction are skipped.
			if (function == null)
				continue;
			int result = function.invoke(this, ti);
			if (result == DBReadWrite.ERROR)
				throw new SAMPLException(ti.errmsg);
			if (result != DBReadWrite.REFUSE)
				return;
		}
		// Reached when HANDLERS is empty or every handler refused or lacked this direction.
		throw new SAMPLException("No suitable table handler found");
	}

}
