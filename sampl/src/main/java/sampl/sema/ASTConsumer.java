/*
 * Callback interface with notifications for source switches, declarations, top-level statements
 * and the end of sources, plus a data group that opens a block for a set or key parameters and
 * delivers keys, values and defaults.
 */
package sampl.sema;

import sampl.Source;
import sampl.ast.Decl;
import sampl.ast.ParameterDecl;
import sampl.ast.SetDecl;
import sampl.ast.Stmt;

public interface ASTConsumer {
	public void onSourceSwitch(Source source);
	public void onDecl(Decl decl);
	public void onTopLevelStmt(Stmt stmt);
	
	public void onSourcesEnd();
	
	public void onDataStart(SetDecl decl, Object key);
	public void onDataStart(ParameterDecl[] keyComponents);
	public void onKey(Object key);
	public void onData(Object value);
	public void onDefaultData(Object value);
	public void onData(Object key, Object value, int index);
}
