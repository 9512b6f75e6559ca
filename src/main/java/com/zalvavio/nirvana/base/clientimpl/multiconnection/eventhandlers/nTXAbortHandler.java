/*
 * Rewrites an outbound transaction abort so that it targets one underlying connection, then
 * returns that connection's reply as the result. The connection index comes from the transaction
 * id. The helper maps the store and transaction ids to that connection's hidden identifiers. The
 * inbound path derives the same index again to read the reply back out of the wrapper.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;
import com.zalvavio.nirvana.base.events.nTXAbort;

import java.util.concurrent.CountDownLatch;

/**
 * This class handles the nTXAbort event for the EventProcessor.
 *
 */
class nTXAbortHandler extends EventHandler {

  private final TransactionalHandlerHelper transactionalHandlerHelper;

  nTXAbortHandler(EventProcessor eventProcessor, TransactionalHandlerHelper transactionalHandlerHelper) {
    super(15, eventProcessor);
    this.transactionalHandlerHelper = transactionalHandlerHelper;
  }

  @Override
  OutgoingEventMultiplexWrapper processEventOutbound(nEvent eArg) {
    nTXAbort nTXAbort = (nTXAbort) eArg;
    // The index comes from the transaction id alone, so it must be below the connection count used
    // to size the array below, or the store into it throws.
    int targetConnectionId = transactionalHandlerHelper.extractConnectionFromTransaction(nTXAbort.getTXId());
    long hiddenStoreId = transactionalHandlerHelper
        .lookUpHiddenStoreIdentifier(nTXAbort.getChannelAttributesId(), targetConnectionId);
    long hiddenTXId = transactionalHandlerHelper.createTransactionalIdentifier(targetConnectionId, nTXAbort.getTXId());

    nTXAbort hiddenTXAbort = new nTXAbort(hiddenStoreId, hiddenTXId, nTXAbort.getTTL());

    nSynchronousCallbackWrapper[] outgoingEventWrappers = new nSynchronousCallbackWrapper[eventProcessor
        .getCountOfConnections()];

    // Only this slot is filled; every other connection's slot stays null in the array handed on.
    outgoingEventWrappers[targetConnectionId] = new nSynchronousCallbackWrapper(hiddenTXAbort);

    return new OutgoingEventMultiplexWrapper(Thread.currentThread(), nTXAbort, outgoingEventWrappers, new CountDownLatch(1));
  }

  @Override
  nEvent processEventInbound(OutgoingEventMultiplexWrapper wrapper) {
    final nTXAbort firstwrapperEvent = (nTXAbort) wrapper.getOriginalEvent();
    final int targetConnectionId = transactionalHandlerHelper
        .extractConnectionFromTransaction(firstwrapperEvent.getTXId());

    // The index is derived the same way as on the outbound path, from the unchanged original
    // event, so this reads the slot that was filled there.
    nSynchronousCallbackWrapper wrapperEvent = (nSynchronousCallbackWrapper) wrapper.getOutgoingEventWrappers()[targetConnectionId];
    return wrapperEvent.getInboundEvent();
  }

}
