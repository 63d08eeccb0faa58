package sampl.lang;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import sampl.Diagnostic;
import sampl.DiagnosticHandler;
import sampl.Environment;
import sampl.SAMPLException;
import sampl.Source;
import sampl.codegen.Interpreter;
import sampl.parser.Action;
import sampl.parser.EmptyAction;
import sampl.parser.IdentifierTable;
import sampl.parser.Parser;
import sampl.sema.ASTConsumer;
import sampl.sema.EmptyASTConsumer;
import sampl.sema.IncludeDirProvider;
import sampl.sema.Sema;

/**
 * Test helper: wires Parser, Sema and Interpreter on a SAMPL as Translator does after its licence
 * check, runs model text and returns everything printed (SAMPL.out, System.out and diagnostics).
 */
public final class ModelRunner {
    private ModelRunner() {}

    /** Runs the text in the current directory. */
    public static String run(String text) throws SAMPLException {
        return run(text, new File("."));
    }

    /** Runs the text with folder as working directory (files, includes and shell commands). */
    public static String run(String text, File folder) throws SAMPLException {
        return run(text, folder, new Translator.Options());
    }

    /** Runs the text with the given translator options (compile aside). */
    public static String run(String text, final File folder, Translator.Options opt)
            throws SAMPLException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream saved = System.out;
        System.setOut(new PrintStream(buffer, true));
        final SAMPL sampl = new SAMPL(new Environment() {
            @Override
            public String getVariable(String name) {
                return name.equals("ampl_include") ? folder.getPath() : super.getVariable(name);
            }

            @Override
            public String getWorkingDir() {
                return folder.getPath();
            }
        });
        try {
            DiagnosticHandler dh = new DiagnosticHandler() {
                @Override
                public void diagnostic(Diagnostic error) {
                    sampl.out.flush();
                    System.out.format("%s:%d: Error: %s%n", error.getSourceName(),
                        error.getLineNumber(), error.getMessage());
                }
            };
            IdentifierTable identifiers = new IdentifierTable(false);
            IncludeDirProvider includes = new IncludeDirProvider() {
                @Override
                public String getIncludes() {
                    return ((ProblemMap) sampl.problem.map()).getOption("ampl_include").toString();
                }
            };
            ASTConsumer consumer = null;
            Action action;
            if (!opt.noSema) {
                consumer = opt.noCodegen ? new EmptyASTConsumer()
                    : new Interpreter(sampl, dh, !opt.noExec, opt.dumpBytecode);
                action = new Sema(dh, consumer, identifiers, includes);
            } else
                action = new EmptyAction();
            new Parser(action, identifiers, dh).parse(Source.newStringSource("model", text), false);
            if (consumer != null)
                consumer.onSourcesEnd();
        } finally {
            sampl.close();
            System.out.flush();
            System.setOut(saved);
        }
        return buffer.toString();
    }
}
