package com.velmelix.ide.runtime;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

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

	public static void main(String[] args) throws IOException {
		File dir = new File(args[0]).getAbsoluteFile();
		File[] plugins = new File(dir, "plugins").listFiles();
		Arrays.sort(plugins);
		StringBuilder bundles = new StringBuilder();
		for (File plugin : plugins) {
			String name = symbolicName(plugin);
			// Plain jars are skipped, and so is the framework, which is the launched jar itself.
			if (name == null || name.equals("org.eclipse.osgi"))
				continue;
			if (bundles.length() > 0)
				bundles.append(",\\\n ");
			bundles.append("reference:").append(plugin.toURI()).append(START.getOrDefault(name, ""));
		}
		File config = new File(dir, "configuration");
		config.mkdirs();
		Files.writeString(new File(config, "config.ini").toPath(), "osgi.bundles=" + bundles
				+ "\nosgi.bundles.defaultStartLevel=4\neclipse.application=" + args[1]
				+ "\nosgi.configuration.cascaded=false\nosgi.clean=true\n");
	}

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
		return name == null ? null : name.split(";")[0].trim();
	}
}
