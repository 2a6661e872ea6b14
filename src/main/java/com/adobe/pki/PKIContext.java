/*
 * Works on certificates and CRLs held as DER byte arrays in Vectors. VerifyCertPath parses them,
 * builds a PKIX path from the signer to a trust anchor with revocation turned off, returns the
 * path as DER in outChain, and fetches the CRLs that the path's certificates point to.
 * VerifyPathRevocation then checks that path against CRLs. Init must be called first, because
 * every parse goes through the one X.509 CertificateFactory it creates. Failing to find a path
 * gives false, while unparsable input surfaces as a GeneralSecurityException.
 */
package com.adobe.pki;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

/**
 * Builds and checks certificate paths and their revocation. Certificates and
 * CRLs are passed as DER bytes.
 */
public class PKIContext
{
    private CertificateFactory m_factory;

    /**
     * Prepares the context for use.
     */
    public void Init() throws GeneralSecurityException
    {
        m_factory = CertificateFactory.getInstance("X.509");
    }

    /**
     * Builds and validates (PKIX, without revocation) a path from a signer's
     * certificate to one of the trust anchors, and fetches the CRLs named by
     * the certificates of that path.
     *
     * @param eeCert
     *            The signer's certificate.
     * @param trustAnchors
     *            Certificates trusted as path ends.
     * @param chainCerts
     *            Certificates the path may be built from.
     * @param outChain
     *            Receives the path, signer first and anchor last.
     * @param outCrls
     *            Receives the CRLs fetched from the distribution points of the
     *            path, each verified by the certificate of its issuer.
     * @param outCrlValidationCerts
     *            Receives the issuers of those CRLs that are not on the path.
     * @return False when no path validates.
     */
    public boolean VerifyCertPath(byte[] eeCert, Vector trustAnchors, Vector chainCerts, Vector outChain, Vector outCrls, Vector outCrlValidationCerts) throws GeneralSecurityException
    {
        X509Certificate signer = toCert(eeCert);
        Vector chain = toCerts(chainCerts);
        Vector path = new Vector();
        boolean signerTrusted = false;
        Set anchors = new HashSet();
        for (int i = 0; i < trustAnchors.size(); i++)
        {
            byte[] anchor = (byte[]) trustAnchors.get(i);
            // Matching is by exact DER bytes, and every anchor is still parsed, so a malformed one
            // throws even when the signer matched.
            signerTrusted |= Arrays.equals(eeCert, anchor);
            anchors.add(new TrustAnchor(toCert(anchor), null));
        }

        if (signerTrusted)
        {
            // the signer is itself trusted: a path of one
            try
            {
                // Validity is checked against the current time only, and no path building is
                // needed for a trusted signer.
                signer.checkValidity();
            }
            catch (GeneralSecurityException e)
            {
                return false;
            }
            path.add(signer);
        }
        else
        {
            // PKIXBuilderParameters refuses an empty anchor set with an exception, so that case
            // returns false first.
            if (anchors.isEmpty())
                return false;
            X509CertSelector target = new X509CertSelector();
            target.setCertificate(signer);
            PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, target);
            // Revocation is left to VerifyPathRevocation, which uses the CRLs gathered below.
            params.setRevocationEnabled(false);
            Vector certs = new Vector(chain);
            // The signer is put in the store as well, so the builder can find the target its
            // selector names.
            certs.add(signer);
            params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(certs)));
            PKIXCertPathBuilderResult result;
            try
            {
                result = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(params);
            }
            catch (CertPathBuilderException e)
            {
                return false;
            }
            path.addAll(result.getCertPath().getCertificates());
            // A PKIX cert path stops short of the anchor, so the anchor is added to give signer
            // first and anchor last; a signer with one intermediate yields three certificates.
            path.add(result.getTrustAnchor().getTrustedCert());
        }

        // CRL issuers may come from the path or from the chain certificates; duplicates only cost
        // extra comparisons.
        Vector issuers = new Vector(path);
        issuers.addAll(chain);
        for (int i = 0; i < path.size(); i++)
        {
            X509Certificate cert = (X509Certificate) path.get(i);
            outChain.add(cert.getEncoded());
            // Null when the certificate has no CRL distribution points extension.
            CRLDistPoint points = CRLDistPoint.fromExtensions(new JcaX509CertificateHolder(cert).getExtensions());
            if (points == null)
                continue;
            for (int j = 0; j < points.getDistributionPoints().length; j++)
            {
                DistributionPointName name = points.getDistributionPoints()[j].getDistributionPoint();
                // Only full names are followed; names relative to the CRL issuer are skipped.
                if (name == null || name.getType() != DistributionPointName.FULL_NAME)
                    continue;
                GeneralName[] names = GeneralNames.getInstance(name.getName()).getNames();
                for (int k = 0; k < names.length; k++)
                {
                    String url = names[k].getName().toString();
                    // Only URI names with an http: or file: scheme are fetched, so an ldap: point
                    // is ignored, and a URL named by two certificates is fetched twice.
                    if (names[k].getTagNo() == GeneralName.uniformResourceIdentifier
                        && (url.startsWith("http:") || url.startsWith("file:")))
                        addCrl(url, issuers, path, outCrls, outCrlValidationCerts);
                }
            }
        }
        // True even when no CRL could be fetched, because a missing CRL does not fail the path
        // here.
        return true;
    }

    /**
     * Checks the path against CRLs.
     *
     * @param chain
     *            The path, signer first and anchor last.
     * @param trustAnchors
     *            Certificates trusted as path ends.
     * @param chainCerts
     *            Certificates the path was built from.
     * @param crls
     *            The CRLs to check against.
     * @return False when a CRL signed by a certificate's issuer revokes that
     *         certificate.
     */
    public boolean VerifyPathRevocation(Vector chain, Vector trustAnchors, Vector chainCerts, Vector crls) throws GeneralSecurityException
    {
        Vector certs = toCerts(chain);
        for (int i = 0; i < certs.size(); i++)
        {
            X509Certificate cert = (X509Certificate) certs.get(i);
            // the anchor ends the path and issues itself
            X509Certificate issuer = (X509Certificate) certs.get(Math.min(i + 1, certs.size() - 1));
            // For a path of signer, CA and root, the signer is checked with CRLs the CA signed,
            // the CA with the root's, and the root with its own.
            for (int j = 0; j < crls.size(); j++)
            {
                X509CRL crl = (X509CRL) m_factory.generateCRL(new ByteArrayInputStream((byte[]) crls.get(j)));
                // Every CRL is parsed again for each certificate; one that does not verify under
                // the issuer's key is ignored, so a CRL from another authority cannot revoke this
                // certificate.
                if (verifies(crl, issuer) && crl.isRevoked(cert))
                    return false;
            }
        }
        // An empty CRL list, or one that revokes nothing on the path, gives true.
        return true;
    }

    private void addCrl(String url, Vector issuers, Vector path, Vector outCrls, Vector outCrlValidationCerts) throws GeneralSecurityException
    {
        X509CRL crl;
        try
        {
            InputStream in = new URL(url).openStream();
            crl = (X509CRL) m_factory.generateCRL(in);
            in.close();
        }
        catch (Exception e)
        {
            // a CRL that cannot be had is left out
            return;
        }
        // The first issuer whose subject equals the CRL's issuer name and whose key verifies the
        // CRL wins; if none does, the CRL is dropped.
        for (int i = 0; i < issuers.size(); i++)
        {
            X509Certificate issuer = (X509Certificate) issuers.get(i);
            if (issuer.getSubjectX500Principal().equals(crl.getIssuerX500Principal()) && verifies(crl, issuer))
            {
                outCrls.add(crl.getEncoded());
                // An issuer found only among the chain certificates, such as a separate CRL
                // signing CA, is reported so the CRL can be checked later.
                if (!path.contains(issuer))
                    outCrlValidationCerts.add(issuer.getEncoded());
                return;
            }
        }
    }

    private static boolean verifies(X509CRL crl, X509Certificate issuer)
    {
        // Any GeneralSecurityException, including a bad signature or an unsupported key, counts as
        // not verified.
        try
        {
            crl.verify(issuer.getPublicKey());
            return true;
        }
        catch (GeneralSecurityException e)
        {
            return false;
        }
    }

    private X509Certificate toCert(Object der) throws GeneralSecurityException
    {
        // Each element must be a byte[]; any other object fails the cast.
        return (X509Certificate) m_factory.generateCertificate(new ByteArrayInputStream((byte[]) der));
    }

    private Vector toCerts(Vector ders) throws GeneralSecurityException
    {
        Vector certs = new Vector();
        for (int i = 0; i < ders.size(); i++)
            certs.add(toCert(ders.get(i)));
        return certs;
    }
}
