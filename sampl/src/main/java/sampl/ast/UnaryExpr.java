/*
 * Expression node that applies a prefix plus, minus or not to one operand, with its result type
 * supplied by the caller.
 */
package sampl.ast;

import sampl.types.Type;

public class UnaryExpr extends Expr {
    public static enum Kind {
        PLUS("+"),
        MINUS("-"),
        NOT("!");

        private String op;

        Kind(String op) {
            this.op = op;
        }

        @Override
        public String toString() {
            return op;
        }
    }

    private Kind kind;
    private Expr arg;

    public UnaryExpr(int start, Type type, Kind kind, Expr arg) {
        // The node ends where its operand ends, so arg must not be null; a null arg throws here.
        super(start, arg.getEnd(), type);
        this.kind = kind;
        this.arg = arg;
    }

    public Kind getKind() {
        return kind;
    }

    public Expr getArg() {
        return arg;
    }

    @Override
    public void format(StringBuilder sb) {
        // Kind.toString gives the operator symbol, so MINUS over an operand formatted as x
        // produces "-x", with no space or parentheses.
        sb.append(kind);
        arg.format(sb);
    }

    @Override
    public void accept(ExprVisitor visitor) {
        visitor.visit(this);
    }
}
