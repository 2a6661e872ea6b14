/*
 * Parses the bytes from a timestamp authority once, in the constructor. isValid decides whether
 * the timestamp was granted, and getTimestampTokenBytes should be called only after it returns
 * true, since a rejected response carries no token and the call would then fail.
 */
package com.adobe.pki;

import java.io.IOException;

import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampResponse;

/**
 * An RFC 3161 timestamp response as returned by a timestamp authority.
 */
public class TimestampResponse
{
    private TimeStampResponse m_response;

    /**
     * @param encoded
     *            The DER encoding of the response.
     * @throws IOException
     *             If the bytes are no timestamp response.
     */
    public TimestampResponse(byte[] encoded) throws IOException
    {
        try
        {
            m_response = new TimeStampResponse(encoded);
        }
        catch (TSPException e)
        {
            // Parse failures become a plain IOException that keeps only the message.
            throw new IOException(e.getMessage());
        }
    }

    /**
     * @return True when the timestamp was granted (perhaps with
     *         modifications) and the response holds a token.
     */
    public boolean isValid()
    {
        int status = m_response.getStatus();
        // The RFC 3161 statuses granted and grantedWithMods both count; rejection, waiting and
        // revocation do not.
        return (status == PKIStatus.GRANTED || status == PKIStatus.GRANTED_WITH_MODS)
            && m_response.getTimeStampToken() != null;
    }

    /**
     * @return The DER encoding of the timestamp token.
     * @throws TimestampException
     *             If the token cannot be encoded.
     */
    public byte[] getTimestampTokenBytes() throws TimestampException
    {
        try
        {
            // Encodes only the token, without the surrounding status.
            return m_response.getTimeStampToken().getEncoded();
        }
        catch (IOException e)
        {
            throw new TimestampException(e.getMessage());
        }
    }
}
