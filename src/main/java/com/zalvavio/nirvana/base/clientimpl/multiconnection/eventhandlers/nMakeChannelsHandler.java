/*
 * Fans a make-channels request out to every hidden connection and merges the per-connection
 * replies into one response. processEventOutbound marks each requested channel's attributes to
 * ignore cluster flag problems, logs the names at trace level and wraps the event with the event
 * processor for multiplexed sending. processEventInbound reads one reply per connection into a
 * grid indexed by requested channel and connection. If every connection failed, it turns the
 * collected errors into one exception event. Otherwise it registers one returned store per channel
 * with the store manager and fills the original event's response list.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.HSLogger;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nMakeChannel;
import com.zalvavio.nirvana.base.events.nMakeChannels;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nSecurityException;

class nMakeChannelsHandler extends EventHandler {

    /**
     * Receives the stores created from the replies, and its exception listener is given each error
     * when every connection failed.
     */
    private final nStoreManagerImpl storeManager;


    nMakeChannelsHandler(EventProcessor eventProcessorp, nStoreManagerImpl storeManagerp) {
        // 37 is the event id this handler is registered under, the same id processEventInbound
        // expects on each reply.
        super(37, eventProcessorp);
        storeManager = storeManagerp;

    }

    @Override
    OutgoingEventMultiplexWrapper processEventOutbound(nEvent originalEvent) {
        nMakeChannels originalMakeChannels = (nMakeChannels) originalEvent;
        // Every request attribute is cast to nMakeChannel, so the request list must hold only
        // nMakeChannel entries.
        for (fExternalable attribute : originalMakeChannels.getRequestAttributes()) {
            ((nMakeChannel) attribute).getChannelAttributes().setIgnoreClusterFlagProblems();
        }
        
        {
            // The name list is built only when trace logging is enabled, so no string work is done
            // otherwise.
            if (HSLogger.canLog(fLogLevel.TRACE)) {
                StringBuilder sb = new StringBuilder();
                for (fExternalable attribute : originalMakeChannels.getRequestAttributes()) {
                    sb.append(((nMakeChannel) attribute).getChannelAttributes().getName() + " ");
                }
                HSLogger.println(fLogLevel.TRACE, "Sending make channels: " + sb.toString() + " event to: " + eventProcessor.getHiddenConnectionsIDs());
            }
        }
        
        
        // The wrapper holds the calling thread, the original event and the event processor;
        // processEventInbound later reads the per-connection replies and the original event back
        // from it.
        return new OutgoingEventMultiplexWrapper(Thread.currentThread(), (nMakeChannels) originalEvent, eventProcessor);
    }


    @Override
    nEvent processEventInbound(OutgoingEventMultiplexWrapper multiplexWrapper) {
    	// One wrapper per connection; index i is the connection index and becomes the column of
    	// both grids below.
    	nSynchronousCallbackWrapper[] wrappers = (nSynchronousCallbackWrapper[]) multiplexWrapper.getOutgoingEventWrappers();
        // attachedChannels[j][i] and exceptionEvents[j][i] hold result j as returned by connection
        // i; both stay null until the first reply with id 37 arrives.
        nChannelAttributes[][] attachedChannels = null;
        nEvent[][] exceptionEvents = null;
        int countOfFailures = 0;
        for (int i = 0; i < wrappers.length; i++) {
        	nSynchronousCallbackWrapper wrapper = wrappers[i];
            if (wrapper != null && wrapper.getInboundEvent() != null) {
                nEvent returnEvent = wrapper.getInboundEvent();
                if (returnEvent.getId() == 37) {
                    nMakeChannels receivedMakeChannels = (nMakeChannels) returnEvent;
                    fExternalable[] allResults = receivedMakeChannels.getResults();
                    // Rows are sized from the first valid reply's result count, and later replies
                    // are written into the same rows, so each reply is expected to carry the same
                    // number of results.
                    if (attachedChannels == null) {
                        attachedChannels = new nChannelAttributes[allResults.length][];
                        for (int i1 = 0; i1 < attachedChannels.length; i1++)
                            attachedChannels[i1] = new nChannelAttributes[wrappers.length];


                        exceptionEvents = new nEvent[allResults.length][];
                        for (int j = 0; j < exceptionEvents.length; j++) {
                            exceptionEvents[j] = new nEvent[wrappers.length];
                        }
                    }
                    // Counted per reply, so each connection's errors are judged on their own.
                    int countOfExceptionResponses = 0;

                    for (int j = 0; j < allResults.length; j++) {
                        fExternalable resultAt = allResults[j];

                        if (resultAt instanceof nMakeChannel) {
                            nMakeChannel makeChannel = (nMakeChannel) resultAt;
                            attachedChannels[j][i] = makeChannel.getChannelAttributes();
                            exceptionEvents[j][i] = null;
                        } else {
                            countOfExceptionResponses++;

                            // A connection counts as failed only when every result in its reply is
                            // an error; with 3 results, 2 errors leave the count unchanged and 3
                            // errors add one.
                            if (countOfExceptionResponses == allResults.length) {
                                countOfFailures++;
                            }
                            attachedChannels[j][i] = null;
                            exceptionEvents[j][i] = (nEvent) resultAt;

                        }
                    }
                } else {
                    // A reply of any other type counts as a failure for that connection.
                    HSLogger.println(fLogLevel.WARN,  "We should have a make channels event, but was: " + returnEvent.getClass().getName());
                    countOfFailures++;
                }

            } else {
                // A missing wrapper or a wrapper with no inbound event also counts as a failure.
                countOfFailures++;
            }
        }

        // If no connection sent a valid reply, exceptionEvents is still null and
        // processExceptionEvents returns null.
        if (countOfFailures == eventProcessor.getCountOfConnections()) {
            return processExceptionEvents(exceptionEvents);
        }


        nMakeChannels originalMakeChannels = (nMakeChannels) multiplexWrapper.getOriginalEvent();

        // The response starts as a copy of the request list, so each slot keeps its requested
        // nMakeChannel until it is replaced by returned attributes or by an error event.
        fExternalable[] newResults = new fExternalable[originalMakeChannels.getRequestAttributes().length];
        System.arraycopy(originalMakeChannels.getRequestAttributes(), 0, newResults, 0, newResults.length);

        originalMakeChannels.setResponseAttributes(newResults);

        //no make channels responses were received, so return the original event as is
        if (attachedChannels == null) {
            return originalMakeChannels;
        }



        for (int j = 0; j < attachedChannels.length; j++) {
            nChannelAttributes[] attributes = attachedChannels[j];


            // A row in which every connection gave null attributes is answered with the first
            // non-null error event in that row.
            boolean shouldRemoveNull = true;
           for(nChannelAttributes attr: attributes) {
               if(attr != null) {
                   shouldRemoveNull = false;
                   break;
               }
               countOfFailures++;
           }



            if (shouldRemoveNull) {
                nEvent[] exceptionEventArray = exceptionEvents[j];

                // If the row holds no error either, for example because those connections never
                // replied, the slot keeps the copied request.
                for (nEvent expectionEvent : exceptionEventArray) {
                    if (expectionEvent != null) {
                        newResults[j] = expectionEvent;
                        break;
                    }
                }

            } else {

                // Only the first connection that returned attributes for this channel is used, and
                // the break stops after it, but the whole row is passed to the store manager with
                // it.
                for(int i1 = 0; i1 < wrappers.length; i1++) {



                    if (attributes[i1] != null) {
                        // A new nChannelAttributes is built from that connection's attributes and
                        // given a fresh unique id before it is registered and placed in the
                        // response.
                        nChannelAttributes channelAttr = new nChannelAttributes(attributes[i1]);
                        
                        
                        HSLogger.println(fLogLevel.TRACE, "Received response for make channels for store: " + channelAttr.getName() + " event from connection: " + eventProcessor.getHiddenConnectionsIDs());
                        
                        channelAttr.regenerateUniqueId();

                        //only register the store if its mode matches the requested one
                        if (channelAttr.getChannelMode() == ((nMakeChannel) originalMakeChannels.getRequestAttributes()[j]).getChannelAttributes().getChannelMode()) {
                            // Mode 101 is registered through createAndPutQueue and any other
                            // matching mode through createAndPutChannel; a mode that differs from
                            // the request skips registration but still updates the response.
                            if (channelAttr.getChannelMode() == (int) 101) {
                                storeManager.createAndPutQueue(channelAttr, attributes);
                            } else {
                                storeManager.createAndPutChannel(channelAttr, attributes);
                            }
                        }
                        ((nMakeChannel) newResults[j]).setChannelAttributes(channelAttr);
                        break;

                    }
                }
            }
        }
        return originalMakeChannels;
    }



    /**
     * Walks every non-null cell in row order and then column order, converts it to a client
     * exception and passes it to the exception listener; the returned event is built from the last
     * cell processed, so with several errors only the final one is returned.
     */
    private nEvent processExceptionEvents(nEvent[][] methodExceptValues) {
        nExceptionEvent exceptionEvent = null;

        // The loop runs over the rows of the grid, which are indexed by requested channel. It
        // returns null when the grid was never built.
        for (int i = 0; methodExceptValues != null && i < methodExceptValues.length; i++) {
            nEvent[] values = methodExceptValues[i];
            if (values != null) {
                for (int j = 0; j < values.length; j++) {
                    nBaseClientException baseClientException = null;
                    nEvent event = values[j];
                    if (event != null) {
                        nConstants.logger.log("EVENT: " + event.toString());
                        // Event id 40 is read as a security event and id 75 as an exception event
                        // whose id and message go through nExceptionFactory.
                        if (event.getId() == 40) {
                            nSecurity security = (nSecurity) event;
                            baseClientException = new nSecurityException(security.getMessage());
                        }
                        if (event.getId() == 75) {
                            nExceptionEvent internalExceptionEvent = (nExceptionEvent) event;
                            baseClientException = nExceptionFactory.getException(internalExceptionEvent.getExceptionId(), internalExceptionEvent.getMessage());
                        }


                        HSLogger.println(fLogLevel.WARN, "Failed on event nMakeChannels, failed to create stores. Message:" +  baseClientException.getMessage());
                        storeManager.getExceptionListener().processException(baseClientException);
                        exceptionEvent =  new nExceptionEvent(baseClientException.getID(), baseClientException.getMessage(), true);
                    }
                }
            }
        }

        return exceptionEvent;
    }
}
