/*
 * Extends IOException, so callers that handle I/O failures also catch a timestamp failure without
 * another catch.
 */
package com.adobe.pki;

import java.io.IOException;

/**
 * Thrown when no valid timestamp can be had for a signature.
 */
public class TimestampException extends IOException
{
    /**
     * @param message
     *            Why the timestamp failed.
     */
    public TimestampException(String message)
    {
        super(message);
    }
}
