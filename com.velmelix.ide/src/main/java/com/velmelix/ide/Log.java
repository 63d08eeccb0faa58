/*
 * Sends an error status carrying the throwable to the log of the bundle that holds Log.
 */
package com.velmelix.ide;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Writes errors to the plug-in's log.
 */
public class Log {
	public static void log(final Throwable e) {
		// A null message becomes the text "null".
		ILog.of(Log.class).log(new Status(IStatus.ERROR, Plugin.ID, String.valueOf(e.getMessage()), e));
	}

	private Log() {
	}
}
