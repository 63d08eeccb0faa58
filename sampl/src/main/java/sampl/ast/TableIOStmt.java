/*
 * Statement node for reading or writing a table. The write flag gives the direction and the
 * reference expression gives the table involved.
 */
package sampl.ast;

public class TableIOStmt extends Stmt {
    private boolean write;
    private Expr reference;

    public TableIOStmt(int start, int end, boolean write, Expr ref) {
        super(start, end);
        this.write = write;
        this.reference = ref;
    }

    public boolean isWrite() {
        return write;
    }

    public Expr getReference() {
        return reference;
    }

    @Override
    public void accept(ASTVisitor visitor) {
        visitor.visit(this);
    }
}
