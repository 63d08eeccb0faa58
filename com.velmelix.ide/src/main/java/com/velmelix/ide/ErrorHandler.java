/*
 * Shows error and information messages in modal dialogs on the display thread, and logs exceptions
 * through the workbench status manager. Both dialog classes swap the usual message label for a
 * read-only, wrapping, scrollable text box, so long messages such as search-path lists or AMPL
 * output stay readable and selectable. handle and handleInfo run their dialog through syncExec, so
 * the caller waits until the dialog has been run on the UI thread.
 */
package com.velmelix.ide;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.statushandlers.StatusManager;

public class ErrorHandler {

	private static class ErrorDialog extends MessageDialog {
		private Text messageText;

		public ErrorDialog(final String title, final String message) {
			// A null parent shell and null title image are passed; the ERROR kind supplies the
			// icon, and the single Close button is the default, index 0.
			super(null, title, null, message, ERROR,
					new String[] { IDialogConstants.CLOSE_LABEL }, 0);
		}

		@Override
		protected Control createMessageArea(final Composite composite) {
			// The message is hidden while the superclass builds the area, so only the icon is
			// drawn and no label repeats the text; finally restores it even if the superclass
			// throws.
			final String savedMessage = message;
			try {
				message = null;
				super.createMessageArea(composite);
			} finally {
				message = savedMessage;
			}
			if (message != null) {
				messageText = new Text(composite, SWT.READ_ONLY
						| SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
				messageText.setText(message);
				// The text box is hinted to 300 dialog units wide and grabs spare space, so it
				// grows with the dialog and scrolls past that height.
				GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING)
						.grab(true, true)
						.hint(convertHorizontalDLUsToPixels(300), SWT.DEFAULT)
						.applyTo(messageText);
			}
			return composite;
		}
	}

	private static class InfoDialog extends MessageDialog {
		private Text messageText;

		public InfoDialog(final String title, final String message) {
			// Same layout as ErrorDialog, but with the INFORMATION icon.
			super(null, title, null, message, INFORMATION,
					new String[] { IDialogConstants.CLOSE_LABEL }, 0);
		}

		@Override
		protected Control createMessageArea(final Composite composite) {
			final String savedMessage = message;
			try {
				message = null;
				super.createMessageArea(composite);
			} finally {
				message = savedMessage;
			}
			if (message != null) {
				messageText = new Text(composite, SWT.READ_ONLY
						| SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
				messageText.setText(message);
				GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING)
						.grab(true, true)
						.hint(convertHorizontalDLUsToPixels(300), SWT.DEFAULT)
						.applyTo(messageText);
			}
			return composite;
		}
	}

	public void handle(final String title, final String message) {
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				new ErrorDialog(title, message).open();
			}
		});
	}
	
	public void handleInfo(final String title, final String message) {
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				new InfoDialog(title, message).open();
			}
		});
	}

	/**
	 * Logs the exception with the message under the plugin ID, and also shows it to the user.
	 */
	public static void report(final Exception e, final String message) {
		final Status status = new Status(IStatus.ERROR, Plugin.ID, message, e);
		StatusManager.getManager().handle(status, StatusManager.LOG | StatusManager.SHOW);
	}
}
