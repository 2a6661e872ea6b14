/*
 * Produces a signature block for an archive. Each file's bytes go through one shared SHA-256
 * digest, and the Base64 digest and path are appended as a file reference to an in-memory package
 * manifest. sign() wraps that manifest in a template, digests it into a signed-info block and
 * signs that block with an RSA key. getSignatureXML() then builds and verifies the signer's
 * certificate chain, can fetch a timestamp token over the signature value, and fills everything
 * into the signatures template. The call order matters: set the key, certificates and optional
 * timestamp URL, digest and add every file, call sign(), then call getSignatureXML().
 */
package com.adobe.ucf;

import com.adobe.pki.Base64;
import com.adobe.pki.PKIContext;
import com.adobe.pki.TimestampException;
import com.adobe.pki.TimestampRequest;
import com.adobe.pki.TimestampResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

/**
 * Class to sign the content of an archive.
 */
class CodeSigner
{
    /**
     * Set by sign(). getSignatureXML and createTimestampXML require it to be non-null, which
     * enforces that sign() ran first.
     */
    private byte[] signatureValue;
    
    /**
     * One SHA-256 instance serves every file and the manifest. digest() resets it, so only one
     * file can be in progress at a time, and no file may be half-digested when sign() runs.
     */
    private MessageDigest m_sharedDigest;

    /* The certificate chain of this signing certificate in DER form.
    */
    private Vector m_certchain;

    /* The crls in DER form.
    */
    private Vector m_crls;

   /**
    * Digest of the wrapped manifest. It is computed in getSignedInfo and written again into the
    * signature XML, so the XML carries the value that was signed.
    */
   private byte[] m_manifestDigestValue;
   /**
    * Formatted once per file, with {0} the path and {1} the Base64 digest.
    */
   private MessageFormat m_fileReferenceFormat;
   private PrivateKey m_key;
   /**
    * File references in the order addFileDigestToManifest was called. The same text feeds both the
    * manifest template and the signatures template.
    */
   private StringBuffer m_packageManifest;
   /**
    * Certificates offered for chain building. The self-signed ones among them also serve as trust
    * anchors.
    */
   private Certificate[] m_chainBuildingCerts;
   private String m_timestampURL;
   private Certificate m_eeCert;
   /**
    * Raw token bytes returned by the timestamp server.
    */
   private byte[] m_timestamp;
   /**
    * PKIContext fills this with DER certificates needed to check the CRLs.
    */
   private Vector m_crlValidationCerts;
    
    public CodeSigner()
    {
        // These three vectors start empty. Only BuildAndVerifyCertChain fills them, by passing
        // them to PKIContext as outputs.
        m_certchain = new Vector();
        m_crls = new Vector();
        m_packageManifest = new StringBuffer();
        m_crlValidationCerts = new Vector();
        
        try
        {
            // SHA-256 is a required algorithm on every Java platform, so this catch is not
            // expected to run.
            m_sharedDigest = MessageDigest.getInstance("SHA-256");
        }
        catch(NoSuchAlgorithmException e)
        {
          assert false;
        }

        //set up the message format for the file reference.
        String fileRefTemplate = readStringFromResource("fileReference.template");
        // Parsed once because the same format is reused for every file reference.
        m_fileReferenceFormat = new MessageFormat(fileRefTemplate);
    }

    public void setPrivateKey(PrivateKey key)
    {
        // Only RSA keys are accepted, to match the RSA signature algorithm used in sign().
        if(!"RSA".equals(key.getAlgorithm()))
        {
            throw new IllegalArgumentException("not an RSA key");
        }

        m_key = key;
    }

    public void setCertificateChain(Certificate[] certchain)
    {
        // Stored without checks. A null value is treated as having no extra certificates.
        m_chainBuildingCerts = certchain;
    }
    
    public void setSignerCertificate(Certificate eeCert)
    {
      // Must be set before getSignatureXML, because BuildAndVerifyCertChain encodes it.
      m_eeCert = eeCert;
    }

    public void setTimestampURL(String url)
    {
        // A null URL means getSignatureXML adds no timestamp.
        m_timestampURL = url;
    }

    public void updateFileDigest(byte[] bytes, int offset, int length)
    {
        // May be called repeatedly with successive slices of one file before finalizeFileDigest.
        m_sharedDigest.update(bytes, offset, length);
    }

    public byte[] finalizeFileDigest()
    {
        // Returns the 32-byte digest of the current file and resets the shared digest for the next
        // one.
        return m_sharedDigest.digest();
    }

    public void addFileDigestToManifest(byte[] digest, String path)
    {
        // Example: for path "a/b.txt", {0} becomes "a/b.txt" and {1} the Base64 of the 32 digest
        // bytes. The surrounding markup comes from the template resource.
        String currentFileRef =
            m_fileReferenceFormat.format(
                    new Object[] { path, Base64.encodeBytes(digest) });

        m_packageManifest.append(currentFileRef);
    }

    /**
     * Signs the signed-info built from the package manifest.
     *
     * @return The signature value.
     */
    public byte[] sign() throws InvalidKeyException, NoSuchAlgorithmException
    {
        // A missing key gives a clear IllegalStateException here instead of a failure inside
        // initSign.
        if(m_key == null)
        {
            throw new IllegalStateException("private key must be set before " +
                                            "calling sign()");
        }

        // First, use sharedDigest to digest the PackageManifest and use
        // the signing key to compute a signature over the result.         

        byte[] signedInfo = getSignedInfo();
        Signature signature = null;
        try
        {
        	// This algorithm hashes the signed-info with SHA-1 internally, apart from the SHA-256
        	// digests placed inside it.
        	signature = Signature.getInstance("SHA1withRSA");
        } 
        catch(NoSuchAlgorithmException e)
        {
          assert false;
        }

        // An unsuitable key makes initSign throw InvalidKeyException, which propagates to the
        // caller.
        signature.initSign(m_key);
        try
        {
            signature.update(signedInfo);    
            // Kept for getSignatureXML and the timestamp request. Calling sign() again recomputes
            // both this value and the manifest digest.
            signatureValue = signature.sign();
        }
        catch(SignatureException e)
        {
          assert false;
        }
        
        return signatureValue;
    }

    /**
     * Generate the signature XML.
     *
     * @return      A String containing the signature XML.
     */
    public String getSignatureXML()
    	throws GeneralSecurityException, IOException
    {
        // Both the signature value and the manifest digest come from sign(), so it must have run.
        if(signatureValue == null)
        {
            throw new IllegalStateException("sign() " +
                "must be called before calling getSignatureXML().");
        }
        
        // Building the key info runs chain building and revocation checks. A bad or revoked chain
        // therefore throws before any timestamp request goes out.
        String xmlKeyInfo = getXMLKeyInfo();
        
        // The timestamp needs a network round trip. An empty string leaves the template's slot
        // blank.
        String timestamp = (m_timestampURL != null) ?
                createTimestampXML(m_timestampURL) : "";

        if(xmlKeyInfo == null)
        {
            throw new RuntimeException("encountered internal error when " +
                                       "constructing KeyInfo element");
        }

        String template = readStringFromResource("signatures.template");

        MessageFormat mf = new MessageFormat(template);
        // {0} manifest digest and {1} signature value, both Base64; {2} certificates and CRLs; {3}
        // the raw file references, formatted from the StringBuffer's text; {4} the timestamp
        // element or nothing.
        String signatureXMLString =
            mf.format(
                    new Object[] {
                    Base64.encodeBytes(m_manifestDigestValue),
                    Base64.encodeBytes(signatureValue),
                    xmlKeyInfo,
                    m_packageManifest,
                    timestamp });
        	
        return signatureXMLString;
    }

    /**
     * Constructs the signed-info XML.
     *
     * @return The bytes of the signed-info XML.
     */
    private byte[] getSignedInfo()
    {
    	// Wraps the file references in the manifest template, digests its UTF-8 bytes with
    	// SHA-256, and places the Base64 digest into {0} of the signed-info template.
    	String template = readStringFromResource("SignedInfo.template");
    	MessageFormat mf = new MessageFormat(template);

    	byte[] manifestBytes = null;
    	try
        {
            manifestBytes = getManifestString().getBytes("UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            throw new RuntimeException("UTF-8 encoding not supported");
        }
    	// Uses the shared digest, which also resets it, and stores the result for getSignatureXML.
    	m_manifestDigestValue = m_sharedDigest.digest(manifestBytes);
        String encodedDigest = Base64.encodeBytes(m_manifestDigestValue);

    	String signedInfoString = mf.format(
    			new Object[] { encodedDigest });
        // Encoded with the platform's default charset, and the signature covers exactly these
        // bytes.
        return signedInfoString.getBytes();
    }

    private String getKeyInfoCerts()
        throws CertificateEncodingException
    {
        // Formats each supplied certificate, in array order, through the certificate template.
        // Returns an empty string when none were set.
        StringBuffer keyInfoBuffer = new StringBuffer();
    	
        if(m_chainBuildingCerts != null && m_chainBuildingCerts.length > 0)
        {
        	String template = readStringFromResource("certificate.template");
        	MessageFormat mf = new MessageFormat(template);

        	for(int i = 0; i < m_chainBuildingCerts.length; i++)
        	{
        		keyInfoBuffer.append(mf.format(new Object[] { Base64.encodeBytes(m_chainBuildingCerts[i].getEncoded()) }));
        	}
        }
        
        return keyInfoBuffer.toString();
    }
    
    private String getXMLKeyInfo() throws GeneralSecurityException
    {
    	// Fills m_certchain, m_crls and m_crlValidationCerts or throws. The loops below only read
    	// those vectors.
    	BuildAndVerifyCertChain( );

    	StringBuffer outBuffer = new StringBuffer();

        // Append the certificate chain.
        if(m_certchain.size() > 0)
        {
        	// Each chain certificate is held as DER bytes and written Base64-encoded, in the order
        	// PKIContext stored it.
        	String template = readStringFromResource("certificate.template");
        	MessageFormat mf = new MessageFormat(template);

    		for(int i = 0; i < m_certchain.size(); i++)
            {
    			outBuffer.append(mf.format(new Object[]{ Base64.encodeBytes((byte[])m_certchain.get(i)) }));
            }
        }

        // CRL validation certificates are written only when there are CRLs for them to check.
        if(m_crls.size() > 0 && m_crlValidationCerts.size() > 0)
        {
        	String template = readStringFromResource("certificate.template");
        	MessageFormat mf = new MessageFormat(template);

        	for(int i = 0; i < m_crlValidationCerts.size(); i++)
            {
                outBuffer.append(mf.format(new Object[]{ Base64.encodeBytes((byte[])m_crlValidationCerts.get(i))}));
            }
        }

        if(m_crls.size() > 0)
        {
        	// CRLs are written after all certificates, each through its own template.
        	String template = readStringFromResource("crl.template");
            	MessageFormat mf = new MessageFormat(template);

            	for(int i = 0; i < m_crls.size(); i++)
            	{
                    outBuffer.append(mf.format(new Object[]{ Base64.encodeBytes((byte[])m_crls.get(i))}));
            	}
        }

        return outBuffer.toString();
    }

    /**
     * This function does chain-building and chain-verifying. It fills in
     * m_certchain, m_crls and m_crlValidationCerts. It throws an
     * exception if chain-building fails (invalid chain) or if the
     * chain contains a revoked certificate.
     *
     */    
    private void BuildAndVerifyCertChain( ) throws GeneralSecurityException
    {
        // A fresh context is created on every call. Init runs before any verification.
        PKIContext context = new PKIContext();
        context.Init();

        Vector  inChainBuildingCerts = new Vector();
        Vector  trustAnchors = new Vector();

        if (m_chainBuildingCerts != null)
        {
            for (int i = 0; i < m_chainBuildingCerts.length; i++)
            {
                // PKIContext works on DER bytes, so every certificate is encoded first.
                byte[] rawCert = m_chainBuildingCerts[i].getEncoded();
                inChainBuildingCerts.add(rawCert);
                // This cast requires every supplied certificate to be X.509. Any other type raises
                // ClassCastException.
                X509Certificate x509Certificate = (X509Certificate)m_chainBuildingCerts[i];
                X500Principal issuer = x509Certificate.getIssuerX500Principal();
                X500Principal subject = x509Certificate.getSubjectX500Principal();

                // self-signed certificates serve as trust anchors
                if (issuer.equals(subject))
                {
                    // A certificate whose issuer equals its subject is taken as a root. It also
                    // stays in the chain-building list.
                    trustAnchors.add(rawCert);
                }
            }
        }

        // m_eeCert must be set, since it is encoded here. The call fills the chain, CRL and
        // CRL-certificate vectors as outputs.
        boolean hasValidPath = context.VerifyCertPath(m_eeCert.getEncoded(),
            trustAnchors, inChainBuildingCerts, m_certchain, m_crls, 
                                                      m_crlValidationCerts);
        boolean pathIsRevoked = false;
        // Revocation is checked only when a path was found and CRLs were collected. With no CRLs,
        // the path counts as not revoked.
        if (hasValidPath && m_crls.size() > 0)
        {
          pathIsRevoked = !context.VerifyPathRevocation(m_certchain, trustAnchors,
                                                        inChainBuildingCerts, m_crls);
        }

        // A missing path is reported before revocation. pathIsRevoked can only be true when a path
        // exists.
        if (!hasValidPath)
        {
            throw new GeneralSecurityException("Unable to build a valid " +
                                                   "certificate chain for " +
                                                   "the signer.");
        }
        else if (pathIsRevoked) 
        {
            throw new GeneralSecurityException("The signer's certificate " +
                                                   "chain contains a revoked " +
                                                   "certificate");
        }
    }
    
    private String getManifestString()
    {
    	// {0} receives all file references. The result is the text that getSignedInfo digests.
    	String packageManifestTemplate =
    		readStringFromResource("packageManifest.template");

    	MessageFormat mf = new MessageFormat(packageManifestTemplate);

        return mf.format(new Object[] { m_packageManifest });
    }
    
    private String readStringFromResource(String resource)
    {
    	StringBuffer buffer = new StringBuffer();
        
    	try
        {
            // The resource name is resolved relative to this class's package, so the templates sit
            // beside the class.
            InputStream is = getClass().getResourceAsStream(resource);
	    // Decodes with the platform's default charset.
	    InputStreamReader reader = new InputStreamReader(is);
	    char[] charBuf = new char[512];
	    int bytesRead;
	
	    // Reads in chunks of up to 512 chars until read returns -1.
	    while((bytesRead = reader.read(charBuf)) != -1)
	    {
	    	buffer.append(charBuf, 0, bytesRead);
	    }
	    reader.close();
        }
        catch(IOException e)
        {
        	// On an IOException, whatever was read so far is returned.
        	assert false;
        }

        return buffer.toString();
    }

    /*
    * Add a timestamp to the signature generated so far. The SignatureValue
    * element, with the xmldsig namespace declaration, is sent to the
    * timestamp service and the returned timestamp token is inserted into
    * the timestamp template.
    */
    private String createTimestampXML(String url)
        throws TimestampException
    {
        // The timestamp covers the signature value, so sign() must have run first.
        if(signatureValue == null)
        {
            throw new IllegalStateException("sign() " +
                "must be called before calling createTimestampXML().");
        }

        // Contacts the server at url. Any failure surfaces as TimestampException.
        m_timestamp = computeSignatureTimestamp(url);
        String template = readStringFromResource("timestamp.template");

        MessageFormat mf = new MessageFormat(template);
        String timestamp =
            mf.format(new Object[] {
                      Base64.encodeBytes(m_timestamp)});

        return timestamp;
    }

    private byte[] computeSignatureTimestamp(String url)
        throws TimestampException
    {
        // This is the String that contains the SignatureValue
        // element with the XML Name Space declaration for xmldsig included.
        String messageToDigest =
            new StringBuffer()
            .append("<SignatureValue xmlns=\"http://www.w3.org/2000/09/xmldsig#\">")
            .append(Base64.encodeBytes(signatureValue))
            .append("</SignatureValue>")
                   .toString();

        byte[] timestamp = null;
        try
        {
            // Sends the UTF-8 bytes of the SignatureValue element built above, including its
            // namespace declaration.
            timestamp = getTimeStampFromURL(messageToDigest.getBytes("UTF-8"), url);
        }
        catch(UnsupportedEncodingException e)
        {
            throw new RuntimeException("UTF-8 encoding not supported");
        }

        return timestamp;
    }

    private byte[] getTimeStampFromURL(byte[] dataToTimestamp, String url)
        throws TimestampException
    {
        // The request's encoded form becomes the request body.
        TimestampRequest req = new TimestampRequest(dataToTimestamp);
        TimestampResponse response = null;
        
        try
        {
            URL tspURL = new URL(url);
            URLConnection tspConnection = tspURL.openConnection();
            // This is the media type defined for time-stamp queries in RFC 3161.
            tspConnection.setRequestProperty("Content-Type", "application/timestamp-query");
            tspConnection.setDoInput(true);
            tspConnection.setDoOutput(true);
            OutputStream outputStream = tspConnection.getOutputStream();
            outputStream.write(req.getEncoded());
            outputStream.flush();
            ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
            byte[] tempArray = new byte[512];
            int bytesRead  = 0;
            // Collects the response in chunks of up to 512 bytes until read returns 0 or -1.
            while((bytesRead =
                  tspConnection.getInputStream().read(tempArray)) > 0)
            {
                resultStream.write(tempArray, 0 , bytesRead);
            }
            response = new TimestampResponse(resultStream.toByteArray());
        }
        catch(IOException e)
        {
            // I/O failures from connecting, writing or reading become a TimestampException
            // carrying the original message.
            throw new TimestampException("Could not generate timestamp: " +
                                         e.getLocalizedMessage());
        }

        // Only a response that reports itself valid is accepted.
        if(!response.isValid())
        {
            throw new TimestampException("Timestamp response not valid");
        }
        
        // Only the timestamp token is returned, not the whole response.
        return response.getTimestampTokenBytes();
    }

}
