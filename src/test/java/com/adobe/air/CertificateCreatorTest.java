/*
 * Runs ADT with -certificate in a temporary folder, then opens the PKCS12 store it writes. It
 * checks the key size, the subject, that the certificate is self-signed, its extended key usage
 * and a validity of exactly five years. A second case checks that an unsupported key type exits
 * with status 2 and writes no file.
 */
package com.adobe.air;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.interfaces.RSAPrivateKey;
import java.security.cert.X509Certificate;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs -certificate through the command line.
 */
public class CertificateCreatorTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    @Test
    public void createsCodeSigningCertificate() throws Exception
    {
        AdtRunner r = AdtRunner.run(m_tmp.getRoot(), "-certificate", "-cn", "Test Signer", "-ou", "QA", "-o", "Example Org",
                                    "-c", "US", "2048-RSA", "cert.p12", "secret");
        // Passes the output as the failure message, so a failing run shows what ADT printed.
        assertEquals(r.output, 0, r.exitCode);
        KeyStore store = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(new File(m_tmp.getRoot(), "cert.p12"));
        store.load(in, "secret".toCharArray());
        in.close();
        // A single alias holds both the key and the certificate.
        assertEquals(1, store.size());
        String alias = (String) store.aliases().nextElement();
        RSAPrivateKey key = (RSAPrivateKey) store.getKey(alias, "secret".toCharArray());
        assertEquals(2048, key.getModulus().bitLength());
        X509Certificate cert = (X509Certificate) store.getCertificate(alias);
        // The subject in RFC 2253 form keeps the CN, OU, O, C order given by the options.
        assertEquals("CN=Test Signer,OU=QA,O=Example Org,C=US", cert.getSubjectX500Principal().getName());
        // Issuer equal to subject means the certificate is self-signed.
        assertEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
        // The extended key usage list must include this OID.
        assertTrue(cert.getExtendedKeyUsage().contains("1.3.6.1.5.5.7.3.3"));
        Calendar end = Calendar.getInstance();
        end.setTime(cert.getNotBefore());
        end.add(Calendar.YEAR, 5);
        // notAfter must be exactly five calendar years after notBefore, down to the millisecond.
        assertEquals(end.getTime(), cert.getNotAfter());
    }

    @Test
    public void refusesUnknownKeyType() throws Exception
    {
        AdtRunner r = AdtRunner.run(m_tmp.getRoot(), "-certificate", "-cn", "T", "512-RSA", "cert.p12", "secret");
        assertEquals(2, r.exitCode);
        assertTrue(r.output.contains("key type not recognized: 512-RSA -- valid types are 1024-RSA and 2048-RSA"));
        // A refused key type must leave no store file behind.
        assertFalse(new File(m_tmp.getRoot(), "cert.p12").exists());
    }
}
