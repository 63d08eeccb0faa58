/*
 * Runs model text in this process and returns everything it printed as one string. For the whole
 * run, System.out goes to a buffer. SAMPL gets an Environment whose working directory and
 * ampl_include both point at the folder. The parse action and AST consumer are chosen from
 * Translator.Options, and diagnostics are written to the same buffer as "source:line: Error:
 * message". Every public overload ends in the private run, where a null prompting flag parses a
 * string source named model and a non-null flag streams the text as <input>.
 */
package sampl.lang;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

import sampl.Diagnostic;
import sampl.DiagnosticHandler;
import sampl.Environment;
import sampl.SAMPLException;
import sampl.Source;
import sampl.codegen.ASTCompiler;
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
    /**
     * Only static helpers; no instances.
     */
    private ModelRunner() {}

    /** Runs the text in the current directory. */
    public static String run(String text) throws SAMPLException {
        return run(text, new File("."));
    }

    /** Runs the text with folder as working directory (files, includes and shell commands). */
    public static String run(String text, File folder) throws SAMPLException {
        return run(text, folder, new Translator.Options());
    }

    /** Runs the text with the given translator options; with compile, the classes go to folder. */
    public static String run(String text, File folder, Translator.Options opt) throws SAMPLException {
        return run(text, folder, opt, null);
    }

    /**
     * Runs the text as standard input with no source files, through the stream reader, prompting or
     * not (option -i).
     */
    public static String runInput(String input, boolean interactive) throws SAMPLException {
        return run(input, new File("."), new Translator.Options(), interactive);
    }

    /**
     * prompting is null to parse the text as a whole source, or true or false to stream it through
     * a PromptingReader with or without prompts.
     */
    private static String run(String text, final File folder, Translator.Options opt, Boolean prompting)
            throws SAMPLException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream saved = System.out;
        // Autoflush keeps printed text reaching the buffer in the order it is written.
        System.setOut(new PrintStream(buffer, true));
        final SAMPL sampl = new SAMPL(new Environment() {
            @Override
            public String getVariable(String name) {
                // ampl_include is set to the folder, so includes are looked up there; every other
                // variable goes to the default Environment.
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
                    // SAMPL's own writer is flushed first, so a diagnostic lands after the output
                    // printed before it and the buffer keeps execution order.
                    sampl.out.flush();
                    System.out.format("%s:%d: Error: %s%n", error.getSourceName(),
                        error.getLineNumber(), error.getMessage());
                }
            };
            // The same identifier table goes to both Sema and Parser.
            IdentifierTable identifiers = new IdentifierTable(false);
            IncludeDirProvider includes = new IncludeDirProvider() {
                @Override
                public String getIncludes() {
                    // The include path is read from the ampl_include option in the problem map
                    // each time it is asked for.
                    return ((ProblemMap) sampl.problem.map()).getOption("ampl_include").toString();
                }
            };
            ASTConsumer consumer = null;
            Action action;
            // Without sema, EmptyAction only parses and there is no consumer. Otherwise Sema feeds
            // one of three consumers: EmptyASTConsumer under noCodegen, ASTCompiler writing to the
            // folder under compile, or else the Interpreter, which executes unless noExec and
            // dumps bytecode when asked.
            if (!opt.noSema) {
                if (opt.noCodegen)
                    consumer = new EmptyASTConsumer();
                else if (!opt.compile)
                    consumer = new Interpreter(sampl, dh, !opt.noExec, opt.dumpBytecode);
                else
                    consumer = new ASTCompiler(folder.getPath());
                action = new Sema(dh, consumer, identifiers, includes);
            } else
                action = new EmptyAction();
            if (prompting == null)
                new Parser(action, identifiers, dh).parse(Source.newStringSource("model", text), false);
            else {
                // Prompts are written through a PrintWriter on System.out, so they land in the
                // same buffer as the output.
                PromptingReader reader = PromptingReader.newStreamReader(
                    new ByteArrayInputStream(text.getBytes()), new PrintWriter(System.out), prompting);
                try {
                    // The first prompt comes from option prompt1 before parsing starts, and
                    // setting promptHandler gives SAMPL the reader while statements run.
                    reader.setPrompt(((ProblemMap) sampl.problem.map()).getOption("prompt1").toString());
                    sampl.promptHandler = reader;
                    new Parser(action, identifiers, dh).parse(new Source("<input>", reader), false);
                    // Reaching end of input adds a newline, which is the trailing blank line the
                    // input tests expect.
                    if (reader.isEOF())
                        System.out.println();
                } finally {
                    reader.close();
                }
            }
            // The consumer is told that the sources have ended; there is none when sema is off.
            if (consumer != null)
                consumer.onSourcesEnd();
        } catch (IOException e) {
            // An IOException is wrapped in a SAMPLException.
            throw new SAMPLException(e);
        } finally {
            // SAMPL is closed and System.out restored whatever happened; the buffer is returned
            // only when the run completes normally.
            sampl.close();
            System.out.flush();
            System.setOut(saved);
        }
        return buffer.toString();
    }
}
