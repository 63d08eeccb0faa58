package com.velmelix.ide.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job I1 on the X display in DISPLAY: the README's command starts the IDE, its licence check
 * refuses the stand-in executable (or finds none) and shows the error dialog, and once the dialog
 * is closed the process ends by itself.
 */
class LaunchTest {
	/**
	 * The parent of the test's working directory is the root that bin/ide and stubs/ are resolved
	 * from.
	 */
	private static final Path ROOT = Paths.get("").toAbsolutePath().getParent();
	/**
	 * The ide.dir system property must be set; without it, class initialisation throws
	 * NullPointerException.
	 */
	private static final File IDE_DIR = new File(System.getProperty("ide.dir"));

	@Test
	void standInIsRefused(@TempDir Path dir) throws Exception {
		// The stubs folder comes first, and pathWithoutExecutable removed every other folder
		// holding an ampl file.
		String log = launch(dir, ROOT.resolve("stubs/ampl") + File.pathSeparator + pathWithoutExecutable(),
				"Plugin_LicenseError");
		assertTrue(log.contains("LicenseException: License error"), log);
	}

	@Test
	void missingExecutableIsReported(@TempDir Path dir) throws Exception {
		String log = launch(dir, pathWithoutExecutable(), "Plugin_Error");
		assertTrue(log.contains("LicenseException: AMPL not found"), log);
	}

	/** PATH less the folders that hold a file named ampl. */
	private static String pathWithoutExecutable() {
		// Drops every PATH folder that holds a file named ampl, whether or not it is executable.
		return Arrays.stream(System.getenv("PATH").split(File.pathSeparator))
				.filter(d -> !new File(d, "ampl").exists()).collect(Collectors.joining(File.pathSeparator));
	}

	/**
	 * Starts the IDE with path as PATH, waits for the dialog whose title is the plug-in's message
	 * titleKey, closes it and returns the log once the process has ended.
	 */
	private static String launch(Path dir, String path, String titleKey) throws Exception {
		assertNotNull(System.getenv("DISPLAY"), "needs an X display, e.g. xvfb-run");
		Properties messages = new Properties();
		// The dialog title is read from the bundle's own messages file, so the search follows its
		// text.
		try (InputStream in = new FileInputStream(
				new File(IDE_DIR, "plugins/com.velmelix.ide/com/velmelix/ide/messages.properties"))) {
			messages.load(in);
		}
		String title = messages.getProperty(titleKey);
		File log = dir.resolve("log").toFile();
		ProcessBuilder pb = new ProcessBuilder(ROOT.resolve("bin/ide").toString(), "-consoleLog")
				.redirectErrorStream(true).redirectOutput(log);
		pb.environment().put("PATH", path);
		pb.environment().put("IDE_RUNTIME", IDE_DIR.getPath());
		pb.environment().put("IDE_WORKSPACE", dir.resolve("workspace").toString());
		Process ide = pb.start();
		try {
			String window = "";
			// Polls every 500 ms for up to 120 s and stops early if the process ends first.
			for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(120); window.isEmpty() && ide.isAlive()
					&& System.nanoTime() < end; Thread.sleep(500))
				window = xdotool("search", "--onlyvisible", "--name", "^" + title + " *$");
			assertFalse(window.isEmpty(), "no dialog \"" + title + "\"\n" + Files.readString(log.toPath()));
			// If several windows match, the first id is used; Return closes the dialog.
			xdotool("key", "--window", window.lines().findFirst().get(), "Return");
			assertTrue(ide.waitFor(30, TimeUnit.SECONDS), "still running after its dialog was closed");
			assertEquals(0, ide.exitValue());
		} finally {
			// Runs even on failure so no process outlives the test; it does nothing once the
			// process has ended.
			ide.destroyForcibly();
		}
		String text = Files.readString(log.toPath());
		// The log is scanned for resolution and class-loading failures even when the dialog
		// appeared as expected.
		for (String failure : new String[] { "Could not resolve module", "ClassNotFoundException",
				"NoClassDefFoundError", "unable to load class", "Unable to create" })
			assertFalse(text.contains(failure), text);
		return text;
	}

	private static String xdotool(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = "xdotool";
		System.arraycopy(args, 0, command, 1, args.length);
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Output is read to the end before waitFor, so the child cannot block on a full pipe. Any
		// non-zero exit gives "".
		String out = new String(p.getInputStream().readAllBytes()).trim();
		p.waitFor();
		return p.exitValue() == 0 ? out : "";
	}
}
