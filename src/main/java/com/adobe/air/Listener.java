package com.adobe.air;

/**
 * Receives the messages and progress of a packaging operation.
 */
public interface Listener
{
    /**
     * @param message
     *            An error found while packaging.
     */
    public void message(Message message);

    /**
     * @param soFar
     *            Units of work done.
     * @param total
     *            Units of work in all.
     */
    public void progress(int soFar, int total);
}
