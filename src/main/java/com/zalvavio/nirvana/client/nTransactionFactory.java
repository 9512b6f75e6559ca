package com.zalvavio.nirvana.client;

/**
 * This class is responsible for the construction of the nTransaction objects
 * 
 * 
 */
public class nTransactionFactory
{

    /**
     * Creates a new transaction object to work with XA transactions
     * @param attrs The attributes for the nTransaction
     * @param isXA indicates if this transaction will use XA connections
     * @return
     */
    public static nTransaction create(nTransactionAttributes attrs, boolean isXA)
    {
        return new nTransaction(attrs, isXA);
    }
    
    /**
     * Creates a transaction.
     * 
     * @param attrs
     *            Attributes to associate with the transaction
     */    
    public static nTransaction create(nTransactionAttributes attrs)
    {
        return new nTransaction(attrs);
    }

    /**
     * Creates a new transaction object. Assumes that a publish to the server
     * has already been performed
     * 
     * @param attrs
     *            Attributes for the transaction
     * @param txId
     *            ID of the transaction
     * @return
     */
    public static nTransaction create(nTransactionAttributes attrs, long txId)
    {
        // A txId of -1 or less behaves like create(attrs): no publish is assumed and an ID is
        // allocated later.
        return new nTransaction(attrs, txId);
    }

    /**
     * Gets the buffer size of the nTransaction object
     * @return The size of the transaction when using XA
     * @deprecated
     */
    @Deprecated
    public static int getPublishBufferSize()
    {
        // Fixed at 1 and has no effect, because the setter below ignores its argument.
        return 1;
    }

    /**
     * Sets the buffer size of the nTransaction object
     * @param size Size of the transaction when using XA
     * @deprecated
     */
    @Deprecated
    public static void setPublishBufferSize(int size)
    {
    }
}
