/*
 * Builds a small PKI in memory: a self-signed CA, a signer certificate it issues that points to a
 * CRL file, and a CRL revoking that signer. The signer's key and a chosen chain go into a PKCS12
 * keystore, and the packager runs in "-package" mode. Exit code 9 is expected both times: with a
 * chain-building message when the CA is left out, and with a revocation message when it is
 * included.
 */
package com.adobe.pki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import com.adobe.air.AdtRunner;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Signs with a certificate issued by a CA that has revoked it, with and without the CA in the chain.
 */
public class PKIContextTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /**
     * Every certificate names CN=CA as issuer and is signed with ca's private key. So
     * issue("CN=CA", caKey, caKey, null) yields a self-signed CA, and a signer issued with caKey
     * chains to it by name. Validity runs from one minute before now to one hour after, with a
     * random 64-bit serial.
     */
    private static X509Certificate issue(String subject, KeyPair key, KeyPair ca, String crl) throws Exception
    {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=CA"), new BigInteger(64, new SecureRandom()),
            new Date(now - 60000), new Date(now + 3600000), new X500Name(subject), key.getPublic());
        // the CA goes without extensions
        if (crl != null)
        {
            // Only leaf certificates reach this block. They get a non-critical code-signing
            // extended key usage and a single distribution point whose URI is crl.
            builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_codeSigning));
            GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crl));
            builder.addExtension(Extension.cRLDistributionPoints, false,
                new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(new DistributionPointName(names), null, null) }));
        }
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())));
    }

    /**
     * Each call rewrites signer.p12 in the folder root under the alias "signer", with "pw" as both
     * store and key password. The arguments name app.xml twice, once as the descriptor and once as
     * the packaged file.
     */
    private AdtRunner packageWith(KeyPair key, Certificate[] chain) throws Exception
    {
        File dir = m_tmp.getRoot();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("signer", key.getPrivate(), "pw".toCharArray(), chain);
        FileOutputStream out = new FileOutputStream(new File(dir, "signer.p12"));
        store.store(out, "pw".toCharArray());
        out.close();
        return AdtRunner.run(dir, "-package", "-Xnovalidate", "-storetype", "pkcs12", "-keystore", "signer.p12", "-storepass", "pw",
                             "-tsa", "http://127.0.0.1:1/", "out", "app.xml", "app.xml");
    }

    @Test
    public void unbuildableOrRevokedChainExits9() throws Exception
    {
        File dir = m_tmp.getRoot();
        Files.writeString(new File(dir, "app.xml").toPath(), "<application/>");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        KeyPair caKey = generator.generateKeyPair();
        KeyPair signerKey = generator.generateKeyPair();
        File crlFile = new File(dir, "ca.crl");
        X509Certificate ca = issue("CN=CA", caKey, caKey, null);
        X509Certificate signer = issue("CN=Signer", signerKey, caKey, crlFile.toURI().toString());
        // The CRL takes its issuer name from ca and is signed with caKey, so it matches the
        // signer's issuer. It lists the signer's serial as revoked for keyCompromise from now on.
        JcaX509v2CRLBuilder crl = new JcaX509v2CRLBuilder(ca, new Date());
        crl.addCRLEntry(signer.getSerialNumber(), new Date(), CRLReason.keyCompromise);
        Files.write(crlFile.toPath(), crl.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate())).getEncoded());

        // The first run omits the CA certificate, so no chain can be built. The second run adds
        // the CA, which lets the chain build, and the failure then comes from the CRL read through
        // the signer's file URI.
        AdtRunner r = packageWith(signerKey, new Certificate[] { signer });
        assertEquals(r.output, 9, r.exitCode);
        assertTrue(r.output, r.output.contains("Unable to build a valid certificate chain for the signer."));

        r = packageWith(signerKey, new Certificate[] { signer, ca });
        assertEquals(r.output, 9, r.exitCode);
        assertTrue(r.output, r.output.contains("The signer's certificate chain contains a revoked certificate"));
        assertFalse(new File(dir, "out.air").exists());
    }
}
