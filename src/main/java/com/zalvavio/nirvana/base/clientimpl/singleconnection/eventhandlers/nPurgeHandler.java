/*
 * Passes purge events from slot 4 onto the affected channel's list, found by channel attributes
 * id.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.singleconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPurge;
import com.zalvavio.nirvana.client.nChannelImpl;

class nPurgeHandler extends ClientEventHandler
{
    private final nStoreManagerImpl myStoreManager;

    nPurgeHandler(ClientEventDispatcher clientEventDispatcher, nStoreManagerImpl storeManager)
    {
        super(4, clientEventDispatcher);
        this.myStoreManager = storeManager;
    }

    @Override
    protected void handleServerOriginatingEvent(nEvent evt)
    {
        nPurge incomingPurge = (nPurge) evt;
        nChannelImpl chan = this.myStoreManager.getBaseChannelListFromCache(incomingPurge.getChannelAttributesId());
        // A purge for a channel missing from the cache is dropped and is not forwarded to the
        // displaced handler.
        if (chan != null)
            chan.getChannelList().push(incomingPurge);
    }
}
