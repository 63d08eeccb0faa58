package com.velmelix.ide.rcp;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.osgi.service.prefs.Preferences;

/**
 * Initializes the first-time-startup preference. Preference values are set in
 * the default scope.
 */
public class FirstTimeStartupInitializer extends AbstractPreferenceInitializer {
	/**
	 * Called by the framework to set the default preference values.
	 */
	public void initializeDefaultPreferences() {
		// Default-scope values are not persisted. A false stored in configuration scope after the
		// first start overrides this true.
		Preferences preferences = DefaultScope.INSTANCE.getNode(Application.PLUGIN_ID);
		preferences.putBoolean(Application.FIRST_STARTUP, true);
	}
}
