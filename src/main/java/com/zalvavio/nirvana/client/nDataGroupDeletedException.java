/*
 * Thrown when an operation is tried on a data group that has been deleted; both constructors use
 * code 32 and nDataGroupDeleted.
 */
package com.zalvavio.nirvana.client;

public class nDataGroupDeletedException extends nBaseClientException
{
    public nDataGroupDeletedException()
    {
        super("Data group has been deleted", 
            32, 
            nBaseClientException.nDataGroupDeleted);
    }
    
    public nDataGroupDeletedException(String message)
    {
        super("Data group has been deleted - "+message, 
                32, 
                nBaseClientException.nDataGroupDeleted);
    }

}
