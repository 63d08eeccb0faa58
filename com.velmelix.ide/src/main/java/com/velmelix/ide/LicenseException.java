package com.velmelix.ide;

/**
 * Thrown when the executable is missing or its licence check fails. Application matches it by
 * class name and ends the run.
 */
public class LicenseException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so callers of start need not declare it.
	 */
	public LicenseException(final String message) {
		super(message);
	}
}
