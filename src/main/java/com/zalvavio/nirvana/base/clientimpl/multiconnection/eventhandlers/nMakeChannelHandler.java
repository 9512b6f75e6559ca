/*
 * Creates one channel or queue across several hidden connections. Outbound, the request's
 * attributes are marked to ignore cluster flag problems and then wrapped so the event processor
 * can fan them out. Inbound, each successful reply goes into a per-connection attribute array. Any
 * other reply is logged and converted into an exception for the store manager's exception
 * listener. The first successful reply is the template for a copy with a new unique id. That copy
 * is registered in nStoreManagerImpl when its channel mode matches the request's, and is set back
 * on the returned request.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.HSLogger;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nMakeChannel;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nSecurityException;

class nMakeChannelHandler extends EventHandler {

	private final nStoreManagerImpl storeManager;

	nMakeChannelHandler(EventProcessor eventProcessor, nStoreManagerImpl storeManager) {
		super(1, eventProcessor);
		this.storeManager = storeManager;
	}

	@Override
	OutgoingEventMultiplexWrapper processEventOutbound(nEvent event) {
		nMakeChannel pEvent = (nMakeChannel) event;

		HSLogger.println(fLogLevel.TRACE, "Sending channel: " + pEvent.getChannelAttributes().getName()
				+ " creation event to: " + eventProcessor.getHiddenConnectionsIDs());

		// This changes the attributes object held by the request itself, before the request is
		// wrapped for sending.
		pEvent.getChannelAttributes().setIgnoreClusterFlagProblems();

		return new OutgoingEventMultiplexWrapper(Thread.currentThread(), (nMakeChannel) event, eventProcessor);
	}

	@Override
	nEvent processEventInbound(OutgoingEventMultiplexWrapper event) {
		nMakeChannel originalRequest = (nMakeChannel) event.getOriginalEvent();
		nSynchronousCallbackWrapper[] cbwa = (nSynchronousCallbackWrapper[]) event.getOutgoingEventWrappers();

		// One slot per connection; a slot stays null when its connection gave no reply or a
		// failing reply.
		nChannelAttributes[] cas = new nChannelAttributes[eventProcessor.getCountOfConnections()];

		nChannelAttributes gotClusteredStore = null;

		nEvent failureEvent = null;

		// The loop bound is the connection count, so the wrapper array must have at least that
		// many entries.
		for (int i = 0; i < eventProcessor.getCountOfConnections(); i++) {
			nSynchronousCallbackWrapper w = cbwa[i];

			if (w == null || w.getInboundEvent() == null) {
				continue;
			}

			nEvent connectionEvent = w.getInboundEvent();

			// Any reply whose id is not 1, the id this handler registered with, is a failure, and
			// the last such reply is kept as failureEvent.
			if (connectionEvent.getId() != 1) {
				failureEvent = connectionEvent;

				nBaseClientException failureException = null;

				HSLogger.println(fLogLevel.WARN,
						"We should have received a make channel event, but was: "
								+ connectionEvent.getClass().getName() + " from: "
								+ ((ClientConnectionManager) eventProcessor.getClientConnectionsHidden().get(i))
										.getSessionInfo());

				// Only ids 40 and 75 build an exception here; for any other failing id,
				// failureException is still null when it reaches the listener.
				if (connectionEvent.getId() == 40) {
					nSecurity err = (nSecurity) connectionEvent;

					failureException = new nSecurityException(err.getMessage());
				}

				if (connectionEvent.getId() == 75) {
					nExceptionEvent exEv = (nExceptionEvent) connectionEvent;
					failureException = nExceptionFactory.getException(exEv.getExceptionId(), exEv.getMessage());
				}

				storeManager.getExceptionListener().processException(failureException);
			} else {
				cas[i] = ((nMakeChannel) connectionEvent).getChannelAttributes();

				// by default get the first decent config
				if (gotClusteredStore == null) {
					gotClusteredStore = cas[i];
				}
			}
		}

		// With no successful reply, this returns the last failing reply, or null when no
		// connection replied at all.
		if (gotClusteredStore == null) {
			// TODO: think about this. If a single result received back
			// (which is ok) and a couple of errors - should we fail this?
			HSLogger.println(fLogLevel.WARN, "Channel: " + originalRequest.getChannelAttributes().getName()
					+ " creation failed for: " + eventProcessor.getHiddenConnectionsIDs());

			return failureEvent;
		}

		HSLogger.println(fLogLevel.TRACE, "Channel: " + originalRequest.getChannelAttributes().getName()
				+ " created for: " + eventProcessor.getHiddenConnectionsIDs());

		// create repeatable channel where needed
		nChannelAttributes gotClusteredStoreFixed = new nChannelAttributes(gotClusteredStore);
		gotClusteredStoreFixed.regenerateUniqueId();

		// we may have created a channel attrs with impossible combination. get
		// attrs only when channel mode validation pass
		if (gotClusteredStoreFixed.getChannelMode() == originalRequest.getChannelAttributes().getChannelMode()) {
			// 101 is the queue channel mode
			if (gotClusteredStoreFixed.getChannelMode() == 101) {
				// Example: if connection 0 failed and connection 1 succeeded, the copy is built
				// from cas[1], and the whole cas array, including its null slot, goes to the store
				// manager.
				storeManager.createAndPutQueue(gotClusteredStoreFixed, cas);
			} else {
				storeManager.createAndPutChannel(gotClusteredStoreFixed, cas);
			}
		}

		// The request carries the regenerated copy even when the mode check failed and nothing was
		// registered.
		originalRequest.setChannelAttributes(gotClusteredStoreFixed);

		return originalRequest;
	}
}
