/*
 * Forwards a transactional publish request to the single connection encoded in its transaction id.
 * Before that, it rewrites the request's store id, its transaction id and each carried nPublished
 * to that connection's hidden identifiers. The outbound wrapper holds the rebuilt request directly
 * rather than inside a synchronous callback wrapper, and no latch is supplied.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nTXPublishRequest;

import java.util.Iterator;

/**
 * This class handles the nTXPublishRequest event for the EventProcessor.
 *
 */
class nTXPublishRequestHandler extends EventHandler {

  private final TransactionalHandlerHelper transactionalHandlerHelper;

  nTXPublishRequestHandler(EventProcessor eventProcessor, TransactionalHandlerHelper transactionalHandlerHelper) {
    super(13, eventProcessor);
    this.transactionalHandlerHelper = transactionalHandlerHelper;
  }

  @Override
  OutgoingEventMultiplexWrapper processEventOutbound(nEvent eArg) {
    nTXPublishRequest ntxepr = (nTXPublishRequest) eArg;

    int targetConnectionId = transactionalHandlerHelper.extractConnectionFromTransaction(ntxepr.getTXId());
    long hiddenStoreId = transactionalHandlerHelper.lookUpHiddenStoreIdentifier(ntxepr.getChannelAttributesId(), targetConnectionId);
    long hiddenTXId = transactionalHandlerHelper.createTransactionalIdentifier(targetConnectionId, ntxepr.getTXId());

    // Every element is cast to nPublished and given the hidden store id; the same vector is then
    // passed into the rebuilt request.
    Vector pendingEvents = ntxepr.getEvents();
    Iterator piter = pendingEvents.iterator();
    while (piter.hasNext()) {
      ((nPublished) piter.next()).setChannelAttributesId(hiddenStoreId);
    }

    nTXPublishRequest ntxepr2 = new nTXPublishRequest(hiddenStoreId, hiddenTXId, pendingEvents, ntxepr.getTTL());

    // The array is sized to the full connection count, but only the target index is set; the rest
    // stay null.
    nEvent[] outgoingEventWrappers = new nEvent[eventProcessor.getCountOfConnections()];

    outgoingEventWrappers[targetConnectionId] = ntxepr2;

    return new OutgoingEventMultiplexWrapper(Thread.currentThread(), ntxepr, outgoingEventWrappers);
  }

  @Override
  nEvent processEventInbound(OutgoingEventMultiplexWrapper wrapper) {
    //the request is sent without a synchronous callback wrapper, so there is no response to return
    return null;
  }

}
