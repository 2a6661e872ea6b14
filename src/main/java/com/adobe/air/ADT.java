package com.adobe.air;

import com.adobe.argv.Arguments;
import com.adobe.argv.UsageError;
import com.adobe.pki.TimestampException;
import com.adobe.ucf.UCF;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Main class for command-line Packager. Run with -help for more information.
 */
public final class ADT extends UCF
{
    /*<
     * command-line arguments
     >*/

    private static final String ARG_PACKAGE = "-package";
    private static final String ARG_PREPARE = "-prepare";
    private static final String ARG_SIGN = "-sign";
    private static final String ARG_CERT = "-certificate";
    private static final String ARG_CHECK_PASS = "-checkstore";
    private static final String ARG_NO_VALIDATE = "-Xnovalidate";
    private static final String ARG_DEBUG = "-Xdebug";

    /*<
     * private field
     >*/

    /**
     * Aids command-line processing of certificate generation.
     */
    private CertificateCreator creator;

    /**
     * Application descriptor file.
     */
    private File m_appXml;

    /*<
     * constructor
     >*/

    public static void main(String[] args)
    {
        // The value returned by run becomes the process exit status.
        ADT adt = new ADT(new AIRPackager());
        int result = adt.run(args);
        System.exit(result);
    }

    /**
     * @param p The packager instance we are managing.
     */
    protected ADT(AIRPackager p)
    {
        super(p);
    }

    /*<
     * method to print usage
     >*/

    protected void printUsage() 
    {
        System.err.println("usage:");
        System.err.println("  adt -package SIGNING_OPTIONS <air-file> <app-desc> FILE_ARGS");
        System.err.println("  adt -prepare <airi-file> <app-desc> FILE_ARGS");
        System.err.println("  adt -sign SIGNING_OPTIONS <airi-file> <air-file>");
        System.err.println("  adt -checkstore SIGNING_OPTIONS");
        System.err.println("  adt -certificate -cn <name> ( -ou <org-unit> )? ( -o <org-name> )? ( -c <country> )? <key-type> <pfx-file> <password>");
        System.err.println("  adt -help");
        System.err.println();
        System.err.println("SIGNING_OPTIONS: -storetype <type> ( -keystore <store> )? ( -storepass <pass> )? ( -keypass <pass> )? ( -providerName <name> )? ( -tsa <url> )?");        
        System.err.println("FILE_ARGS: <fileOrDir>* (( -C <dir> <fileOrDir>+ ) | ( -e < file> <path> ))*");
    }

    /*<
     * methods to run
     >*/

    /**
     * Command-line handler.
     * 
     * @param argv
     *            Command-line arguments.
     * @return Exit code for shell script.
     */
    private int run(String[] argv)
    {
        // Every parse method reads from this shared cursor, so it must be set before any of them
        // runs.
        args = new Arguments(argv);
        ((AIRPackager) getPackager()).setListener(new Listener()
        {
            public void message(Message message)
            {
                printMessage(message);
            }

            public void progress(int soFar, int total)
            {
                // nothing
            }
        });
        try
        {
            // Running with no arguments prints usage and exits with 0.
            if (!args.peek())
            {
                printUsage();
            }
            else if (args.peek("-help"))
            {
                parseUsage();
            }
            else if (args.peek(ARG_PACKAGE))
            {
                parsePackage();
                ((AIRPackager) getPackager()).createAIR();
            }
            else if (args.peek(ARG_PREPARE))
            {
                parsePrepare();
                ((AIRPackager) getPackager()).createIntermediate();
            }
            else if (args.peek(ARG_SIGN))
            {
                parseSign();
                ((AIRPackager) getPackager()).createAIR();
            }
            else if (args.peek(ARG_CHECK_PASS))
            {
                parseCheckPass();
            }
            else if (args.peek(ARG_CERT))
            {
                creator = new CertificateCreator();
                parseCertificate();
                creator.create();
            }
            else
            {
                // Names only the first token that matched no command.
                throw new UsageError("unexpected argument " + args.accept());
            }
        }
        catch (UsageError e)
        {
            System.err.println(e.getMessage());
            printUsage();
            // The exit code comes from the usage error, for example 6 when the output file cannot
            // be set up.
            return e.getExitCode();
        }
        catch (GeneralSecurityException e)
        {
            System.err.println(e.getMessage());
            // Exit code 9 covers certificate and key store failures, such as a certificate without
            // the code signing usage.
            return 9;
        }
        catch (TimestampException e)
        {
            System.err.println(e.getMessage());
            // Exit code 10 means the timestamp step failed.
            return 10;
        }
        catch (Exception e)
        {
            System.err.println("unexpected failure: " + e.getMessage());
            e.printStackTrace();
            // Exit code 5 covers any other failure, and the stack trace is printed for it.
            return 5;
        }
        finally
        {
            // Runs on every path, including usage errors and -certificate, which never uses the
            // packager.
            getPackager().close();
        }
        // Also reached when validation has dispatched errors, because createPackage then returns
        // without throwing.
        return 0;
    }

    /**
     * Parse a -package command-line arguments.
     * 
     * @throws UsageError
     */
    private void parsePackage() throws UsageError
    {
        args.accept(ARG_PACKAGE);
        // Only -package reads signing options. -prepare writes an unsigned .airi.
        parsePackageOrPrepare(".air", true);
    }

    /**
     * Parse a -prepare command-line arguments.
     * 
     * @throws UsageError
     */
    private void parsePrepare() throws UsageError
    {
        args.accept(ARG_PREPARE);
        parsePackageOrPrepare(".airi", false);
    }

    /**
     * Parse common argument structures used by both -package and -prepare.
     * 
     * @param extension
     *            The extension to use if no extension is present in the output file.
     * @param useSigningOptions
     *            Whether or not to interpret signing options.
     */
    private void parsePackageOrPrepare(String extension, boolean useSigningOptions) throws UsageError
    {
        boolean sawNoValidate = false;
        boolean sawDebug = false;

        // each option is accepted once, in either order
        while (true)
        {
            if (!sawNoValidate && args.peek(ARG_NO_VALIDATE))
            {
                args.accept(ARG_NO_VALIDATE);
                ((AIRPackager) getPackager()).setValidate(false);
                sawNoValidate = true;
            }
            else if (!sawDebug && args.peek(ARG_DEBUG))
            {
                args.accept(ARG_DEBUG);
                ((AIRPackager) getPackager()).setDebug(true);
                sawDebug = true;
            }
            else
            {
                break;
            }
        }

        if (useSigningOptions)
        {
            // Signing options come before the output name, so they must appear first on the
            // command line.
            parseSigningOptions(getPackager());
        }
        try
        {
            // Positional order is output file, application descriptor, then file arguments.
            getPackager().setOutput(getFileWithExtension(args.accept(), extension));
        }
        catch (IOException ex)
        {
            throw new UsageError("unable to create temp file in output directory", 6);
        }
        
        m_appXml = new File(args.accept()).getAbsoluteFile();
        ((AIRPackager) getPackager()).setDescriptor(m_appXml);
        
        // Sources are added only after the descriptor is set.
        parseFileArguments();
    }

    /**
     * Parses a -sign command-line arguments.
     * 
     * @throws UsageError
     */
    private void parseSign() throws UsageError
    {
        args.accept(ARG_SIGN);

        // Signing options come before both file names.
        parseSigningOptions(getPackager());

        File airiFile = new File(args.accept());
        // The .airi must exist at parse time. Only the output file is created.
        if (!airiFile.exists())
        {
            throw new UsageError("no such file " + airiFile.getPath());
        }
        ((AIRPackager) getPackager()).setIntermediate(airiFile);

        try
        {
            getPackager().setOutput(getFileWithExtension(args.accept(), ".air"));
        }
        catch (IOException ex)
        {
            throw new UsageError("unable to create temp file in output directory", 6);
        }
    }

    /**
     * Parses a -checkstore command-line arguments.
     * 
     * @throws UsageError
     */
    private void parseCheckPass() throws UsageError
    {
        args.accept(ARG_CHECK_PASS);
        // A null packager means the store is only opened and checked, and nothing is configured.
        parseSigningOptions(null);
        // Reached only if parseSigningOptions did not throw.
        System.err.println("valid password");
    }

    /**
     * Interprets a -certificate command-line and uses a CertificateCreator to generate the certificate.
     * 
     * @throws UsageError
     */
    private void parseCertificate() throws UsageError
    {
        args.accept(ARG_CERT);

        // Name options may come in any order. Repeating one calls its setter again, so the last
        // value wins.
        while (true)
        {
            if (args.peek("-cn"))
            {
                args.accept("-cn");
                creator.setName(args.accept());
            }
            else if (args.peek("-ou"))
            {
                args.accept("-ou");
                creator.setOrganizationalUnit(args.accept());
            }
            else if (args.peek("-o"))
            {
                args.accept("-o");
                creator.setOrganizationName(args.accept());
            }
            else if (args.peek("-c"))
            {
                args.accept("-c");
                creator.setCountry(args.accept());
            }
            else
            {
                break;
            }
        }

        // After the options come three positional arguments: key type, output file and password.
        String keyType = args.accept();
        try
        {
            creator.setKeyType(keyType);
        }
        catch (IllegalArgumentException e)
        {
            // Turns the creator's IllegalArgumentException into a usage error, so the usage text
            // is shown.
            throw new UsageError("key type not recognized: " + keyType + " -- valid types are 1024-RSA and 2048-RSA");
        }

        creator.setOutput(new File(args.accept()));
        creator.setPassword(args.accept());
    }

    /**
     * Adds the given extension to a filename if that name does not already have any extension.
     * 
     * @param outputFilename
     *            The filename to add the extension to.
     * @param extension
     *            The extension to add to the filename.
     * @return A new file object with the provided extension added if it was not present.
     */
    private File getFileWithExtension(String outputFilename, String extension)
    {
        // The file name must have at least one character, a dot, and then one or more non-dot
        // characters. "app" becomes "app.air", "app.air" stays as it is, and both ".air" and
        // "app." get the extension added. A dot in a directory name does not count.
        if (!new File(outputFilename).getName().matches(".+\\.[^\\.]+"))
        {
            outputFilename = outputFilename + extension;
        }
        return new File(outputFilename);
    }

    /**
     * Get error messages out of AIRPackager in a human consumable form.
     * 
     * @param message
     *            The message out of the application descriptor parser.
     */
    private void printMessage(Message message)
    {
        String msg = null;

        // Codes starting with 1 are descriptor errors, 2 are icon errors and 3 are missing files.
        // An unlisted code leaves msg null, which prints as "null".
        switch (message.code)
        {
            case 100:
                msg = "Application descriptor cannot be parsed";
                break;
            case 101:
                msg = "Namespace is missing";
                break;
            case 102:
                // The codes that read identifiers[0] assume the sender supplied at least one
                // identifier.
                msg = "Invalid namespace " + message.identifiers[0];
                break;
            case 103:
                msg = message.identifiers[0] + " is an unexpected element/attribute";
                break;
            case 104:
                msg = message.identifiers[0] + " is required";
                break;
            case 105:
                msg = message.identifiers[0] + " contains an invalid value";
                break;
            case 106:
                msg = "Illegal window attribute combination";
                break;
            case 107:
                msg = "application.initialWindow.minSize is greater than application.initialWindow.maxSize";
                break;
            case 200:
                msg = "Icon " + message.identifiers[0] + " cannot be opened"; 
                break;
            case 201:
                msg = "Icon " + message.identifiers[0] + " is wrong size";
                break;
            case 202:
                msg = "Icon " + message.identifiers[0] + " is unsupported format";
                break;
            case 300:
                msg = "File missing/cannot be opened";
                break;
            case 301:
                msg = "Application descriptor missing/cannot be opened";
                break;
            case 302:
                msg = "Root content " + message.identifiers[0] + " is missing from package";
                break;
            case 303:
                msg = "Icon " + message.identifiers[0] + " is missing from package";
                break;
        }

        StringBuffer msgBuffer = new StringBuffer();
        msgBuffer.append(message.file);
        // A line of -1 means no position is known. An example of the output is "app.xml(12): error
        // 104: name is required".
        if (message.line != -1)
        {
            msgBuffer.append("(" + message.line + ")");
        }
        msgBuffer.append(": error " + message.code);
        msgBuffer.append(": " + msg);

        System.out.println(msgBuffer.toString());
    }
}
