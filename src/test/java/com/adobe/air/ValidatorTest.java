/*
 * Runs the packager in "-prepare" mode against generated app descriptors and checks which
 * validation errors it prints. Each test gets a fresh temporary folder holding blank PNG icons of
 * chosen sizes and an app.swf, then writes app.xml through prepare. Valid descriptors must print
 * nothing and produce out.airi. Invalid ones must print exactly the listed "app.xml(line): error
 * N" lines and leave no out.airi.
 */
package com.adobe.air;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ValidatorTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /**
     * The namespace is left open before its closing quote so that callers can append a suffix. NS
     * + "\">" gives the plain 1.0 namespace, and NS + ".M5\"" gives 1.0.M5.
     */
    private static final String NS = "<application xmlns=\"http://ns.adobe.com/air/application/1.0";

    private static final String ICONS = "<icon><image16x16>icons/a.png</image16x16><image128x128>icons/b.png</image128x128></icon>\n";

    /**
     * Writes transparent square PNGs with the given side lengths. dir(32, 128) therefore puts a 32
     * px image where ICONS and the test descriptors declare image16x16.
     */
    private File dir(int small, int big) throws Exception
    {
        File dir = m_tmp.newFolder();
        new File(dir, "icons").mkdir();
        ImageIO.write(new BufferedImage(small, small, BufferedImage.TYPE_INT_ARGB), "png", new File(dir, "icons/a.png"));
        ImageIO.write(new BufferedImage(big, big, BufferedImage.TYPE_INT_ARGB), "png", new File(dir, "icons/b.png"));
        write(dir, "app.swf", "swf");
        return dir;
    }

    private static void write(File dir, String name, String text) throws Exception
    {
        Files.write(new File(dir, name).toPath(), text.getBytes("UTF-8"));
    }

    private static AdtRunner prepare(File dir, String descriptor, String... files) throws Exception
    {
        write(dir, "app.xml", descriptor);
        String[] args = new String[3 + files.length];
        args[0] = "-prepare";
        args[1] = "out";
        args[2] = "app.xml";
        System.arraycopy(files, 0, args, 3, files.length);
        return AdtRunner.run(dir, args);
    }

    /**
     * A run that reports validation errors must still exit with code 0. String.split drops
     * trailing empty pieces, so a final newline does not add to the line count. Each fragment must
     * follow "app.xml" directly, which pins the line number in parentheses.
     */
    private static void assertErrors(File dir, AdtRunner r, String[] errors)
    {
        assertEquals(0, r.exitCode);
        assertEquals(r.output, errors.length, r.output.split("\n").length);
        for (int i = 0; i < errors.length; i++)
            assertTrue(r.output, r.output.contains("app.xml" + errors[i]));
        assertFalse(new File(dir, "out.airi").exists());
    }

    @Test
    public void validDescriptorsPackage() throws Exception
    {
        String m6 = "<id>a.b-c</id><version>1</version><filename>A</filename>\n"
            + "<initialWindow><content>app.swf</content><systemChrome>none</systemChrome><transparent>true</transparent>"
            + "<minSize>10 10</minSize><maxSize>10 20</maxSize></initialWindow>\n" + ICONS + "</application>";
        // The bare and .M6 namespaces share the element-based body. The .M5 form carries appId and
        // version as attributes and names the SWF through rootContent.
        String[] descriptors = { NS + "\">" + m6, NS + ".M6\">" + m6,
            NS + ".M5\" appId=\"a\" version=\"1\"><rootContent transparent=\"false\">app.swf</rootContent>" + ICONS + "<handleUpdates/></application>" };
        for (int i = 0; i < descriptors.length; i++)
        {
            File dir = dir(16, 128);
            AdtRunner r = prepare(dir, descriptors[i], "app.swf", "icons");
            assertEquals(r.output, "", r.output);
            assertTrue(new File(dir, "out.airi").exists());
        }
    }

    @Test
    public void m6RulesReportTheirLines() throws Exception
    {
        File dir = dir(32, 128);
        write(dir, "icons/c.png", "text");
        Files.write(new File(dir, "icons/d.png").toPath(), Arrays.copyOf(Files.readAllBytes(new File(dir, "icons/b.png").toPath()), 40));
        AdtRunner r = prepare(dir, NS + "\">\n<version>1</version><filename>A</filename>\n<colour/>\n"
            + "<initialWindow><content>app.swf</content>\n<transparent>yes</transparent>\n"
            + "<minSize>800 600</minSize><maxSize>640 480</maxSize></initialWindow>\n"
            + "<icon><image16x16>icons/a.png</image16x16>\n<image32x32>icons/c.png</image32x32>\n"
            + "<image48x48>icons/d.png</image48x48>\n<image128x128>icons/e.png</image128x128></icon>\n</application>",
            "app.swf", "icons");
        assertErrors(dir, r, new String[] { "(3): error 103: application.colour is", "(5): error 105: application.initialWindow.transparent contains",
            "(6): error 107", "(7): error 201: Icon icons/a.png", "(8): error 202: Icon icons/c.png", "(9): error 200: Icon icons/d.png",
            "(10): error 303: Icon icons/e.png", "(11): error 104: application.id is" });
    }

    @Test
    public void m5RulesReportTheirLines() throws Exception
    {
        File dir = dir(16, 128);
        AdtRunner r = prepare(dir, NS + ".M5\" version=\"1\" colour=\"red\">\n"
            + "<rootContent transparent=\"true\" width=\"wide\">app.swf</rootContent>\n</application>", "icons");
        assertErrors(dir, r, new String[] { "(1): error 103: application.colour is", "(2): error 105: application.rootContent.width",
            "(2): error 302: Root content app.swf", "(3): error 104: application.appId", "(2): error 106" });
        // These calls reuse the same folder and overwrite app.xml. Their expected fragments start
        // with ":", so the errors carry no line number.
        assertErrors(dir, prepare(dir, NS + ".M4\"/>", "app.swf"), new String[] { ": error 102: Invalid namespace" });
        assertErrors(dir, prepare(dir, "<application>", "app.swf"), new String[] { ": error 100: " });
    }
}
