/*
 * Carries a message and the exit code the launcher should return; the one-argument constructor
 * gives 2, while UCF passes 9 when a key store cannot be used.
 */
package com.adobe.argv;

/**
 * Thrown when the command line cannot be understood.
 */
public class UsageError extends Exception
{
    /**
     * Exit code for the shell script.
     */
    private int m_exitCode;

    /**
     * @param message
     *            What is wrong with the command line. The exit code is 2.
     */
    public UsageError(String message)
    {
        this(message, 2);
    }

    /**
     * @param message
     *            What is wrong with the command line.
     * @param exitCode
     *            Exit code for the shell script.
     */
    public UsageError(String message, int exitCode)
    {
        super(message);
        // The code is set only here and never changed later.
        m_exitCode = exitCode;
    }

    /**
     * @return Exit code for the shell script.
     */
    public int getExitCode()
    {
        return m_exitCode;
    }
}
