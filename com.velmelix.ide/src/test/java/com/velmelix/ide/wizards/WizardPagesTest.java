/*
 * Builds the New File and New Folder wizard pages on one shell shared by the class. It walks each
 * page through validatePage's messages, then lets performFinish create the file or folder. Fields
 * are found by their position among the page composite's children, so reordering the page's
 * controls changes the indices used here.
 */
package com.velmelix.ide.wizards;

import static org.junit.jupiter.api.Assertions.*;

import com.velmelix.ide.commands.internal.FileExtension;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Needs a display (Xvfb). */
class WizardPagesTest {
	/**
	 * Created once before all tests; its display is disposed once after all of them.
	 */
	static Shell shell;
	@TempDir
	Path dir;

	@BeforeAll
	static void display() {
		shell = new Shell(Display.getDefault());
	}

	@AfterAll
	static void dispose() {
		shell.getDisplay().dispose();
	}

	/** The page's fields in the order the page builds them. */
	static Control[] fields(final IWizardPage page) {
		// createControl must run first, since getControl has nothing before it.
		page.createControl(shell);
		return ((Composite) page.getControl()).getChildren();
	}

	@Test
	void newFilePageMessagesAndTheFileItCreates() throws Exception {
		Files.createFile(dir.resolve("old.mod"));
		final NewFileWizard wizard = new NewFileWizard(dir);
		// addPages must run before getPages holds the page.
		wizard.addPages();
		final NewFilePageOne page = (NewFilePageOne) wizard.getPages()[0];
		final Control[] c = fields(page);
		// Child 4 is the name field and child 6 the type combo.
		final Text name = (Text) c[4];
		final Combo type = (Combo) c[6];
		assertArrayEquals(new String[] { "mod", "dat", "run" }, type.getItems());
		// The combo starts on the model extension, the first of its three items.
		assertEquals(FileExtension.MODEL.extension(), type.getText());
		// An empty name is the first thing reported.
		assertFalse(page.validatePage());
		assertEquals("File name cannot be empty.", page.getErrorMessage());
		name.setText("old");
		assertFalse(page.validatePage());
		assertEquals("File already exists.", page.getErrorMessage());
		// Switching the type to dat frees the name, since only old.mod exists; getExtension
		// includes the leading dot.
		type.setText("dat");
		assertEquals(".dat", page.getExtension());
		assertTrue(page.validatePage());
		assertNull(page.getErrorMessage());
		// performFinish writes old.dat into the folder the wizard was given.
		assertTrue(wizard.performFinish());
		assertTrue(Files.isRegularFile(dir.resolve("old.dat")));
	}

	@Test
	void newFolderPageMessagesAndTheFolderItCreates() throws Exception {
		Files.createDirectory(dir.resolve("old"));
		final NewFolderWizard wizard = new NewFolderWizard(dir);
		wizard.addPages();
		final NewFolderPageOne page = (NewFolderPageOne) wizard.getPages()[0];
		final Control[] c = fields(page);
		final Text name = (Text) c[4];
		assertFalse(page.validatePage());
		assertEquals("Folder name cannot be empty.", page.getErrorMessage());
		name.setText("old");
		assertFalse(page.validatePage());
		assertEquals("Folder already exists.", page.getErrorMessage());
		((Text) c[1]).setText(dir.resolve("none").toString());
		name.setText("new");
		assertFalse(page.validatePage());
		assertEquals("No permission to write in Save Directory", page.getErrorMessage());
		((Text) c[1]).setText(dir.toString());
		assertTrue(page.validatePage());
		assertTrue(wizard.performFinish());
		assertTrue(Files.isDirectory(dir.resolve("new")));
	}
}
