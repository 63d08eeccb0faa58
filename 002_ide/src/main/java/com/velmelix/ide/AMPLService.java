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

@SuppressWarnings("restriction")
public class AMPLService {
	private String pluginDir;
	private String amplPath;
	private AMPLProcess amplProcess;
	private IEclipsePreferences prefs;
	public boolean resetRequested = false;

	public static final String WORKING_DIR_KEY = "WorkingDirectory";
	public static final String ENVIRONMENT_PATH_KEY = "EnvironmentPath";

	/*
	 * This function checks if the AMPL output is proper. Returns empty string ""
	 * if the license is busy. Returns null if everything is fine (a valid
	 * license with sufficient maintenance, or a student version). Otherwise
	 * returns an error message.
	 */
	private String checkAMPLOutput(String amplOutput, int releaseDate) {
		String lineSep = System.getProperty("line.separator");
		Pattern LICENSE_BUSY = Pattern.compile(".*License .* for ampl is busy.*",
				java.util.regex.Pattern.DOTALL);
		// The busy check comes first and returns "", which the caller treats as an error (it is
		// not null) and reports with the appended path and output.
		Matcher m1 = LICENSE_BUSY.matcher(amplOutput);
		if (m1.matches()) {
			return "";
		}
		// Only the LICENSE_MAINT_OK pattern contains lineSep; it joins the expired-license notice
		// to the "AMPL Version" line that follows it. Group 2 is the yyyyMMdd number after the
		// phrase, for example 20250101, which is compared with the release date.
		Pattern LICENSE_MAINT_OK = Pattern.compile(
				".*(Temporary license expires|Demo license with maintenance expiring|"
						+ "The license for this AMPL processor has expired."
						+ lineSep + "AMPL Version|"
						+ "Maintenance expires with version) (\\d+).*",
				java.util.regex.Pattern.DOTALL);
		Matcher m2 = LICENSE_MAINT_OK.matcher(amplOutput);
		if (m2.matches()) {
			// Group 2 matches only \d+, so parseInt can throw NumberFormatException if more than
			// about ten digits appear.
			int maintenanceExpiration = Integer.parseInt(m2.group(2));
			if (maintenanceExpiration < releaseDate) {
				String msg = String
						.format("This version of IDE requires maintenance expiration date of %d or later.\n"
								+ "%s\n", releaseDate,
								Messages.Plugin_Assistance);
				return msg;
			}
			return null;
		}
		// This is only reached when none of the maintenance phrases matched; a student version or
		// a node license line counts as success without a date check.
		Pattern LICENSE_NODE_OR_SUCCESS = Pattern.compile(
				".*(AMPL Student Version|License [0-9a-fA-F]+-[0-9] for ).*",
				java.util.regex.Pattern.DOTALL);
		Matcher m3 = LICENSE_NODE_OR_SUCCESS.matcher(amplOutput);
		if (m3.matches()) {
			return null;
		}
		// Unrecognised output is treated as a license error carrying only the assistance message.
		String msg = Messages.Plugin_Assistance + "\n";
		return msg;
	}

	/**
	 * Determines the release date of this plugin as an integer in yyyyMMdd
	 * format.
	 */
	protected int getReleaseDate(Bundle bundle) {
		String qualifier = bundle.getVersion().getQualifier();
		// if launching within eclipse, get current yyyyMMdd date
		if ("qualifier".equals(qualifier)) {
			// In a workspace launch the qualifier is the literal "qualifier". The current date is
			// used instead, padded to the same 12-digit shape, so the maintenance check compares
			// against today.
			SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd0000");
			qualifier = f.format(new Date());
		}
		// qualifier is of the form yyyyMMdd0000
		return (int) (Long.parseLong(qualifier) / 10000);
	}

	/**
	 * Starts a process represented by the process builder that runs AMPL and
	 * returns a string containing (a part of) the AMPL output.
	 * 
	 * @param pb
	 * @throws IOException 
	 */
	protected String run(ProcessBuilder pb) throws IOException {
		Process p = pb.start();
		// Both input and error are closed at once; run is given a builder that merges stderr into
		// stdout, so the output is still captured.
		p.getOutputStream().close();
		p.getErrorStream().close();
		// Lines are appended with the line separator removed, so patterns applied to this text
		// cannot rely on line breaks.
		StringBuffer inputStream = new StringBuffer();
		String lineSep = System.getProperty("line.separator");
		try (Scanner s = new Scanner(p.getInputStream())) {
			s.useDelimiter(lineSep);
			while (s.hasNext()) {
				// Output is collected without separators, so consecutive lines run together; the
				// floating-license pattern depends on that, with "ampl_lic." followed directly by
				// "netlicchk: Invoking" with no newline between them. Once it matches, exactly
				// three more tokens are read and reading stops, without waiting for the process to
				// close its output.
				if(isFloatingLicense(inputStream))
				{
					/*
					 * Here we know that we are running on a floating license so 
					 * just copy the next 3 lines from the scanner's input stream and break.
					 */
					for (int i = 0; i < 3; i++) {
						inputStream.append(s.next());
					}
					break;
				}
				inputStream.append(s.next());
			}
		}
		return inputStream.toString();
	}

	public AMPLService(String pluginDir) {
		this.pluginDir = pluginDir;
	}

	public AMPLService() throws IOException {
		Bundle b = Platform.getBundle("com.velmelix.ide");
		URL url = FileLocator.find(b, new Path(""), null);
		URL fileUrl = FileLocator.toFileURL(url);
		String file = fileUrl.getFile();
		pluginDir = new Path(file).toString();
	}

	/*
	 * Path where the plugin's jars reside
	 */
	final public String pluginDir() {
		return pluginDir;
	}

	/**
	 * Returns the absolute path to an AMPL binary or null if no binary found
	 */
	final public String amplPath() {
		return amplPath;
	}

	/*
	 * Returns the list of possible paths in order which the AMPL can be searched on the system
	 */
	public List<String> searchPaths() {
		List<String> paths = new ArrayList<>();
		// Two levels above pluginDir gives the application directory. On Mac it is raised two more
		// levels, out of the .app bundle, and the first search path is the parent of the result.
		File appDir = new File(pluginDir).getParentFile().getParentFile();
		System.out.println("pluginDir--" + pluginDir + "    appDir--" + appDir);
		if (com.sun.jna.Platform.isMac()) {
			appDir = appDir.getParentFile().getParentFile();
		}
		paths.add(appDir.getParentFile().getPath());
		if (com.sun.jna.Platform.isMac()) {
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
		/* Generate the right environment; append our searchpath to $PATH */
		Map<String, String> env = new HashMap<String, String>(System.getenv());
		String pathName = "PATH";
		String path = env.get(pathName);
		// Only on Windows is the "Path" spelling tried. Elsewhere a missing PATH becomes empty, so
		// the child's path holds just the preference value.
		if (path == null && com.sun.jna.Platform.isWindows()) {
			// Windows uses "Path" instead of "PATH".
			pathName = "Path";
			path = env.get(pathName);
		}
		if (path == null)
			path = "";
		// A value set by the user takes priority; otherwise the default-scope value is used,
		// falling back to "".
		String envPath = prefs.get(ENVIRONMENT_PATH_KEY, null);
		if (envPath == null)
			envPath = DefaultScope.INSTANCE.getNode("com.velmelix.ide").get(
					ENVIRONMENT_PATH_KEY, "");

		String lineSep = System.getProperty("path.separator");

		/* drop leading JRE directories from the path */
		List<String> pathEntries = new ArrayList<String>(Arrays.asList(path
				.split(Pattern.quote(lineSep))));
		if (!pathEntries.isEmpty()) {
			// Only entry 0 is inspected, but removal shifts the list, so a run of leading JRE
			// directories can be dropped, one per suffix in this order. This can empty the list,
			// and a later get(0) would then throw.
			for (String suffix : new String[] {"bin/client", "bin", "lib/i386",
					"lib/amd64" })
				if (pathEntries.get(0).endsWith("jre/" + suffix)) {
					pathEntries.remove(0);
				}
		}
		StringBuilder joinedPath = new StringBuilder();
		for (String p : pathEntries) {
			// Empty entries are skipped. Every kept entry ends with a separator, so envPath can be
			// appended directly.
			if (p.isEmpty())
				continue;
			joinedPath.append(p);
			joinedPath.append(lineSep);
		}
		path = joinedPath.toString();
		env.put(pathName, path + envPath);
		// prompt1 is set to empty, which AMPL uses for its prompt string.
		env.put("prompt1", "");
		return env;
	}

	protected String getSystemPath() {
		return System.getenv("PATH");
	}

	public IEclipsePreferences preferences() {
		return prefs;
	}

	protected AMPLProcess startAMPL(final ErrorHandler errorHandler) {
		Map<String, String> env = getEnvironment();
		/* Opens AMPL as a process and creates an AMPL Console for communication */
		try {
			amplProcess = AMPLProcess.start(this, null, env, prefs);
		} catch (Exception e) {
			errorHandler.handle(Messages.Plugin_FailedToStartAMPL,
					e.toString());
			// On failure amplProcess still holds its earlier value, possibly null or a terminated
			// process, and that value is returned.
			return amplProcess;
		}
		AMPLConsole console = amplProcess.getConsole();

		/* use ampl errors instead of compiler errors */
		if (console instanceof TextConsole) {
			TextConsole tc = (TextConsole) console;
			tc.addPatternMatchListener(new AMPLErrorListener(console));
		}
		// Working-directory changes made in the console are saved to preferences, so they survive
		// restarts.
		console.addWorkingDirListener(new IWorkingDirListener() {
			@Override
			public void workingDirChanged(String dir) {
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
	 * 
	 * @param prefs
	 * @throws IOException
	 */
	@Execute
	public AMPLProcess start(
			@Preference(nodePath = "com.velmelix.ide") IEclipsePreferences prefs,
			ErrorHandler errorHandler) throws IOException {
		// A live process is reused. A terminated one falls through and triggers a new license
		// check and start.
		if (amplProcess != null && !amplProcess.isTerminated())
			return amplProcess;
		// prefs must be set before startAMPL, because getEnvironment reads it.
		this.prefs = prefs;
		/* List of possible paths on system to look for AMPL. */
		List<String> paths = searchPaths();
		// PATH entries come after the IDE-relative paths, so a binary next to the IDE wins.
		String pathname = getSystemPath();
		if (pathname != null) {
			paths.addAll(Arrays.asList(pathname.split(Pattern
					.quote(File.pathSeparator))));
		}
		String exeName = com.sun.jna.Platform.isWindows() ? "ampl.exe" : "ampl";
		String amplOutput = null;

		/*
		 * Search for a binary of ampl executable in possible paths and get the
		 * AMPL output by executing process referenced by ProcessBuilder
		 */
		for (String path : paths) {
			File aFile = new File(path, exeName);
			// The first match is the one used. amplPath is never cleared, so a path found on an
			// earlier call stays set even if this search finds nothing.
			if (aFile.isFile()) {
				amplPath = aFile.getPath();
				// Get the output of "ampl -v" in amplOutput
				ProcessBuilder pb = new ProcessBuilder(amplPath, "-v")
						.redirectErrorStream(true);
				amplOutput = run(pb);
				break;
			}
		}

		/* If there is no binary file found, report the error and throw */
		if (amplPath == null) {
			StringBuilder msg = new StringBuilder(
					"The IDE cannot find the AMPL executable.\n"
							+ appendIfMac()
							+ assistMsgIfMac(Messages.Plugin_Assistance)
							+ "\nSearch paths:"
			);
			for (String sp : paths) {
				msg.append('\n');
				msg.append(sp);
			}
			errorHandler.handle(Messages.Plugin_Error, msg.toString());
			throw new LicenseException("AMPL not found");
		}

		/*
		 * Check if the AMPLOutput - got by executing ampl -v - has
		 * errors/exceptions/License conflicts
		 */
		Bundle b = Platform.getBundle("com.velmelix.ide");
		String errmsg = checkAMPLOutput(amplOutput, getReleaseDate(b));

		/* If an error message was returned, report it and throw */
		if (errmsg != null) {
			errmsg += "AMPL path:\n" + amplPath + "\n" + "AMPL output:\n"
					+ amplOutput.trim();
			errorHandler.handle(Messages.Plugin_LicenseError, errmsg);
			throw new LicenseException("License error");
		}
		return startAMPL(errorHandler);
	}

	public void stop() throws DebugException {
		if (amplProcess == null)
			return;
		amplProcess.stop(this);
		// Clearing the field lets openAMPLConsole start a fresh process.
		amplProcess = null;
	}

	/**
	 * Restart current running AMPL process, creating a new one if no one
	 * existed already
	 */
	public AMPLProcess restartAMPL() {
		try {
			stop();
		} catch (Exception e) {
			ErrorHandler.report(e, Messages.Plugin_FailedToStartAMPL);
		}
		return openAMPLConsole();
	}

	public AMPLProcess openAMPLConsole() {
		if (amplProcess != null)
			return amplProcess;
		// This goes through injection so that start receives the plugin's preference node and an
		// ErrorHandler from the workbench context.
		return (AMPLProcess) ContextInjectionFactory.invoke(this,
				Execute.class, PlatformUI.getWorkbench().getService(
						IEclipseContext.class));
	}

	public void restoreDefaults() {
		prefs.put(WORKING_DIR_KEY, System.getProperty("user.home"));
	}

	public boolean sendAMPLCommand(String command) {
		if (amplProcess != null) {
			return amplProcess.sendAMPLCommand(command);
		}
		return false;
	}

	/*
	 * Returns a message to be appended to the error message in case AMPL is
	 * not found, only on Mac
	 */
	public String appendIfMac() {
		String msg = "Please drag the \"amplide\" application (with black cat's-head icon) into "
				+ "your AMPL folder (\"ampl.macosx64\" or similar); then double-click \"amplide\" "
				+ "to start the AMPL IDE. ";
		return Util.isMac() ? msg : "";
	}

	/*
	 * Returns the Mac assistance message on Mac, otherwise the given message
	 */
	public String assistMsgIfMac(String msg) {
		return Util.isMac() ? Messages.Plugin_Assistance_Mac : msg;
	}

	public String checkFloatingLicense(String inputStream) {
		Pattern FLOATING_LICENSE = Pattern
				.compile(
						".*(netlicchk: Trying to start license manager ampl_lic).* (Using license file).*",
						java.util.regex.Pattern.DOTALL);
		Matcher mm = FLOATING_LICENSE.matcher(inputStream);
		if (mm.matches()) {
			// When the pattern matches, the whole workbench restarts; the return value is always
			// null.
			PlatformUI.getWorkbench().restart();
		}
		return null;
	}

	public boolean isFloatingLicense(StringBuffer inputStream) {
		Pattern FLOATING_LICENSE = Pattern
				.compile(
						".*(netlicchk: Trying to start license manager ampl_lic.)(netlicchk: Invoking).*$",
						java.util.regex.Pattern.DOTALL);
		Matcher mm = FLOATING_LICENSE.matcher(inputStream.toString());
		if (mm.matches()) {
			return true;
		}
		else {
			return false;
		}
	}
}
