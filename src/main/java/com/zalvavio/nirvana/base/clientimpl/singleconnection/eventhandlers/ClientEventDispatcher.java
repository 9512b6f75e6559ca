/*
 * Routes incoming events to handlers by event id through an array indexed by id. Each slot starts
 * with a NoOperationHandler and is replaced as handlers register. Server-originated events and
 * responses to client requests are both looked up by the event's id, and closing empties every
 * slot.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.events.nEvent;

public class ClientEventDispatcher
{
    private final ClientEventHandler[] myEventHandlers;
    private boolean isClosed = false;

    /**
     * eventHandlerCount fixes the usable ids as 0 to eventHandlerCount - 1; any other id makes the
     * array lookup throw.
     */
    public ClientEventDispatcher(int eventHandlerCount, boolean reallocatBasedOnResourceIds)
    {
        this.myEventHandlers = new ClientEventHandler[eventHandlerCount];
        for (int i = 0; i < eventHandlerCount; i++)
        {
            this.myEventHandlers[i] = new NoOperationHandler(i, this, reallocatBasedOnResourceIds);
        }
    }

    void registerHandler(int id, ClientEventHandler clientEventHandler)
    {
        if (clientEventHandler == null)
        {
            throw new IllegalStateException("Cannot pass a null client event handler");
        }
        // The displaced handler becomes the new one's original, so registering twice at one id
        // builds a chain rather than losing the first.
        clientEventHandler.setOriginalHandler(this.myEventHandlers[id]);
        this.myEventHandlers[id] = clientEventHandler;
    }

    public void close()
    {
        // Set before the slots are cleared, so later dispatch calls return early instead of
        // reaching a null slot.
        this.isClosed = true;
        for (int i = 0; i < this.myEventHandlers.length; i++)
        {
            this.myEventHandlers[i] = null;
        }
    }

    public void handleServerOriginatingEvent(nEvent evt)
    {
        if (this.isClosed || evt == null || evt.getId() == 150)
        {
            return;
        }
        this.myEventHandlers[evt.getId()].handleServerOriginatingEvent(evt);
    }

    public void handleClientResponseEvent(nEvent originalRequest, nEvent response)
    {
        if (this.isClosed)
        {
            return;
        }
        this.myEventHandlers[response.getId()].handleClientResponseEvent(originalRequest, response);
    }
}
