/*
 * Rebuilds a transactional publish-and-commit so that it, and every event it carries, points at
 * the hidden store of the one connection named by the transaction id. It is then placed only in
 * that connection's slot. On the inbound path the same connection index is derived from the
 * original event's transaction id, and that connection's reply is returned as is. A
 * channel-not-found reply is also logged as a warning that names the connection's session.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.HSLogger;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.events.nChannelNotFoundExceptionEvent;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;
import com.zalvavio.nirvana.base.events.nTXPublishCommit;

import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

/**
 * This class handles the nTXPublishCommit event for the EventProcessor.
 *
 */
class nTXPublishCommitHandler extends EventHandler {

  private final TransactionalHandlerHelper transactionalHandlerHelper;

  nTXPublishCommitHandler(EventProcessor eventProcessor, TransactionalHandlerHelper transactionalHandlerHelper) {
    super(20, eventProcessor);
    this.transactionalHandlerHelper = transactionalHandlerHelper;
  }

  @Override
  OutgoingEventMultiplexWrapper processEventOutbound(nEvent eArg) {
    nTXPublishCommit nTXPublishCommit = (nTXPublishCommit) eArg;
    int targetConnectionId = transactionalHandlerHelper.extractConnectionFromTransaction(nTXPublishCommit.getTXId());
    long hiddenStoreId = transactionalHandlerHelper
        .lookUpHiddenStoreIdentifier(nTXPublishCommit.getChannelAttributesId(), targetConnectionId);
    long hiddenTXId = transactionalHandlerHelper.createTransactionalIdentifier(targetConnectionId, nTXPublishCommit.getTXId());

    // Each nPublished in the vector has its channel attributes id overwritten with the hidden
    // store id before the vector goes into the rebuilt event. An element of any other type fails
    // the cast. An empty vector skips the loop and is still forwarded.
    Vector pendingEvents = nTXPublishCommit.getEvents();
    Iterator piter = pendingEvents.iterator();
    while (piter.hasNext()) {
      ((nPublished) piter.next()).setChannelAttributesId(hiddenStoreId);
    }

    // TTL and publish time come from the original event unchanged.
    nTXPublishCommit hiddenTXPublishCommit = new nTXPublishCommit(hiddenStoreId, pendingEvents, hiddenTXId,
        nTXPublishCommit.getTTL(), nTXPublishCommit.getPublishTime());

    nSynchronousCallbackWrapper[] outgoingEventWrappers = new nSynchronousCallbackWrapper[eventProcessor
        .getCountOfConnections()];

    outgoingEventWrappers[targetConnectionId] = new nSynchronousCallbackWrapper(hiddenTXPublishCommit);

    return new OutgoingEventMultiplexWrapper(Thread.currentThread(), nTXPublishCommit, outgoingEventWrappers, new CountDownLatch(1));
  }

  @Override
  nEvent processEventInbound(OutgoingEventMultiplexWrapper wrapper) {
    final nTXPublishCommit firstwrapperEvent = (nTXPublishCommit) wrapper.getOriginalEvent();
    final int targetConnectionId = transactionalHandlerHelper
        .extractConnectionFromTransaction(firstwrapperEvent.getTXId());

    nSynchronousCallbackWrapper wrapperEvent = (nSynchronousCallbackWrapper) wrapper.getOutgoingEventWrappers()[targetConnectionId];
    nEvent returnEvent = wrapperEvent.getInboundEvent();

    // The warning is only logged; the exception event itself is still returned to the caller.
    if (returnEvent instanceof nChannelNotFoundExceptionEvent) {
      HSLogger.println(fLogLevel.WARN, "nChannelNotFoundException received when committing transaction on " + eventProcessor
          .getClientConnectionsHidden().get(targetConnectionId).getSessionInfo());
    }

    return returnEvent;
  }

}
