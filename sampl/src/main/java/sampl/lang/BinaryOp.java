/*
 * Binary operators for expressions. Each one carries an opcode from OpCodes for output, a printing
 * precedence, its printed text, and its own apply for evaluating doubles. Precedence runs from OR
 * at 1 and AND at 3, through comparisons at 4 and less at 11, to the multiplicative group at 13
 * and POW at 14.
 */
package sampl.lang;

enum BinaryOp {
    
  MUL (OpCodes.MULT, 13, "*") {
          double apply(double lhs, double rhs) {
          return lhs * rhs;
          }
  },
  DIV (OpCodes.DIV, 13, "/") {
          double apply(double lhs, double rhs) {
          return lhs / rhs;
          }
  },
  REM (OpCodes.REM, 13, "mod") {
          double apply(double lhs, double rhs) {
          // Evaluating mod always throws.
          throw new RuntimeException("Not implemented");
          }
  },
  INTDIV (OpCodes.INTDIV, 13, "div") {
          double apply(double lhs, double rhs) {
          return sampl.Util.intdiv(lhs, rhs);
          }
  },
  POW (OpCodes.POW, 14, "^") {
          double apply(double lhs, double rhs) {
          return Math.pow(lhs, rhs);
          }
  },
  LESS (OpCodes.LESS, 11, "less") {
          double apply(double lhs, double rhs) {
          // Positive part of the difference: 2 less 5 is 0, and 5 less 2 is 3.
          return Math.max(lhs - rhs, 0);
          }
  },
  OR (OpCodes.OR, 1, "||") {
        double apply(double lhs, double rhs) {
                // Logical operators treat any nonzero operand as true and return 1 or 0, so 0.5 OR
                // 0 is 1.
                return lhs == 0 && rhs == 0 ? 0 : 1;
        }
    },
    AND (OpCodes.AND, 3, "&&") {
        double apply(double lhs, double rhs) {
                return lhs != 0 && rhs != 0 ? 1 : 0;
        }
    },
    LT (OpCodes.LT, 4, "<") {
        double apply(double lhs, double rhs) {
                return lhs < rhs ? 1 : 0;
        }
    },
    LE (OpCodes.LE, 4, "<=") {
        double apply(double lhs, double rhs) {
                return lhs <= rhs ? 1 : 0;
        }
    },
    EQ (OpCodes.EQ, 4, "==") {
        double apply(double lhs, double rhs) {
                // Exact double comparison, so 0.1 + 0.2 == 0.3 gives 0.
                return lhs == rhs ? 1 : 0;
        }
    },
    GE (OpCodes.GE, 4, ">=") {
        double apply(double lhs, double rhs) {
                return lhs >= rhs ? 1 : 0;
        }
    },
    GT (OpCodes.GT, 4, ">") {
        double apply(double lhs, double rhs) {
                return lhs > rhs ? 1 : 0;
        }
    },
    NE (OpCodes.NE, 4, "!=") {
        double apply(double lhs, double rhs) {
                return lhs != rhs ? 1 : 0;
        }
    };
    
    private int     opcode;
    private int     precedence;
    private String str;

    BinaryOp(int opcode, int precedence, String str) {
            this.opcode = opcode;
            this.precedence = precedence;
            this.str = str;
    }

    int opcode() {
            return opcode;
    }

    int precedence() {
            return precedence;
    }

    abstract double apply(double lhs, double rhs);

    /**
     * Returns the source text rather than the constant name, for example "&&" for AND.
     */
    public String toString() {
            return str;
    }
}
