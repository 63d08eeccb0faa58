/*
 * Expression node that applies a BinaryOp to two subexpressions, plus static factories that build
 * such nodes from expressions and numbers. eval evaluates both sides and combines them with the
 * operator's apply. write sends the opcode, then the left operand, then the right operand, and
 * hasVariables is true when either side has variables.
 */
package sampl.lang;

import java.io.IOException;

public final class BinaryExpr extends AbstractExpr {

	private BinaryOp    op;
	private Expr lhs;
	private Expr rhs;

	/** @return precedence of binary operator for printing expr with minimal parentheses. */
         int precedence() {
		// Delegates to the operator, for example 13 for MUL and 14 for POW.
		return op.precedence();
	}

         String getOpStr() {
             // Operator text used for printing, for example "mod" for REM.
             return op.toString();
         }
	
	public BinaryExpr(BinaryOp op, Expr lhs, Expr rhs) {
		this.op = op;
		this.lhs = lhs;
		this.rhs = rhs;
	}

	public int getOpCode() {
		return op.opcode();
	}
	
	public Expr getLHS() {
		return lhs;
	}
	
	public Expr getRHS() {
		return rhs;
	}

	@Override
	public double eval() {
		// Both sides are always evaluated, even for OR and AND; a REM node throws a
		// RuntimeException here.
		return op.apply(lhs.eval(), rhs.eval());
	}

	@Override
	public boolean hasVariables() {
		return lhs.hasVariables() || rhs.hasVariables();
	}

	@Override
	public void accept(ExprVisitor v) {
		v.visit(this);
	}

	@Override
	public void write(NLConnection c) throws IOException {
		// Prefix order: the opcode first, then the left operand, then the right.
		c.writeOp(op.opcode());
		lhs.write(c);
		rhs.write(c);
	}
        
        /**
         * less(a, b) evaluates to max(a - b, 0), so less(5, 3) is 2 and less(3, 5) is 0.
         */
        public static Expr less(Expr a, Expr b) {
            return new BinaryExpr(BinaryOp.LESS, a, b);
        }

        public static Expr less(Expr e, double num) {
            return new BinaryExpr(BinaryOp.LESS, e, new Number(num));
        }

        public static Expr less(double num, Expr e) {
            return new BinaryExpr(BinaryOp.LESS, new Number(num), e);
        }
	
	public static Expr mul(Expr expr, double num) {
		return new BinaryExpr(BinaryOp.MUL, expr, new Number(num));
	}

	/**
	 * The expression is stored first, so mul(3, e) builds e * 3, which has the same value because
	 * multiplication commutes.
	 */
	public static Expr mul(double num, Expr expr) {
		return new BinaryExpr(BinaryOp.MUL, expr, new Number(num));
	}

	public static Expr mul(Expr a, Expr b) {
		return new BinaryExpr(BinaryOp.MUL, a, b);
	}

	/**
	 * Built as a product with the reciprocal: div(e, 4) gives 0.25 * e, and a zero divisor gives
	 * an infinite coefficient.
	 */
	public static Expr div(Expr e, double num) {
		return new BinaryExpr(BinaryOp.MUL, new Number(1 / num), e);
	}

	/**
	 * Unlike the Expr-by-number form, this builds a real DIV node.
	 */
	public static Expr div(double num, Expr e) {
		return new BinaryExpr(BinaryOp.DIV, new Number(num), e);
	}

	public static Expr div(Expr a, Expr b) {
		return new BinaryExpr(BinaryOp.DIV, a, b);
	}
        
        public static Expr pow(Expr e, double pow) {
                return new BinaryExpr(BinaryOp.POW, e, new Number(pow));
        }

        public static Expr pow(double num, Expr e) {
                return new BinaryExpr(BinaryOp.POW, new Number(num), e);
        }

        public static Expr pow(Expr a, Expr b) {
                return new BinaryExpr(BinaryOp.POW, a, b);
        }
        
        /**
         * Comparison factories build nodes that evaluate to 1 when the relation holds and 0
         * otherwise.
         */
        public static Expr le(Expr a, Expr b) {
            return new BinaryExpr(BinaryOp.LE, a, b);
        }
        
        public static Expr le(Expr e, double num) {
            return new BinaryExpr(BinaryOp.LE, e, new Number(num));
        }

        public static Expr le(double num, Expr e) {
            return new BinaryExpr(BinaryOp.LE, new Number(num), e);
        }
        
        public static Expr lt(Expr a, Expr b) {
            return new BinaryExpr(BinaryOp.LT, a, b);
        }

        public static Expr lt(Expr e, double num) {
            return new BinaryExpr(BinaryOp.LT, e, new Number(num));
        }

        public static Expr lt(double num, Expr e) {
            return new BinaryExpr(BinaryOp.LT, new Number(num), e);
        }

        public static Expr gt(Expr a, Expr b) {
            return new BinaryExpr(BinaryOp.GT, a, b);
        }

        public static Expr gt(Expr e, double num) {
            return new BinaryExpr(BinaryOp.GT, e, new Number(num));
        }

        public static Expr gt(double num, Expr e) {
            return new BinaryExpr(BinaryOp.GT, new Number(num), e);
        }

        /**
         * mod builds REM nodes, so calling eval on them throws a RuntimeException.
         */
        public static Expr mod(Expr a, Expr b) {
            return new BinaryExpr(BinaryOp.REM, a, b);
        }

        public static Expr mod(Expr e, double num) {
            return new BinaryExpr(BinaryOp.REM, e, new Number(num));
        }

        public static Expr mod(double num, Expr e) {
            return new BinaryExpr(BinaryOp.REM, new Number(num), e);
        }

        /**
         * intdiv nodes evaluate through sampl.Util.intdiv.
         */
        public static Expr intdiv(Expr a, Expr b) {
            return new BinaryExpr(BinaryOp.INTDIV, a, b);
        }

        public static Expr intdiv(Expr e, double num) {
            return new BinaryExpr(BinaryOp.INTDIV, e, new Number(num));
        }

        public static Expr intdiv(double num, Expr e) {
            return new BinaryExpr(BinaryOp.INTDIV, new Number(num), e);
        }

        public static Expr ge(Expr a, Expr b) {
            return new BinaryExpr(BinaryOp.GE, a, b);
        }
        
        public static Expr ge(Expr e, double num) {
            return new BinaryExpr(BinaryOp.GE, e, new Number(num));
        }

        public static Expr ge(double num, Expr e) {
            return new BinaryExpr(BinaryOp.GE, new Number(num), e);
        }
}
