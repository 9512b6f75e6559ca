package com.zalvavio.nirvana.client;

/**
 * This class represents the attributes associated with a nTransaction object
 * 
 * 
 */
public class nTransactionAttributes
{

    private long myTTL; // Time to live for transaction on server
    private nAbstractChannel myChannel; // The channel the transaction will run on
    private nMessageSigner mySigner; // The signer for published events
    private long myTimeout;         // Time out
    
    

    /**
     * Creates a new transaction attribute object
     * 
     */
    public nTransactionAttributes()
    {
        myChannel=null;
        // -2 is the lowest TTL the checked constructor accepts. The no-arg constructor leaves the
        // channel null, and nTransaction reads the channel on construction, so setChannel must be
        // called before use.
        myTTL=-2;
        myTimeout=0;
    }

    /**
     * Sets the channel and ttl to that of the server, uses the default signer.
     * 
     * @param channel
     *            the channel to act apon
     * @throws nTransactionException
     */
    public nTransactionAttributes(nAbstractChannel channel)
            throws nTransactionException
    {
        // Defaults the TTL to the server's maximum, which always passes the range check below.
        this(channel, channel.getConnectionManager()
                .getServerProvidedTransactionTTL(),null);
    }

    /**
     * Sets the channel and time to live for the transaction, uses the default signer.
     * 
     * @param channel
     * @param timeout
     * @throws nTransactionException
     */
    public nTransactionAttributes(nAbstractChannel channel, long timeout)
            throws nTransactionException
    {
        this(channel, timeout,null);
    }

    /**
     * Creates transaction attributes for the given channel, time to live and signer.
     * 
     * @param channel
     *            The channel to publish onto
     * @param timeout
     *            The time to live of the transaction on the server
     * @param signer
     *            The signer for published events
     * @throws nTransactionException
     */
    public nTransactionAttributes(nAbstractChannel channel, long timeout, nMessageSigner signer)
            throws nTransactionException
    {
        // A client timeout of 0 means commit and abort make a single attempt with no retry.
        this(channel, timeout, signer,0);
    }
    
    /**
     * Creates transaction attributes for the given channel, time to live, signer and timeout.
     * 
     * @param channel
     *            The channel to publish onto
     * @param timeout
     *            The time to live of the transaction on the server
     * @param signer
     *            The signer for published events
     * @param _timeout
     *            The amount of time to allow a commit or abort to complete
     * @throws nTransactionException
     */
    public nTransactionAttributes(nAbstractChannel channel, long timeout, nMessageSigner signer, long _timeout)
            throws nTransactionException
    {

        if (channel == null)
            throw new nTransactionException("Channel can not be null");

        // Rejects an obsolete channel up front so no transaction is built on it.
        if (channel.isStoreObjectInvalid())
        {
            if (channel.isQueue())
            {
                throw new nTransactionException("This queue object is obsolete please perform a findQueue and discard this object");
            }
            throw new nTransactionException("This channel object is obsolete please perform a findChannel and discard this object");
        }
        
        myChannel = channel;
        // The TTL must lie between -2 and the server-provided maximum inclusive. A value above the
        // maximum is rejected, and the maximum is reported in the exception.
        if ( (timeout <= channel.getConnectionManager()
                .getServerProvidedTransactionTTL() && timeout >= -2))
        {
            myTTL = timeout;
            mySigner=signer;
            myTimeout=_timeout;
        }
        else
            throw new nTransactionException(
                    "The time out specified exceeds the servers", channel
                            .getConnectionManager()
                            .getServerProvidedTransactionTTL());

    }

    /**
     * Gets the channel associated with the transaction
     * 
     * @return The channel associated with the transaction
     */
    public nAbstractChannel getChannel()
    {
        return myChannel;
    }

    /**
     * Gets the time to live for this transaction
     * 
     * @return The time to live for the transaction
     */
    public long getTTL()
    {
        return myTTL;
    }

    /**
     * Sets the channel for this transaction
     * 
     * @param channel
     *            The channel for this transaction
     */
    public void setChannel(nChannel channel)
    {
        // Unlike the constructor, this setter does no null or obsolete check.
        myChannel = channel;
    }

    /**
     * Sets the time to live for this transaction
     * 
     * @param timeToLive
     *            Sets the time to wait for the commit or abort before
     *            expiring the transaction on the server
     */
    public void setTTL(long timeToLive)
    {
        // Unlike the constructor, this setter does not check the server maximum, so an
        // out-of-range TTL can be set here.
        myTTL = timeToLive;
    }

    /**
     * Gets the signer associated with this transaction
     * 
     * @return The signer
     */
    public nMessageSigner getSigner()
    {
        return mySigner;
    }

    /**
     * Gets the timeout for completing a commit or abort
     * @return
     */
    public long getTimeout()
    {
        return myTimeout;
    }

    /**
     * Sets the timeout for completing a commit or abort. 0 for a single attempt, a negative value for no timeout,
     * t > 0 for a timeout of t ms
     * @param timeout
     */
    public void setTimeout(long timeout)
    {
        // Read once when the transaction is constructed, so changing it later does not affect
        // existing transactions.
        myTimeout = timeout;
    }
}
