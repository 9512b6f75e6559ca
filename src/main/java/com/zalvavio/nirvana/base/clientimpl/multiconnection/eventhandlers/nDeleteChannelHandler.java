/*
 * Deletes one store across several hidden connections. The outbound step logs the request and
 * wraps it in an OutgoingEventMultiplexWrapper so the event processor can fan it out. The inbound
 * step counts failures among the connections' replies. If every connection failed, it returns the
 * last mismatched reply. Otherwise it drops the store from the shared nStoreManagerImpl and
 * returns the original request as the result.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.HSLogger;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nDeleteChannel;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;

class nDeleteChannelHandler extends EventHandler {

	private final nStoreManagerImpl storeManager;

	/**
	 * Registers under event id 2, the same id an inbound reply must carry to count as a success.
	 */
	nDeleteChannelHandler(EventProcessor eventProcessor, nStoreManagerImpl storeManager) {
		super(2, eventProcessor);
		this.storeManager = storeManager;
	}

	@Override
	OutgoingEventMultiplexWrapper processEventOutbound(nEvent event) {
		nDeleteChannel pEvent = (nDeleteChannel) event;

		HSLogger.println(fLogLevel.TRACE, "Sending store: " + pEvent.getChannelAttributes().getName()
				+ " deletion event to: " + eventProcessor.getHiddenConnectionsIDs());

		return new OutgoingEventMultiplexWrapper(Thread.currentThread(), (nDeleteChannel) event, eventProcessor);
	}

	@Override
	nEvent processEventInbound(OutgoingEventMultiplexWrapper event) {
		nDeleteChannel pRequest = (nDeleteChannel) event.getOriginalEvent();

		int failuresCount = 0;

		nEvent failResponse = null;
		// A null wrapper, a null reply or a reply whose id is not 2 each add one failure; of
		// these, only the last mismatched reply is kept in failResponse.
		for (int i = 0; i < event.getOutgoingEventWrappers().length; i++) {
			if (event.getOutgoingEventWrappers()[i] == null) {
				failuresCount++;
				continue;
			}

			nEvent response = ((nSynchronousCallbackWrapper) event.getOutgoingEventWrappers()[i]).getInboundEvent();

			if (response == null) {
				failuresCount++;
			} else {
				if (response.getId() != 2) {
					failuresCount++;
					failResponse = response;
				}
			}
		}

		// Were all of them failures?
		if (failuresCount == eventProcessor.getCountOfConnections()) {
			// If every failure came from a null wrapper or a null reply, failResponse is still
			// null and null is returned.
			return failResponse;
		}

		// Removal is skipped when the manager no longer holds this unique id, so a repeated delete
		// leaves the manager unchanged.
		if (storeManager.get(pRequest.getChannelAttributes().getUniqueId()) != null) {
			storeManager.remove(pRequest.getChannelAttributes());

			HSLogger.println(fLogLevel.TRACE, "Removing store: " + pRequest.getChannelAttributes().getName()
					+ " on connection: " + eventProcessor.getHiddenConnectionsIDs());
		}

		return pRequest;
	}
}
