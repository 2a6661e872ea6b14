/*
 * Builds the request at construction and keeps it for getEncoded, which gives the bytes to send to
 * a timestamp authority.
 */
package com.adobe.pki;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;

/**
 * An RFC 3161 timestamp request for a SHA-256 imprint of some data, asking
 * for the certificate of the timestamp authority, with a random nonce.
 */
public class TimestampRequest
{
    private org.bouncycastle.tsp.TimeStampRequest m_request;

    /**
     * @param data
     *            The data to timestamp.
     */
    public TimestampRequest(byte[] data)
    {
        // The imprint is the SHA-256 of all of data, 32 bytes, computed in one pass.
        SHA256Digest digest = new SHA256Digest();
        byte[] imprint = new byte[digest.getDigestSize()];
        digest.update(data, 0, data.length);
        digest.doFinal(imprint, 0);

        TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
        // Asks the authority to include its certificate in the token, so the token can be checked
        // without fetching that certificate.
        generator.setCertReq(true);
        // A fresh random 64-bit nonce for each request, which a matching response echoes.
        m_request = generator.generate(TSPAlgorithms.SHA256, imprint, new BigInteger(64, new SecureRandom()));
    }

    /**
     * @return The DER encoding of the request.
     * @throws IOException
     *             If the request cannot be encoded.
     */
    public byte[] getEncoded() throws IOException
    {
        return m_request.getEncoded();
    }
}
