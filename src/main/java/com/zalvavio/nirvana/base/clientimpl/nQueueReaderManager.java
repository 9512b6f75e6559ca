package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.nirvana.base.events.nQueueTransactionStatus;
import com.zalvavio.nirvana.client.nQueueReader;

/**
 * Maps the event ID of each ACK to the queue reader waiting on it, so server transaction replies
 * reach the right reader.
 */
public interface nQueueReaderManager
{

    /**
     * Add a queue reader with eid identifier to ACK mapping
     * @param eid the ACK identifier to action for
     * @param queueReader the reader to class actions
     */
    void put(long eid, nQueueReader queueReader);

    /**
     * Remove a queue reader from the ACK map
     * @param eid the id to remove
     * @param queueReader the reader to remove
     */
    void remove(long eid, nQueueReader queueReader);

    /**
     * Handle an inbound ACK from the server and respond to the client
     * Lookup class for action
     * @param qts the response from the server
     */
    void handleStatusReply(nQueueTransactionStatus qts);

    /**
     * A reconnection has taken place so update all managed queue readers
     */
    void reconnected();
}
