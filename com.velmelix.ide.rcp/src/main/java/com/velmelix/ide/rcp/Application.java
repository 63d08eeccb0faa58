/*
 * Launches the workbench: creates the display, starts the main IDE bundle, runs the workbench with
 * this package's advisor and turns its result into an exit code. The display is disposed on every
 * exit path, and stop closes a running workbench from the UI thread.
 */
package com.velmelix.ide.rcp;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

/**
 * This class controls all aspects of the application's execution
 */
public class Application implements IApplication {
	public static final String PLUGIN_ID = "com.velmelix.ide.rcp";
	public static final String FIRST_STARTUP = "FirstTimeStartup";

	public Object start(IApplicationContext context) throws Exception {
		Display display = PlatformUI.createDisplay();
		
		try {
			try {
				Bundle bundle = Platform.getBundle("com.velmelix.ide");
				bundle.start();
			} catch (BundleException e) {
				// A start failure whose cause is the license exception ends the application
				// normally without opening any window; any other failure is rethrown.
				Throwable cause = e.getCause();
				String exceptionName = cause.getClass().getName();
				if (exceptionName.equals("com.velmelix.ide.LicenseException"))
					return IApplication.EXIT_OK;
				else
					throw e;
			}
			
			int returnCode = PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor());
			return returnCode == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART
					: IApplication.EXIT_OK;
		} finally {
			if (display != null)
				display.dispose();
		}
	}

	public void stop() {
		final IWorkbench workbench = PlatformUI.getWorkbench();
		if (workbench == null)
			return;
		final Display display = workbench.getDisplay();
		// syncExec runs the close on the display's UI thread and waits for it, and the disposed
		// check skips a display that is already torn down.
		display.syncExec(new Runnable() {
			public void run() {
				if (!display.isDisposed())
					workbench.close();
			}
		});
	}
}
