package com.velmelix.ide;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.osgi.service.prefs.Preferences;

/**
 * Default values of the plug-in's preferences: no extra search directories, and the user's home
 * as working directory (as AMPLService.restoreDefaults sets it).
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {
	@Override
	public void initializeDefaultPreferences() {
		// Default-scope values are only fallbacks: a value stored for the user overrides them.
		final Preferences preferences = DefaultScope.INSTANCE.getNode(Plugin.ID);
		// An empty environment path means no extra search directories.
		preferences.put(AMPLService.ENVIRONMENT_PATH_KEY, "");
		preferences.put(AMPLService.WORKING_DIR_KEY, System.getProperty("user.home"));
	}
}
