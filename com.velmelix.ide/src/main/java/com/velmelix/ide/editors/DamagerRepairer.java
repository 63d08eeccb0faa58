/*
 * Syntax-highlights an Eclipse text document by running the sampl parser over one partition at a
 * time and turning its output into style ranges. createPresentation stores the target presentation
 * and the partition's offset in fields. The parser then reports each token, which gets a base
 * style. Its action callbacks (onDecl, onReference, onCallExpr, onTableIOStmt) overwrite the
 * styles of particular names through those same fields. So the callbacks work only while parse is
 * running inside createPresentation.
 */
package com.velmelix.ide.editors;

import com.velmelix.ide.Log;

import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.presentation.IPresentationDamager;
import org.eclipse.jface.text.presentation.IPresentationRepairer;
import org.eclipse.swt.custom.StyleRange;

import sampl.Diagnostic;
import sampl.DiagnosticHandler;
import sampl.SAMPLException;
import sampl.Source;
import sampl.ast.Expr;
import sampl.ast.Stmt;
import sampl.parser.Action;
import sampl.parser.DeclAction;
import sampl.parser.DeclKind;
import sampl.parser.EmptyAction;
import sampl.parser.IdentifierTable;
import sampl.parser.Parser;
import sampl.parser.Token;
import sampl.parser.TokenHandler;
import sampl.parser.TokenKind;

/**
 * Serves both as the parser's action, which builds no real AST and returns INVALID nodes, and as
 * the editor's damager and repairer.
 */
public class DamagerRepairer extends EmptyAction implements IPresentationDamager, IPresentationRepairer
{
  private IDocument document;
  private final IdentifierTable identifiers;
  private TextAttributes attributes;

  // Diagnostics are ignored while highlighting.
  DiagnosticHandler handler = new DiagnosticHandler() {
    @Override
    public void diagnostic(Diagnostic d) {
    }
  };

  public DamagerRepairer(IdentifierTable identifiers, TextAttributes attributes)
  {
    this.attributes = attributes;
    this.identifiers = identifiers;
  }

  @Override
  public void setDocument(IDocument document)
  {
    this.document = document;
  }

  @Override
  public IRegion getDamageRegion(ITypedRegion partition, DocumentEvent event, boolean documentPartitioningChanged)
  {
    // Reporting the whole partition as damaged means any edit re-highlights that entire partition.
    return partition;
  }

  /**
   * Per-call state read by replaceStyleRange; it is overwritten on each createPresentation call.
   */
  private TextPresentation presentation;
  private int regionOffset;

  @Override
  public void createPresentation(TextPresentation presentation, ITypedRegion region)
  {
    try {
      final int regionOffset = region.getOffset();
      this.presentation = presentation;
      this.regionOffset = regionOffset;
      // Passing this as the action routes the parser's declaration, reference and call callbacks
      // to the overrides below.
      Parser parser = new Parser(this, identifiers, handler);
      parser.setTokenHandler(new TokenHandler() {
        @Override
        public void token(TokenKind kind, int pos, int length) {
          TextAttribute attr = attributes.DEFAULT;
          switch (kind) {
          case EOF:
            return;
          case STRING:
            attr = attributes.STRING;
            break;
          case COMMENT:
            attr = attributes.COMMENT;
            break;
          case S_DOT_T_DOT:
            attr = attributes.KEYWORD;
            break;
          case IDENTIFIER:
            // Keep default attr, will be set later
            break;
          default:
            // Remaining kinds flagged as keyword-or-identifier get keyword style; every other kind
            // keeps the default.
            if (kind.isKeywordOrIdentifier())
              attr = attributes.KEYWORD;
            break;
          }
          // Token positions count from the start of the parsed substring, so region offset 100 and
          // pos 5 give document offset 105.
          final int offset = regionOffset + pos;
          presentation.addStyleRange(new StyleRange(offset, length, attr.getForeground(), attr.getBackground(), attr.getStyle()));
        }
      });
      // Only the partition's text is parsed. The flag is true when the partition type is
      // AMPLEditor.DATA.
      parser.parse(Source.newStringSource("<doc>", document.get(region.getOffset(), region.getLength())), region.getType() == AMPLEditor.DATA);
    }
    catch (SAMPLException e) {
      Log.log(e);
    } catch (BadLocationException e) {
      Log.log(e);
    }
  }

  /**
   * start is relative to the current region, like the token positions.
   */
  private void replaceStyleRange(int start, int length, TextAttribute attr)
  {
    final int offset = regionOffset + start;
    presentation.replaceStyleRange(new StyleRange(offset, length, attr.getForeground(), attr.getBackground(), attr.getStyle()));
  }

  private void replaceStyleRange(Token name, TextAttribute attr)
  {
    // The styled length comes from the identifier's text, not from a token length.
    final String id = name.getIdentifier().toString();
    replaceStyleRange(name.getStartPosition(), id.length(), attr);
  }

  @Override
  public DeclAction onDecl(DeclKind kind, Token start, Token name, Token alias)
  {
    replaceStyleRange(name, attributes.DEFAULT);
    return this;
  }

  @Override
  public Expr onReference(Token name, Action.ReferenceKind kind)
  {
    replaceStyleRange(name, attributes.DEFAULT);
    return Expr.INVALID;
  }

  @Override
  public Expr onCallExpr(Token name, List<Expr> args, int rparenPos)
  {
    replaceStyleRange(name, attributes.FUNCTION);
    return Expr.INVALID;
  }

  @Override
  public Stmt onTableIOStmt(Token keyword, int tablePos, Expr ref, int semiPos)
  {
    // Five characters from tablePos are restyled as a keyword, whatever the text there.
    replaceStyleRange(tablePos, 5, attributes.KEYWORD);
    return Stmt.INVALID;
  }
}
