/*
 * Thrown when a change is tried on a read-only data group; both constructors use code 33 and
 * nDataGroupReadOnly.
 */
package com.zalvavio.nirvana.client;

public class nDataGroupIsReadOnlyException extends nBaseClientException
{
    public nDataGroupIsReadOnlyException()
    {
        super("Data group is read only", 
            33, 
            nBaseClientException.nDataGroupReadOnly);
    }
    
    public nDataGroupIsReadOnlyException(String message)
    {
        super("Data group is read only - "+message, 
                33, 
                nBaseClientException.nDataGroupReadOnly);
    }

}
