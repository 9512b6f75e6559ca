/*
 * Converts between transaction ids and per-connection identifiers for the transactional handlers,
 * using the shared store manager and the list of client connections indexed by connection
 * position.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.client.nAbstractChannel;

import java.util.List;

/**
 * Contains commonly used transactional functions used to process transactional
 * requests and responses
 * 
 * 
 */
public class TransactionalHandlerHelper
{
    private final List<ClientConnectionManager> clientConnectionManagers;
    private final nStoreManagerImpl storeManager;

    public TransactionalHandlerHelper(nStoreManagerImpl storeManager, List<ClientConnectionManager> managers)
    {
        this.storeManager = storeManager;
        this.clientConnectionManagers = managers;
    }

    public int extractConnectionFromTransaction(long transactionId)
    {
        // The connection index sits in the upper 32 bits; for 0x0000000300000010 the arithmetic
        // shift yields 3.
        return (int) (transactionId >> 32);
    }

    public long lookUpHiddenStoreIdentifier(long channelAttributeID, int connectionIndex)
    {
        nAbstractChannel channel = this.storeManager.getStoreList(channelAttributeID)
                .getHiddenStoreList()[connectionIndex];
        if (channel != null)
        {
            return this.storeManager.getStoreManagerHelper().getAttributes(channel).getUniqueId();
        }

        // -1 marks a connection on which this store group has no hidden channel.
        return -1L;
    }

    public long createTransactionalIdentifier(int connectionIndex, long txid)
    {
        // Only the low 32 bits of txid are kept, so for 0x0000000500000007 the result is the
        // server-provided session id of the connection at that index plus 7.
        return clientConnectionManagers.get(connectionIndex).getServerProvidedSessionID()
                + (txid & 0xffffffffL);
    }
}
