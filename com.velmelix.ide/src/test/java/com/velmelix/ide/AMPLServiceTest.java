/*
 * Tests AMPLService's process handling against the executable at STUB or a small shell script, in
 * a headless workbench started once for the class. The licence check is skipped by putting
 * amplPath and prefs on the service directly. The tests cover the directory the process starts and
 * moves in, error links in the console, killing a process that ignores the end of its input, the
 * errors start reports when the executable vanishes, and restoring the working-directory default.
 * Console text arrives asynchronously, so answers are read from files the process writes, and
 * tests wait for them by polling.
 */
package com.velmelix.ide;

import static org.junit.jupiter.api.Assertions.*;

import com.velmelix.ide.console.AMPLConsole;
import com.velmelix.ide.launching.AMPLProcess;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.internal.preferences.EclipsePreferences;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.ui.console.IHyperlink;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Behind the licence check: the stand-in process started as startAMPL does after a passed check
 * (the check itself sets amplPath and prefs). The console's document is filled by a workbench job,
 * so the process's answers are read from files it writes.
 */
class AMPLServiceTest {
	/**
	 * Resolved from the test's current directory, so the tests expect ../stubs next to it.
	 */
	static final String STUB = Paths.get("../stubs/ampl/ampl").toAbsolutePath().normalize().toString();
	@TempDir
	Path dir;

	@BeforeAll
	static void start() {
		Headless.start();
	}

	static class FailingErrorHandler extends ErrorHandler {
		@Override
		public void handle(final String title, final String message) {
			// Any error reported during start fails the test with its title and message.
			fail(title + ": " + message);
		}
	}

	AMPLService startBehindTheCheck(final IEclipsePreferences prefs) throws Exception {
		final AMPLService service = new AMPLService(dir.toString());
		// Setting amplPath and prefs directly lets startAMPL run without the licence check.
		Headless.set(service, "amplPath", STUB);
		Headless.set(service, "prefs", prefs);
		service.startAMPL(new FailingErrorHandler());
		return service;
	}

	/** The folder the process is in, as its shell command (sent, or typed in the console) reports it. */
	static String pwd(final AMPLService service, final Path out, final boolean typed) throws Exception {
		// Deleting out first means the wait below cannot see an earlier answer.
		Files.deleteIfExists(out);
		final String command = "shell \"pwd > '" + out + "'\";";
		// The typed case appends the line to the console's input stream, as a user would, so it
		// goes through the process's input thread; the other case calls sendAMPLCommand.
		if (typed)
			service.console().getInputStream().appendData(command + "\n");
		else
			assertTrue(service.sendAMPLCommand(command));
		// Waits for a non-empty file, since the file may exist before pwd has written to it.
		Headless.waitFor(() -> Files.exists(out) && out.toFile().length() > 0, "the shell command");
		return Files.readString(out).trim();
	}

	@Test
	void processRunsInTheWorkingDirectoryAndFollowsSetWorkingDir() throws Exception {
		final IEclipsePreferences prefs = new EclipsePreferences();
		prefs.put(AMPLService.WORKING_DIR_KEY, dir.toString());
		prefs.put(AMPLService.ENVIRONMENT_PATH_KEY, "");
		final AMPLService service = startBehindTheCheck(prefs);
		final AMPLProcess process = service.amplProcess();
		final AMPLConsole console = service.console();
		assertTrue(Headless.consoles.contains(console));
		final Path out = Files.createTempFile("pwd", ".txt");
		// toRealPath, because pwd reports the resolved directory, which can differ from dir when
		// the temp folder sits behind a symbolic link.
		assertEquals(dir.toRealPath().toString(), pwd(service, out, false));

		final List<String> seen = new ArrayList<>();
		console.addWorkingDirListener(seen::add);
		Files.createDirectory(dir.resolve("sub"));
		// "sub" is resolved against dir, the current working directory.
		assertTrue(console.setWorkingDir("sub"));
		final String sub = dir.resolve("sub").toString();
		assertEquals(List.of(sub), seen);
		// The assertion expects the new directory in prefs too, which AMPLConsole itself does not
		// write, so it must come through a listener.
		assertEquals(sub, prefs.get(AMPLService.WORKING_DIR_KEY, null));
		assertEquals(dir.resolve("sub").toRealPath().toString(), pwd(service, out, true));
		// dir/sub/.. normalizes to dir, and seen grows to two entries.
		assertTrue(console.setWorkingDir(".."));
		assertEquals(dir.toString(), console.workingDir());
		// "none" is not a directory and "a\0b" is not a valid path, so both return false and leave
		// workingDir and seen unchanged.
		assertFalse(console.setWorkingDir("none"));
		assertFalse(console.setWorkingDir("a\0b"));
		assertEquals(dir.toString(), console.workingDir());
		assertEquals(2, seen.size());

		// After stop the process has ended, the service drops it and its console, and writing to
		// the closed input returns false.
		service.stop();
		assertTrue(process.isTerminated());
		assertNull(service.amplProcess());
		assertFalse(Headless.consoles.contains(console));
		assertFalse(process.sendAMPLCommand("print 1;"));
		Files.delete(out);
	}

	/** The link goes to the named file in the console's current working directory, at the line. */
	@Test
	void errorLinesNamingAFileGetALink() throws Exception {
		Files.createDirectory(dir.resolve("sub"));
		Files.writeString(dir.resolve("sub/m.mod"), "var x;\n");
		final IEclipsePreferences prefs = new EclipsePreferences();
		prefs.put(AMPLService.WORKING_DIR_KEY, dir.toString());
		prefs.put(AMPLService.ENVIRONMENT_PATH_KEY, "");
		final AMPLService service = startBehindTheCheck(prefs);
		final AMPLConsole console = service.console();
		assertTrue(console.setWorkingDir("sub"));
		// Only the second line gets a link, because m.mod exists in sub; "stdin" on the third line
		// matches the pattern but names no file.
		final String text = "ok\nm.mod, line 12 (offset 4):\nstdin, line 2: x: statement not handled\nend\n";
		// Setting the document directly feeds the pattern matcher without involving the process.
		console.getDocument().set(text);
		Headless.waitFor(() -> console.getHyperlinks().length > 0, "the error link");
		// The pause lets any further matches arrive, so the count below would catch a second link.
		Thread.sleep(200);
		assertEquals(1, console.getHyperlinks().length);
		final IHyperlink link = console.getHyperlinks()[0];
		// The link starts at the line start, where the file name begins.
		assertEquals(text.indexOf("m.mod"), console.getRegion(link).getOffset());
		assertEquals(dir.resolve("sub/m.mod"), get(link, "file"));
		assertEquals(12, get(link, "line"));
		service.stop();
	}

	/**
	 * Reads a field by name from the object's own class, not its superclasses, bypassing access
	 * checks.
	 */
	static Object get(final Object target, final String field) throws Exception {
		final Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return f.get(target);
	}

	/** A process that does not quit when its input ends is killed. */
	@Test
	void stopKillsAProcessThatKeepsRunning() throws Exception {
		// The script replaces itself with a long sleep that never reads its input, so closing the
		// input does not end it and stop must kill it after its two-second wait.
		final Path exe = Files.writeString(dir.resolve("ampl"), "#!/bin/sh\nexec sleep 600\n");
		exe.toFile().setExecutable(true);
		final IEclipsePreferences prefs = new EclipsePreferences();
		prefs.put(AMPLService.WORKING_DIR_KEY, dir.toString());
		final AMPLService service = new AMPLService(dir.toString());
		Headless.set(service, "amplPath", exe.toString());
		Headless.set(service, "prefs", prefs);
		final AMPLProcess process = service.startAMPL(new FailingErrorHandler());
		service.stop();
		// Polls, since destroyForcibly need not have finished when stop returns.
		Headless.waitFor(process::isTerminated, "the killed process");
	}

	@Test
	void startReportsAnExecutableThatIsNoLongerFound() throws Exception {
		final Path bin = Files.createDirectories(dir.resolve("bin"));
		final List<String> systemPath = new ArrayList<>(List.of(bin.toString()));
		Files.copy(Paths.get(STUB), bin.resolve("ampl")).toFile().setExecutable(true);
		// getSystemPath reads a mutable list, so the executable can vanish between the two starts.
		// getReleaseDate returns a fixed number, so the check does not depend on the bundle.
		final AMPLService service = new AMPLService(dir.resolve("a/b/c").toString()) {
			@Override
			protected String getSystemPath() {
				return String.join(java.io.File.pathSeparator, systemPath);
			}

			@Override
			protected int getReleaseDate(final org.osgi.framework.Bundle bundle) {
				return 20260101;
			}
		};
		final List<String> titles = new ArrayList<>();
		final ErrorHandler errors = new ErrorHandler() {
			@Override
			public void handle(final String title, final String message) {
				titles.add(title);
			}
		};
		// With ampl on the search path, start fails with "License error" after reporting
		// Plugin_LicenseError to the handler.
		assertEquals("License error", assertThrows(LicenseException.class,
				() -> service.start(new EclipsePreferences(), errors)).getMessage());
		// Emptying the list takes the executable off the search path, so the second start reports
		// "AMPL not found".
		systemPath.clear();
		assertEquals("AMPL not found", assertThrows(LicenseException.class,
				() -> service.start(new EclipsePreferences(), errors)).getMessage());
		assertEquals(List.of(Messages.Plugin_LicenseError, Messages.Plugin_Error), titles);
	}

	@Test
	void defaultsGiveTheWorkingDirectoryAndRestoreResetsIt() throws Exception {
		// Initializing the defaults first lets the empty prefs fall back to the default scope's
		// user home, which AMPLProcess.start reads when prefs lacks the key.
		new PreferenceInitializer().initializeDefaultPreferences();
		final IEclipsePreferences prefs = new EclipsePreferences();
		final AMPLService service = startBehindTheCheck(prefs);
		assertEquals(System.getProperty("user.home"), service.console().workingDir());
		prefs.put(AMPLService.WORKING_DIR_KEY, dir.toString());
		// restoreDefaults puts the user's home back under the key in the service's prefs,
		// replacing dir.
		service.restoreDefaults();
		assertEquals(System.getProperty("user.home"), prefs.get(AMPLService.WORKING_DIR_KEY, null));
		service.stop();
	}
}
