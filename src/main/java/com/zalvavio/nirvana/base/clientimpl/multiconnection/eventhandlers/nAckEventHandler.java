/*
 * Carries out commit or rollback of events that were delivered through several hidden connections.
 * The outbound step only wraps the request; the real work happens inbound, where each event id is
 * mapped back to the channel, hidden event id and durable that delivered it, and the ack or
 * rollback is sent there. In every loop the first failure stops the loop, is logged and passed to
 * the store manager's exception listener, and is returned as an nExceptionEvent in place of the
 * original request.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.HSLogger;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.StoreGroup;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nAckEvent;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nDurable;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;

import java.util.Arrays;

/**
 * Processes 'ack/rollback' on grouped events (Subclassed from
 * {@link EventHandler})
 * 
 * 
 */
class nAckEventHandler extends EventHandler
{
    private final nStoreManagerImpl storeManager;

    nAckEventHandler(EventProcessor eventProcessor, nStoreManagerImpl storeManager)
    {
        // Registers this handler under id 86, so EventProcessor routes both directions of this
        // event type here.
        super(86, eventProcessor);
        this.storeManager = storeManager;
    }

    @Override
    OutgoingEventMultiplexWrapper processEventOutbound(nEvent originalEvent)
    {
        // No connection work is done outbound; the wrapper only records the calling thread with
        // the event, and the cast fails with ClassCastException if another event type was routed
        // here.
        return new OutgoingEventMultiplexWrapper(Thread.currentThread(), (nAckEvent) originalEvent);
    }

    @Override
    nEvent processEventInbound(OutgoingEventMultiplexWrapper outgoingEventWrapper)
    {
        nAckEvent ackEvent = (nAckEvent) outgoingEventWrapper.getOriginalEvent();
        // The store group is looked up by the event's channel attributes id and holds both the
        // released-event mappings and the per-connection channels and durables.
        StoreGroup storeGroup = this.storeManager.getStoreList(ackEvent.getChannelAttributesId());
        nExceptionEvent toReturnEvent = null;
        if (ackEvent.isCommit())
        {
            for (long eid : ackEvent.getEIDs())
            {
                // A null mapping means no delivery is recorded for this id; it is traced and
                // skipped, not treated as a failure.
                StoreGroup.EventGrouping eventMapping = storeGroup.getAndReleaseEvent(eid);

                if (eventMapping != null)
                {
                    try
                    {
                        // Each id is acked alone, as a one-element array holding the hidden id,
                        // because each mapping carries its own channel, hidden id and durable.
                        eventMapping.getEventChannel().sendNamedAck(
                                new long[] { eventMapping.getHiddenEventIdentifier() },
                                eventMapping.getDurableIdentifier(), ackEvent.isSynchronous(),
                                ackEvent.isAckIndividual());
                    }
                    catch (nSessionNotConnectedException | nSessionPausedException
                            | nIllegalArgumentException | nRequestTimedOutException e)
                    {
                        String msg = "Exception while processing event nAckEvent. Committing: " + eventMapping.getHiddenEventIdentifier() + 
                                " on store: " + eventMapping.getEventChannel().getBaseChannelAttributes().getName()
                                + " Exception: " + e.getMessage();
                        HSLogger.println(fLogLevel.WARN, msg, e);
                        toReturnEvent = new nExceptionEvent(e.getID(), msg, true);
                        this.storeManager.getExceptionListener().processException(e);
                        // Breaking here leaves any later ids in the array unacknowledged.
                        break;
                    }
                }
                else
                {
                    HSLogger.println(fLogLevel.TRACE,
                            "Event with ID: " + eid + " is missing eventMappings.");
                }
            }
        }
        else
        {
            // Requires at least one id, because the first element is read without a length check;
            // when it equals Long.MIN_VALUE the whole id array is sent unchanged as a rollback on
            // every connection instead of being mapped event by event.
            if (ackEvent.getEIDs()[0] == Long.MIN_VALUE)
            {
                for (int connectionIndex = 0; connectionIndex < this.eventProcessor
                        .getCountOfConnections(); connectionIndex++)
                {
                    nAbstractChannel channel = storeGroup.getHiddenStoreList()[connectionIndex];
                    // The durable group is chosen by the event's name id, and its hidden durable
                    // at the same index belongs to the same connection as the channel.
                    nDurable dur = storeGroup.getDurableManager()
                            .getDurableGroup(ackEvent.getNameId()).getHiddenDurableList()[connectionIndex];

                    // Connections lacking either the channel or the durable are skipped without
                    // logging.
                    if (dur != null && channel != null)
                    {
                        try
                        {
                            this.storeManager.getStoreManagerHelper().getBaseChannel(channel)
                                    .sendNamedRollback(ackEvent.getEIDs(), dur.getID(),
                                            ackEvent.isSynchronous(), ackEvent.isAckIndividual());
                        }
                        catch (nSessionNotConnectedException | nSessionPausedException
                                | nIllegalArgumentException | nRequestTimedOutException e)
                        {
                            String msg = "Exception while processing event nAckEvent. Rollbacking: " + 
                                        Arrays.toString(ackEvent.getEIDs()) + " on store: "
                                    + channel.getStoreAttributes().getName() + " Exception: "
                                    + e.getMessage();
                            HSLogger.println(fLogLevel.WARN, msg, e);
                            toReturnEvent = new nExceptionEvent(e.getID(), msg, true);
                            this.storeManager.getExceptionListener().processException(e);
                            // After a failure, connections with higher indexes receive no
                            // rollback.
                            break;
                        }
                    }
                }
            }
            else
            {
                for (long eid : ackEvent.getEIDs())
                {
                    StoreGroup.EventGrouping eventMapping = storeGroup.getAndReleaseEvent(eid);

                    if (eventMapping != null)
                    {
                        try
                        {
                            // As on the commit path, each mapped id is rolled back on its own
                            // delivering channel and durable.
                            eventMapping.getEventChannel().sendNamedRollback(
                                    new long[] { eventMapping.getHiddenEventIdentifier() },
                                    eventMapping.getDurableIdentifier(), ackEvent.isSynchronous(),
                                    ackEvent.isAckIndividual());
                        }
                        catch (nSessionNotConnectedException | nSessionPausedException
                                | nIllegalArgumentException | nRequestTimedOutException e)
                        {
                            String msg = "Exception while processing nAckEvent. Rollbacking: " + eid + " on store: "
                                    + eventMapping.getEventChannel().getBaseChannelAttributes().getName()
                                    + " Exception: " + e.getMessage();

                            HSLogger.println(fLogLevel.WARN, msg, e);
                            toReturnEvent = new nExceptionEvent(e.getID(), msg, true);
                            this.storeManager.getExceptionListener().processException(e);
                            break;
                        }
                    }
                    else
                    {
                        HSLogger.println(fLogLevel.TRACE,
                                "Event with ID: " + eid + " is missing eventMappings.");
                    }
                }
            }
        }

        // Callers get the original event on success, or the exception event from the single
        // failure that ended the loop.
        if (toReturnEvent == null) 
        {
            return outgoingEventWrapper.getOriginalEvent();
        }
        else
        {
            return toReturnEvent;
        }
    }
}
