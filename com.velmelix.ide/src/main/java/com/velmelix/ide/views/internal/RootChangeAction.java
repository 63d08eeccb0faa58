/*
 * An action that opens a directory chooser starting at the console's working directory and asks
 * the console to change to the directory the user picks. It gets the service from the workbench on
 * each run, so it reaches the console the service has at that moment.
 */
package com.velmelix.ide.views.internal;

import com.velmelix.ide.AMPLService;
import com.velmelix.ide.views.CDEView;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.ui.PlatformUI;

/**
 * Lets the user pick the working directory, which becomes the view's root.
 */
public class RootChangeAction extends Action {
	public RootChangeAction(final CDEView view) {
		super("Change Directory...");
		setToolTipText("Change the working directory");
		setImageDescriptor(view.getImageDescriptor("root.png"));
	}

	@Override
	public void run() {
		final AMPLService service = PlatformUI.getWorkbench().getService(AMPLService.class);
		final DirectoryDialog dialog = new DirectoryDialog(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
		dialog.setMessage("Select the working directory:");
		dialog.setFilterPath(service.console().workingDir());
		final String dir = dialog.open();
		// A cancelled dialog returns null, so nothing changes. The dialog gives an absolute path,
		// which setWorkingDir's resolve uses unchanged.
		if (dir != null)
			service.console().setWorkingDir(dir);
	}
}
