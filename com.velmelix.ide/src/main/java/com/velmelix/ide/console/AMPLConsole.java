package com.velmelix.ide.console;

import com.velmelix.ide.IWorkingDirListener;
import com.velmelix.ide.launching.AMPLProcess;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.ui.console.IOConsole;

/**
 * The console of a running process: shows its output, passes typed lines to it and keeps the
 * directory the process works in.
 */
public class AMPLConsole extends IOConsole {
	private final AMPLProcess process;
	private String workingDir;
	private final List<IWorkingDirListener> listeners = new CopyOnWriteArrayList<>();

	public AMPLConsole(final String name, final AMPLProcess process, final String workingDir) {
		// A null image descriptor gives the console no icon.
		super(name, null);
		this.process = process;
		this.workingDir = workingDir;
	}

	public void addWorkingDirListener(final IWorkingDirListener listener) {
		listeners.add(listener);
	}

	public void removeWorkingDirListener(final IWorkingDirListener listener) {
		listeners.remove(listener);
	}

	public String workingDir() {
		return workingDir;
	}

	/**
	 * Moves the process to dir (relative to the current directory) with a cd command and tells the
	 * listeners. Returns false, changing nothing, when dir is no existing directory or the process
	 * does not take the command.
	 */
	public boolean setWorkingDir(final String dir) {
		final Path path;
		try {
			// An absolute dir replaces the current one: from "/home/u", "/tmp" gives "/tmp", while
			// "../x" gives "/home/x".
			path = Paths.get(workingDir).resolve(dir).normalize();
		} catch (final InvalidPathException e) {
			return false;
		}
		// Double quotes inside the path are doubled, so the path a"b is sent as cd "a""b";.
		if (!Files.isDirectory(path)
				|| !process.sendAMPLCommand("cd \"" + path.toString().replace("\"", "\"\"") + "\";"))
			return false;
		// Updated only after the command was written, so a rejected directory leaves workingDir
		// and the listeners untouched.
		workingDir = path.toString();
		for (final IWorkingDirListener listener : listeners)
			listener.workingDirChanged(workingDir);
		return true;
	}
}
