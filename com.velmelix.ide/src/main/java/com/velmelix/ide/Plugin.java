/*
 * Bundle activator that on start registers an ErrorHandler and an AMPLService as OSGi services. On
 * stop it stops the AMPL process and, if a reset was requested on the service, deletes the
 * workspace instance directory.
 */
package com.velmelix.ide;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Plugin extends AbstractUIPlugin {
	private AMPLService amplService;
	public static final String ID = "com.velmelix.ide";

	protected AMPLService amplService() {
		return amplService;
	}

	/**
	 * Deletes children first because a directory must be empty before it can be removed; the first
	 * failed delete throws, which can leave part of the tree in place.
	 */
	private static void delete(final File f) throws IOException {
		for (final File c : f.listFiles()) {
			if (c.isDirectory()) {
				delete(c);
			} else if (!c.delete()) {
				throw new IOException();
			}
		}
		if (!f.delete()) {
			throw new IOException();
		}
	}

	@Override
	public void start(final BundleContext context) throws Exception {
		super.start(context);
		context.registerService(ErrorHandler.class, new ErrorHandler(), null);
		amplService = new AMPLService();
		context.registerService(AMPLService.class, amplService, null);
	}

	@Override
	public void stop(final BundleContext context) throws Exception {
		// The finally block lets the bundle stop and the reset go ahead even when stopping AMPL
		// throws.
		try {
			amplService().stop();
		} finally {
			super.stop(context);

			if (amplService.resetRequested) {

				// The flag is cleared before deleting, so a later stop does not delete again.
				amplService.resetRequested = false;

				final Location instanceLocation = Platform
						.getInstanceLocation();
				if (instanceLocation != null) {
					String path = instanceLocation.getURL().getFile();
					path.substring(0, path.length() - 1);
					try {
						final File f = new File(path);
						delete(f);
					} catch (IOException e) {
						System.out
								.println("Problem occurs when deleting the directory : "
										+ path);
					}
				}
			}
		}
	}
}
