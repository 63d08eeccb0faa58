package com.velmelix.ide.runtime;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

/**
 * Writes configuration/config.ini for an Equinox runtime laid out as plugins/ (bundle jars and
 * bundle folders). Arguments: the runtime folder and the application id.
 */
public class ConfigIni {
	/** Bundles started early; every other bundle is activated lazily at the default level 4. */
	private static final Map<String, String> START = Map.of(
			"org.eclipse.equinox.common", "@2:start",
			"org.apache.felix.scr", "@2:start",
			"org.eclipse.equinox.event", "@2:start",
			"org.eclipse.core.runtime", "@start");

	/**
	 * args[0] is the runtime folder and args[1] the application id. A missing plugins folder makes
	 * listFiles return null and the sort throw.
	 */
	public static void main(String[] args) throws IOException {
		File dir = new File(args[0]).getAbsoluteFile();
		File[] plugins = new File(dir, "plugins").listFiles();
		// Sorting keeps the bundle list the same across runs for the same folder contents.
		Arrays.sort(plugins);
		StringBuilder bundles = new StringBuilder();
		String framework = null;
		for (File plugin : plugins) {
			String name = symbolicName(plugin);
			// Plain jars are skipped; the framework is named to the launcher, not installed.
			if (name == null)
				continue;
			// Without an org.eclipse.osgi bundle, framework stays null and the file says
			// osgi.framework=null.
			if (name.equals("org.eclipse.osgi")) {
				framework = plugin.toURI().toString();
				continue;
			}
			// Every entry after the first starts on a continuation line: comma, backslash,
			// newline, space.
			if (bundles.length() > 0)
				bundles.append(",\\\n ");
			bundles.append("reference:").append(plugin.toURI()).append(START.getOrDefault(name, ""));
		}
		// The framework's and the registry's caches of an earlier build are dropped with the old file.
		File config = new File(dir, "configuration");
		if (config.exists())
			try (Stream<Path> files = Files.walk(config.toPath())) {
				// Reverse order deletes children before their folders. Failed deletes are ignored.
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		config.mkdirs();
		// cascaded=false keeps the runtime from reading a parent configuration.
		Files.writeString(new File(config, "config.ini").toPath(), "osgi.framework=" + framework
				+ "\nosgi.bundles=" + bundles + "\nosgi.bundles.defaultStartLevel=4\neclipse.application=" + args[1]
				+ "\nosgi.configuration.cascaded=false\n");
	}

	/**
	 * Returns null for a folder without a manifest, a jar without one, or a manifest without
	 * Bundle-SymbolicName. A file that is not a zip makes JarFile throw, which ends main.
	 */
	private static String symbolicName(File plugin) throws IOException {
		Manifest manifest;
		if (plugin.isDirectory()) {
			File file = new File(plugin, "META-INF/MANIFEST.MF");
			if (!file.isFile())
				return null;
			try (InputStream in = new FileInputStream(file)) {
				manifest = new Manifest(in);
			}
		} else {
			try (JarFile jar = new JarFile(plugin)) {
				manifest = jar.getManifest();
			}
		}
		String name = manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName");
		// Directives after ';' are dropped, e.g. "a.b;singleton:=true" gives "a.b".
		return name == null ? null : name.split(";")[0].trim();
	}
}
