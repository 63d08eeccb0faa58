package sampl.lang;

enum BinaryOp {
    
  /**
   * Each constant holds an opcode (written by BinaryExpr.write), a printing precedence and a
   * symbol.
   */
  MUL (2, 13, "*") {
          double apply(double lhs, double rhs) {
          return lhs * rhs;
          }
  },
  DIV (3, 13, "/") {
          double apply(double lhs, double rhs) {
          return lhs / rhs;
          }
  },
  REM (4, 13, "mod") {
          double apply(double lhs, double rhs) {
          throw new RuntimeException("Not implemented");
          }
  },
  INTDIV (55, 13, "div") {
          double apply(double lhs, double rhs) {
          return sampl.Util.intdiv(lhs, rhs);
          }
  },
  POW (5, 14, "^") {
          double apply(double lhs, double rhs) {
          return Math.pow(lhs, rhs);
          }
  },
  LESS (6, 11, "less") {
          double apply(double lhs, double rhs) {
          // Returns lhs - rhs when positive, else 0. Example: 5 less 3 = 2, and 3 less 5 = 0.
          return Math.max(lhs - rhs, 0);
          }
  },
  OR (20, 1, "||") {
        double apply(double lhs, double rhs) {
                // Logical operators treat any nonzero value as true and return 1 or 0.
                return lhs == 0 && rhs == 0 ? 0 : 1;
        }
    },
    AND (21, 3, "&&") {
        double apply(double lhs, double rhs) {
                return lhs != 0 && rhs != 0 ? 1 : 0;
        }
    },
    LT (22, 4, "<") {
        double apply(double lhs, double rhs) {
                return lhs < rhs ? 1 : 0;
        }
    },
    LE (23, 4, "<=") {
        double apply(double lhs, double rhs) {
                return lhs <= rhs ? 1 : 0;
        }
    },
    EQ (24, 4, "==") {
        double apply(double lhs, double rhs) {
                return lhs == rhs ? 1 : 0;
        }
    },
    GE (28, 4, ">=") {
        double apply(double lhs, double rhs) {
                return lhs >= rhs ? 1 : 0;
        }
    },
    GT (29, 4, ">") {
        double apply(double lhs, double rhs) {
                return lhs > rhs ? 1 : 0;
        }
    },
    NE (30, 4, "!=") {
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
     * Returns the operator symbol used in printing, not the constant name.
     */
    public String toString() {
            return str;
    }
}
