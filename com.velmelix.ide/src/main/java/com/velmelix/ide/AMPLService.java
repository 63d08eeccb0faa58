package com.velmelix.ide;

import com.velmelix.ide.console.AMPLConsole;
import com.velmelix.ide.launching.AMPLErrorListener;
import com.velmelix.ide.launching.AMPLProcess;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.debug.core.DebugException;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.jface.util.Util;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.TextConsole;
import org.osgi.framework.Bundle;

public class AMPLService {

	private String pluginDir;
	private String amplPath;
	private AMPLProcess amplProcess;
	private IEclipsePreferences prefs;
	public boolean resetRequested=false;
	public static final String WORKING_DIR_KEY = "WorkingDirectory";
	public static final String ENVIRONMENT_PATH_KEY = "EnvironmentPath";

	/**
	 * Checks the output of "ampl -v" for license problems. Returns an error
	 * message, an empty string if the license is busy, or null if the license
	 * is valid.
	 */
	private String checkAMPLOutput(final String output, final int releaseDate) {
		final String lineSeparator = System.getProperty("line.separator");
		// Busy is checked first so an empty string, not an error text, is returned while the
		// license is held elsewhere.
		Pattern pattern = Pattern.compile(".*License .* for ampl is busy.*",
				Pattern.DOTALL);
		Matcher matcher = pattern.matcher(output);
		if (matcher.matches()) {
			return "";
		}
		// The expired-license phrase is only recognized when the line separator and "AMPL Version"
		// follow it, so the captured number is always group 2.
		pattern = Pattern
				.compile(".*"
						+ "(Temporary license expires|Demo license with maintenance expiring|The license for this AMPL processor has expired."
						+ lineSeparator + "AMPL Version|"
						+ "Maintenance expires with version) (\\d+)" + ".*",
						Pattern.DOTALL);
		matcher = pattern.matcher(output);
		if (matcher.matches()) {
			// Both sides are yyyyMMdd integers, so numeric order is date order: 20230101 <
			// 20230615 means the maintenance date is too old.
			if (Integer.parseInt(matcher.group(2)) < releaseDate) {
				return String
						.format("This version of IDE requires maintenance expiration date of %d or later.\n%s\n",
								releaseDate, Messages.Plugin_Assistance);
			}
			return null;
		}
		// Reached only when no expiry date was found; a student version or a licence id line still
		// counts as valid.
		pattern = Pattern.compile(
				".*(AMPL Student Version|License [0-9a-fA-F]+-[0-9] for ).*",
				Pattern.DOTALL);
		matcher = pattern.matcher(output);
		if (matcher.matches()) {
			return null;
		}
		return Messages.Plugin_Assistance + "\n";
	}

	/**
	 * Returns the release date in the format yyyyMMdd.
	 */
	protected int getReleaseDate(final Bundle bundle) {
		String qualifier = bundle.getVersion().getQualifier();
		if ("qualifier".equals(qualifier)) {
			// Unexpanded qualifier. Use the current date.
			qualifier = new SimpleDateFormat("yyyyMMdd0000").format(new Date());
		}
		// The qualifier is yyyyMMddHHmm; dividing by 10000 drops the time, e.g. 202306151230
		// becomes 20230615. A non-numeric qualifier throws NumberFormatException.
		return (int) (Long.parseLong(qualifier) / 10000);
	}

	/**
	 * Runs the specified {@code ProcessBuilder} and returns its standard
	 * output. Once floating license output is detected, three more lines are
	 * read and the rest is ignored.
	 */
	protected String run(final ProcessBuilder pb) throws IOException {
		final Process p = pb.start();
		// Nothing is sent to the process and stderr is not read, so both are closed at once;
		// stderr is normally merged into stdout by the caller.
		p.getOutputStream().close();
		p.getErrorStream().close();
		final StringBuffer inputStream = new StringBuffer();
		final String lineSeparator = System.getProperty("line.separator");
		try (Scanner scanner = new Scanner(p.getInputStream())) {
			// Lines are joined without separators, so later patterns see one line running into the
			// next.
			scanner.useDelimiter(lineSeparator);
			while (scanner.hasNext()) {
				// Checked before each read; once the floating-license start text is seen, exactly
				// three more lines are taken and the rest of the output is ignored. If fewer than
				// three remain, next() throws NoSuchElementException.
				if (isFloatingLicense(inputStream)) {
					final int numberfloatingLicenseLines = 3;
					for (int i = 0; i < numberfloatingLicenseLines; i++) {
						inputStream.append(scanner.next());
					}
					break;
				}
				inputStream.append(scanner.next());
			}
			return inputStream.toString();
		}
	}

	public AMPLService(String pluginDir) {
		this.pluginDir = pluginDir;
	}

	public AMPLService() throws IOException {
		Bundle bundle = Platform.getBundle("com.velmelix.ide");
		URL locationURL = FileLocator.find(bundle, new Path(""), null);
		String dir = FileLocator.toFileURL(locationURL).getFile();
		pluginDir = new Path(dir).toString();
	}

	public final String pluginDir() {
		return pluginDir;
	}

	/**
	 * Returns the AMPL executable path, or null if none was found.
	 */
	public final String amplPath() {
		return amplPath;
	}

	/**
	 * Returns the directories searched for the AMPL executable.
	 */
	public List<String> searchPaths() {
		final List<String> paths = new ArrayList<>();
		// Goes up two levels from the plugin directory to reach the application directory, then
		// its parent is searched; a path too short for this gives null and a NullPointerException.
		File appDir = new File(pluginDir).getParentFile().getParentFile();

		System.out.println("pluginDir--" + pluginDir + "    appDir--" + appDir);

		if (com.sun.jna.Platform.isMac())
			// On macOS, step out of the application bundle.
			appDir = appDir.getParentFile().getParentFile();
		paths.add(appDir.getParentFile().getPath());
		if (com.sun.jna.Platform.isMac()) {
			// Also search the AMPL folders inside the application bundle.
			paths.add(new File(appDir, "Contents/Resources/ampl_macosx64")
					.getPath());
			paths.add(new File(appDir, "Contents/Resources/ampl.macosx64")
					.getPath());
		}
		return paths;
	}

	public AMPLProcess amplProcess() {
		return amplProcess;
	}

	public AMPLConsole console() {
		return amplProcess.getConsole();
	}

	private Map<String, String> getEnvironment() {
		// A copy, so changes here never affect this JVM's own environment.
		final Map<String, String> env = new HashMap<>(System.getenv());
		String pathEnv = "PATH";
		String path = env.get(pathEnv);
		// Windows variable names are case-insensitive, but the copied map is not, so the other
		// spelling must be tried and then written back under the same key.
		if (path == null && com.sun.jna.Platform.isWindows()) {
			// Try "Path" on Windows.
			pathEnv = "Path";
			path = env.get("Path");
		}
		if (path == null)
			path = "";
		// The instance preference wins; the default scope is used only when no instance value
		// exists. prefs must be set first, which start does.
		String searchDirs = prefs.get(ENVIRONMENT_PATH_KEY, null);
		if (searchDirs == null) {
			searchDirs = DefaultScope.INSTANCE.getNode("com.velmelix.ide").get(
					ENVIRONMENT_PATH_KEY, "");
		}
		final String separator = System.getProperty("path.separator");
		final List<String> paths = new ArrayList<>(Arrays.asList(path.split(Pattern.quote(separator))));
		// Drop leading JRE directories from the path.
		if (!paths.isEmpty()) {
			for (final String suffix : new String[] {
					"bin/client", "bin", "lib/i386", "lib/amd64" }) {
				if (paths.get(0).endsWith("jre/" + suffix))
					paths.remove(0);
			}
		}
		final StringBuilder sb = new StringBuilder();
		for (final String p : paths) {
			if (p.isEmpty())
				continue;
			sb.append(p);
			sb.append(separator);
		}
		path = sb.toString();
		// Every kept entry ends with a separator, so the configured directories are appended last
		// without a double separator.
		env.put(pathEnv, path + searchDirs);
		// Clears AMPL's interactive prompt for the console.
		env.put("prompt1", "");
		return env;
	}

	/**
	 * Returns the system PATH environment variable. Can be overridden for
	 * testing.
	 */
	protected String getSystemPath() {
		return System.getenv("PATH");
	}

	public IEclipsePreferences preferences() {
		return prefs;
	}

	protected AMPLProcess startAMPL(final ErrorHandler errorHandler) {
		final Map<String, String> env = getEnvironment();
		try {
			amplProcess = AMPLProcess.start(this, null, env, prefs);
		} catch (final Exception e) {
			errorHandler.handle(Messages.Plugin_FailedToStartAMPL,
					e.toString());
			// On failure amplProcess keeps its previous value, which may be null.
			return amplProcess;
		}
		final AMPLConsole console = amplProcess.getConsole();
		if (console instanceof TextConsole) {
			console.addPatternMatchListener(new AMPLErrorListener(console));
		}
		console.addWorkingDirListener(new IWorkingDirListener() {
			@Override
			public void workingDirChanged(final String dir) {
				prefs.put(WORKING_DIR_KEY, dir);
			}
		});
		return amplProcess;
	}

	/**
	 * Returns an already running AMPL process if there is one. Otherwise this
	 * method runs "ampl -v" first to check the license and, if this check is
	 * ok, starts an AMPL process. Therefore, this method can take quite some
	 * time to complete. It throws an exception if AMPL is not found on the
	 * system or there is any licensing related problem.
	 */
	@Execute
	public AMPLProcess start(
			@Preference(nodePath = "com.velmelix.ide") final IEclipsePreferences prefs,
			final ErrorHandler errorHandler) throws IOException {
		// An already running process is reused; a terminated one is replaced.
		if (amplProcess != null && !amplProcess.isTerminated()) {
			return amplProcess;
		}
		this.prefs = prefs;
		final List<String> paths = searchPaths();
		final String pathEnv = getSystemPath();
		if (pathEnv != null)
			paths.addAll(Arrays.asList(pathEnv.split(Pattern
					.quote(File.pathSeparator))));
		final String executableName = com.sun.jna.Platform.isWindows() ? "ampl.exe"
				: "ampl";

		String output = null;
		// Cleared so that a path found by an earlier start is not taken as found now.
		amplPath = null;
		// The first directory containing the executable wins; search paths come before the system
		// PATH entries.
		for (final String path : paths) {
			final File file = new File(path, executableName);
			if (file.isFile()) {
				amplPath = file.getPath();
				final ProcessBuilder pb = new ProcessBuilder(amplPath, "-v")
						.redirectErrorStream(true);
				output = run(pb);
				break;
			}
		}
		if (amplPath == null) {
			StringBuilder sb = new StringBuilder(
					"The IDE cannot find the AMPL executable.\n"
							+ appendIfMac() + assistMsgIfMac(Messages.Plugin_Assistance)
							+ "\nSearch paths:");
			for (final String dir : paths) {
				sb.append('\n');
				sb.append(dir);
			}
			errorHandler.handle(Messages.Plugin_Error,
					sb.toString());
			throw new LicenseException("AMPL not found");
		}
		final Bundle bundle = Platform.getBundle("com.velmelix.ide");
		final String licenseError = checkAMPLOutput(output, getReleaseDate(bundle));
		if (licenseError != null) {
			errorHandler.handle(Messages.Plugin_LicenseError, licenseError
					+ "AMPL path:\n" + amplPath + "\nAMPL output:\n" + output.trim());
			throw new LicenseException("License error");
		}
		return startAMPL(errorHandler);
	}

	public void stop() throws DebugException {
		if (amplProcess == null) {
			return;
		}
		amplProcess.stop(this);
		// Cleared so openAMPLConsole starts a fresh process rather than returning the stopped one.
		amplProcess = null;
	}

	/**
	 * Restarts the running AMPL process, creating a new one if none existed.
	 */
	public AMPLProcess restartAMPL() {
		try {
			stop();
		} catch (final Exception e) {
			ErrorHandler.report(e, Messages.Plugin_FailedToStartAMPL);
		}
		return openAMPLConsole();
	}

	public AMPLProcess openAMPLConsole() {
		// A process that has ended is left to start, which replaces it.
		if (amplProcess != null && !amplProcess.isTerminated()) {
			return amplProcess;
		}
		// Calls start through dependency injection so the preference node and ErrorHandler are
		// supplied from the workbench context.
		return (AMPLProcess) ContextInjectionFactory.invoke(this,
				Execute.class, PlatformUI.getWorkbench().getService(
						IEclipseContext.class));
	}

	public void restoreDefaults() {
		prefs.put(WORKING_DIR_KEY, System.getProperty("user.home"));
	}

	public boolean sendAMPLCommand(final String command) {
		if (amplProcess != null) {
			return amplProcess.sendAMPLCommand(command);
		}
		return false;
	}
	
	/**
	 * Returns installation instructions on macOS, otherwise an empty string.
	 */
	public String appendIfMac() {
		final String msg="Please drag the " +  "\"amplide\" application (with black cat's-head icon)" +
				" into your AMPL folder (\"ampl.macosx64\" or similar);" +
				" then double-click \"amplide\" to start the AMPL IDE. ";
		return Util.isMac() ? msg:"";
	}
	
	public String assistMsgIfMac(final String message) {
		return Util.isMac() ? Messages.Plugin_Assistance_Mac:message;
	}
	
	/**
	 * Restarts the workbench if the output shows the floating license manager
	 * being started.
	 */
	public String checkFloatingLicense(String output) {
		Pattern pattern = Pattern
				.compile(
						".*(netlicchk: Trying to start license manager ampl_lic).* (Using license file).*",
						Pattern.DOTALL);
		Matcher matcher = pattern.matcher(output);
		if (matcher.matches()) {
			PlatformUI.getWorkbench().restart();
		}
		// Always returns null; the only effect is the possible workbench restart.
		return null;

	}

	public boolean isFloatingLicense(StringBuffer output) {
		Pattern pattern = Pattern
				.compile(
						".*(netlicchk: Trying to start license manager ampl_lic.)(netlicchk: Invoking).*$",
						Pattern.DOTALL);
		final Matcher matcher = pattern.matcher(output.toString());
		if (matcher.matches()) {
			return true;
		}
		return false;

	}
}
