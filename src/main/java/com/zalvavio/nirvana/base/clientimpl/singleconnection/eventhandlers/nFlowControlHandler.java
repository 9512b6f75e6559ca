/*
 * Handles a server flow-control event at slot 22 by restarting the channel's subscription. It
 * first removes the current subscription, then subscribes again starting just after the last event
 * received.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.nEventProcessor;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nFlowControl;
import com.zalvavio.nirvana.base.events.nRemoveSub;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.client.nChannelImpl;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;

class nFlowControlHandler extends ClientEventHandler
{
    private final nStoreManagerImpl myStoreManager;
    private final nEventProcessor myEventProcessor;

    nFlowControlHandler(ClientEventDispatcher clientEventDispatcher, nStoreManagerImpl storeManager, nEventProcessor myEventProcessor)
    {
        super(22, clientEventDispatcher);
        this.myStoreManager = storeManager;
        this.myEventProcessor = myEventProcessor;
    }

    @Override
    protected void handleServerOriginatingEvent(nEvent incomingEaste)
    {
        nFlowControl nbfc = (nFlowControl) incomingEaste;
        nChannelImpl chan = this.myStoreManager.getBaseChannelListFromCache(nbfc.getChannelId());
        // If the session is not connected, a request times out or the session is paused, the
        // resubscribe is dropped here with no log and no retry.
        try
        {
            // The removal is written first and the new subscription second; both are flagged
            // non-synchronous before writeEvent.
            nRemoveSub nrs = new nRemoveSub(nbfc.getChannelId(), -1L);
            nrs.setSynchronous(false);
            this.myEventProcessor.writeEvent(nrs);

            // Resumes one past the last received event id: if the channel last received event 41,
            // the new subscription starts at 42, so events already delivered are not requested
            // again.
            nUserSubscribe sub = new nUserSubscribe(chan.getBaseChannelAttributes(), chan.lastReceivedEID() + 1L,
                    null, -1L, -1L, false);
            sub.setMaintainPriority(false);
            sub.setUseMulticast(false);
            sub.setSynchronous(false);
            this.myEventProcessor.writeEvent(sub);
        }
        catch (nSessionNotConnectedException | nRequestTimedOutException | nSessionPausedException e)
        {
        }
    }
}
