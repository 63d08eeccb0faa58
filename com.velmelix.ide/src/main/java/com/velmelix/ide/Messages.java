/*
 * Holds localized message strings that NLS fills from the com.velmelix.ide.messages bundle when
 * the class loads, each field from the key of the same name.
 */
package com.velmelix.ide;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.velmelix.ide.messages";

	public static String Plugin_FailedToStartAMPL;
	public static String Plugin_LicenseError;
	public static String Plugin_LicenseInfo;
	public static String Plugin_Error;
	public static String Plugin_Assistance;
	public static String Plugin_Assistance_Mac;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
