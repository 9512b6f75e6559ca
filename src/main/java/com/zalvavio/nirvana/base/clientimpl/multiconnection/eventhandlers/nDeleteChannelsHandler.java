/*
 * Deletes a batch of stores over multiple hidden connections. Outbound, it logs the requested
 * store names and wraps the batch so the event processor can fan it out. Inbound, it walks each
 * connection's batch reply and turns failed sub-results into client exceptions for the store
 * manager's exception listener. A connection counts as failed when it gave no usable reply or all
 * its sub-results failed. If every connection failed, an exception event is returned; otherwise
 * each store the manager still holds is removed, and the request goes back carrying those stores'
 * attributes as its response.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.HSLogger;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.clientimpl.nStoreManagerHelper;
import com.zalvavio.nirvana.base.events.nChannelNotFoundExceptionEvent;
import com.zalvavio.nirvana.base.events.nDeleteChannel;
import com.zalvavio.nirvana.base.events.nDeleteChannels;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;

class nDeleteChannelsHandler extends EventHandler {

	private final nStoreManagerImpl storeManager;
	private final nStoreManagerHelper storeManagerHelper;

	nDeleteChannelsHandler(EventProcessor eventProcessor, nStoreManagerImpl storeManager) {
		super(38, eventProcessor);
		this.storeManager = storeManager;
		// The helper is fetched once here and later used to reach the base channel behind each
		// stored nAbstractChannel.
		this.storeManagerHelper = storeManager.getStoreManagerHelper();
	}

	@Override
	OutgoingEventMultiplexWrapper processEventOutbound(nEvent event) {
		nDeleteChannels pEvent = (nDeleteChannels) event;

		// The name loop runs only when trace output would be written, so no strings are built
		// otherwise.
		if (HSLogger.canLog(fLogLevel.TRACE)) {
			StringBuilder sb = new StringBuilder();

			fExternalable[] externalableArr = pEvent.getRequestAttributes();
			for (fExternalable externalable : externalableArr) {
				nDeleteChannel dcEvent = (nDeleteChannel) externalable;
				sb.append(dcEvent.getChannelAttributes().getName() + " ");
			}
			HSLogger.println(fLogLevel.TRACE, "Sending delete channels: " + sb.toString() + " event to: "
					+ eventProcessor.getHiddenConnectionsIDs());
		}

		return new OutgoingEventMultiplexWrapper(Thread.currentThread(), (nDeleteChannels) event, eventProcessor);
	}

	@Override
	nEvent processEventInbound(OutgoingEventMultiplexWrapper event) {
		// The cast expects the event processor to fill this array with nSynchronousCallbackWrapper
		// instances; a null entry stands for a connection with no wrapper.
		nSynchronousCallbackWrapper[] wrapperArr = (nSynchronousCallbackWrapper[]) event.getOutgoingEventWrappers();
		nBaseClientException subException = null;

		int failCount = 0;

		for (nSynchronousCallbackWrapper w : wrapperArr) {
			if (w == null) {
				failCount++;
				continue;
			}

			nEvent ev = w.getInboundEvent();
			// Counts failed sub-results for this connection only and starts again at zero for each
			// wrapper.
			int failedStoresPerConnection = 0;

			// A null inbound event counts the connection as failed.
			if (ev == null) {
				failCount++;
				continue;
			}
			// A reply must carry id 38, the id this handler registered with, before it is read as
			// a batch result.
			if (ev.getId() != 38) {

				HSLogger.println(fLogLevel.WARN,
						"We should have a del channel event, but was: " + ev.getClass().getName());

				failCount++;
				continue;
			}

			nDeleteChannels resp = (nDeleteChannels) ev;

			fExternalable[] results = resp.getResults();

			// Result i is paired by index with request i of the original batch when the store name
			// is looked up.
			for (int i = 0; i < results.length; i++) {
				nEvent subResp = (nEvent) results[i];

				// Id 2 marks a successful sub-result; ids 114, 40 and 75 are cast to their event
				// types and turned into a channel-not-found, security or factory-built exception
				// using the event's own message.
				if (subResp.getId() != 2) {

					if (subResp.getId() == 114) {
						nChannelNotFoundExceptionEvent pErr = (nChannelNotFoundExceptionEvent) subResp;
						subException = new nChannelNotFoundException(pErr.getMessage());
					} else if (subResp.getId() == 40) {
						nSecurity err = (nSecurity) subResp;
						subException = new nSecurityException(err.getMessage());
					} else if (subResp.getId() == 75) {
						nExceptionEvent exEv = (nExceptionEvent) subResp;
						subException = nExceptionFactory.getException(exEv.getExceptionId(), exEv.getMessage());
					}

					// Each recorded exception is logged with its store name and handed to the
					// exception listener before this connection's failed-store count rises.
					if (subException != null) {
						nDeleteChannel delEvInner = (nDeleteChannel) ((nDeleteChannels) event.getOriginalEvent())
								.getRequestAttributes()[i];

						String storeName = delEvInner.getChannelAttributes().getName();

						HSLogger.println(fLogLevel.WARN,
								"Batch delete failed for: " + storeName + " reason: " + subException.getMessage());

						storeManager.getExceptionListener().processException(subException);

						failedStoresPerConnection++;
					}
				}
			}

			// Example: a reply with 3 results, all 3 failed, marks the whole connection as failed,
			// while 2 failures out of 3 do not.
			if (failedStoresPerConnection == results.length) {
				failCount++;
			}
		}

		// If every connection failed, subException is the last one recorded; when no sub-result
		// produced one, no connection gave a result and that is reported as not connected.
		if (failCount == eventProcessor.getCountOfConnections()) {
			if (subException == null) {
				subException = new nSessionNotConnectedException("Batch delete for: " + eventProcessor.getHiddenConnectionsIDs());
			}
			// create an exception event so the exception listener can process
			// it as needed
			return new nExceptionEvent(subException.getID(), subException.getMessage(), true);
		}

		nDeleteChannels pRequest = (nDeleteChannels) event.getOriginalEvent();

		// Build the response collection for the user
		nChannelAttributes[] attributesArr = new nChannelAttributes[pRequest.getRequestAttributes().length];

		fExternalable[] channelAttributes = pRequest.getRequestAttributes();
		// Slots stay null for stores the manager no longer holds, so the response array keeps the
		// request's length and order.
		for (int i = 0; i < attributesArr.length; i++) {
			nAbstractChannel absCh = storeManager
					.get(((nDeleteChannel) channelAttributes[i]).getChannelAttributes());

			if (absCh != null) {
				nChannelAttributes chAttrs = storeManagerHelper.getBaseChannel(absCh).getBaseChannelAttributes();
				attributesArr[i] = chAttrs;

				HSLogger.println(fLogLevel.TRACE, "Received response for delete channels for store: " + chAttrs.getName()
				+ " event from connection: " + eventProcessor.getHiddenConnectionsIDs());

				// The store is removed only after its base attributes have been copied into the
				// response slot.
				storeManager.remove(chAttrs);
			}
		}

		pRequest.setResponseAttributes(attributesArr);
		return pRequest;
	}
}
