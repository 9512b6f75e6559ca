package com.zalvavio.nirvana.nAdminAPI;

/**
 *  This class wraps node based exceptions thrown by the API.
 */
public class nNodeException extends nBaseAdminException
{
    /**
     * Creates a new instance of nNodeException
     */
    public nNodeException()
    {
        super("Unknown exception occurred during node operation");
    }

    /**
     * Creates a new instance of nNodeException with the given message
     *
     * @param msg the exception message
     */
    public nNodeException(String msg)
    {
        // Both constructors use the same prefix, so every message starts with "Unknown exception
        // occurred during node operation".
        super("Unknown exception occurred during node operation: " + msg);
    }
}
