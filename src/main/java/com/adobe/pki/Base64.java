/*
 * Encodes with the JDK's basic Base64 encoder: the standard alphabet, = padding and no line
 * breaks.
 */
package com.adobe.pki;

/**
 * Base64 encoding of binary data.
 */
public class Base64
{
    /**
     * @param bytes
     *            Data to encode.
     * @return The data as base64 text.
     */
    public static String encodeBytes(byte[] bytes)
    {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }
}
