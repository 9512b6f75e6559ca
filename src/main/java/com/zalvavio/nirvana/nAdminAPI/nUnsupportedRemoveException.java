package com.zalvavio.nirvana.nAdminAPI;

/**
 * A delete operation attempted is not supported
 */
public class nUnsupportedRemoveException extends nBaseAdminException
{
    /**
     * A delete operation attempted is not supported
     */
    public nUnsupportedRemoveException()
    {
        // Named remove, though the class documentation says delete; both describe the same
        // failure.
        super("Remove operation attempted is not supported");

    }

    /**
     * A delete operation attempted is not supported
     * 
     * @param message custom error message
     */
    public nUnsupportedRemoveException(String message)
    {
        // Detail is appended after a colon so the fixed prefix is kept.
        super("Remove operation attempted is not supported: " + message);
    }
}
