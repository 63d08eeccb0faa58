/*
 * Solves a problem by handing it to an external solver in a throwaway folder. solve has the
 * connection write the stub, starts the solver there and waits for it while an OutputCopier thread
 * runs. It records the exit code, has the connection read the .sol file and then refills the
 * solver-view entities through fillBuiltins. The folder's files are removed in finally, whether
 * the run succeeds or throws.
 */
package sampl.lang;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;

import sampl.SAMPLException;

/**
 * Runs the solver program named by option solver on a problem: writes the problem to a stub in a
 * temporary folder, starts {@code <solver> <stub> -AMPL} there (the program is looked up in
 * Environment.getBinDir() first, then on PATH), copies its output, reads {@code <stub>.sol} back
 * and fills the solver-view built-ins (_nvars, _var, _varname, ...).
 */
final class SolverProcess {

    private SolverProcess() {}

    static void solve(SAMPL sampl, SolverConnection conn, Problem p, String outFile)
            throws SAMPLException {
        ProblemMap map = p.map();
        String solver = String.valueOf(map.getOption("solver"));
        File dir = null;
        try {
            dir = Files.createTempDirectory("sampl").toFile();
            String stub = new File(dir, "stub").getPath();
            conn.write(p, stub);
            File program = new File(solver);
            File inBinDir = new File(sampl.getEnvironment().getBinDir(), solver);
            // An absolute solver path is used as given. A relative name is replaced by the bin-dir
            // file only if that file exists and is executable; otherwise ProcessBuilder resolves
            // the bare name itself.
            if (!program.isAbsolute() && inBinDir.isFile() && inBinDir.canExecute())
                program = inBinDir.getAbsoluteFile();
            ProcessBuilder pb = new ProcessBuilder(program.getPath(), stub, "-AMPL").directory(dir);
            File outCopy = new File(dir, "stub.out");
            // With an output file, solver stdout goes to stub.out so it can be written through
            // sampl's writer after the process ends.
            if (outFile != null)
                pb.redirectOutput(outCopy);
            // Flushing first keeps earlier output ahead of anything the solver prints.
            sampl.out.flush();
            Process process;
            try {
                process = pb.start();
            } catch (IOException e) {
                throw new SAMPLException("Can't find solver " + solver + ": " + e.getMessage());
            }
            // Closing stdin gives the solver end of input at once.
            process.getOutputStream().close();
            Thread copier = new Thread(new OutputCopier(process));
            copier.start();
            int exitcode = process.waitFor();
            // The copier is stopped only after the process exits, and the join makes it finish
            // before the output file is read.
            copier.interrupt();
            copier.join();
            if (outFile != null) {
                PrintWriter w = sampl.getWriter(outFile, false);
                w.print(new String(Files.readAllBytes(outCopy.toPath())));
                w.flush();
            }
            ((Parameter)sampl.getEntity("solve_exitcode")).insert(null, (double)exitcode);
            p.setExitcode(exitcode);
            File sol = new File(stub + ".sol");
            if (!sol.isFile())
                throw new SAMPLException("Solver " + solver + " ended with code " + exitcode +
                        " and wrote no solution");
            conn.readSolution(p, sol.getPath());
            fillBuiltins(sampl, conn.expandedProblem());
        } catch (IOException e) {
            throw new SAMPLException(e.getMessage());
        } catch (InterruptedException e) {
            throw new SAMPLException(e);
        } finally {
            if (dir != null) {
                File[] files = dir.listFiles();
                if (files != null)
                    for (File f: files)
                        f.delete();
                dir.delete();
            }
        }
    }

    /** Sets _nvars, _ncons, _nobjs and the items and names of _var, _con, _obj in solver order. */
    static void fillBuiltins(SAMPL sampl, ExpandedProblem ep) {
        Variable[] vars = ep.getVariables();
        String[] names = new String[vars.length];
        for (int i = 0; i < vars.length; ++i)
            names[i] = vars[i].name();
        // Variables pass their names explicitly, while constraints and objectives take theirs from
        // MapItem.name().
        fill(sampl, "_var", "_varname", "_nvars", vars, names);
        fill(sampl, "_con", "_conname", "_ncons", ep.getConstraints(), null);
        fill(sampl, "_obj", "_objname", "_nobjs", ep.getObjectives(), null);
    }

    @SuppressWarnings("unchecked")
    private static void fill(SAMPL sampl, String items, String names, String count,
            Object[] list, String[] listNames) {
        Entity<Object> map = (Entity<Object>)sampl.getEntity(items);
        Parameter nameParam = (Parameter)sampl.getEntity(names);
        // Clearing first drops items left by an earlier solve that had more items.
        map.map.clear();
        nameParam.map.clear();
        for (int i = 0; i < list.length; ++i) {
            // Keys are 1-based doubles, so list[2] is stored under 3.0.
            map.map.put((double)(i + 1), list[i]);
            nameParam.insert((double)(i + 1),
                    listNames != null ? listNames[i] : ((MapItem<?>)list[i]).name());
        }
        ((Parameter)sampl.getEntity(count)).insert(null, (double)list.length);
    }
}
