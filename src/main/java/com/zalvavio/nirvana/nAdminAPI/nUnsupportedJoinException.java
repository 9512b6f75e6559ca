package com.zalvavio.nirvana.nAdminAPI;

/**
 * A join operation attempted is not supported
 */
public class nUnsupportedJoinException extends nBaseAdminException
{
    /**
     * A join operation attempted is not supported
     */
    public nUnsupportedJoinException()
    {
        // Fixed message used when no detail is supplied.
        super("Join operation attempted is not supported");
    }

    /**
     * A join operation attempted is not supported
     * 
     * @param message custom error message
     */
    public nUnsupportedJoinException(String message)
    {
        // Detail is appended after a colon so the fixed prefix is kept.
        super("Join operation attempted is not supported: " + message);
    }
}
