/*
 * Base for dispatcher-registered handlers. Constructing one installs it in the dispatcher at its
 * event id. Unless a subclass overrides them, server events are forwarded to the handler it
 * displaced and client responses are ignored.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.events.nEvent;

/**
 * This is the superclass for all client event handlers.
 */
public class ClientEventHandler
{
    private final ClientEventDispatcher myEventDispatcher;
    ClientEventHandler myOriginalEventHandler;

    protected ClientEventHandler(int eventId, ClientEventDispatcher clientEventDispatcher)
    {
        this.myEventDispatcher = clientEventDispatcher;
        // Registration runs inside this constructor, before any subclass fields are assigned, so
        // simply creating a subclass instance installs it.
        this.myEventDispatcher.registerHandler(eventId, this);
    }

    ClientEventDispatcher getEventDispatcher()
    {
        return this.myEventDispatcher;
    }

    protected void handleServerOriginatingEvent(nEvent evt)
    {
        if (this.myOriginalEventHandler != null)
        {
            this.myOriginalEventHandler.handleServerOriginatingEvent(evt);
        }
    }

    void handleClientResponseEvent(nEvent originalRequest, nEvent response)
    {

    }

    void setOriginalHandler(ClientEventHandler originalHandler)
    {
        this.myOriginalEventHandler = originalHandler;
    }
}
