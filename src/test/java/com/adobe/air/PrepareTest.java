/*
 * Checks -prepare on a small application of a descriptor, a SWF and an icons directory written to
 * a temporary folder. It verifies the order of entries in the .airi, that mimetype is stored with
 * the right text, the descriptor copy, the hash entry and the -Xdebug marker. It also checks the
 * exit status when the output directory is missing.
 */
package com.adobe.air;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PrepareTest
{
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private File makeApplication() throws Exception
    {
        // The folder is a per-test Rule, so each test starts from fresh files.
        File dir = m_folder.getRoot();
        // A well-formed descriptor, since the first test runs without -Xnovalidate.
        Files.writeString(new File(dir, "app.xml").toPath(), "<application xmlns=\"http://ns.adobe.com/air/application/1.0\"><id>a</id>"
            + "<version>1</version><filename>a</filename><initialWindow><content>app.swf</content></initialWindow></application>");
        Files.writeString(new File(dir, "app.swf").toPath(), "swf data");
        new File(dir, "icons").mkdir();
        Files.writeString(new File(dir, "icons/b.txt").toPath(), "second");
        return dir;
    }

    /**
     * Entry names in the order ZipFile enumerates them, which follows the central directory.
     */
    private static List names(ZipFile zip)
    {
        List names = new ArrayList();
        Enumeration entries = zip.entries();
        while (entries.hasMoreElements())
            names.add(((ZipEntry) entries.nextElement()).getName());
        return names;
    }

    @Test
    public void prepareWritesEntriesInOrderWithHash() throws Exception
    {
        File dir = makeApplication();
        // The output is named without a suffix; the checks below expect out.airi and no file
        // called out.
        AdtRunner r = AdtRunner.run(dir, "-prepare", "out", "app.xml", "app.swf", "icons");
        assertEquals(r.output, 0, r.exitCode);
        assertFalse(new File(dir, "out").exists());
        // No temporary files whose names start with ucf may remain in the folder.
        assertEquals(0, dir.list((d, name) -> name.startsWith("ucf")).length);

        ZipFile zip = new ZipFile(new File(dir, "out.airi"));
        // Generated entries come first in a fixed order, then the files in argument order, with
        // the icons directory expanded to its one file.
        assertEquals(List.of("mimetype", "META-INF/AIR/application.xml", "META-INF/AIR/hash", "app.swf", "icons/b.txt"), names(zip));
        ZipEntry mimetype = zip.getEntry("mimetype");
        // mimetype must be stored uncompressed.
        assertEquals(ZipEntry.STORED, mimetype.getMethod());
        byte[] type = zip.getInputStream(mimetype).readAllBytes();
        assertEquals("application/vnd.adobe.air-application-intermediate-package+zip", new String(type, "UTF-8"));
        assertArrayEquals(Files.readAllBytes(new File(dir, "app.xml").toPath()), zip.getInputStream(zip.getEntry("META-INF/AIR/application.xml")).readAllBytes());
        assertEquals("second", new String(zip.getInputStream(zip.getEntry("icons/b.txt")).readAllBytes(), "UTF-8"));

        // The expected hash is SHA-256 over the uncompressed contents of every other entry in
        // archive order, including mimetype and the entries that follow the hash.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        Enumeration entries = zip.entries();
        while (entries.hasMoreElements())
        {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            if (!entry.getName().equals("META-INF/AIR/hash"))
                digest.update(zip.getInputStream(entry).readAllBytes());
        }
        assertArrayEquals(digest.digest(), zip.getInputStream(zip.getEntry("META-INF/AIR/hash")).readAllBytes());
        zip.close();
    }

    @Test
    public void debugAndNoValidateInEitherOrder() throws Exception
    {
        File dir = makeApplication();
        // app.xml is not even XML: only -Xnovalidate lets it through
        Files.writeString(new File(dir, "app.xml").toPath(), "not xml");
        // The two runs differ only in the order of -Xdebug and -Xnovalidate, and both must
        // succeed.
        assertEquals(0, AdtRunner.run(dir, "-prepare", "-Xdebug", "-Xnovalidate", "one", "app.xml", "app.swf").exitCode);
        assertEquals(0, AdtRunner.run(dir, "-prepare", "-Xnovalidate", "-Xdebug", "two", "app.xml", "app.swf").exitCode);
        // -Xdebug adds META-INF/AIR/debug right after the hash and before the application files.
        List expected = List.of("mimetype", "META-INF/AIR/application.xml", "META-INF/AIR/hash", "META-INF/AIR/debug", "app.swf");
        for (String name : new String[] { "one.airi", "two.airi" })
        {
            ZipFile zip = new ZipFile(new File(dir, name));
            assertEquals(expected, names(zip));
            // The debug entry is empty.
            assertEquals(0, zip.getEntry("META-INF/AIR/debug").getSize());
            zip.close();
        }
    }

    @Test
    public void prepareIntoMissingDirectoryExits6() throws Exception
    {
        File dir = makeApplication();
        AdtRunner r = AdtRunner.run(dir, "-prepare", "-Xnovalidate", "missing/out", "app.xml", "app.swf");
        // An output path inside a missing directory fails with 6 and a message about the temp
        // file.
        assertEquals(6, r.exitCode);
        assertTrue(r.output.contains("unable to create temp file in output directory"));
    }
}
