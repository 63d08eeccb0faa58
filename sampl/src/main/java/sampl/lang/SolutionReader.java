/*
 * Parses a solution file into an objective value, a solver message, a result code and per-row and
 * per-column number arrays. read goes through the file in a fixed order: message lines up to the
 * first blank line, an optional Options block that gives the row and column counts, the constraint
 * lines, the variable lines, and a closing "objno 0 " line. The results stay in fields, and the
 * getters return them after read finishes. Each call to read replaces them.
 */
package sampl.lang;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads solution file in AMPL format.
 *
 */
public final class SolutionReader {
    /**
     * Parallel arrays, indexed by row or column. dualValues and slacks are only filled when a line
     * holds three numbers.
     */
    public class Solution {
        public double[] values;
        public double[] dualValues;
        public double[] slacks;
    }

    private BufferedReader in;
    private double objValue;
    private String message;
    /**
     * Stays -1 until the closing objno line has been parsed.
     */
    private int result = -1;
    private Solution vars;
    private Solution cons;

    /**
     * Turns end of file into an IOException, so every caller may assume the line it expects
     * exists.
     */
    private String readLine() throws IOException {

        String line = in.readLine();

        if (line == null)
            throw new IOException("Unexpected EOF in solution file");

        return line;
    }

    /**
     * Accepts any count from 0 to max inclusive.
     */
    private void checkBounds(int n, int max) throws IOException {

        if (n < 0 || n > max)
            throw new IOException("Invalid solution file");
    }

    private static void setItems(Solution sol, int index, String[] items) {

        sol.values[index] = Double.parseDouble(items[0]);
        sol.dualValues[index] = Double.parseDouble(items[1]);
        sol.slacks[index] = Double.parseDouble(items[2]);
    }

    /**
     * The first line decides the format. If it parses as one number, every line is one value. If
     * not, every line must hold value, dual and slack separated by single spaces. For example,
     * "1.5 0 2" makes values[0]=1.5, dualValues[0]=0 and slacks[0]=2.
     */
    private void readSolution(Solution sol, int size) throws IOException {

        // Read values.
        sol.values = new double[size];

        // With size 0 no line is read, and dualValues and slacks stay null.
        if (size == 0)
            return;

        String line = null;
        int i = 0;

        try {
            for ( ; i < size; ++i) {
                line = readLine();
                sol.values[i] = Double.parseDouble(line);
            }
        } catch (NumberFormatException e) {

            // Lines may instead hold a value, a dual value and a slack.
            if (i != 0)
                throw e;

            // Splitting on one space means a doubled space adds an empty item, so the count check
            // rethrows the original parse error.
            String[] items = line.split(" ");

            if (items.length != 3)
                throw e;

            sol.dualValues = new double[size];
            sol.slacks = new double[size];

            setItems(sol, 0, items);

            for (i = 1; i < size; ++i) {
                items = readLine().split(" ");
                if (items.length != 3)
                    throw e;
                setItems(sol, i, items);
            }
        }
    }

    public int getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public double getObjValue() {
        return objValue;
    }

    public Solution getVarSolution() {
        return vars;
    }

    public Solution getConSolution() {
        return cons;
    }

    /**
     * maxVars and maxCons cap the counts read from the Options block; a count outside 0..max
     * raises IOException.
     */
    public void read(String filename, int maxVars, int maxCons)
            throws IOException {

        vars = new Solution();
        cons = new Solution();

        in = new BufferedReader(
                new InputStreamReader(
                        new FileInputStream(filename)));
        try {
            String line = readLine();

            String obj = "objective ";
            // Takes the number after the last "objective ", so "solver: optimal; objective 42.5"
            // gives 42.5. Any text after the number makes parseDouble throw.
            int objIndex = line.lastIndexOf(obj);

            if (objIndex != -1) {
                obj = line.substring(objIndex + obj.length());
                objValue = Double.parseDouble(obj);
            }

            StringBuilder sb = new StringBuilder();

            // The message ends at the first empty line. Only its first line has the text up to ":
            // " stripped, so "MINOS: optimal" is stored as "optimal".
            while (!line.isEmpty()) {

                if (sb.length() == 0) {
                    // Remove the solver message header.
                    int colonPos = line.indexOf(": ");
                    if (colonPos != -1)
                        line = line.substring(colonPos + 2);
                }

                sb.append(line);
                sb.append('\n');
                line = readLine();
            }

            // Blank lines after the message are skipped; reaching end of file here raises
            // IOException.
            while ((line = readLine()).isEmpty()) {
                // Skip empty lines.
            }

            message = sb.toString();

            int numOptions = 0;
            int options[] = new int[14];

            if (line.startsWith("Options")) {
                line = readLine();
                numOptions = Integer.parseInt(line);
                if (numOptions < 3 || numOptions > 8)
                    throw new IOException("Invalid solution file");
                options[0] = numOptions;
                options[1] = Integer.parseInt(readLine());
                options[2] = Integer.parseInt(readLine());
                // When options[2] is 3, one extra line (vbtol) follows the option values, before
                // the counts, and is skipped; the count is reduced by 2 before indexing.
                boolean needVbtol = options[2] == 3;
                if (needVbtol)
                    numOptions -= 2;
                // Without vbtol and with numOptions 3, this reads option 3 and then indexes 4 to
                // 7. The row count comes from options[5] and the column count from options[7].
                for (int i = 3; i <= numOptions + 4; ++i) {
                    if (needVbtol && i == numOptions + 1)
                        readLine();
                    options[i] = Integer.parseInt(readLine());
                }
            }

            int numVars = 0;
            int numCons = 0;

            // Without an Options block both counts stay 0, so no constraint or variable lines are
            // read.
            if (numOptions != 0) {
                numVars = options[numOptions + 4];
                checkBounds(numVars, maxVars);
                numCons = options[numOptions + 2];
                checkBounds(numCons, maxCons);
            }

            // Constraint lines come before variable lines in the file.
            readSolution(cons, numCons);

            // Switch dual and primal variables.
            double[] temp = cons.dualValues;
            // After the swap, cons.dualValues holds the first number of each constraint line.
            // cons.values holds the former dualValues, which is null when the lines hold one
            // number.
            cons.dualValues = cons.values;
            cons.values = temp;

            readSolution(vars, numVars);

            // The last line must start with "objno 0 ", and the rest must parse as an int.
            line = readLine();
            String objno = "objno 0 ";

            if (!line.startsWith(objno))
                throw new IOException("Invalid solution file");
            result = Integer.parseInt(line.substring(objno.length()));
        } finally {
            // Runs on failure too. Fields already set before the failure keep their new values.
            in.close();
        }
    }

    public void read(String filename) throws IOException {
        // No limit is placed on the row or column counts.
        read(filename, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }
}
