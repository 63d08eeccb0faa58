/*
 * Parses AMPL .nl text into fresh variable, constraint and objective maps. read opens the source
 * and checks the 'g' header. It then creates as many variables, constraints and objectives as the
 * first counts line gives, skips the remaining header lines, and hands over to readSections.
 * readSections dispatches on each segment letter until end of input. Every reader method shares
 * the one-character lookahead in ch. Token readers stop before whitespace, and skipToEndOfLine
 * moves past the newline while keeping lineNumber for error messages. dump prints what was read.
 */
package sampl.lang;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import sampl.DiagnosticException;
import sampl.Integrality;
import sampl.SAMPLException;
import sampl.Source;
import sampl.Util;

public final class NLReader {

   private Source source;
   private BufferedReader in;
   private StringBuilder sb = new StringBuilder();
   /**
    * Lookahead: the next unread character, or -1 at end of input.
    */
   private int ch;
   /**
    * Incremented only by skipToEndOfLine, when it passes a '\n'.
    */
   private int lineNumber;
   private VariableMap vars;
   private ObjectiveMap objs;
   private ConstraintMap cons;

   /**
    * Its init does nothing, and read never reads integrality, so every variable stays continuous.
    */
   private class NLVariableMap extends VariableMap {
      NLVariableMap(SAMPL env) {
         super(env, "x", Integrality.CONTINUOUS);
      }

      @Override
      protected void init() {}
   }

   /**
    * Created as minimization. readSections switches it to maximization when any objective has type
    * 1, and isMaximization reports this field instead of the value given to the constructor.
    */
   private class NLObjectiveMap extends ObjectiveMap {
      // Set by an objective of type 1; the map holds one sense for all its objectives.
      private boolean maximization;

      NLObjectiveMap(SAMPL env) {
         super(env, "o", false);
      }

      @Override
      public boolean isMaximization() {
         return maximization;
      }

      @Override
      protected void init() {}
   }

   private class NLConstraintMap extends ConstraintMap {
      NLConstraintMap(SAMPL env) {
         super(env, "c", false);
      }

      @Override
      protected void init() {}
   }

   /**
    * Returns rather than throws the exception, so callers write throw error(...). The message is a
    * String.format pattern, and the exception carries lineNumber less one with column 0.
    */
   SAMPLException error(String message, Object... args) {
      message = String.format(message, args);
      return new DiagnosticException(message, source, lineNumber - 1, 0);
   }

   /**
    * Returns the lookahead and loads the next character; callers use it for single-letter codes
    * such as 'n', 'o' or 'C' that are glued to the number after them.
    */
   private int readCode() throws IOException {
      int code = ch;
      ch = in.read();
      return code;
   }

   private String readString() throws IOException, SAMPLException {
      while (ch == ' ' || ch == '\t') ch = in.read();
      // Leading spaces and tabs are skipped first, so EOF here means no token is left.
      if (ch == -1) throw error("Unexpected EOF");
      sb.setLength(0);
      // The token ends at whitespace, a line break or EOF, and that terminator stays in ch. For
      // the line "2 5", the first call returns "2" and the next skips the space and returns "5". A
      // '\r' ending is left for skipToEndOfLine.
      while (ch != '\n' && ch != '\r' && ch != ' '  &&
             ch != '\t' && ch != -1)
      {
         sb.append((char) ch);
         ch = in.read();
      }
      return sb.toString();
   }

   private int readInt() throws IOException, SAMPLException {
      try {
         return Integer.parseInt(readString());
      }
      catch (NumberFormatException e) {
         throw error("Expected integer");
      }
   }

   private double readDouble() throws IOException, SAMPLException {
      try {
         return Double.parseDouble(readString());
      }
      catch (NumberFormatException e) {
         throw error("Expected double");
      }
   }

   /**
    * The values are only checked to be integers and then discarded, together with the rest of the
    * line.
    */
   private void readInts(int numInts) throws IOException, SAMPLException {
      for (int i = 0; i < numInts; i++) {
         readInt();
      }
      skipToEndOfLine();
   }

   /**
    * With a builder the expression is added as one term with weight 1; it is returned either way.
    */
   private Expr handleExpr(ExprBuilder eb, Expr expr) {
      if (eb != null) {
         eb.add(1, expr);
      }
      return expr;
   }

   /**
    * Reads one expression in prefix order. Given a builder, constants and sums are folded into it
    * and null is returned, while other nodes are added whole. Without a builder a complete Expr is
    * returned. Operands of products, quotients, negations and powers are always read without a
    * builder so they become separate subtrees.
    */
   private Expr readExpr(ExprBuilder eb) throws IOException, SAMPLException {
      int code = readCode();
      switch (code) {
      case 'n':
         double value = readDouble();
         skipToEndOfLine();
         // "n2.5" read into a builder adds 2.5 to its constant; read without a builder it yields a
         // Number of 2.5.
         if (eb == null) return new Number(value);
         eb.add(value);
         return null;
      case 'v':
         int varIndex = readInt();
         skipToEndOfLine();
         return handleExpr(eb, vars.get(varIndex));
      case 'o':
         int op = readInt();
         skipToEndOfLine();
         switch (op) {
         case OpCodes.PLUS:
         case OpCodes.SUM:
            // A sum adds its operands, two or the count of a list sum, into the same builder, so
            // nested sums flatten into one linear and constant accumulation. Only a sum of its own
            // is returned, constant included (toExpr would empty a given builder).
            int numTerms = 2;
            if (op == OpCodes.SUM) {
               numTerms = readInt();
               skipToEndOfLine();
            }
            ExprBuilder sum = eb != null ? eb : new ExprBuilder();
            // For o0, v1, n2 read into a builder, x1 is added with weight 1 and 2 goes to the
            // constant, leaving nothing to return.
            for (int i = 0; i < numTerms; i++)
               readExpr(sum);
            return eb != null ? null : sum.toValue();
         case OpCodes.MULT:
            return handleExpr(eb,
               new BinaryExpr(BinaryOp.MUL, readExpr(null), readExpr(null)));
         case OpCodes.DIV:
            return handleExpr(eb,
               new BinaryExpr(BinaryOp.DIV, readExpr(null), readExpr(null)));
         case OpCodes.NEG:
            return handleExpr(eb, WeightedSum.newNegation(readExpr(null)));
         case OpCodes.POW:
            return handleExpr(eb,
               new BinaryExpr(BinaryOp.POW, readExpr(null), readExpr(null)));
         case OpCodes.PIECEWISE_LINEAR:
            int numSlopes = readInt();
            skipToEndOfLine();
            // numSlopes slopes need numSlopes - 1 breakpoints. With 3, the operands are slope0,
            // breakpoint0, slope1, breakpoint1, slope2 and then the variable, each number given as
            // an n line.
            double[] breakpoints = new double[numSlopes - 1];
            double[] slopes = new double[numSlopes];
            int n = numSlopes - 1;
            for (int i = 0; i < n; i++) {
               slopes[i] = ((Number) readExpr(null)).value();
               breakpoints[i] = ((Number) readExpr(null)).value();
            }
            slopes[numSlopes - 1] = ((Number) readExpr(null)).value();
            Variable var = (Variable) readExpr(null);
            return handleExpr(eb,
               new PiecewiseLinear(breakpoints, slopes, var));
         default:
            throw error("Invalid opcode %d", op);
         }
      default:
         throw error("Invalid expression code '%c'", (char) code);
      }
   }

   /**
    * Consumes the rest of the line including '\n' and loads the first character of the next line
    * into ch. A '\r' before the '\n' is skipped along with the rest.
    */
   private void skipToEndOfLine() throws IOException {
      while (ch != '\n' && ch != -1) ch = in.read();
      if (ch == '\n') lineNumber++;
      ch = in.read();
   }

   /**
    * Segments may come in any order, and the loop ends only when EOF is met where a segment letter
    * is expected. The line counts for r and b come from the map sizes, not from the file.
    */
   private void readSections() throws IOException, SAMPLException {
      int numVars = vars.size();
      int numCons = cons.size();
      while (true) {
         int code = readCode();
         Constraint con;
         switch (code) {
         case 'C':
            con = cons.get(readInt());
            skipToEndOfLine();
            ExprBuilder eb = new ExprBuilder();
            readExpr(eb);
            // The builder holds whatever constant, linear and nonlinear parts the C expression
            // had; terms from a J segment for the same row are then added with addTerm.
            con.setExpr(eb, 0, 0);
            break;
         case 'J':
            con = cons.get(readInt());
            int numCoefs = readInt();
            skipToEndOfLine();
            for (int i = 0; i < numCoefs; i++) {
               int varIndex = readInt();
               double coef = readDouble();
               skipToEndOfLine();
               con.addTerm(coef, vars.get(varIndex));
            }
            break;
         case 'O':
            Objective obj = objs.get(readInt());
            int type = readInt();
            if (type != 0 && type != 1) throw error("Invalid objective type");
            ((NLObjectiveMap) objs).maximization |= type == 1;
            skipToEndOfLine();
            eb = new ExprBuilder();
            readExpr(eb);
            obj.setExpr(eb);
            break;
         case 'G':
            obj = objs.get(readInt());
            numCoefs = readInt();
            skipToEndOfLine();
            for (int i = 0; i < numCoefs; i++) {
               int varIndex = readInt();
               double coef = readDouble();
               skipToEndOfLine();
               // Zero coefficients are dropped for objectives, while J above adds every
               // coefficient it reads.
               if (coef != 0) obj.addTerm(coef, vars.get(varIndex));
            }
            break;
         case 'k':
            // The cumulative column counts are not needed: the count is read and that many lines
            // are skipped.
            int numCounts = readInt();
            skipToEndOfLine();
            for (int i = 0; i < numCounts; i++) {
               skipToEndOfLine();
            }
            break;
         case 'r':
            skipToEndOfLine();
            for (int i = 0; i < numCons; i++) {
               // Codes 0 to 4 match NLConnection's bound lines. Code 5 reads two integers and
               // leaves the constraint unbounded, since missing sides keep the infinities set
               // below.
               int rangeCode = readInt();
               double lb = Double.NEGATIVE_INFINITY;
               double ub = Double.POSITIVE_INFINITY;
               switch (rangeCode) {
               case 0:
                  lb = readDouble();
                  ub = readDouble();
                  break;
               case 1:
                  ub = readDouble();
                  break;
               case 2:
                  lb = readDouble();
                  break;
               case 3:
                  break;
               case 4:
                  lb = ub = readDouble();
                  break;
               case 5:
                  readInt();
                  readInt();
                  break;
               default:
                  throw error("Invalid range code %d", rangeCode);
               }
               skipToEndOfLine();
               cons.get(i).setBounds(lb, ub);
            }
            break;
         case 'b':
            skipToEndOfLine();
            for (int i = 0; i < numVars; i++) {
               // Same codes as in r, except that 5 is rejected here.
               int rangeCode = readInt();
               double lb = Double.NEGATIVE_INFINITY;
               double ub = Double.POSITIVE_INFINITY;
               switch (rangeCode) {
               case 0:
                  lb = readDouble();
                  ub = readDouble();
                  break;
               case 1:
                  ub = readDouble();
                  break;
               case 2:
                  lb = readDouble();
                  break;
               case 3:
                  break;
               case 4:
                  lb = ub = readDouble();
                  break;
               default:
                  throw error("Invalid bound code %d", rangeCode);
               }
               skipToEndOfLine();
               Variable var = vars.get(i);
               var.setLB(lb);
               var.setUB(ub);
            }
            break;
         case -1:
            return;
         default:
            throw error("Invalid segment type '%c'", (char) code);
         }
      }
   }

   /**
    * Must run before dump. Any IOException, including one from closing, is rethrown wrapped in a
    * SAMPLException, and the reader is closed even when parsing fails.
    */
   public void read(SAMPL env, Source source) throws SAMPLException {
      try {
         this.source = source;
         in = new BufferedReader(source.getReader());
         try {
            ch = in.read();
            lineNumber = 1;

            // For the header g3 0 1 0, this takes 'g', then 3 as the option count, and readInts
            // consumes 0 1 0 and the trailing comment.
            int code = readCode();
            if (code == -1) throw error("Unexpected EOF");
            if (code != 'g') throw error("Invalid format code '%c'", (char) code);

            int numOptions = readInt();
            readInts(numOptions);

            // The counts line is read in place: variables, constraints and objectives are taken
            // here, and the first readInts(2) below finishes the line with ranges and equations.
            int numVars = readInt();
            vars = new NLVariableMap(env);
            vars.update();
            for (int i = 0; i < numVars; i++) {
               // Items are keyed by index 0 to numVars - 1, the keys that later segments pass to
               // get.
               vars.addVariable(i, 0, 0, 0);
            }
            int numCons = readInt();
            cons = new NLConstraintMap(env);
            cons.update();
            for (int i = 0; i < numCons; i++) {
               cons.addConstraint(i, 0);
            }
            int numObjs = readInt();
            objs = new NLObjectiveMap(env);
            objs.update();
            for (int i = 0; i < numObjs; i++) {
               objs.addObjective(i);
            }
            // These nine calls consume the remaining header lines, matching the per-line counts
            // NLConnection writes: 2, 2, 2, 3, 4, 5, 2, 2, 5; none of the values is kept.
            readInts(2);
            readInts(2);
            readInts(2);
            readInts(3);
            readInts(4);
            readInts(5);
            readInts(2);
            readInts(2);
            readInts(5);

            readSections();
         }
         finally {
            in.close();
         }
      }
      catch (IOException e) {
         throw new SAMPLException(e);
      }
   }

   /**
    * Writes each variable on its own line, then a blank line, then the objectives and constraints
    * expanded. vars, objs and cons are null until read has run.
    */
   public void dump(Writer out) throws IOException {
      for (Map.Entry<Object,Variable> entry : vars.entrySet()) {
         out.append(entry.getValue().toString()).append(Util.NEWLINE);
      }
      out.write(Util.NEWLINE);
      objs.expand(out);
      cons.expand(out);
   }

}
