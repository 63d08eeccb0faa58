/*
 * Opens a NewFileWizard for the directory selected in the current-directory view, or null when
 * that view is not active, and refreshes registered views when the wizard finishes.
 */
package com.velmelix.ide.commands.internal;

import com.velmelix.ide.wizards.NewFileWizard;

import org.eclipse.core.commands.ExecutionEvent;

/**
 * Handler of com.velmelix.ide.newFile: the New File wizard.
 */
public class NewFileCommand extends CommandsWithRefresh {
	@Override
	public Object execute(final ExecutionEvent event) {
		return openWizard(event, new NewFileWizard(selectedDir(event)));
	}
}
