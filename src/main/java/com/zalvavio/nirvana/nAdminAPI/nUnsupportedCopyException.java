package com.zalvavio.nirvana.nAdminAPI;

/**
 * A copy operation attempted is not supported
 */
public class nUnsupportedCopyException extends nBaseAdminException
{
    /**
     * A copy operation attempted is not supported
     */
    public nUnsupportedCopyException()
    {
        // Fixed message used when no detail is supplied.
        super("Copy operation attempted is not supported");
    }

    /**
     * A copy operation attempted is not supported
     * 
     * @param message custom error message
     */
    public nUnsupportedCopyException(String message)
    {
        // Detail is appended after a colon so the fixed prefix is kept.
        super("Copy operation attempted is not supported: " + message);
    }
}
