/*
 * Walks an argument array with one index: the peek methods look without moving, and the accept
 * methods move forward one token or throw a UsageError with exit code 2 when the token is missing
 * or different. The array is kept as given, so argv must not be null.
 */
package com.adobe.argv;

/**
 * A cursor over the command-line arguments.
 */
public class Arguments
{
    private String[] m_argv;

    /**
     * Index of the next token.
     */
    private int m_next = 0;

    /**
     * @param argv
     *            Command-line arguments.
     */
    public Arguments(String[] argv)
    {
        m_argv = argv;
    }

    /**
     * @return Whether a token is left.
     */
    public boolean peek()
    {
        return m_next < m_argv.length;
    }

    /**
     * @param token
     *            The expected token.
     * @return Whether the next token is the given one.
     */
    public boolean peek(String token)
    {
        return peek() && m_argv[m_next].equals(token);
    }

    /**
     * Moves over the next token.
     * 
     * @return The next token.
     * @throws UsageError
     *             If no token is left.
     */
    public String accept() throws UsageError
    {
        if (!peek())
            throw new UsageError("missing argument");
        // Returns the current token, then advances the index.
        return m_argv[m_next++];
    }

    /**
     * Moves over the expected token.
     * 
     * @param token
     *            The expected token.
     * @throws UsageError
     *             If the next token is not the given one.
     */
    public void accept(String token) throws UsageError
    {
        // On a mismatch the index does not move.
        if (!peek(token))
            throw new UsageError("expected " + token);
        m_next++;
    }
}
