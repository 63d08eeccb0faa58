/*
 * Shows one NewFolderPageOne for the given directory and, on Finish, creates the folder named by
 * the page.
 */
package com.velmelix.ide.wizards;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import org.eclipse.jface.wizard.Wizard;

/**
 * Creates the folder that its page describes.
 */
public class NewFolderWizard extends Wizard {
	private final NewFolderPageOne page;

	public NewFolderWizard(final Path saveDir) {
		setWindowTitle("New Folder");
		page = new NewFolderPageOne(saveDir);
	}

	@Override
	public void addPages() {
		addPage(page);
	}

	@Override
	public boolean performFinish() {
		try {
			// createDirectory fails if the name exists or its parent is missing. A name with
			// separators resolves to a nested path, which works only when every folder above it
			// exists.
			Files.createDirectory(page.getSaveDir().resolve(page.getFoldername()));
			return true;
		} catch (final IOException | InvalidPathException e) {
			page.setErrorMessage(e.toString());
			return false;
		}
	}
}
