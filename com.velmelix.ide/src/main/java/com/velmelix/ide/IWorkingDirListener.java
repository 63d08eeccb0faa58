package com.velmelix.ide;

/**
 * Told when the console's working directory changes; may be called off the UI thread.
 */
public interface IWorkingDirListener {
	/**
	 * AMPLService stores dir in its preference node.
	 */
	void workingDirChanged(String dir);
}
