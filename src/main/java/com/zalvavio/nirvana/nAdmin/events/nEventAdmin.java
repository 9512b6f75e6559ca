package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.nirvana.base.events.nEvent;

/**
 * Base admin event class
 * @see com.zalvavio.nirvana.base.events.nEvent
 */
abstract public class nEventAdmin extends nEvent
{
    /**
     * Constructor
     * @param id the event id of the extended event
     */
    nEventAdmin(int id)
    {
        // Subclasses are only created inside this package because this constructor is
        // package-private.
        super(id);
    }

    /**
    * @see com.zalvavio.nirvana.base.events.nEvent#isSupported(int)
    * @exclude
    */
    protected boolean isSupported(int ver)
    {
        // Admin events accept only protocol version 15, and any other version is reported
        // unsupported.
        return (ver == 15);
    }
}
