/*
 * Checks exit statuses and messages of the ADT command line run in a child JVM. No arguments or
 * -help print usage with status 0, and an unexpected argument gives 2. -checkstore is tried with a
 * right password, a wrong one and no store type. A -prepare run shows how FILE_ARGS map files on
 * disk to package paths.
 */
package com.adobe.air;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the command line as its users do: usage, -checkstore and FILE_ARGS.
 */
public class CommandLineTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    @Test
    public void usageHelpAndUnexpectedArgument() throws Exception
    {
        File dir = m_tmp.getRoot();
        // No arguments prints usage and still exits with 0.
        AdtRunner r = AdtRunner.run(dir);
        assertEquals(0, r.exitCode);
        assertTrue(r.output.contains("usage:"));
        r = AdtRunner.run(dir, "-help");
        assertEquals(0, r.exitCode);
        assertTrue(r.output.contains("usage:"));
        r = AdtRunner.run(dir, "-bogus");
        assertEquals(2, r.exitCode);
        assertTrue(r.output.contains("unexpected argument -bogus"));
        assertTrue(r.output.contains("usage:"));
    }

    @Test
    public void checkstore() throws Exception
    {
        File dir = m_tmp.getRoot();
        // Creates the store that the -checkstore runs below read.
        assertEquals(0, AdtRunner.run(dir, "-certificate", "-cn", "T", "1024-RSA", "c.p12", "right").exitCode);
        AdtRunner r = AdtRunner.run(dir, "-checkstore", "-storetype", "pkcs12", "-keystore", "c.p12", "-storepass", "right");
        assertEquals(0, r.exitCode);
        assertTrue(r.output.contains("valid password"));
        r = AdtRunner.run(dir, "-checkstore", "-storetype", "pkcs12", "-keystore", "c.p12", "-storepass", "wrong");
        // A wrong store password exits with 9.
        assertEquals(9, r.exitCode);
        r = AdtRunner.run(dir, "-checkstore", "-keystore", "c.p12", "-storepass", "right");
        // Without -storetype the command is rejected with 2.
        assertEquals(2, r.exitCode);
    }

    @Test
    public void fileArgumentsGivePackagePaths() throws Exception
    {
        File dir = m_tmp.getRoot();
        String[] files = { "app.xml", "top.txt", "tree/sub/a.txt", "base/in/b.txt", "x.bin" };
        for (int i = 0; i < files.length; i++)
        {
            File f = new File(dir, files[i]);
            f.getParentFile().mkdirs();
            // Each file's content is its own relative path.
            Files.write(f.toPath(), files[i].getBytes());
        }
        // ./tree is stored without the ./ prefix. -e stores x.bin under assets/x.bin. -C base
        // makes in resolve to base/in while the package path stays in/b.txt.
        AdtRunner r = AdtRunner.run(dir, "-prepare", "-Xnovalidate", "out.airi", "app.xml", "top.txt", "./tree",
                                    "-e", "x.bin", "assets/x.bin", "-C", "base", "in");
        assertEquals(r.output, 0, r.exitCode);
        ZipFile zip = new ZipFile(new File(dir, "out.airi"));
        String[] paths = { "top.txt", "tree/sub/a.txt", "assets/x.bin", "in/b.txt" };
        for (int i = 0; i < paths.length; i++)
            assertNotNull(paths[i], zip.getEntry(paths[i]));
        // The three extra entries are the ones -prepare adds itself; the count also shows that
        // app.xml and x.bin are not stored again under their own names.
        assertEquals(3 + paths.length, zip.size());
        zip.close();

        // A missing file argument fails with 2, and the output names the file.
        r = AdtRunner.run(dir, "-prepare", "-Xnovalidate", "out2.airi", "app.xml", "top.txt", "missing.txt");
        assertEquals(2, r.exitCode);
        assertTrue(r.output.contains("missing.txt"));
    }
}
