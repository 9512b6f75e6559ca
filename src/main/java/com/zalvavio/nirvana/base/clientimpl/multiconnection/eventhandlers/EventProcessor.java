/*
 * Dispatches each event by its numeric id to the EventHandler registered for it, both when a
 * request is sent out and when the wrapped result comes back in. The constructor fills a fixed
 * table of 116 slots with no-operation handlers, and handler constructors later overwrite slots
 * through registerHandler. It also exposes the shared list of client connections, whose size
 * handlers use as the bound for their per-connection loops.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.HSCommonHelper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.events.nEvent;

import java.util.List;

/**
 * This will be responsible for managing and calling the appropriate
 * processEventOutbound/processEventInbound on the appropriate EventHandler for each event
 * 
 * 
 */
public class EventProcessor
{
    private final List<ClientConnectionManager> clientConnectionsState;
    private final EventHandler[] myEventHandlers;

    private boolean isClosed = false;

    public EventProcessor(boolean skipVerifyOnConnect, List<ClientConnectionManager> clientConnectionsState) {
        this.clientConnectionsState = clientConnectionsState;
        // Ids index this array directly, so only ids from 0 to 115 can be dispatched; any other id
        // throws ArrayIndexOutOfBoundsException.
        myEventHandlers = new EventHandler[116];
        for (int idx = 0; idx < myEventHandlers.length; idx++)
        {
            // Each NoOperationHandler registers itself under idx through the EventHandler
            // constructor, so every slot is non-null before real handlers replace some of them.
            myEventHandlers[idx] = new NoOperationHandler(idx, this, skipVerifyOnConnect);
        }
    }

    void registerHandler(int eid, EventHandler handler)
    {
        if (handler == null)
        {
            throw new IllegalStateException("Cannot pass a null client event handler");
        }
        myEventHandlers[eid] = handler;
    }

    public OutgoingEventMultiplexWrapper processEventOutbound(nEvent originalEvent)
    {
        if (isClosed || originalEvent == null)
        {
            return null;
        }

        return myEventHandlers[originalEvent.getId()].processEventOutbound(originalEvent);
    }

    public nEvent processEventInbound(OutgoingEventMultiplexWrapper outgoingEventWrapper)
    {
        if (isClosed || outgoingEventWrapper == null)
        {
            return null;
        }

        // Inbound routing uses the id of the original outbound event held in the wrapper, so the
        // same handler that built the wrapper also unpacks its result.
        return myEventHandlers[outgoingEventWrapper.getOriginalEvent().getId()]
                .processEventInbound(outgoingEventWrapper);
    }

    public int getCountOfConnections()
    {
        return clientConnectionsState.size();
    }

    public List<ClientConnectionManager> getClientConnectionsHidden()
    {
        return this.clientConnectionsState;
    }

    /**
     * This returns the HS Session IDs
     * 
     * @return the session ids
     */
    public String getHiddenConnectionsIDs()
    {
        return HSCommonHelper.createHSSessionInfo(clientConnectionsState);
    }
}
