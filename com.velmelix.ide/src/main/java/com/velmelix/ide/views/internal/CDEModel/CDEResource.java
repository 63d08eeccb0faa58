package com.velmelix.ide.views.internal.CDEModel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * A file or folder of the current-directory view, by its absolute, normalized path.
 */
public class CDEResource {
	private final Path file;

	/**
	 * @throws java.nio.file.InvalidPathException if path is no valid path
	 */
	public CDEResource(final String path) {
		// Relative paths resolve against the process working directory. "." and ".." are removed,
		// so "a/./b/../c" under /home becomes /home/a/c. equals and hashCode rely on this form.
		file = Paths.get(path).toAbsolutePath().normalize();
	}

	public String getPath() {
		return file.toString();
	}

	public Path getFile() {
		return file;
	}

	public boolean isDirectory() {
		// Asks the disk on each call; a missing path gives false.
		return Files.isDirectory(file);
	}

	/**
	 * The containing folder, or null for a file system root.
	 */
	public Path getParentDir() {
		return file.getParent();
	}

	public boolean hasParentDir() {
		return file.getParent() != null;
	}

	/**
	 * The containing folder's path; only when hasParentDir().
	 */
	public String rootParentDir() {
		return file.getParent().toString();
	}

	@Override
	public boolean equals(final Object obj) {
		// Equality compares path text and does not resolve links, so two links to one folder are
		// different resources.
		return obj instanceof CDEResource && file.equals(((CDEResource) obj).file);
	}

	@Override
	public int hashCode() {
		return file.hashCode();
	}

	@Override
	public String toString() {
		return getPath();
	}
}
