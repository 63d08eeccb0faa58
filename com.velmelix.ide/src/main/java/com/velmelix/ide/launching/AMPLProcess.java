package com.velmelix.ide.launching;

import com.velmelix.ide.AMPLService;
import com.velmelix.ide.Plugin;
import com.velmelix.ide.console.AMPLConsole;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The interactive process of the executable that AMPLService found, joined to its console: the
 * process's output goes to the console and the lines typed there go to the process.
 */
public class AMPLProcess {
	private final Process process;
	private final Writer input;
	private final AMPLConsole console;

	/**
	 * Starts two daemon threads. One copies the process's output into the console, and one sends
	 * the lines typed in the console to the process.
	 */
	private AMPLProcess(final Process process, final String name, final String workingDir) {
		this.process = process;
		// Commands are encoded in the platform default charset, while typed lines are decoded with
		// the console's charset.
		input = new OutputStreamWriter(process.getOutputStream(), Charset.defaultCharset());
		console = new AMPLConsole(name, this, workingDir);
		final Thread output = new Thread(() -> {
			// Runs until the process closes its output. With redirectErrorStream this stream also
			// carries the error output.
			try (InputStream in = process.getInputStream(); OutputStream out = console.newOutputStream()) {
				in.transferTo(out);
			} catch (final IOException e) {
				// the process or the console has gone
			}
		}, name + " output");
		final Thread typed = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(
					new InputStreamReader(console.getInputStream(), console.getCharset()))) {
				String line;
				// Stops when the console input ends or a write to the process fails.
				while ((line = in.readLine()) != null && sendAMPLCommand(line)) {
				}
			} catch (final IOException e) {
				// the console was closed
			}
		}, name + " input");
		// Daemon threads, so they never keep the JVM running.
		output.setDaemon(true);
		typed.setDaemon(true);
		output.start();
		typed.start();
	}

	/**
	 * Starts service.amplPath() with env in the working directory of prefs (or its default) and
	 * shows its console. launch is the debug launch it belongs to; the IDE starts it outside one
	 * (null).
	 */
	public static AMPLProcess start(final AMPLService service, final ILaunch launch,
			final Map<String, String> env, final IEclipsePreferences prefs) throws IOException {
		// The working directory comes from prefs, else from the default scope, else from
		// user.home.
		String workingDir = prefs.get(AMPLService.WORKING_DIR_KEY, null);
		if (workingDir == null)
			workingDir = DefaultScope.INSTANCE.getNode(Plugin.ID).get(AMPLService.WORKING_DIR_KEY,
					System.getProperty("user.home"));
		final ProcessBuilder pb = new ProcessBuilder(service.amplPath())
				.directory(new File(workingDir)).redirectErrorStream(true);
		// Cleared first, so the process sees only env and none of the IDE's own environment.
		pb.environment().clear();
		pb.environment().putAll(env);
		final AMPLProcess amplProcess = new AMPLProcess(pb.start(),
				new File(service.amplPath()).getName(), workingDir);
		final IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
		manager.addConsoles(new IConsole[] { amplProcess.console });
		manager.showConsoleView(amplProcess.console);
		return amplProcess;
	}

	public AMPLConsole getConsole() {
		return console;
	}

	public boolean isTerminated() {
		return !process.isAlive();
	}

	/**
	 * Sends one line to the process. Returns false if it could not be written.
	 */
	public boolean sendAMPLCommand(final String command) {
		// The typed-line thread and other callers such as setWorkingDir both write here. The lock
		// keeps each command and its newline together.
		synchronized (input) {
			try {
				input.write(command);
				input.write('\n');
				input.flush();
				return true;
			} catch (final IOException e) {
				return false;
			}
		}
	}

	/**
	 * Ends the input (the process then quits), kills the process if it has not ended within two
	 * seconds, removes its console and saves the service's preferences (the working directory).
	 */
	public void stop(final AMPLService service) throws DebugException {
		try {
			synchronized (input) {
				// Closed under the same lock, so no write is cut off halfway.
				input.close();
			}
			// Closing the console input ends the typed-line thread's readLine.
			console.getInputStream().close();
		} catch (final IOException e) {
			// already closed
		}
		try {
			// Waits at most two seconds for the process to quit on its own.
			if (!process.waitFor(2, TimeUnit.SECONDS))
				process.destroyForcibly();
		} catch (final InterruptedException e) {
			process.destroyForcibly();
			// The process is killed, and the interrupt status is restored for the caller.
			Thread.currentThread().interrupt();
		}
		final ConsolePlugin consolePlugin = ConsolePlugin.getDefault();
		// The console plug-in may already be gone (null). Then only removing the console is
		// skipped.
		if (consolePlugin != null)
			consolePlugin.getConsoleManager().removeConsoles(new IConsole[] { console });
		try {
			service.preferences().flush();
		} catch (final BackingStoreException e) {
			throw new DebugException(new Status(IStatus.ERROR, Plugin.ID,
					DebugException.REQUEST_FAILED, e.getMessage(), e));
		}
	}
}
