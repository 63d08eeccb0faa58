/*
 * Builds a translation pipeline from the options and runs SAMPL sources through it. The
 * constructor checks the license and picks a diagnostic handler, which prints to standard output
 * when none is given. It also picks the semantic action and AST consumer from the options. run
 * sends each source, by its extension, to the NL reader, the SMPS splitter or the parser; with no
 * sources it parses prompted input from a stream instead. After the sources it notifies the
 * consumer, and close releases the SAMPL object.
 */
package sampl.lang;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;

import sampl.Diagnostic;
import sampl.DiagnosticHandler;
import sampl.License;
import sampl.LicenseException;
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
 * Provides access to {@link Parser} for translation of SAMPL models.
 */
public class Translator {

    /**
     * Translation options.
     */
    public static class Options {
        /**
         * compile, dumpBytecode, noSema, noCodegen and noExec are read only by the constructor, so
         * changing them later has no effect; time, pause and interactive are read by run on each
         * call.
         */
        public boolean compile;
        public boolean dumpBytecode;
        public boolean noSema;
        public boolean noCodegen;
        public boolean noExec;
        public boolean time;
        public boolean pause;
        public boolean interactive;
    }

    /* Copies lines up to and including the next "ENDATA" line. */
    private static void copySMPSPart(
            BufferedReader reader, String filename) throws IOException {
        // FileWriter overwrites any existing file, and the finally block closes it even when
        // reading fails.
        BufferedWriter writer = new BufferedWriter(new FileWriter(filename));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                writer.write(line);
                writer.newLine();
                // The match is exact, so a line with trailing spaces does not end the part;
                // without an ENDATA line the rest of the input is copied and later parts come out
                // empty.
                if (line.equals("ENDATA"))
                    break;
            }
        } finally {
            writer.close();
        }
    }

    private static void splitSMPS(String filename) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(filename));
        try {
            // The dot is kept, so "model.smps" gives "model." and then "model.tim", "model.cor"
            // and "model.sto".
            String filenameWithoutExt =
                    filename.substring(0, filename.lastIndexOf('.') + 1);
            // All three calls share one reader, and each resumes where the previous part stopped,
            // so the order must match the order of the parts in the file.
            copySMPSPart(reader, filenameWithoutExt + "tim");
            copySMPSPart(reader, filenameWithoutExt + "cor");
            copySMPSPart(reader, filenameWithoutExt + "sto");
        } finally {
            if (reader != null)
                reader.close();
        }
    }

    private SAMPL sampl;
    private IdentifierTable identifiers;
    private DiagnosticHandler diagHandler;
    private Action action;
    private ASTConsumer consumer;
    private InputStream input;
    private Options opt;

    /**
     * Creates a new translator with a specified SAMPL.
     */
    public Translator(Options opt, final DiagnosticHandler dh, SAMPL sampl) throws SAMPLException {
        this.opt = opt;
        this.sampl = sampl;
        // The license is looked up in the current directory.
        License lic = new License(".", sampl.getEnvironment());
        if (lic.hasExpired())
            throw new LicenseException(lic.getDirectory(),
                "License has expired");
        // Bit 11 must be set, so the mask is 1 << 11 = 2048; for example, bits 0x0800 pass and
        // 0x07FF fail.
        int SAMPL_BIT = 11;
        if ((lic.getLBits() & (1 << SAMPL_BIT)) == 0)
            throw new LicenseException(lic.getDirectory(),
                "License does not permit the use of SAMPL translator");
        if (dh == null)
            diagHandler = new DiagnosticHandler() {
                @Override
                public void diagnostic(Diagnostic error) {
                    String source = error.getSourceName();
                    if (source != null) {
                        System.out.format("%s:", source);
                        int lineNumber = error.getLineNumber();
                        if (lineNumber != 0) {
                            System.out.format("%d:", lineNumber);
                            int columnNumber = error.getColumnNumber();
                            if (columnNumber != 0)
                                System.out.format("%d:", columnNumber);
                        }
                        System.out.print(' ');
                    }
                    System.out.format("Error: %s%n", error.getMessage());
                }
            };
        else diagHandler = dh;
        identifiers = new IdentifierTable(false);
        // Evaluated on each call, so it uses the "ampl_include" option of the current problem, or
        // "." while no problem exists.
        IncludeDirProvider includes = new IncludeDirProvider() {
            @Override
            public String getIncludes() {
                Problem problem = sampl.problem;
                return (problem != null) ?
                    problem.map().getOption(
                        "ampl_include").toString() : ".";
            }
        };
        // noSema skips the consumer entirely (it stays null); otherwise noCodegen, then compile,
        // pick an empty consumer, the interpreter or the compiler.
        if (!opt.noSema) {
            if (opt.noCodegen)
                consumer = new EmptyASTConsumer();
            else if (!opt.compile) {
                consumer = new Interpreter(
                    sampl, diagHandler, !opt.noExec, opt.dumpBytecode);
            } else
                consumer = new ASTCompiler(".");
            action = new Sema(diagHandler, consumer, identifiers, includes);
        } else action = new EmptyAction();
    }

    /**
     * Creates a new translator.
     */
    public Translator(Options opt) throws SAMPLException {
        // Uses a fresh SAMPL and the default printing diagnostic handler.
        this(opt, null, new SAMPL());
    }

    public SAMPL getSAMPL() {
        return sampl;
    }

    public void setInput(InputStream input) {
        this.input = input;
    }

    public void setInteractive() {
        // Writes into the shared Options, so it affects later run calls that read from the input
        // stream.
        opt.interactive = true;
    }

    /**
     * Reads commands from a specified list of files or from an associated input
     * stream if no sources were specified.
     */
    public void run(Source... sources) throws IOException, SAMPLException {
        if (sources.length != 0) {
            for (Source source : sources) {
                String filename = source.getName();
                int dotPos = filename.lastIndexOf('.');
                // Takes the text after the last dot, so "a.b.nl" gives "nl"; a name without a dot
                // gives "" and goes to the parser.
                String ext = dotPos != -1 ? filename.substring(dotPos + 1) : "";
                if (ext.equals("nl")) {
                    NLReader nlReader = new NLReader();
                    nlReader.read(sampl, Source.newFileSource(filename));
                    nlReader.dump(sampl.out);
                } else if (ext.equals("smps"))
                    splitSMPS(filename);
                else {
                    if (opt.pause)
                        System.in.read();
                    // Each source gets a new Parser, but all of them share one action, one
                    // identifier table and one handler.
                    Parser parser = new Parser(action, identifiers, diagHandler);
                    long start = 0;
                    if (opt.time)
                        start = System.nanoTime();
                    parser.parse(source, false);
                    if (opt.time) {
                        long end = System.nanoTime();
                        // Dividing nanoseconds by 1e6 gives milliseconds, so 2,500,000 ns prints
                        // as 2.5 ms.
                        System.out.format("Translated '%s' in %g ms.\n",
                                source.getName(), ((end - start) / 1e6));
                    }
                }
            }
        } else {
            if (input == null)
                input = new FileInputStream(FileDescriptor.in);
            Writer output = new PrintWriter(System.out);
            PromptingReader reader;
            // With no console, for example when input is redirected, a stream reader is used and
            // honours the interactive flag.
            if (System.console() == null)
                reader = PromptingReader.newStreamReader(input, output, opt.interactive);
            else
                reader = PromptingReader.newConsoleReader(input, output);
            try {
                // Requires sampl.problem to be set, unlike getIncludes, which checks for null.
                String prompt = sampl.problem.map().getOption("prompt1").toString();
                reader.setPrompt(prompt);
                Source consoleSource = new Source("<input>", reader);
                sampl.promptHandler = reader;
                Parser parser = new Parser(action, identifiers, diagHandler);
                parser.parse(consoleSource, false);
                // Ends the output line after end of input so that following output starts on a
                // fresh line.
                if (reader.isEOF())
                    System.out.println();
            } finally {
               // Closed in finally so the reader is released even when parsing throws.
               reader.close();
            }
        }
        // Called once per run, after every source, including NL and SMPS files; skipped when
        // noSema left no consumer.
        if (consumer != null)
            consumer.onSourcesEnd();
    }

    public void close() {
        if (sampl != null)
            sampl.close();
    }
}
