package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.events.nEvent;

/**
 * An abstract class that is used to create an appropriate EventHandler for each
 * event that occurs
 * 
 * 
 */
public abstract class EventHandler
{
    final EventProcessor eventProcessor;

    protected EventHandler(int eventID, EventProcessor eventProcessor)
    {
        this.eventProcessor = eventProcessor;
        // Registration happens inside the constructor, so creating a subclass instance is enough
        // to replace the no-op entry for its event id; the subclass's own fields are not yet
        // assigned at that point.
        this.eventProcessor.registerHandler(eventID, this);
    }

    /**
     * Turns a processed request back into the event handed to the caller; may return a replacement
     * event such as an exception event.
     */
    abstract nEvent processEventInbound(OutgoingEventMultiplexWrapper outgoingEventWrapper);

    abstract OutgoingEventMultiplexWrapper processEventOutbound(nEvent originalEvent);
}
