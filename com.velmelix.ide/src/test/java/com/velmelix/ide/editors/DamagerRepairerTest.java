/*
 * Checks syntax colouring in two ways. The first calls DamagerRepairer directly on a typed region
 * and reads back each character's StyleRange. The second configures a SourceViewer with the
 * editor's configuration, so the widget colours a model document and a data document. That test
 * then compares the colour of the word var under the two partitionings.
 */
package com.velmelix.ide.editors;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Iterator;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.TypedRegion;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import sampl.parser.IdentifierTable;

class DamagerRepairerTest {
	/**
	 * The same TextAttributes instance gives the repairer its colours and the tests their expected
	 * values.
	 */
	final TextAttributes attributes = new TextAttributes();

	/** The style of each character of the document after a repair of the region. */
	StyleRange[] colour(final IDocument document, final ITypedRegion region) {
		final DamagerRepairer dr = new DamagerRepairer(new IdentifierTable(false), attributes);
		dr.setDocument(document);
		final TextPresentation presentation = new TextPresentation();
		dr.createPresentation(presentation, region);
		// One slot per character, left null where no range covers it; if ranges overlap, the last
		// one the iterator gives wins.
		final StyleRange[] styles = new StyleRange[document.getLength()];
		for (final Iterator<StyleRange> i = presentation.getAllStyleRangeIterator(); i.hasNext();) {
			final StyleRange r = i.next();
			for (int k = r.start; k < r.start + r.length; k++)
				styles[k] = r;
		}
		return styles;
	}

	static void assertStyle(final TextAttribute expected, final String text, final String word,
			final StyleRange[] styles) {
		// Only the first character of the first occurrence is checked; for "cost{" that is the c
		// at index 6, while "cost[" finds the later one inside sqrt.
		final StyleRange r = styles[text.indexOf(word)];
		assertNotNull(r, word);
		assertEquals(expected.getForeground(), r.foreground, word);
		assertEquals(expected.getStyle(), r.fontStyle, word);
	}

	@Test
	void keywordsCommentsStringsNamesAndFunctions() {
		// One line holds a declaration with a # comment running to the end of the line, and
		// another holds a quoted string, a function call and plain names.
		final String text = "param cost{1..3} >= 0; # unit cost\nvar x;\nprint \"total\", sqrt(cost[1]) * x;\n";
		final IDocument document = new Document(text);
		// The region spans the whole text in the default content type, so all of it is repaired as
		// model code.
		final StyleRange[] styles = colour(document, new TypedRegion(0, text.length(), IDocument.DEFAULT_CONTENT_TYPE));
		assertStyle(attributes.KEYWORD, text, "param", styles);
		assertStyle(attributes.KEYWORD, text, "var", styles);
		assertStyle(attributes.KEYWORD, text, "print", styles);
		assertStyle(attributes.COMMENT, text, "# unit", styles);
		assertStyle(attributes.STRING, text, "\"total\"", styles);
		assertStyle(attributes.FUNCTION, text, "sqrt", styles);
		assertStyle(attributes.DEFAULT, text, "cost{", styles);
		assertStyle(attributes.DEFAULT, text, "x;", styles);
		assertStyle(attributes.DEFAULT, text, "cost[", styles);
	}

	/** The editor's configuration on a viewer: a model, and a data document as one data partition. */
	@Test
	void editorConfigurationParsesADataDocumentAsData() throws Exception {
		final Shell shell = new Shell(Display.getDefault());
		final String text = "param p := a 1 b 2;\nset S := var param;\n";
		// Slot 0 holds the colour of "var" in the model document, slot 1 its colour in the data
		// document; null where no style range covers it.
		final Color[] var = new Color[2];
		for (final boolean data : new boolean[] { false, true }) {
			final SourceViewer viewer = new SourceViewer(shell, null, SWT.NONE);
			viewer.configure(new AMPLEditor.Configuration(new PreferenceStore()));
			final IDocument document = new Document(text);
			// With data true the partition at the last character must be AMPLEditor.DATA,
			// otherwise the default content type.
			AMPLEditor.setupDocument(document, data);
			assertEquals(data ? AMPLEditor.DATA : IDocument.DEFAULT_CONTENT_TYPE,
					TextUtilities.getPartition(document, AMPLEditor.PARTITIONING, text.length() - 1, false).getType());
			viewer.setDocument(document);
			final StyledText widget = viewer.getTextWidget();
			// Offset 0 is the p of param, which takes the keyword colour in both kinds of
			// document.
			assertEquals(attributes.KEYWORD.getForeground(), widget.getStyleRangeAtOffset(0).foreground);
			final StyleRange r = widget.getStyleRangeAtOffset(text.indexOf("var"));
			var[data ? 1 : 0] = r == null ? null : r.foreground;
		}
		// "var" sits inside a set's value list, and the two partitionings must colour it
		// differently.
		assertNotEquals(var[0], var[1]);
		// Disposing the default display lets a later Display.getDefault create a new one.
		shell.getDisplay().dispose();
	}
}
