package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.nirvana.base.events.nSynchronous;

/**
 * Base class for synchronous admin events.
 */
abstract class nSynchronousAdmin extends nSynchronous
{
    
    nSynchronousAdmin(int anID)
    {
        super(anID);
    }

    nSynchronousAdmin( int anID, int aSerializationVersion)
    {
        super( anID, aSerializationVersion  );
    }

  
    /**
     * Returns true if the version supplied is the supported version.
     *
     * @param version Version int
     * @return true, if the version matches
     */
    protected boolean isSupported(int version)
    {
        // Admin events accept only serialization version 15 by default.
        return version == 15;
    }

}
