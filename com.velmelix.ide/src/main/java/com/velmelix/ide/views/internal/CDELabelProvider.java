/*
 * Labels CDEResource elements with their last path element and the workbench's shared folder or
 * file image, chosen by whether the path is a directory on disk now.
 */
package com.velmelix.ide.views.internal;

import com.velmelix.ide.views.internal.CDEModel.CDEResource;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Shows a CDEResource by its name with the workbench's folder or file image.
 */
public class CDELabelProvider extends LabelProvider {
	@Override
	public String getText(final Object element) {
		final CDEResource resource = (CDEResource) element;
		final java.nio.file.Path name = resource.getFile().getFileName();
		// A root such as "/" has no file name, so the whole path is shown instead.
		return name == null ? resource.getPath() : name.toString();
	}

	@Override
	public Image getImage(final Object element) {
		return PlatformUI.getWorkbench().getSharedImages().getImage(((CDEResource) element).isDirectory()
				? ISharedImages.IMG_OBJ_FOLDER : ISharedImages.IMG_OBJ_FILE);
	}
}
