package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.nirvana.base.events.nQueueTransactionStatus;
import com.zalvavio.nirvana.client.nQueueReader;

/**
 * Callbacks into queue readers, which the reader manager uses to act on server replies and
 * reconnects.
 */
public interface nQueueReaderManagerHelper
{
    /**
     * Handle the outcome of a transaction and perform the action
     * @param nQueueTransactionStatus the status with action to perform
     */
    void handleStatus(nQueueReader reader, nQueueTransactionStatus nQueueTransactionStatus);

    /**
     * Indicate to the queue reader that re-connection has occurred
     */
    void reconnected(nQueueReader reader);


}
