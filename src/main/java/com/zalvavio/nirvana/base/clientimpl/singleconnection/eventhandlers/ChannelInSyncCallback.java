/*
 * Adapts a client channel list to the multicast in-sync callback: each event handed to
 * processEvent is pushed onto the wrapped list.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nClientChannelList;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nMulticastInSyncCallback;

class ChannelInSyncCallback implements nMulticastInSyncCallback
{
    private final nClientChannelList myChan;

    ChannelInSyncCallback(nClientChannelList myChan)
    {
        this.myChan = myChan;
    }

    @Override
    public void processEvent(nPublished event)
    {
        try
        {
            this.myChan.push(event);
        }
        catch (Exception e)
        {
            // A failed push is logged as a warning and swallowed, so the caller never sees the
            // exception.
            nConstants.logger.warn(e);
        }
    }
}
