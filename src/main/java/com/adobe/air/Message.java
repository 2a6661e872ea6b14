/*
 * A plain holder for one report whose constructor copies its six arguments into public, mutable
 * fields without any checks, so identifiers stays the caller's own array.
 * ApplicationDescriptorValidator builds these with kind "ERROR", the descriptor's path, and a
 * one-element identifiers array whose entry may be null.
 */
package com.adobe.air;

/**
 * A message about the application descriptor or the package files.
 */
public class Message
{
    /**
     * Message code, printed by ADT.
     */
    public int code;

    /**
     * Kind of message, such as "ERROR".
     */
    public String kind;

    /**
     * The file the message is about.
     */
    public String file;

    /**
     * Line in the file, or -1.
     */
    public int line;

    /**
     * Column in the file, or -1.
     */
    public int column;

    /**
     * Arguments of the message, such as the element at fault.
     */
    public String[] identifiers;

    /**
     * @param code
     *            Message code.
     * @param kind
     *            Kind of message.
     * @param file
     *            The file the message is about.
     * @param line
     *            Line in the file, or -1.
     * @param column
     *            Column in the file, or -1.
     * @param identifiers
     *            Arguments of the message.
     */
    public Message(int code, String kind, String file, int line, int column, String[] identifiers)
    {
        this.code = code;
        this.kind = kind;
        this.file = file;
        this.line = line;
        this.column = column;
        this.identifiers = identifiers;
    }
}
