/*
 * Tests CDEResource and CDEContentProvider on a temporary folder. It covers the tree's elements,
 * children and parents, folders sorted before files, and paths holding "..". It also covers the
 * top of the file system and a path the platform refuses.
 */
package com.velmelix.ide.views.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.velmelix.ide.views.internal.CDEModel.CDEResource;
import com.velmelix.ide.views.internal.CDEModel.FolderFileSorter;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CDEModelTest {
	@TempDir
	Path dir;

	@Test
	void treeOfAFolderListsFoldersFirst() throws Exception {
		Files.createFile(dir.resolve("a.mod"));
		Files.createDirectory(dir.resolve("z"));
		Files.createFile(dir.resolve("z/inner.dat"));
		final CDEContentProvider provider = new CDEContentProvider();
		final CDEResource root = new CDEResource(dir.toString());
		final Object[] elements = provider.getElements(root);
		// The sorter runs without a viewer; folder z must come before file a.mod although a comes
		// first by name.
		new FolderFileSorter().sort(null, elements);
		assertEquals(Arrays.asList(new CDEResource(dir + "/z"), new CDEResource(dir + "/a.mod")),
				Arrays.asList(elements));
		assertTrue(provider.hasChildren(elements[0]));
		assertFalse(provider.hasChildren(elements[1]));
		// A file reports no children, and getChildren gives an empty array rather than null.
		assertEquals(0, provider.getChildren(elements[1]).length);
		assertArrayEquals(new Object[] { new CDEResource(dir + "/z/inner.dat") }, provider.getChildren(elements[0]));
		assertEquals(root, provider.getParent(elements[0]));
		// The parent folder of a.mod is dir, so resolving z against it gives dir/z.
		assertEquals(dir.resolve("z"), ((CDEResource) elements[1]).getParentDir().resolve("z"));
	}

	@Test
	void parentOfTheRootAndOfTheFileSystemRoot() {
		// Each test gets a fresh temporary folder, so z does not exist here, yet "z/.." still
		// normalises to dir.
		final CDEResource root = new CDEResource(dir + "/z/..");
		assertEquals(dir.toString(), root.getPath());
		assertTrue(root.hasParentDir());
		assertEquals(dir.getParent().toString(), root.rootParentDir());
		// "/" has no parent, so both getParentDir and the provider's getParent give null.
		final CDEResource top = new CDEResource("/");
		assertFalse(top.hasParentDir());
		assertNull(top.getParentDir());
		assertNull(new CDEContentProvider().getParent(top));
	}

	@Test
	void badPathIsRejected() {
		// The NUL character makes path conversion throw InvalidPathException, which the
		// constructor passes on.
		assertThrows(InvalidPathException.class, () -> new CDEResource("a\0b"));
	}
}
