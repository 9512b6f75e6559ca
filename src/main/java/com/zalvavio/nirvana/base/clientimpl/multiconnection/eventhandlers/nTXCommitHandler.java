/*
 * Handles a transaction commit the same way as an abort. The commit is rebuilt with the hidden
 * store and transaction ids for the connection encoded in its transaction id, and it is placed in
 * that connection's single slot. The reply is read back from the same slot on the inbound path.
 * The original publish time is carried into the rebuilt commit along with the TTL.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;
import com.zalvavio.nirvana.base.events.nTXCommit;

import java.util.concurrent.CountDownLatch;

/**
 * This class handles the nTXCommit event for the EventProcessor.
 *
 */
class nTXCommitHandler extends EventHandler {

  private final TransactionalHandlerHelper transactionalHandlerHelper;

  nTXCommitHandler(EventProcessor eventProcessor, TransactionalHandlerHelper transactionalHandlerHelper) {
    super(14, eventProcessor);
    this.transactionalHandlerHelper = transactionalHandlerHelper;
  }

  @Override
  OutgoingEventMultiplexWrapper processEventOutbound(nEvent eArg) {
    nTXCommit nTXCommit = (nTXCommit) eArg;
    int targetConnectionId = transactionalHandlerHelper.extractConnectionFromTransaction(nTXCommit.getTXId());
    long hiddenStoreId = transactionalHandlerHelper
        .lookUpHiddenStoreIdentifier(nTXCommit.getChannelAttributesId(), targetConnectionId);
    long hiddenTXId = transactionalHandlerHelper.createTransactionalIdentifier(targetConnectionId, nTXCommit.getTXId());

    // TTL and publish time are copied unchanged; only the store and transaction ids are swapped
    // for the hidden ones.
    nTXCommit hiddenTXCommit = new nTXCommit(hiddenStoreId, hiddenTXId, nTXCommit.getTTL(), nTXCommit.getPublishTime());

    nSynchronousCallbackWrapper[] outgoingEventWrappers = new nSynchronousCallbackWrapper[eventProcessor
        .getCountOfConnections()];

    outgoingEventWrappers[targetConnectionId] = new nSynchronousCallbackWrapper(hiddenTXCommit);

    // The latch has count 1, and the array has exactly one non-null slot.
    return new OutgoingEventMultiplexWrapper(Thread.currentThread(), nTXCommit, outgoingEventWrappers, new CountDownLatch(1));
  }

  @Override
  nEvent processEventInbound(OutgoingEventMultiplexWrapper wrapper) {
    final nTXCommit firstwrapperEvent = (nTXCommit) wrapper.getOriginalEvent();
    final int targetConnectionId = transactionalHandlerHelper
        .extractConnectionFromTransaction(firstwrapperEvent.getTXId());

    // The cast relies on the outbound path having stored an nSynchronousCallbackWrapper at this
    // index, which is recomputed from the original event's transaction id.
    nSynchronousCallbackWrapper wrapperEvent = (nSynchronousCallbackWrapper) wrapper.getOutgoingEventWrappers()[targetConnectionId];
    return wrapperEvent.getInboundEvent();
  }
}
