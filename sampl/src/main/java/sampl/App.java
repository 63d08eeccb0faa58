/*
 * Parses command-line flags with Apache Commons CLI and answers help or version requests on its
 * own. Otherwise it opens each remaining argument as a file source and passes them all to a
 * translator configured from the flags. Control stops at the first failure, such as a bad option
 * or a file that cannot be opened. Located diagnostics print as "source: line: message", and other
 * SAMPL errors print only their message.
 */
package sampl;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

import sampl.lang.Translator;

/**
 * Main class of the SAMPL interpreter
 */

public final class App
{
    public static void main(String[] cmdArgs) throws Exception
    {
        // create options for command line processing
        Options options = new Options();
        options.addOption("h", "help", false, "print this message");
        options.addOption("v", "version", false, "print version");
        options.addOption("c", "compile", false, "compile AMPL files to Java bytecode; the name of the first input file with extension replaced with " +
            ".class is taken as name of the class file with the main method");
        // Options with a null short name can only be given in long form, such as --no-exec.
        options.addOption(null, "dump-bytecode", false, "dump generated Java bytecode");
        options.addOption(null, "no-sema", false, "don't do semantic analysis and subsequent translation");
        options.addOption(null, "no-codegen", false, "don't generate the code");
        options.addOption(null, "no-exec", false, "don't execute the code");
        options.addOption(null, "pause", false, "pause before parse until enter is pressed");
        options.addOption(null, "time", false, "show translation time");
        options.addOption("i", "interactive", false, "run in interactive mode");

        CommandLine cl;
        // A ParseException, for example from an unknown option, prints its message and ends the
        // run before any file is opened.
        try
        {
            // parse the command line arguments
            cl = (new PosixParser()).parse(options, cmdArgs);
        }
        catch (ParseException e)
        {
            System.out.println(e.getMessage());
            return;
        }

        // Help is checked before version, so "-h -v" prints only the usage text.
        if (cl.hasOption("help"))
        {
            HelpFormatter hf = new HelpFormatter();
            hf.printHelp("sampl [options] [file [file] ...]", options);
            return;
        }

        if (cl.hasOption("version"))
        {
            // read the version from application.properties
            Properties props = new Properties();
            // The resource path is absolute from the classpath root, and try-with-resources closes
            // the stream once the properties are loaded.
            try (InputStream in = App.class.getResourceAsStream("/META-INF/application.properties"))
            {
                props.load(in);
            }
            String version = props.getProperty("version");

            //print it
            System.out.println("SAMPL version " + version);
            return;
        }

        // make sources out of input paths
        String[] args = cl.getArgs();
        // All sources are opened before translation starts, in argument order. With "a.mod
        // missing.dat", nothing is translated. With no file arguments, an empty array reaches the
        // translator.
        Source[] sources = new Source[args.length];
        for (int i = 0; i < args.length; ++i)
        {
            try
            {
                sources[i] = Source.newFileSource(args[i]);
            }
            catch (FileNotFoundException e)
            {
                System.out.println("Can't open file " + e.getMessage());
                return;
            }
        }

        // set up translator options
        Translator.Options translatorOptions = new Translator.Options();
        // Each flag maps onto one boolean field, and an absent flag leaves its field false.
        translatorOptions.compile = cl.hasOption("compile");
        translatorOptions.dumpBytecode = cl.hasOption("dump-bytecode");
        translatorOptions.noSema = cl.hasOption("no-sema");
        translatorOptions.noCodegen = cl.hasOption("no-codegen");
        translatorOptions.noExec = cl.hasOption("no-exec");
        translatorOptions.time = cl.hasOption("time");
        translatorOptions.pause = cl.hasOption("pause");
        translatorOptions.interactive = cl.hasOption("interactive");

        // process sources
        Translator translator = null;
        // The translator stays null if its constructor throws, and the finally block then skips
        // close().
        try
        {
            translator = new Translator(translatorOptions);
            translator.run(sources);
        }
        catch (DiagnosticException e)
        {
            // output the diagnostic
            PrintStream out = System.out;
            out.print(e.getSourceName());
            out.print(": ");
            out.print(e.getLineNumber());
            out.print(": ");
            out.println(e.getMessage());
        }
        catch (SAMPLException e)
        {
            // This catch must follow the DiagnosticException catch, because that class extends
            // SAMPLException and would otherwise be caught here.
            System.out.println(e.getMessage());
        }
        finally
        {
            if (translator != null)
                translator.close();
        }
    }
}
