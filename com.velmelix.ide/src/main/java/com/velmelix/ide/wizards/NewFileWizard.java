/*
 * Shows one NewFilePageOne for the given directory and, on Finish, creates an empty file named by
 * the page.
 */
package com.velmelix.ide.wizards;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import org.eclipse.jface.wizard.Wizard;

/**
 * Creates the empty file that its page describes.
 */
public class NewFileWizard extends Wizard {
	private final NewFilePageOne page;

	public NewFileWizard(final Path saveDir) {
		setWindowTitle("New File");
		page = new NewFilePageOne(saveDir);
	}

	@Override
	public void addPages() {
		addPage(page);
	}

	@Override
	public boolean performFinish() {
		try {
			// No dot is added here, so any separator between name and extension must come from the
			// page. createFile fails if the file exists, and the error shows on the page while the
			// wizard stays open.
			Files.createFile(page.getSaveDir().resolve(page.getFilename() + page.getExtension()));
			return true;
		} catch (final IOException | InvalidPathException e) {
			page.setErrorMessage(e.toString());
			return false;
		}
	}
}
