/*
 * Holds one TextAttribute for each kind of model text. DEFAULT has no foreground, so the viewer's
 * own colour shows; KEYWORD adds bold and FUNCTION italic. Each instance creates its own Color
 * objects.
 */
package com.velmelix.ide.editors;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

/**
 * The styles DamagerRepairer gives to the kinds of text of a model.
 */
public class TextAttributes {
	public final TextAttribute DEFAULT = new TextAttribute(null);
	public final TextAttribute STRING = new TextAttribute(new Color(42, 0, 255));
	public final TextAttribute COMMENT = new TextAttribute(new Color(63, 127, 95));
	public final TextAttribute KEYWORD = new TextAttribute(new Color(127, 0, 85), null, SWT.BOLD);
	public final TextAttribute FUNCTION = new TextAttribute(new Color(0, 0, 192), null, SWT.ITALIC);
}
