/*
 * Picks the default editor for .dat files from the file's size just before the file is opened.
 * checkDefaultEditor returns at once for other extensions. For a .dat file it gets a fresh "dat"
 * mapping from getEditorMappingFromSize and writes it, after the existing mappings, into the
 * workbench editor registry through its internal EditorRegistry class.
 */
package com.velmelix.ide.views.internal.CDEModel;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.registry.EditorRegistry;
import org.eclipse.ui.internal.registry.FileEditorMapping;

public class IDEUtil {
	
	/**
	 * 10485760 bytes is 10 × 1024 × 1024; files strictly longer than this get the plain text
	 * editor.
	 */
	private static long FILESIZE = 10485760;

	public static void checkDefaultEditor(IFileStore fileStore) {
		// Get DAT editor
		String ext = getFileExtension(fileStore.getName());
		if (!"dat".equalsIgnoreCase(ext)) {
			return;
		}
		
		IEditorRegistry editorRegistry = PlatformUI.getWorkbench().getEditorRegistry();
		FileEditorMapping[] oldMappings = (FileEditorMapping[]) ((EditorRegistry)editorRegistry).getFileEditorMappings();
		// The registry's array is copied into one a slot longer, so the new mapping sits last.
		FileEditorMapping[] mappings = new FileEditorMapping[oldMappings.length + 1];
		for (int i = 0; i < oldMappings.length; i++) {
			mappings[i] = oldMappings[i];
		}
		mappings[oldMappings.length] = getEditorMappingFromSize(editorRegistry, fileStore);
		((EditorRegistry)editorRegistry).setFileEditorMappings(mappings);
	}

	public static FileEditorMapping getEditorMappingFromSize(IEditorRegistry editorRegistry, IFileStore fileStore) {
		FileEditorMapping mapping = new FileEditorMapping("dat");
		IEditorDescriptor editor = null;
		// A file exactly FILESIZE bytes long still gets the AMPL editor.
		if (fileStore.fetchInfo().getLength() > FILESIZE) {
			editor = editorRegistry.findEditor("org.eclipse.ui.DefaultTextEditor");
		} else {
			editor = editorRegistry.findEditor("com.velmelix.ide.editors.AMPLEditor");
		}
		mapping.setDefaultEditor(editor);
		return mapping;
	}
	
	/**
	 * Returns the text after the last dot, so "model.dat" gives "dat". With no dot, lastIndexOf
	 * gives -1 and the whole name is returned; a null path ends in the catch and gives an empty
	 * string.
	 */
	private static String getFileExtension( final String path ) {
	    try {
	    	return path.substring( path.lastIndexOf(".") + 1 );
	    } catch( Exception e ) {
	        return "";
	    }
	}
}
