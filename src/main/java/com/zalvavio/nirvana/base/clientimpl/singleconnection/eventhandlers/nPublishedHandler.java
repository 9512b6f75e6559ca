/*
 * Delivers published events from slot 10. For a cached channel the event goes onto the channel's
 * list, passing through its multicast transition manager when there is one. An event for a channel
 * not in the cache is either decoded as a timeout update and re-dispatched, or given to the data
 * group manager.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.singleconnection.nDataGroupManagerImpl;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.nMulticastManager;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nTimeOutUpdate;
import com.zalvavio.nirvana.base.nMulticastStreamTransitionManager;
import com.zalvavio.nirvana.client.nChannelImpl;

class nPublishedHandler extends ClientEventHandler
{
    private final nStoreManagerImpl myStoreManager;
    private final nMulticastManager myMulticastManager;
    private final nDataGroupManagerImpl dataGroupManager;

    nPublishedHandler(ClientEventDispatcher clientEventDispatcher, nDataGroupManagerImpl dataGroupManager, nStoreManagerImpl myStoreManager, nMulticastManager myMulticastManager)
    {
        super(10, clientEventDispatcher);
        this.dataGroupManager = dataGroupManager;
        this.myStoreManager = myStoreManager;
        this.myMulticastManager = myMulticastManager;
    }

    public void handleServerOriginatingEvent(nEvent evt)
    {
        nPublished publishedEvent = (nPublished) evt;
        nChannelImpl chan = this.myStoreManager.findAndUpdateListener(publishedEvent.getChannelAttributesId());
        if (chan != null)
        {
            nMulticastStreamTransitionManager nmstm = this.myMulticastManager.getTransitionManager(publishedEvent.getChannelAttributesId());
            if (nmstm != null)
            {
                // All work on the transition manager happens under its lock, which it shares with
                // the in-sync change in nMulticastDetailsHandler.
                synchronized (nmstm)
                {
                    // When process returns false, the event is not pushed here.
                    if (nmstm.process(publishedEvent))
                    {
                        try
                        {
                            chan.getChannelList().push(publishedEvent);
                        }
                        catch (Exception e1)
                        {
                            Constants.logger.log(e1);
                        }
                        // Once in sync, events held by the transition manager are drained in
                        // getNext order. With three held, for example, three pushes follow this
                        // event, and a failed push is logged without stopping the loop.
                        if (nmstm.inSync())
                        {
                            while (nmstm.size() != 0)
                            {
                                try
                                {
                                    chan.getChannelList().push(nmstm.getNext());
                                }
                                catch (Exception e)
                                {
                                    Constants.logger.log(e);
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                // Without a transition manager the event is pushed directly, and any exception
                // from push is not caught here.
                chan.getChannelList().push(publishedEvent);
            }
        }
        else if (publishedEvent.isTimeOuts())
        {
            nTimeOutUpdate nBTOU = new nTimeOutUpdate();
            // Id 58 sends the decoded update back through the dispatcher to whichever handler
            // holds that slot.
            nBTOU.setId(58);
            nBTOU.fromBytes(publishedEvent.getData());
            getEventDispatcher().handleServerOriginatingEvent(nBTOU);
        }
        else
        {
            this.dataGroupManager.processEvent(publishedEvent);
        }
    }
}
