package com.velmelix.ide.commands.internal;

/**
 * The kinds of file the New File wizard offers.
 */
public enum FileExtension {
	/**
	 * Extensions are kept without the leading dot, e.g. "mod" for MODEL.
	 */
	MODEL("mod"), DATA("dat"), RUN("run");

	private final String extension;

	FileExtension(final String extension) {
		this.extension = extension;
	}

	public String extension() {
		return extension;
	}
}
