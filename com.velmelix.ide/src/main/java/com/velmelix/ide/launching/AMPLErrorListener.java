/*
 * Turns console lines that start with a file name followed by ", line n" into hyperlinks that open
 * that file at line n. The console matches getPattern on lines that pass getLineQualifier.
 * matchFound then applies ERROR again to the matched text and resolves the name against the
 * console's working directory at that moment. Only names of existing regular files get a link.
 * ErrorLink opens the file in an editor and selects the named line, clamped into the document.
 */
package com.velmelix.ide.launching;

import com.velmelix.ide.Log;
import com.velmelix.ide.console.AMPLConsole;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.IHyperlink;
import org.eclipse.ui.console.IPatternMatchListener;
import org.eclipse.ui.console.PatternMatchEvent;
import org.eclipse.ui.console.TextConsole;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Links the process's error lines, "file, line n ...", to the line of the file they name; a
 * relative name is taken in the console's working directory.
 */
public class AMPLErrorListener implements IPatternMatchListener {
	private static final Pattern ERROR = Pattern.compile("([^,\\n]+), line (\\d+)");
	private final AMPLConsole console;

	public AMPLErrorListener(final AMPLConsole console) {
		this.console = console;
	}

	@Override
	public String getPattern() {
		// With the MULTILINE flag from getCompilerFlags, ^ anchors each match at a line start, so
		// a file name cannot begin in mid-line.
		return "^" + ERROR.pattern();
	}

	@Override
	public int getCompilerFlags() {
		return Pattern.MULTILINE;
	}

	@Override
	public String getLineQualifier() {
		// A cheap prefilter: only lines containing ", line" followed by a digit reach the full
		// pattern.
		return ", line \\d";
	}

	@Override
	public void connect(final TextConsole console) {
	}

	@Override
	public void disconnect() {
	}

	@Override
	public void matchFound(final PatternMatchEvent event) {
		try {
			// The event gives only an offset and a length, so the matched text is matched again to
			// get the groups.
			final Matcher m = ERROR.matcher(console.getDocument().get(event.getOffset(), event.getLength()));
			if (!m.matches())
				return;
			// Because workingDir() is read at match time, a relative name follows setWorkingDir,
			// while an absolute name replaces it. trim drops spaces that [^,\n]+ keeps.
			final Path file = Paths.get(console.workingDir()).resolve(m.group(1).trim());
			// A name such as "stdin" that is no file in that directory gets no link.
			if (Files.isRegularFile(file))
				console.addHyperlink(new ErrorLink(file, Integer.parseInt(m.group(2))),
						event.getOffset(), event.getLength());
		} catch (final BadLocationException | InvalidPathException | NumberFormatException e) {
			// not a line to link
		}
	}

	private static class ErrorLink implements IHyperlink {
		private final Path file;
		private final int line;

		ErrorLink(final Path file, final int line) {
			this.file = file;
			this.line = line;
		}

		@Override
		public void linkActivated() {
			try {
				final IEditorPart editor = IDE.openEditorOnFileStore(
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(),
						EFS.getLocalFileSystem().getStore(file.toUri()));
				if (editor instanceof ITextEditor) {
					final ITextEditor textEditor = (ITextEditor) editor;
					final IDocument document = textEditor.getDocumentProvider()
							.getDocument(textEditor.getEditorInput());
					final int index = Math.max(0, Math.min(line, document.getNumberOfLines()) - 1);
					// getLineLength counts the line delimiter, so the selection also covers the
					// end of line.
					textEditor.selectAndReveal(document.getLineOffset(index), document.getLineLength(index));
				}
			} catch (final PartInitException | BadLocationException e) {
				Log.log(e);
			}
		}

		@Override
		public void linkEntered() {
		}

		@Override
		public void linkExited() {
		}
	}
}
