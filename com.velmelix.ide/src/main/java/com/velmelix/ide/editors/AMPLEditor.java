/*
 * Sets up a text editor whose documents use their own partitioning, with one DamagerRepairer
 * colouring them. doSetInput installs the partitioner the first time a document is loaded. A name
 * ending in .dat gets a single data partition over the whole text. Configuration tells the viewer
 * to use that same PARTITIONING and registers the damager and repairer for both content types.
 * PARTITIONING and DATA must match between setupDocument and Configuration, or the reconciler
 * finds no partitions to colour.
 */
package com.velmelix.ide.editors;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;

import sampl.parser.IdentifierTable;

/**
 * The model editor (.mod, .dat, .run): the sampl parser colours the text through DamagerRepairer.
 * A .dat document is one "__data" partition, parsed as data.
 */
public class AMPLEditor extends TextEditor {
	public static final String PARTITIONING = "com.velmelix.ide.partitioning";
	public static final String DATA = "__data";

	@Override
	protected void initializeEditor() {
		super.initializeEditor();
		setSourceViewerConfiguration(new Configuration(getPreferenceStore()));
	}

	@Override
	protected void doSetInput(final IEditorInput input) throws CoreException {
		super.doSetInput(input);
		final IDocument document = getDocumentProvider().getDocument(input);
		// Only a document with no partitioner under PARTITIONING is set up, so a document the
		// provider already holds does not get a second one. The .dat test ignores case, so "M.DAT"
		// counts as data.
		if (document instanceof IDocumentExtension3
				&& ((IDocumentExtension3) document).getDocumentPartitioner(PARTITIONING) == null)
			setupDocument(document, input.getName().toLowerCase().endsWith(".dat"));
	}

	/**
	 * Gives the document its PARTITIONING: one DATA partition for a data document, else the
	 * default partition.
	 */
	public static void setupDocument(final IDocument document, final boolean isData) {
		final IToken data = new Token(DATA);
		final RuleBasedPartitionScanner scanner = new RuleBasedPartitionScanner();
		// Without a rule every character stays in the default partition, so .mod and .run text
		// forms one default-type region.
		if (isData)
			scanner.setPredicateRules(new IPredicateRule[] { new IPredicateRule() {
				@Override
				public IToken evaluate(final ICharacterScanner s) {
					// The rule takes the rest of the text. It counts characters up to EOF and then
					// unreads the EOF read, leaving the scanner at the end. For example, 10
					// characters give n = 10 and the data token; an empty text gives UNDEFINED and
					// no data partition.
					int n = 0;
					while (s.read() != ICharacterScanner.EOF)
						n++;
					s.unread();
					return n > 0 ? data : Token.UNDEFINED;
				}

				@Override
				public IToken evaluate(final ICharacterScanner s, final boolean resume) {
					// Resuming runs the same full scan, since the whole remainder is one partition
					// anyway.
					return evaluate(s);
				}

				@Override
				public IToken getSuccessToken() {
					return data;
				}
			} });
		// DATA is the only legal content type; text that no rule matches keeps the default type.
		final FastPartitioner partitioner = new FastPartitioner(scanner, new String[] { DATA });
		((IDocumentExtension3) document).setDocumentPartitioner(PARTITIONING, partitioner);
		// connect makes the partitioner compute partitions for the current text and follow later
		// edits.
		partitioner.connect(document);
	}

	/**
	 * Installs DamagerRepairer for the default and the data partitions of PARTITIONING.
	 */
	public static class Configuration extends TextSourceViewerConfiguration {
		public Configuration(final IPreferenceStore store) {
			super(store);
		}

		@Override
		public String getConfiguredDocumentPartitioning(final ISourceViewer sourceViewer) {
			return PARTITIONING;
		}

		@Override
		public String[] getConfiguredContentTypes(final ISourceViewer sourceViewer) {
			return new String[] { IDocument.DEFAULT_CONTENT_TYPE, DATA };
		}

		@Override
		public IPresentationReconciler getPresentationReconciler(final ISourceViewer sourceViewer) {
			final PresentationReconciler reconciler = new PresentationReconciler();
			reconciler.setDocumentPartitioning(PARTITIONING);
			// One DamagerRepairer, built with IdentifierTable(false) and new TextAttributes, is
			// registered for every content type this viewer reports.
			final DamagerRepairer dr = new DamagerRepairer(new IdentifierTable(false), new TextAttributes());
			for (final String type : getConfiguredContentTypes(sourceViewer)) {
				reconciler.setDamager(dr, type);
				reconciler.setRepairer(dr, type);
			}
			return reconciler;
		}
	}
}
