/*
 * Checks that IDEUtil asks the editor registry for the AMPL editor for a .dat file of exactly 10
 * MiB, and for the default text editor once the file is one byte larger. The registry is a proxy
 * that records the first argument of each call.
 */
package com.velmelix.ide.views.internal.CDEModel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.internal.filesystem.local.LocalFile;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.internal.registry.EditorDescriptor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IDEUtilTest {
	@TempDir
	Path dir;

	@Test
	void dataFilesOverTenMiBOpenInTheTextEditor() throws Exception {
		final Constructor<EditorDescriptor> editor = EditorDescriptor.class.getDeclaredConstructor();
		editor.setAccessible(true);
		final List<Object> asked = new ArrayList<>();
		final IEditorRegistry registry = (IEditorRegistry) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IEditorRegistry.class }, (p, m, a) -> asked.add(a[0]) ? editor.newInstance() : null);
		final Path file = dir.resolve("big.dat");
		try (RandomAccessFile f = new RandomAccessFile(file.toFile(), "rw")) {
			// 10485760 is 10 × 1024 × 1024 bytes, which still maps to the AMPL editor; 10485761 is
			// one byte over.
			f.setLength(10485760);
			IDEUtil.getEditorMappingFromSize(registry, new LocalFile(file.toFile()));
			f.setLength(10485761);
		}
		IDEUtil.getEditorMappingFromSize(registry, new LocalFile(file.toFile()));
		assertEquals(List.of("com.velmelix.ide.editors.AMPLEditor", "org.eclipse.ui.DefaultTextEditor"), asked);
	}
}
