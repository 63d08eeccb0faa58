package com.velmelix.ide.commands.internal;

import com.velmelix.ide.views.CDEViewPart;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * A command that changes files and then asks the registered views to refresh.
 */
public abstract class CommandsWithRefresh extends AbstractHandler {
	/**
	 * Copy-on-write, so a listener may add or remove listeners while refreshViews iterates; the
	 * loop works on a snapshot taken when it starts.
	 */
	private static final List<IRefreshViewsListener> listeners = new CopyOnWriteArrayList<>();

	public static void addRefreshViewListener(final IRefreshViewsListener listener) {
		listeners.add(listener);
	}

	public static void removeRefreshViewListener(final IRefreshViewsListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Calls every registered listener in turn on the calling thread; with none registered it does
	 * nothing.
	 */
	protected static void refreshViews() {
		for (final IRefreshViewsListener listener : listeners)
			listener.requireRefresh();
	}

	/**
	 * The directory selected in the current-directory view when it is the active part, else null.
	 */
	protected static Path selectedDir(final ExecutionEvent event) {
		final IWorkbenchPart part = HandlerUtil.getActivePart(event);
		return part instanceof CDEViewPart ? ((CDEViewPart) part).view().getSelectedDir() : null;
	}

	/**
	 * Opens the wizard and refreshes the views when it finished.
	 */
	protected static Object openWizard(final ExecutionEvent event, final IWizard wizard) {
		// Only a wizard closed with OK refreshes the views; a cancelled wizard leaves them as they
		// are.
		if (new WizardDialog(HandlerUtil.getActiveShell(event), wizard).open() == Window.OK)
			refreshViews();
		return null;
	}
}
