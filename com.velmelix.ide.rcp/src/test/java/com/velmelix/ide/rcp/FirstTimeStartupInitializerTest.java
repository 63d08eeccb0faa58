/*
 * Checks that FirstTimeStartupInitializer sets Application.FIRST_STARTUP to true in the plug-in's
 * default scope, where it reads false before the initializer runs.
 */
package com.velmelix.ide.rcp;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.core.runtime.preferences.DefaultScope;
import org.junit.jupiter.api.Test;

class FirstTimeStartupInitializerTest {
	@Test
	void theFirstStartIsTheDefault() {
		assertFalse(DefaultScope.INSTANCE.getNode(Application.PLUGIN_ID).getBoolean(Application.FIRST_STARTUP, false));
		new FirstTimeStartupInitializer().initializeDefaultPreferences();
		assertTrue(DefaultScope.INSTANCE.getNode(Application.PLUGIN_ID).getBoolean(Application.FIRST_STARTUP, false));
	}
}
