/*
 * Handles data-group admin events at dispatcher slot 92, passing command 7 to the data group
 * manager's server-reconnect handling.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.singleconnection.nDataGroupManagerImpl;
import com.zalvavio.nirvana.base.events.nDataGroupAdmin;
import com.zalvavio.nirvana.base.events.nEvent;

class nDataGroupAdminHandler extends ClientEventHandler
{
    private final nDataGroupManagerImpl myDataGroupManager;

    nDataGroupAdminHandler(ClientEventDispatcher ed, nDataGroupManagerImpl dgm)
    {
        super(92, ed);
        this.myDataGroupManager = dgm;
    }

    protected void handleServerOriginatingEvent(nEvent event)
    {
        nDataGroupAdmin evt = (nDataGroupAdmin) event;
        // Other commands are dropped, because this override does not forward them to the displaced
        // handler.
        if (evt.getCommand() == 7)
            this.myDataGroupManager.handleServerReconnectDataGroup(evt);
    }
}
