package sampl.codegen;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.util.TraceClassVisitor;

import sampl.DiagnosticException;
import sampl.DiagnosticHandler;
import sampl.SAMPLException;
import sampl.Source;
import sampl.ast.ParameterDecl;
import sampl.ast.SetDecl;
import sampl.ast.Stmt;
import sampl.lang.Block;
import sampl.lang.DataSetter;
import sampl.lang.Parameter;
import sampl.lang.SAMPL;

/**
 * Incremental SAMPL interpreter.
 * 
 * The AST is converted to bytecode and the last generated block, if any, is
 * executed after each top-level statement and at the end of the sources. If a
 * new set is encountered, then the preceding block is executed so that the
 * data within that set can be initialized.
 * 
 * A flag to actually run the code so that it can be disabled for debugging
 * purposes.
 */
public final class Interpreter extends AbstractASTCompiler
{
	/**
	 * Exposes the protected defineClass so each generated class can be loaded from its bytes. A
	 * fresh loader is needed to define a class name a second time.
	 */
	private static class DynamicClassLoader extends ClassLoader
	{
		Class<?> defineClass(String name, byte[] b)
		{
			return defineClass(name, b, 0, b.length);
		}
	}

	private SAMPL environment;

	private Source source;

	private DiagnosticHandler handler;

	private boolean run;

	private boolean dumpBytecode;

	private Map<String, Class<?>> classes = new HashMap<String, Class<?>>();

	private DataSetter dataSetter;

	private DynamicClassLoader loader;

	public Interpreter(SAMPL env, DiagnosticHandler handler, boolean run,
			boolean dumpBytecode) throws SAMPLException
	{
		environment = env;
		// On reset, the loader and the class table are replaced together so that class names can
		// be generated and defined again.
		env.setResetHandler(new Runnable()
		{
			public void run()
			{
				loader = new DynamicClassLoader();
				classes.clear();
			}
		});
		this.handler = handler;
		this.run = run;
		this.dumpBytecode = dumpBytecode;
		loader = new DynamicClassLoader();
		dataSetter = new DataSetter(environment);
	}

	@Override
	public void onSourceSwitch(Source s)
	{
		source = s;
	}

	@Override
	public void onTopLevelStmt(Stmt stmt)
	{
		super.onTopLevelStmt(stmt);
		// Runs after the superclass has handled the statement, so any block that statement opened
		// is ended and executed here.
		runLastBlock(stmt.getStart());
	}

	@Override
	public void onSourcesEnd()
	{
		// No statement follows the end of the sources, so errors are reported at position 0.
		runLastBlock(0);
	}

	@Override
	public void onDataStart(SetDecl decl, Object key)
	{
		// Run prior block so that all entity data is initialized.
		runLastBlock(0);

		dataSetter.enterData(decl.getName(), key);
	}

	@Override
	public void onDataStart(ParameterDecl[] decls)
	{
		// Run prior block so that the parameters are declared.
		runLastBlock(0);
		// When run is false no parameter is created, so its data is passed over.
		if (!run)
			return;

		Parameter[] params = new Parameter[decls.length];
		for (int i = 0; i < decls.length; i++) {
			params[i] = (Parameter) environment.getEntity(decls[i].getName());
			params[i].prepareForData();
		}

		dataSetter.enterData(params);
	}

	@Override
	public void onKey(Object key)
	{
		dataSetter.addKey(key);
	}

	@Override
	public void onData(Object value)
	{
		if (run)
			dataSetter.addData(value);
	}

	@Override
	public void onDefaultData(Object value)
	{
		if (run)
			dataSetter.setDefaultData(value);
	}

	@Override
	public void onData(Object key, Object value, int index)
	{
		if (run)
			dataSetter.addData(key, value, index);
	}

	private void runLastBlock(int pos)
	{
		// If a block currently exists, then run it.
		String className = endBlock();
		// className is null when no block was open. When run is false, classes is never filled, so
		// the lookup is skipped.
		if (run && className != null) {
			Class<?> cls = classes.get(className);
			try {
				((Block) cls.newInstance()).execute(environment);
			} catch (SAMPLException e) {
				// Report executing problems.
				handler.diagnostic(new DiagnosticException(e.getMessage(),
						source, pos));
			} catch (Exception e) {
				// This is an internal compiler error. Report stack trace as
				// the error message.
				StringWriter trace = new StringWriter();
				e.printStackTrace(new PrintWriter(trace));
				handler.diagnostic(new DiagnosticException(trace.toString(),
						source, pos));
			}

			// Flushed after every executed block, including failed ones, so output appears
			// incrementally.
			environment.out.flush();
		}
	}

	protected ClassVisitor getClassVisitor()
	{
		ClassVisitor cv = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
			private String name;

			@Override
			public void visit(int version, int access, String name,
					String signature, String superName, String[] interfaces)
			{
				super.visit(version, access, name, signature, superName,
						interfaces);
				// ASM gives internal names with '/', but defineClass and the classes map use the
				// binary name with '.'.
				this.name = name.replace('/', '.');
			}

			@Override
			public void visitEnd()
			{
				super.visitEnd();
				// The bytes are complete only after super.visitEnd(). Classes are defined only
				// when they will be run.
				if (run)
					classes.put(name, loader.defineClass(name, toByteArray()));
			}
		};

		// The trace visitor prints the bytecode and then forwards every event to the writer.
		return dumpBytecode ? new TraceClassVisitor(cv, new PrintWriter(
				System.out)) : cv;
	}
}
