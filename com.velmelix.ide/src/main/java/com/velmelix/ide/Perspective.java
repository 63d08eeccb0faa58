package com.velmelix.ide;

import com.velmelix.ide.views.CDEView;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.console.IConsoleConstants;

/**
 * The application's perspective: the current-directory view on the left, the editors in the
 * middle and the console below them.
 */
public class Perspective implements IPerspectiveFactory {
	@Override
	public void createInitialLayout(final IPageLayout layout) {
		final String editorArea = layout.getEditorArea();
		// Left split at 0.25: the view takes a quarter of the editor area's width.
		layout.addView(CDEView.ID, IPageLayout.LEFT, 0.25f, editorArea);
		// Bottom split at 0.65: the editors keep 65% of the height and the console takes 35%.
		layout.addView(IConsoleConstants.ID_CONSOLE_VIEW, IPageLayout.BOTTOM, 0.65f, editorArea);
	}
}
