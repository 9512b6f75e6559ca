/*
 * Maintains multicast receivers for data groups and channels, driven by server events at slot 98.
 * Command 1 registers a receiver with a transition manager, whose callback depends on whether the
 * resource id names a data group or a cached channel. Command 2 removes and closes a receiver.
 * Command 5 marks a channel stream in sync or passes the event to the data group manager.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.singleconnection.ClientConnectionManagerImpl;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.nDataGroupManagerImpl;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.nMulticastManager;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.nMulticastReceiver;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nMulticastDetails;
import com.zalvavio.nirvana.base.nMulticastStreamTransitionManager;
import com.zalvavio.nirvana.client.nChannelImpl;

class nMulticastDetailsHandler extends ClientEventHandler
{
    private final nDataGroupManagerImpl myDataGroupManager;
    private final nStoreManagerImpl myStoreManager;
    private final nMulticastManager myMulticastManager;
    private final ClientConnectionManagerImpl myConnectionManager;

    nMulticastDetailsHandler(ClientEventDispatcher clientEventDispatcher, nDataGroupManagerImpl dataGroupManager, nStoreManagerImpl storeManager, nMulticastManager multicastManager, ClientConnectionManagerImpl connectionManager)
    {
        super(98, clientEventDispatcher);
        this.myDataGroupManager = dataGroupManager;
        this.myStoreManager = storeManager;
        this.myMulticastManager = multicastManager;
        this.myConnectionManager = connectionManager;
    }

    @Override
    protected void handleServerOriginatingEvent(nEvent nme)
    {
        nMulticastDetails nmd = (nMulticastDetails) nme;
        if (nmd.getCommand() == 1)
        {
            String tmp = this.myDataGroupManager.get(nmd.getResourceId());
            nMulticastStreamTransitionManager transitionManager = null;
            // Data groups are checked first, so a resource id known both to the data group manager
            // and to the channel cache is treated as a data group.
            if (tmp != null)
            {
                transitionManager = new nMulticastStreamTransitionManager(nmd.getResourceId(), tmp,
                        this.myDataGroupManager.getMulticastCallback());
            }
            else
            {
                nChannelImpl chan = this.myStoreManager.getBaseChannelListFromCache(nmd.getResourceId());
                if (chan != null)
                {
                    // For a channel, in-sync events are pushed straight onto that channel's list
                    // through ChannelInSyncCallback.
                    transitionManager = new nMulticastStreamTransitionManager(
                            nmd.getResourceId(), chan.getBaseChannelAttributes().getName(),
                            new ChannelInSyncCallback(chan.getChannelList()));
                }
            }
            // Reached even when the id is neither a data group nor a cached channel; in that case
            // a null transition manager is passed.
            this.myMulticastManager.put(nmd, transitionManager, this.myConnectionManager);
        }
        else if (nmd.getCommand() == 2)
        {
            nMulticastReceiver r = this.myMulticastManager.remove(nmd);
            if (r != null) r.close();
        }
        else if (nmd.getCommand() == 5)
        {
            if (this.myDataGroupManager.get(nmd.getResourceId()) == null)
            {
                nMulticastStreamTransitionManager nmstm = this.myMulticastManager.getTransitionManager(nmd.getResourceId());

                if (nmstm != null)
                {
                    // Locks the transition manager, the same monitor nPublishedHandler holds for a
                    // channel id, so the in-sync change cannot interleave with its processing.
                    synchronized (nmstm)
                    {
                        nmstm.setInsync();
                    }
                }
            }
            else this.myDataGroupManager.processEvent(nmd);
        }
    }
}
