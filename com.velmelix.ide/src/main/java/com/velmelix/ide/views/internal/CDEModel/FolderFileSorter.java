package com.velmelix.ide.views.internal.CDEModel;

import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Sorts folders before files, each group by name.
 */
@SuppressWarnings("deprecation")
public class FolderFileSorter extends ViewerSorter {
	@Override
	public int category(final Object element) {
		// Lower categories sort first. Folders get 0; files and any non-CDEResource element get 1.
		return element instanceof CDEResource && ((CDEResource) element).isDirectory() ? 0 : 1;
	}
}
