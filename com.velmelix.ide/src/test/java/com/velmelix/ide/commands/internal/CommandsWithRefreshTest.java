/*
 * Drives the New File command's wizard twice and counts how many registered refresh listeners
 * fire. openWizard blocks in the dialog's event loop, so each dialog is worked from a task queued
 * with asyncExec beforehand. That task runs only once the loop dispatches events, and it either
 * types a name and presses Finish or closes the dialog, which lets openWizard return.
 */
package com.velmelix.ide.commands.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.velmelix.ide.wizards.NewFileWizard;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISources;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The New File command runs its wizard: a finished wizard creates the file and refreshes the views. */
class CommandsWithRefreshTest {
	@TempDir
	Path dir;

	@Test
	void aFinishedWizardRefreshesEveryRegisteredViewACancelledOneNone() {
		final AtomicInteger refreshed = new AtomicInteger();
		// Registering the same counter twice means a refresh that reaches every listener adds 2.
		CommandsWithRefresh.addRefreshViewListener(refreshed::incrementAndGet);
		CommandsWithRefresh.addRefreshViewListener(refreshed::incrementAndGet);
		final Shell shell = new Shell(Display.getDefault());
		// The shell is put under the active-shell variable so the command can find a parent for
		// its dialog.
		final EvaluationContext context = new EvaluationContext(null, new Object());
		context.addVariable(ISources.ACTIVE_SHELL_NAME, shell);
		final ExecutionEvent event = new ExecutionEvent(null, Collections.emptyMap(), null, context);

		final NewFileWizard finished = new NewFileWizard(dir);
		shell.getDisplay().asyncExec(() -> {
			final Shell dialog = finished.getContainer().getShell();
			try {
				// The name field is found by position, as the fifth child of the first page's
				// composite; the KeyUp notification makes the page react as it would to a
				// keystroke.
				final Text name = (Text) ((Composite) finished.getPages()[0].getControl()).getChildren()[4];
				name.setText("m");
				name.notifyListeners(SWT.KeyUp, new Event());
				press(dialog, IDialogConstants.FINISH_ID);
			} finally {
				// a dialog left open would block the test
				if (!dialog.isDisposed())
					dialog.close();
			}
		});
		CommandsWithRefresh.openWizard(event, finished);
		// The name "m" with the page's preselected type gives m.mod in the wizard's folder.
		assertTrue(Files.isRegularFile(dir.resolve("m.mod")));
		assertEquals(2, refreshed.get());

		final NewFileWizard cancelled = new NewFileWizard(dir);
		shell.getDisplay().asyncExec(() -> cancelled.getContainer().getShell().close());
		CommandsWithRefresh.openWizard(event, cancelled);
		// The count stays at 2, so a cancelled wizard refreshes no view.
		assertEquals(2, refreshed.get());
		shell.dispose();
	}

	/** Presses the dialog button whose id is id. */
	static boolean press(final Composite composite, final int id) {
		// Searches depth first and stops at the first match; JFace dialog buttons carry their id
		// as an Integer in their data, which is what is compared.
		for (final Control c : composite.getChildren())
			if (Integer.valueOf(id).equals(c.getData())) {
				c.notifyListeners(SWT.Selection, new Event());
				return true;
			} else if (c instanceof Composite && press((Composite) c, id))
				return true;
		return false;
	}
}
