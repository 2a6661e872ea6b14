/*
 * Parses the shared parts of a packaging command line into the Packager given at construction.
 * parseSigningOptions reads key store options, opens the store and hands its key, chain and
 * timestamp URL to a packager, and parseFileArguments consumes the rest of the line as files to
 * package. Subclasses set args and call these in the order their syntax needs, since every parse
 * method advances the same cursor. Command-line and key store problems both leave as a UsageError,
 * with exit code 2 or 9.
 */
package com.adobe.ucf;

import com.adobe.argv.Arguments;
import com.adobe.argv.UsageError;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Enumeration;

/**
 * Base of a command-line packager: parses the options shared by its commands.
 */
public abstract class UCF
{
    /**
     * Command-line arguments, set before any parse method runs.
     */
    protected Arguments args;

    private Packager m_packager;

    /**
     * @param packager
     *            The packager the command line configures.
     */
    protected UCF(Packager packager)
    {
        m_packager = packager;
    }

    /**
     * @return The packager the command line configures.
     */
    protected Packager getPackager()
    {
        return m_packager;
    }

    /**
     * Prints the usage to stderr.
     */
    protected abstract void printUsage();

    /**
     * Parses -help and prints the usage.
     * 
     * @throws UsageError
     */
    protected void parseUsage() throws UsageError
    {
        // Throws a UsageError without printing when the next token is not -help.
        args.accept("-help");
        printUsage();
    }

    /**
     * Parses SIGNING_OPTIONS, opens the key store and reads its first private key.
     * 
     * @param packager
     *            The packager given the key, chain and timestamp URL, or null to only check the
     *            store.
     * @throws UsageError
     *             Exit code 9 when the store or its key cannot be used.
     */
    protected void parseSigningOptions(Packager packager) throws UsageError
    {
        // -storetype is required and must come first.
        args.accept("-storetype");
        String type = args.accept();
        String[] names = { "-keystore", "-storepass", "-keypass", "-providerName", "-tsa" };
        String[] values = new String[names.length];
        boolean found = true;
        // Passes repeat until one matches nothing, so options may come in any order; each is taken
        // once, and a repeat is left for the next parser. For -storetype pkcs12 -storepass pw
        // -keystore cert.p12, the first pass takes -storepass and the second takes -keystore.
        while (found)
        {
            found = false;
            for (int i = 0; i < names.length; i++)
            {
                if (values[i] == null && args.peek(names[i]))
                {
                    args.accept(names[i]);
                    values[i] = args.accept();
                    found = true;
                }
            }
        }
        try
        {
            KeyStore store = values[3] == null ? KeyStore.getInstance(type) : KeyStore.getInstance(type, values[3]);
            char[] storePass = values[1] == null ? null : values[1].toCharArray();
            // Without -keystore the store is loaded from a null stream, which for file-based types
            // gives an empty store and then the no-key error below.
            InputStream in = values[0] == null ? null : new FileInputStream(values[0]);
            store.load(in, storePass);
            if (in != null)
                in.close();

            String alias = null;
            Enumeration aliases = store.aliases();
            // The first alias holding a private key is used, in the store's own alias order.
            while (alias == null && aliases.hasMoreElements())
            {
                String next = (String) aliases.nextElement();
                if (store.entryInstanceOf(next, KeyStore.PrivateKeyEntry.class))
                    alias = next;
            }
            if (alias == null)
                throw new UsageError("no private key in key store", 9);

            // Without -keypass the store password opens the key.
            PrivateKey key = (PrivateKey) store.getKey(alias, values[2] == null ? storePass : values[2].toCharArray());
            Certificate[] chain = store.getCertificateChain(alias);
            if (packager != null)
            {
                packager.setPrivateKey(key);
                // The first certificate of the chain is taken as the signer's.
                packager.setSignerCertificate(chain[0]);
                packager.setCertificateChain(chain);
                if (values[4] != null)
                    packager.setTimestampURL(values[4]);
            }
        }
        catch (GeneralSecurityException e)
        {
            // Every key store failure leaves with exit code 9.
            throw new UsageError(e.getMessage(), 9);
        }
        catch (IOException e)
        {
            throw new UsageError(e.getMessage(), 9);
        }
        catch (IllegalArgumentException e)
        {
            // for example a key that is not RSA
            throw new UsageError(e.getMessage(), 9);
        }
    }

    /**
     * Parses FILE_ARGS to the end of the command line and adds the files to the packager.
     * 
     * @throws UsageError
     *             When the packager refuses a file.
     */
    protected void parseFileArguments() throws UsageError
    {
        try
        {
            while (args.peek())
            {
                // With -C dir a b, each following name up to the next -C, the next -e or the end
                // is resolved against dir and passed with dir as its root; at least one name must
                // follow, or accept throws.
                if (args.peek("-C"))
                {
                    args.accept("-C");
                    File dir = new File(args.accept());
                    do
                    {
                        addFiles(new File(dir, args.accept()), dir);
                    }
                    while (args.peek() && !args.peek("-C") && !args.peek("-e"));
                }
                else if (args.peek("-e"))
                {
                    args.accept("-e");
                    File file = new File(args.accept());
                    // -e takes a file and then the package path given for it.
                    m_packager.addSourceWithPath(file, args.accept());
                }
                else
                {
                    // A bare name gets the working directory as its root, since new File("")
                    // resolves to it when made absolute.
                    addFiles(new File(args.accept()), new File(""));
                }
            }
        }
        catch (IllegalArgumentException e)
        {
            // An IllegalArgumentException from the packager becomes a usage error with the default
            // exit code 2.
            throw new UsageError(e.getMessage());
        }
    }

    /**
     * Adds a file, or every file beneath a directory, with package paths relative to root.
     */
    private void addFiles(File source, File root)
    {
        // Directories are walked depth first and only files are added, so an empty directory adds
        // nothing.
        if (source.isDirectory())
        {
            File[] children = source.listFiles();
            for (int i = 0; i < children.length; i++)
                addFiles(children[i], root);
        }
        else
        {
            // Both absolute and normalised, so that the packager's URI relativize compares them.
            m_packager.addSourceWithRoot(source.toPath().toAbsolutePath().normalize().toFile(),
                                         root.toPath().toAbsolutePath().normalize().toFile());
        }
    }
}
