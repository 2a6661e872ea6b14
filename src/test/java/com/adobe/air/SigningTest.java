/*
 * Starts a timestamp server from stubs/TimestampServer.java once for the class, and writes a
 * descriptor, a SWF and a 1024-RSA PKCS12 store. The tests then sign with -package and with -sign
 * on a prepared .airi. verify checks the entry order and validates the XML signature with the
 * embedded certificate. It also compares each manifest digest with the SHA-256 of the entry it
 * names, and checks that the timestamp imprint is the SHA-256 of the SignatureValue element. An
 * unreachable timestamp server must give status 10 and no package.
 */
package com.adobe.air;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs -package and -sign with a key store from -certificate and the stand-in timestamp server.
 */
public class SigningTest
{
    @ClassRule
    public static TemporaryFolder s_tmp = new TemporaryFolder();

    /**
     * Server process shared by the whole class and destroyed after the last test.
     */
    private static Process s_tsa;

    /**
     * The -tsa URL, taken from the server's first line of output.
     */
    private static String s_url;

    @BeforeClass
    public static void start() throws Exception
    {
        // The java launcher runs the .java source file directly; its standard error goes to the
        // test's standard error.
        s_tsa = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                                   "stubs/TimestampServer.java", "0").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // readLine blocks until the server prints a line, and that line is used as the -tsa URL.
        s_url = new BufferedReader(new InputStreamReader(s_tsa.getInputStream())).readLine();
        File dir = s_tmp.getRoot();
        Files.writeString(new File(dir, "app.xml").toPath(), "<application xmlns=\"http://ns.adobe.com/air/application/1.0\"><id>a</id>"
            + "<version>1</version><filename>a</filename><initialWindow><content>app.swf</content></initialWindow></application>");
        Files.writeString(new File(dir, "app.swf").toPath(), "swf data");
        // One store in the class folder serves every test.
        assertEquals(0, AdtRunner.run(dir, "-certificate", "-cn", "Signer", "1024-RSA", "cert.p12", "pw").exitCode);
    }

    @AfterClass
    public static void stop()
    {
        s_tsa.destroy();
    }

    private static AdtRunner sign(String command, String tsa, String out, String in, String... files) throws Exception
    {
        // Two positional arguments follow -tsa. For -package they are the output name then the
        // descriptor; for -sign they are the input .airi then the output name. Any further files
        // come after them.
        List args = new ArrayList(List.of(command, "-storetype", "pkcs12", "-keystore", "cert.p12", "-storepass", "pw", "-tsa", tsa, out, in));
        args.addAll(List.of(files));
        return AdtRunner.run(s_tmp.getRoot(), (String[]) args.toArray(new String[0]));
    }

    private static String text(Document doc, String name, int index)
    {
        // Text of the index-th element with this local name in the XML signature namespace,
        // searched across the whole document.
        return doc.getElementsByTagNameNS(XMLSignature.XMLNS, name).item(index).getTextContent();
    }

    // checks the entries, the signature, the manifest digests and the timestamp imprint
    private static void verify(String name) throws Exception
    {
        ZipFile zip = new ZipFile(new File(s_tmp.getRoot(), name));
        List names = new ArrayList();
        for (Enumeration e = zip.entries(); e.hasMoreElements();)
            names.add(((ZipEntry) e.nextElement()).getName());
        // signatures.xml must come last, after the application entries.
        assertEquals(List.of("mimetype", "META-INF/AIR/application.xml", "META-INF/AIR/hash", "app.swf", "META-INF/signatures.xml"), names);

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(zip.getInputStream(zip.getEntry("META-INF/signatures.xml")));
        Element manifest = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Manifest").item(0);
        // Declares Id as an ID attribute, so the signature's reference to the Manifest can be
        // resolved by id during validation.
        manifest.setIdAttributeNS(null, "Id", true);
        Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(
            new ByteArrayInputStream(Base64.getDecoder().decode(text(doc, "X509Certificate", 0))));
        // The Manifest's grandparent is the node handed to unmarshalXMLSignature as the signature
        // to validate.
        DOMValidateContext context = new DOMValidateContext(cert.getPublicKey(), manifest.getParentNode().getParentNode());
        context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
        assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));

        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        NodeList refs = manifest.getElementsByTagNameNS(XMLSignature.XMLNS, "Reference");
        // Each of the three references names an entry by its package path in its URI attribute.
        assertEquals(3, refs.getLength());
        for (int i = 0; i < refs.getLength(); i++)
        {
            byte[] content = zip.getInputStream(zip.getEntry(((Element) refs.item(i)).getAttribute("URI"))).readAllBytes();
            // Compares against the Reference's whole text content, so its digest value must be its
            // only text. MessageDigest.digest resets sha for the next use.
            assertEquals(Base64.getEncoder().encodeToString(sha.digest(content)), refs.item(i).getTextContent());
        }

        // Rebuilds SignatureValue as a standalone element that declares the signature namespace;
        // the timestamp imprint must equal the SHA-256 of exactly these bytes.
        String value = "<SignatureValue xmlns=\"" + XMLSignature.XMLNS + "\">" + text(doc, "SignatureValue", 0) + "</SignatureValue>";
        // The token is read from the Base64 text of the second Object element and parsed as CMS
        // signed data.
        TimeStampToken token = new TimeStampToken(new CMSSignedData(Base64.getDecoder().decode(text(doc, "Object", 1))));
        assertArrayEquals(sha.digest(value.getBytes("UTF-8")), token.getTimeStampInfo().getMessageImprintDigest());
        zip.close();
    }

    @Test
    public void packageIsSignedAndTimestamped() throws Exception
    {
        AdtRunner r = sign("-package", s_url, "out", "app.xml", "app.swf");
        assertEquals(r.output, 0, r.exitCode);
        verify("out.air");
    }

    @Test
    public void signSignsIntermediate() throws Exception
    {
        assertEquals(0, AdtRunner.run(s_tmp.getRoot(), "-prepare", "mid", "app.xml", "app.swf").exitCode);
        AdtRunner r = sign("-sign", s_url, "mid.airi", "signed");
        assertEquals(r.output, 0, r.exitCode);
        verify("signed.air");
        // A missing input file gives status 2.
        assertEquals(2, sign("-sign", s_url, "missing.airi", "other").exitCode);
    }

    @Test
    public void timestampFailureWritesNoPackage() throws Exception
    {
        // nothing listens on port 1
        AdtRunner r = sign("-package", "http://127.0.0.1:1/", "failed", "app.xml", "app.swf");
        assertEquals(r.output, 10, r.exitCode);
        assertTrue(r.output, r.output.contains("Could not generate timestamp: "));
        // A failed timestamp must leave no .air file.
        assertFalse(new File(s_tmp.getRoot(), "failed.air").exists());
    }
}
