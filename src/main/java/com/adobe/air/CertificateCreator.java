/*
 * Generates an RSA key pair, wraps its public key in a self-signed X.509 certificate marked for
 * code signing, and saves the private key with that certificate in a new PKCS#12 file. The setters
 * only store values and create reads them all, so setKeyType, setName, setOutput and setPassword
 * must run before it. Organizational unit, organization and country may stay null and are then
 * left out of the name.
 */
package com.adobe.air;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Calendar;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Creates a self-signed code signing certificate and its key in a PKCS#12 key store.
 */
public class CertificateCreator
{
    private String m_name;
    private String m_orgUnit;
    private String m_orgName;
    private String m_country;
    /**
     * Stays 0 until setKeyType accepts one of its two strings, and create passes it straight to
     * the generator.
     */
    private int m_keySize;
    private File m_output;
    private String m_password;

    /**
     * @param name
     *            The common name (CN).
     */
    public void setName(String name)
    {
        m_name = name;
    }

    /**
     * @param orgUnit
     *            The organizational unit (OU).
     */
    public void setOrganizationalUnit(String orgUnit)
    {
        m_orgUnit = orgUnit;
    }

    /**
     * @param orgName
     *            The organization name (O).
     */
    public void setOrganizationName(String orgName)
    {
        m_orgName = orgName;
    }

    /**
     * @param country
     *            The country (C).
     */
    public void setCountry(String country)
    {
        m_country = country;
    }

    /**
     * @param keyType
     *            1024-RSA or 2048-RSA.
     * @throws IllegalArgumentException
     *             For any other key type.
     */
    public void setKeyType(String keyType)
    {
        // Matching is exact and case-sensitive, so "2048-rsa" or "2048" throws and leaves any
        // earlier size in place.
        if (keyType.equals("1024-RSA"))
            m_keySize = 1024;
        else if (keyType.equals("2048-RSA"))
            m_keySize = 2048;
        else
            throw new IllegalArgumentException(keyType);
    }

    /**
     * @param output
     *            The PKCS#12 file to write.
     */
    public void setOutput(File output)
    {
        m_output = output;
    }

    /**
     * @param password
     *            The password protecting the key store and its key.
     */
    public void setPassword(String password)
    {
        m_password = password;
    }

    /**
     * Makes the key pair and certificate and writes the key store.
     */
    public void create() throws GeneralSecurityException, IOException
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(m_keySize);
        KeyPair pair = generator.generateKeyPair();

        // Added most significant first, so the name reads CN, OU, O, C.
        X500NameBuilder name = new X500NameBuilder(BCStyle.INSTANCE);
        // Each optional part is added only when set, so with just a name and a country the subject
        // holds CN and C alone.
        if (m_country != null)
            name.addRDN(BCStyle.C, m_country);
        if (m_orgName != null)
            name.addRDN(BCStyle.O, m_orgName);
        if (m_orgUnit != null)
            name.addRDN(BCStyle.OU, m_orgUnit);
        name.addRDN(BCStyle.CN, m_name);

        // Validity runs from this moment to the same moment five calendar years on, in the default
        // time zone.
        Date now = new Date();
        Calendar end = Calendar.getInstance();
        end.setTime(now);
        end.add(Calendar.YEAR, 5);

        // Subject and issuer come from the same builder, which makes the certificate self-signed,
        // and the serial is a random non-negative number below 2^64.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name.build(),
                new BigInteger(64, new SecureRandom()), now, end.getTime(), name.build(), pair.getPublic());
        // The extension is marked not critical (false) and carries only the code signing purpose.
        builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_codeSigning));
        Certificate cert;
        try
        {
            // Signed with the new private key using SHA-256 with RSA and then turned into a JCA
            // certificate; an OperatorCreationException from the signer builder is rethrown as a
            // GeneralSecurityException that keeps only its message.
            cert = new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        }
        catch (OperatorCreationException e)
        {
            throw new GeneralSecurityException(e.getMessage());
        }

        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with a null stream starts an empty store, and a store that was never loaded
        // refuses new entries.
        store.load(null, null);
        char[] password = m_password.toCharArray();
        // The single entry is stored under alias "1", and the same password protects the key and
        // the whole file when it is written.
        store.setKeyEntry("1", pair.getPrivate(), password, new Certificate[] { cert });
        FileOutputStream out = new FileOutputStream(m_output);
        store.store(out, password);
        out.close();
    }
}
