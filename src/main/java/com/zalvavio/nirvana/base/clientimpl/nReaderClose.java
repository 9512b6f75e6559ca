/*
 * Declares one callback that closes a reader on a store, with a rollback flag.
 */
package com.zalvavio.nirvana.base.clientimpl;

public interface nReaderClose {
    void closeQueueSyncReader(long storeId, long readerId, boolean rollback);
}
