/*
 * Handles iterator commands on a store spread over several hidden connections, branching on the
 * command code. Get-event asks the session's synchronous consumer manager for an event and returns
 * a wrapper holding its callbacks and latch; new-iterator creates one channel iterator per usable
 * connection; close shuts them down; ack and rollback map an event id back to each connection's
 * hidden event id. Iterator state lives in the store group's per-session consumer manager, so the
 * outbound and inbound halves of a command meet there. Per-connection failures in ack and rollback
 * are collected and turned into an exception event that the inbound half hands back.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.DurableGroup;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.HSLogger;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.IteratorMetaData;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.StoreGroup;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.SynchronousConsumerOutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.SynchronousEventConsumerManager;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nChannelIteratorWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nSynchronousConsumerEventCallbackWrapper;
import com.zalvavio.nirvana.base.events.nChannelIterate;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nDurable;
import com.zalvavio.nirvana.client.nRealmNotFoundException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSelectorParserException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

import java.util.Arrays;

/**
 * Processes event iteration (Subclassed from {@link EventHandler})
 *
 *
 */
class nChannelIterateHandler extends EventHandler
{
    private final nStoreManagerImpl storeManager;

    nChannelIterateHandler(EventProcessor eventProcessor, nStoreManagerImpl storeManager)
    {
        // Registers under id 89; the inbound half also uses 89 to tell a genuine iterate response
        // from another event type.
        super(89, eventProcessor);
        this.storeManager = storeManager;
    }

    @Override
    OutgoingEventMultiplexWrapper processEventOutbound(nEvent originalEvent)
    {
        nChannelIterate channelIterate = (nChannelIterate) originalEvent;
        StoreGroup storeGroup = this.storeManager.getStoreList(channelIterate.getChannelAttributesId());
        // Holds only the last failure from the ack or rollback loops, since a later connection's
        // exception overwrites an earlier one.
        nBaseClientException toReturnException = null;

        switch (channelIterate.getCommand())
        {
        // Get last/first/previous is not supported in an HS Environment
        case 0:
        case 1:
        case 3:
            // Commands 0, 1 and 3 throw to the caller instead of returning an exception event.
            throw new UnsupportedOperationException(
                    "Operations: get Last/First/Previous are not supported within an HS environment.");
        // get event
        case 2:
            SynchronousEventConsumerManager iterateGroup = storeGroup.getIteratorEventConsumerManager(channelIterate.getSessionId());
            // The flag is true unless the timeout is -1, so a request with timeout -1 passes
            // false.
            nSynchronousConsumerEventCallbackWrapper[] syncCallbacks = iterateGroup.requestIterateEvent(
                    channelIterate, (channelIterate.getTimeout() != -1L ));

            // Returns directly, skipping the exception handling at the end; the inbound half later
            // reads the answer from the same manager by session id.
            return new SynchronousConsumerOutgoingEventMultiplexWrapper(Thread.currentThread(),
                    channelIterate, syncCallbacks, iterateGroup, iterateGroup.getCountDownLatch());
        // new iterator
        case 5:
            iterateGroup = storeGroup.getIteratorEventConsumerManager(channelIterate.getSessionId());

            long durID = channelIterate.getNameId();
            DurableGroup group = storeGroup.getDurableManager().getDurableGroup(durID);
            // Without a durable group, acking is needed exactly when auto-ack is off.
            boolean ack = !channelIterate.isAutoAck();

            if (group != null)
            {
                nDurable hiddenDur = group.getHiddenDurableList()[0];

                // Since && binds tighter than ||, this reads: auto-ack off, or auto-ack on with a
                // shared or serial durable that is not queued; for example auto-ack on, shared and
                // not queued gives true, while the same but queued gives false. Only the durable
                // on connection 0 is consulted.
                ack = !channelIterate.isAutoAck()
                        || (channelIterate.isAutoAck() && (hiddenDur.isShared() || hiddenDur.isSerial()))
                                && !hiddenDur.isQueued();
            }

            for (int connectionIndex = 0; connectionIndex < this.eventProcessor
                    .getCountOfConnections(); connectionIndex++)
            {
                nChannel channel = (nChannel) storeGroup.getHiddenStoreList()[connectionIndex];
                // A connection without this channel gets no iterator and is logged at debug level.
                if (channel == null)
                {
                    HSLogger.println(fLogLevel.DEBUG,
                            "Failed to create iterator on connection: "
                                    + this.eventProcessor.getClientConnectionsHidden()
                                            .get(connectionIndex).getSessionInfo()
                                    +
                                    " as channel is not present.");
                    continue;
                }
                else
                {
                    nDurable dur = group == null ? null : group.getHiddenDurableList()[connectionIndex];

                    // A named iterator (name id other than -1) is only created where the
                    // connection has its own durable; other connections are skipped silently.
                    if (durID != -1L && dur == null)
                    {
                        continue;
                    }

                    // Each iterator is stored at its connection index so ack, rollback and close
                    // can reach the iterator for the connection that delivered an event.
                    iterateGroup.setChannelIterator(new nChannelIteratorWrapper(this.storeManager,
                            channel, -1L, channelIterate.getSelector(),
                            dur,
                            channelIterate.isAutoAck(), channelIterate.getMaxUnackedEvents(), ack),
                            connectionIndex);
                }
            }

            // The settings are also saved as metadata on the manager, independent of how many
            // connections received an iterator.
            iterateGroup.setIteratorMetaData(new IteratorMetaData(-1L, channelIterate.isAutoAck(),
                    channelIterate.getMaxUnackedEvents(), ack, channelIterate.getSelector(),
                    channelIterate.getNameId()));
            break;
        // close
        case 6:
            iterateGroup = storeGroup.getIteratorEventConsumerManager(channelIterate.getSessionId());
            nChannelIteratorWrapper[] iterators = iterateGroup.getChannelIterators();

            for (int connectionIndex = 0; connectionIndex < this.eventProcessor
                    .getCountOfConnections(); connectionIndex++)
            {
                // Iterators on disconnected sessions are left in place; only connected ones are
                // closed and their slots cleared.
                if (!this.eventProcessor.getClientConnectionsHidden()
                        .get(connectionIndex).isConnected())
                {
                    //ignore we have nowhere to close to
                    HSLogger.println(fLogLevel.DEBUG,
                            "Failed to close iterator on connection: "
                                    + this.eventProcessor.getClientConnectionsHidden()
                                            .get(connectionIndex).getSessionInfo()
                                    +
                                    " as session is not connected.");
                }
                else
                {
                    if (iterators[connectionIndex] != null)
                    {
                        iterators[connectionIndex].close();
                        iterateGroup.setChannelIterator(null, connectionIndex);
                    }
                }
            }

            // The session's manager is removed even when some iterators could not be closed.
            storeGroup.removeIteratorEventManager(channelIterate.getSessionId());
            break;
        // ack
        case 7:
            // Releases every pending event up to and including this id, giving one grouping per
            // connection index; null means there is nothing to ack and the plain wrapper is
            // returned.
            StoreGroup.EventGrouping[] com = storeGroup.getAndReleaseEventEqualAndLesser(channelIterate.getEID());

            if (com == null)
            {
                break;
            }

            iterateGroup = storeGroup.getIteratorEventConsumerManager(channelIterate.getSessionId());
            iterators = iterateGroup.getChannelIterators();

            for (int connectionIndex = 0; connectionIndex < this.eventProcessor
                    .getCountOfConnections(); connectionIndex++)
            {
                try
                {
                    if (com[connectionIndex] != null && iterators[connectionIndex] != null)
                    {
                         // As in rollback, a connection with a pending event but no iterator is
                         // skipped.
                         iterators[connectionIndex]
                                .ack(com[connectionIndex].getHiddenEventIdentifier());
                    }
                }
                catch (nSecurityException | nChannelNotFoundException
                        | nSessionNotConnectedException | nRequestTimedOutException
                        | nSessionPausedException | nUnexpectedResponseException
                        | nRealmNotFoundException | nSelectorParserException e)
                {
                    // The exception is reported and logged, then the loop goes on to the remaining
                    // connections rather than stopping.
                    this.storeManager.getExceptionListener().processException(e);
                    String msg = "Exception while processing event. On connection: "
                            + this.eventProcessor.getClientConnectionsHidden()
                                    .get(connectionIndex).getSessionInfo()
                            + " "
                            + e.getMessage();
                    HSLogger.println(fLogLevel.WARN, msg, e);
                    toReturnException = e;
                }
            }
            break;
        // rollback
        case 8:
            long[] ackEvents = channelIterate.getAckEvents();
            // Sorting puts the highest id last, so one release call covers all listed events; for
            // [7, 3, 5] it releases everything up to 7. The array needs at least one element.
            Arrays.sort(ackEvents);
            com = storeGroup
                    .getAndReleaseEventEqualAndLesser(ackEvents[ackEvents.length - 1]);

            iterateGroup = storeGroup.getIteratorEventConsumerManager(channelIterate.getSessionId());
            iterators = iterateGroup.getChannelIterators();

            for (int connectionIndex = 0; connectionIndex < this.eventProcessor
                    .getCountOfConnections(); connectionIndex++)
            {
                try
                {
                    // Rollback goes to the iterator of the connection that delivered the released
                    // event, passing that connection's hidden id.
                    if (com[connectionIndex] != null && iterators[connectionIndex] != null)
                    {
                        iterators[connectionIndex]
                                .rollback(com[connectionIndex].getHiddenEventIdentifier());
                    }
                }
                catch (nSecurityException | nChannelNotFoundException
                        | nSessionNotConnectedException | nRequestTimedOutException
                        | nSessionPausedException | nUnexpectedResponseException
                        | nRealmNotFoundException | nSelectorParserException e)
                {
                    this.storeManager.getExceptionListener().processException(e);

                    String msg = "Exception while processing event. On connection: "
                            + this.eventProcessor.getClientConnectionsHidden()
                                    .get(connectionIndex).getSessionInfo()
                            + " "
                            + e.getMessage();
                    HSLogger.println(fLogLevel.WARN, msg, e);
                    toReturnException = e;
                }
            }
            break;
        }

        if (toReturnException != null)
        {
            // The failure travels as an extra event in the wrapper, which the inbound half for
            // commands 7 and 8 picks out by id.
            return new OutgoingEventMultiplexWrapper(Thread.currentThread(), originalEvent, new nEvent[]
                                        { new nExceptionEvent(toReturnException.getID(), toReturnException
                                                .getMessage(), true) });
        }
        else
        {
            // Commands 5 and 6, and ack or rollback without failures or pending events, end here
            // with a plain wrapper.
            return new OutgoingEventMultiplexWrapper(Thread.currentThread(), originalEvent);
        }
    }

    @Override
    nEvent processEventInbound(OutgoingEventMultiplexWrapper outgoingEventWrapper)
    {

        nChannelIterate channeliterate = (nChannelIterate) outgoingEventWrapper
                .getOriginalEvent();

        // Commands not listed here fall through and return the original request unchanged.
        switch (channeliterate.getCommand())
        {
        // get event
        case 2:
            // returned event
            nEvent returnEvent = storeManager.getStoreList(channeliterate.getChannelAttributesId())
                    .getIteratorEventConsumerManager(channeliterate.getSessionId())
                    .getInboundEvent();

            // if an exception is returned
            if (returnEvent != null && returnEvent.getId() != 89)
            {
                // A non-null event with any id other than 89 is handed back as-is in place of the
                // request.
                return returnEvent;
            }
            else if (returnEvent != null)
            {
                // An iterate response's single event and event batch are copied onto the original
                // request, which is what the caller receives; a null response leaves the request
                // untouched.
                nChannelIterate responseIterate = (nChannelIterate) returnEvent;

                channeliterate.setEvent(responseIterate.getEvent());
                channeliterate.setEvents(responseIterate.getEvents());
            }
            break;
        // close
        case 6:
            break;
        // ack / rollback
        case 7:
        case 8:
            // if there is an exception
            for (nEvent returnedEvent : outgoingEventWrapper.getOutgoingEventWrappers())
            {
                // Returns the first carried event with id 75; the outbound half adds an event only
                // when a connection failed.
                if (returnedEvent.getId() == 75)
                {
                    return returnedEvent;
                }
            }
            break;
        }
        // Returning the request object itself lets the caller read the results copied onto it for
        // get-event.
        return channeliterate;
    }
}
