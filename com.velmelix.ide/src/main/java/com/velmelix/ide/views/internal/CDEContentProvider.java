/*
 * Supplies tree content for a viewer whose input and elements are CDEResource objects; the roots
 * are the input's own children. Each call lists the directory again from disk, so nothing is
 * cached and a refresh shows the current entries.
 */
package com.velmelix.ide.views.internal;

import com.velmelix.ide.views.internal.CDEModel.CDEResource;

import java.io.IOException;
import java.nio.file.Files;
import java.util.stream.Stream;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * The tree of a directory (a CDEResource input): its entries, and theirs below each folder.
 */
public class CDEContentProvider implements ITreeContentProvider {
	@Override
	public Object[] getElements(final Object inputElement) {
		return getChildren(inputElement);
	}

	@Override
	public Object[] getChildren(final Object parentElement) {
		final CDEResource parent = (CDEResource) parentElement;
		if (!parent.isDirectory())
			return new Object[0];
		try (Stream<java.nio.file.Path> entries = Files.list(parent.getFile())) {
			// Entries keep the order Files.list yields them in.
			return entries.map(p -> new CDEResource(p.toString())).toArray();
		} catch (final IOException e) {
			// unreadable: shown empty
			return new Object[0];
		}
	}

	@Override
	public Object getParent(final Object element) {
		final CDEResource resource = (CDEResource) element;
		// CDEResource equality goes by path, so this new parent object equals any other object for
		// the same folder.
		return resource.hasParentDir() ? new CDEResource(resource.rootParentDir()) : null;
	}

	@Override
	public boolean hasChildren(final Object element) {
		// Any directory counts as expandable, even an empty or unreadable one; getChildren then
		// returns no entries.
		return ((CDEResource) element).isDirectory();
	}
}
