/*
 * Client-side transaction that gathers events for one channel and then commits or aborts them
 * through the channel's base connection. In non-XA mode each publish only converts events into a
 * local buffer, and commit sends the whole buffer together with the commit in a single request. In
 * XA mode each publish is written to the server at once, and commit later sends a plain commit.
 * The transaction id is allocated lazily through the connection manager. The published, committed
 * and aborted flags record progress, and commit and abort both run through one retry loop bounded
 * by the attribute timeout. Every publish and commit first checks that the channel object is still
 * valid, and marks the transaction aborted if it is not.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nTXAbort;
import com.zalvavio.nirvana.base.events.nTXCommit;
import com.zalvavio.nirvana.base.events.nTXIsCommitted;
import com.zalvavio.nirvana.base.events.nTXPublishCommit;
import com.zalvavio.nirvana.base.events.nTXPublishRequest;
import com.zalvavio.nirvana.base.nExceptionEventProcessor;

import java.util.Date;

import org.w3c.dom.Document;

public class nTransaction
{

    /**
     * Time budget in ms for the commit/abort retry loop, taken from the attributes. A negative
     * value gives an unbounded loop, and 0 allows a single attempt that is never retried.
     */
    private final long myTimeout;
    private final nTransactionAttributes myAttributes;
    private final nAbstractChannel myChannel;
    /**
     * Holds -1 until an id is allocated by getTransactionID, unless the constructor was given an
     * existing id.
     */
    private long myTXId;
    /**
     * Non-XA buffer of converted events waiting to be sent with the commit. Null means nothing is
     * buffered. It is cleared by a successful commit or abort, and while it is non-null the local
     * state check treats the transaction as incomplete.
     */
    private Vector<nPublished> myPublishStorage=null;
    /**
     * Set once events have reached the server through an XA publish, or at construction when an
     * existing transaction id is adopted.
     */
    private boolean hasPublished = false;
    /**
     * Outcome flags. They are set from server responses, by a local abort, or by
     * checkIfStoreIsInvalid. Publish, commit and abort refuse to run once either flag is true.
     */
    private boolean hasCommitted = false;
    private boolean hasAborted = false;

    /**
     * Filled from the nTXCommit response in writeCommitRequest, so the getters refuse to return
     * them before a commit.
     */
    private long myStartEID=0;
    private long myEndEID =0;
    /**
     * Chooses the publish path: true sends each publish immediately, false buffers events until
     * commit.
     */
    private final boolean isTransactionXA;
    private final ClientConnectionManager myConnectionManager;
    

    protected nTransaction(nTransactionAttributes attrs, boolean isXA)
    {
        this(attrs, -1L, isXA);
    }

    protected nTransaction(nTransactionAttributes attrs)
    {
        this(attrs, -1L, false);
    }

    protected nTransaction(nTransactionAttributes attrs, long transactionID)
    {
        this(attrs, transactionID, false);
    }

    /**
     * Any transactionID above -1, including 0, is taken as a transaction the server already knows.
     * It is then marked published, so no id is allocated later. Passing -1 leaves the id to be
     * allocated on first use.
     */
    private nTransaction(nTransactionAttributes attrs, long transactionID, boolean isXA)
    {
        isTransactionXA = isXA;
        myAttributes = attrs;
        myChannel = myAttributes.getChannel();
        myConnectionManager = myChannel.getConnectionManager();
        myTimeout = myAttributes.getTimeout();
        if (transactionID > -1)
        {
            hasPublished = true;
            myTXId = transactionID;
        }
        else
        {
            hasPublished = false;
            myTXId = -1;
        }
    }

    /**
     * Gets the EID of this Transaction. The start EID is the EID allocated to the first message in the transaction
     * @return
     * @throws nTransactionNotCommittedException
     */
    public long getStartEID() throws nTransactionNotCommittedException
    {
        // Only a successful commit response sets the EIDs, so a zero left over from construction
        // is never returned.
        if (hasCommitted == false){
            throw new nTransactionNotCommittedException();
        }
        return myStartEID;        
    }
    
    /**
     * Gets the EID of this Transaction. The end EID is the EID allocated to the last message in the transaction
     * @return
     * @throws nTransactionNotCommittedException
     */
    public long getEndEID() throws nTransactionNotCommittedException
    {
        if (hasCommitted == false){
            throw new nTransactionNotCommittedException();
        }
        return myEndEID;
    }
    
    /**
     * Gets the id of this transaction.
     * @return The transaction ID
     */
    public long getTXID()
    {
        // Asking for the id may allocate one and send an initial empty publish request. If the
        // session is disconnected or paused, the current value is returned instead, and that value
        // is -1 when allocation never happened.
        try
        {
            return getTransactionID();
        }
        catch (nSessionNotConnectedException e)
        {
            return myTXId;
        }
        catch (nSessionPausedException e)
        {
            return myTXId;
        }
    }

    private long getTransactionID() throws nSessionNotConnectedException, nSessionPausedException
    {
        return getTransactionID(true);
    }

    /**
     * Allocation happens inside synchronized(this), so concurrent callers share a single id.
     * makeInit records whether this call did the allocation, so only the allocating caller sends
     * the registration request. With sendTXInit true, an empty nTXPublishRequest registers the id
     * with the server, and a timeout on it is ignored. Callers that pass false send a request that
     * already carries the id.
     */
    private long getTransactionID(boolean sendTXInit) throws nSessionNotConnectedException, nSessionPausedException
    {
        boolean makeInit = false;
        synchronized (this)
        {
            if (myTXId == -1)
            {
                makeInit = true;
                myTXId = myConnectionManager
                    .allocateTransactionID(myChannel);
            }
        }
        if (makeInit == true && sendTXInit){
            try
            {
                myChannel.getBaseChannel().writeEvent(
                    new nTXPublishRequest(myChannel
                        .getBaseAttributes().getUniqueId(),
                        myTXId, new Vector<nPublished>(),
                        myAttributes.getTTL()));
            }
            catch (nRequestTimedOutException e)
            {
            }
        }
        return myTXId;
    }

    /**
     * Gets the attributes of this object
     * @return The attributes associated with this transaction
     */
    public nTransactionAttributes getAttributes()
    {
        return myAttributes;
    }

    /**
     * Checks to see if this transaction has been successfully aborted
     * @return
     * @throws nSessionNotConnectedException
     * @throws nSessionPausedException
     * @throws nRequestTimedOutException
     * @throws nTransactionIncompleteException
     */
    public boolean isAborted() throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nTransactionIncompleteException
    {
        // With false the cached flags are consulted first, and the server is queried only when the
        // transaction has been published and nothing is buffered.
        return isAborted(false);
    }

    /**
     * Checks to see if this transaction has been successfully Aborted
     * @param checkServer True to go to the server to check committed state, false to check local cache
     * @return True if the transaction has been aborted
     * @throws nSessionNotConnectedException
     * @throws nSessionPausedException
     * @throws nRequestTimedOutException
     * @throws nTransactionIncompleteException
     */
    public boolean isAborted(boolean checkServer) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nTransactionIncompleteException
    {
        try
        {
            // An unknown-id answer from the server is swallowed, so the result falls back to the
            // local aborted flag.
            checkTransactionsState(checkServer);
        }
        catch (nUnknownTransactionIdException e)
        {
        }
        
        return hasAborted;
    }
    
    /**
     * Checks to see if this transaction has been successfully comitted to the server
     * @return True if the transaction has been committed
     * @throws nSessionNotConnectedException
     * @throws nSessionPausedException
     * @throws nUnknownTransactionIdException
     * @throws nRequestTimedOutException
     * @throws nTransactionIncompleteException
     */
    public boolean isCommitted() throws nSessionNotConnectedException, nSessionPausedException, nUnknownTransactionIdException, nRequestTimedOutException, nTransactionIncompleteException
    {
        return isCommitted(false);
    }

    /**
     * Checks to see if this transaction has been successfully comitted to the server
     * @param checkServer True to go to the server to check committed state, false to check local cache
     * @return True if the transaction has been committed
     * @throws nSessionNotConnectedException
     * @throws nSessionPausedException
     * @throws nUnknownTransactionIdException
     * @throws nRequestTimedOutException
     * @throws nTransactionIncompleteException
     */
    public boolean isCommitted(boolean checkServer) throws nSessionNotConnectedException, nSessionPausedException, nUnknownTransactionIdException, nRequestTimedOutException, nTransactionIncompleteException
    {
        // Unlike isAborted, an unknown transaction id propagates to the caller here.
        checkTransactionsState(checkServer);
        return hasCommitted;        
    }

    /**
     * In local mode a known outcome returns at once. If nothing has reached the server, or events
     * are still buffered, the transaction is reported as incomplete. Otherwise, and always when
     * checkServer is true, the server is asked with nTXIsCommitted.
     */
    private void checkTransactionsState(boolean checkServer) throws nTransactionIncompleteException, nUnknownTransactionIdException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException
    {
        if (false == checkServer)
        {
            if (hasCommitted == true || hasAborted == true)
            {
                return;
            } else if (hasPublished == false || myPublishStorage != null)
            {
                throw new nTransactionIncompleteException(
                    "The transaction has not been constructed with the server "
                        + getTXID());
            }
        }

        
            // getTransactionID() sends the registration request if no id exists yet, so a server
            // check on a fresh transaction creates it on the server first.
            nEvent resp = myChannel.getBaseChannel().writeEvent(
                new nTXIsCommitted(getTransactionID()));
            if (resp instanceof nTXIsCommitted)
            {
                nTXIsCommitted isCommitted = (nTXIsCommitted) resp;
                // A key of 0 in the reply means the server does not know this id. A reply that is
                // not an nTXIsCommitted leaves both flags unchanged.
                if (isCommitted.getKey() == 0)
                {
                    throw new nUnknownTransactionIdException();
                }
                hasCommitted = isCommitted.isCommitted();
                hasAborted = isCommitted.isAborted();
            }
    }

    /**
     * Adds an event to the transaction
     * @param obj The object to add to the transaction
     * @throws nSessionNotConnectedException
     * @throws nSessionPausedException
     * @throws nTransactionAlreadyCommittedException
     * @throws nSecurityException
     * @throws nTransactionAlreadyAbortedException
     * @throws nMaxBufferSizeExceededException
     */
    public void push(nConsumeEvent obj) throws nSessionNotConnectedException,nSessionPausedException, nTransactionAlreadyCommittedException, 
                                               nSecurityException, nTransactionAlreadyAbortedException, nMaxBufferSizeExceededException{
        publish(obj);
    }
    
    /**
     * Adds an event to the transaction
     * @param obj The object to add to the transaction
     * @throws nSessionNotConnectedException
     * @throws nSessionPausedException
     * @throws nTransactionAlreadyCommittedException
     * @throws nSecurityException
     * @throws nTransactionAlreadyAbortedException
     * @throws nMaxBufferSizeExceededException
     */
    public void publish(nConsumeEvent obj) throws nSessionNotConnectedException,nSessionPausedException, nTransactionAlreadyCommittedException, 
                                                  nSecurityException, nTransactionAlreadyAbortedException, nMaxBufferSizeExceededException
    {
        
        // The vector always holds exactly one element. The no-events exception is thrown only for
        // size 0, so catching and ignoring it here loses nothing.
        Vector<nConsumeEvent> array = new Vector<nConsumeEvent>();
        array.addElement(obj);
        try
        {
            publish(array);
        } catch (nTransactionNoEventsException e)
        {

        }
    }

    /**
     * Publishes events with accompanying Data.
     * @param eventName The name of the event being published.
     * @param obj The event being published.
     * @throws nSessionNotConnectedException
     * @throws nSessionPausedException
     * @throws nTransactionAlreadyCommittedException
     * @throws nSecurityException
     * @throws nTransactionAlreadyAbortedException
     * @throws nMaxBufferSizeExceededException
     * @deprecated Please use the push(nConsumeEvent) method
     */
    @Deprecated
    public void publish(String eventName, Document obj) throws nSessionNotConnectedException,nSessionPausedException, nTransactionAlreadyCommittedException, 
                                                               nSecurityException, nTransactionAlreadyAbortedException, nMaxBufferSizeExceededException
    {
        // The legacy name-plus-document form is wrapped into an nConsumeEvent and takes the
        // single-event path.
        nConsumeEvent evt = new nConsumeEvent(eventName, obj);
        publish(evt);
    }
    
    /**
     * Adds a Vector of nConsumeEvent to this transaction on its channel.
     * @param events
     * @throws nSessionNotConnectedException
     * @throws nTransactionAlreadyCommittedException
     * @throws nTransactionNoEventsException
     * @throws nSecurityException
     * @throws nSessionPausedException
     * @throws nTransactionAlreadyAbortedException
     * @throws nMaxBufferSizeExceededException
     */
    public void publish(java.util.Vector events) throws nSessionNotConnectedException,nTransactionAlreadyCommittedException, nTransactionNoEventsException, 
                                                                     nSecurityException, nSessionPausedException, nTransactionAlreadyAbortedException, nMaxBufferSizeExceededException 
    {
        // The order matters. Finished transactions are rejected before the store check, which may
        // itself mark the transaction aborted, and the empty-batch check comes last.
        if (hasCommitted == true) 
            throw new nTransactionAlreadyCommittedException(" tx id "+getTransactionID());
        if (hasAborted == true) 
            throw new nTransactionAlreadyAbortedException(" tx id "+getTransactionID());
        checkIfStoreIsInvalid();
        if (events.size() == 0)
        {
            throw new nTransactionNoEventsException();
        }
        long channelID = myChannel.getBaseAttributes().getUniqueId();
        // Non-XA events are only converted and appended, and nothing is sent. For example,
        // publishing 2 events and then 3 leaves 5 buffered for one nTXPublishCommit. If a
        // conversion fails part way, the earlier events of that call stay in the buffer.
        if (!isTransactionXA){
            if (myPublishStorage ==null) myPublishStorage=new Vector<nPublished>();
            for(Object obj : events)
            {
                myPublishStorage.add(convertPublishEvent((nConsumeEvent) obj));
            }
            return;
        }
        // From here on the XA path runs. Anything already buffered is sent ahead of this batch and
        // the buffer is dropped, so the commit later takes the doCommit path.
        hasPublished=true;
        Vector<nPublished> list = myPublishStorage;
        myPublishStorage=null;
        if( list ==null){
            list =new Vector<nPublished>();
        }
        for (int i = 0; i < events.size(); i++)
        {
            nPublished out = convertPublishEvent((nConsumeEvent) events.elementAt(i));
            list.add(out);
        }
        // The id is allocated without a separate registration request, because this publish
        // request already carries it to the server.
        nTXPublishRequest pubReq = new nTXPublishRequest(channelID, getTransactionID(false), list,
            myAttributes.getTTL());
        try
        {
            // A timeout on the XA publish is reported to the caller, since the events may not
            // have reached the server.
            myChannel.getBaseChannel().writeEvent(pubReq);
        }
        catch (nRequestTimedOutException e)
        {
            throw new IllegalStateException("TX id " + myTXId + " publish timed out", e);
        }
    }
    
    
    /**
     * Each event is converted using the attribute signer, the channel's unique id and the
     * connection manager.
     */
    private  nPublished convertPublishEvent(nConsumeEvent event) throws nMaxBufferSizeExceededException,
            nSecurityException
    { 
    return nConsumeEventConverter.nConsumeEventToPublishRequest(event,
                myAttributes.getSigner(),
                myChannel.getBaseAttributes().getUniqueId(),
                myConnectionManager);
    }

       

    /**
     * Rollback a transaction.
     * @throws nSessionNotConnectedException
     * @throws nRequestTimedOutException
     * @throws nChannelNotFoundException
     * @throws nSecurityException
     * @throws nUnexpectedResponseException
     * @throws nTransactionNotStartedException
     * @throws nTransactionNoSuchTXIDException
     * @throws nTransactionAlreadyCommittedException
     * @throws nSessionPausedException
     * @throws nTransactionAlreadyAbortedException
     * @throws nMaxBufferSizeExceededException
     */
    public void abort() throws nSessionNotConnectedException, nRequestTimedOutException, 
                               nChannelNotFoundException, nSecurityException, nUnexpectedResponseException, 
                               nTransactionNotStartedException, nTransactionNoSuchTXIDException, nTransactionAlreadyCommittedException, 
                               nSessionPausedException, nTransactionAlreadyAbortedException, nMaxBufferSizeExceededException
    {
        // Abort uses the attribute retry budget, and -1 means no lock deadline for the
        // transaction.
        commitOrAbortAndConfirm(false, myTimeout,-1);        
    }    
    
    /**
     * Commits a transaction.
     * @throws nSessionNotConnectedException
     * @throws nRequestTimedOutException
     * @throws nTransactionNotStartedException
     * @throws nUnexpectedResponseException
     * @throws nSessionPausedException
     * @throws nChannelNotFoundException
     * @throws nTransactionNoSuchTXIDException
     * @throws nSecurityException
     * @throws nTransactionAlreadyCommittedException
     * @throws nTransactionAlreadyAbortedException
     * @throws nMaxBufferSizeExceededException
     */
    public void commit() throws nSessionNotConnectedException,
            nRequestTimedOutException, nTransactionNotStartedException,
            nUnexpectedResponseException, nSessionPausedException,
            nChannelNotFoundException, nTransactionNoSuchTXIDException,
            nSecurityException, nTransactionAlreadyCommittedException, nTransactionAlreadyAbortedException, nMaxBufferSizeExceededException
    {
        // The retry budget comes from the attributes, and -1 leaves the transaction lock
        // unbounded.
        commitOrAbortAndConfirm(true, myTimeout,-1);        
    }
    
    /**
     * Commits a transaction limiting the commit to be completed before a certain time.
     * @param finishByTime
     * @throws nSessionNotConnectedException
     * @throws nSessionPausedException
     * @throws nRequestTimedOutException
     * @throws nTransactionNotStartedException
     * @throws nUnexpectedResponseException
     * @throws nChannelNotFoundException
     * @throws nTransactionNoSuchTXIDException
     * @throws nSecurityException
     * @throws nTransactionAlreadyCommittedException
     * @throws nTransactionAlreadyAbortedException
     * @throws nMaxBufferSizeExceededException
     */
    public void commit(Date finishByTime) throws nSessionNotConnectedException,nSessionPausedException, nRequestTimedOutException, nTransactionNotStartedException,
                                                 nUnexpectedResponseException, nChannelNotFoundException, nTransactionNoSuchTXIDException, 
                                                 nSecurityException, nTransactionAlreadyCommittedException, nTransactionAlreadyAbortedException, nMaxBufferSizeExceededException{
        // The absolute deadline becomes ms remaining, for example a time 5000 ms ahead gives 5000.
        // A time already past gives a negative value, which doCommit turns into no lock deadline.
        Date now = new Date();
        commit(finishByTime.getTime()-now.getTime());        
    }
    
    /**
     * Commits a transaction limiting the commit to be completed before a certain time.
     * @param timeout The time in milliseconds to allow before timeout
     * @throws nSessionNotConnectedException
     * @throws nSessionPausedException
     * @throws nRequestTimedOutException
     * @throws nTransactionNotStartedException
     * @throws nUnexpectedResponseException
     * @throws nChannelNotFoundException
     * @throws nTransactionNoSuchTXIDException
     * @throws nSecurityException
     * @throws nTransactionAlreadyCommittedException
     * @throws nTransactionAlreadyAbortedException
     * @throws nMaxBufferSizeExceededException
     */
    public void commit(long timeout) throws nSessionNotConnectedException,nSessionPausedException, nRequestTimedOutException, nTransactionNotStartedException,
                                                 nUnexpectedResponseException, nChannelNotFoundException, nTransactionNoSuchTXIDException, 
                                                 nSecurityException, nTransactionAlreadyCommittedException, nTransactionAlreadyAbortedException, nMaxBufferSizeExceededException{
        // The argument bounds the server-side transaction lock, not the client retry loop, which
        // still uses myTimeout.
        commitOrAbortAndConfirm(true, myTimeout, timeout);        
    }    
    
    /**
     * The preconditions come first: the transaction must not be finished, the store must be valid,
     * and something must have been published or buffered. A negative timeout becomes
     * Long.MAX_VALUE for both the deadline and _timeout, so the later "_timeout != 0" tests treat
     * it as retryable. For example, a timeout of 3000 set at time T gives a deadline of T+3000.
     */
    private void commitOrAbortAndConfirm(boolean _isCommit, long _timeout, long transactionLockTimeout) throws nTransactionNotStartedException, nUnexpectedResponseException, nSessionPausedException, 
                                                                                                               nChannelNotFoundException, nTransactionNoSuchTXIDException, nSecurityException, nTransactionAlreadyCommittedException, 
                                                                                                                nTransactionAlreadyAbortedException, nSessionNotConnectedException, nRequestTimedOutException
    {
        if (hasAborted == true){
            throw new nTransactionAlreadyAbortedException(" tx id "+getTransactionID());
        }
        if (hasCommitted == true)
        {
            throw new nTransactionAlreadyCommittedException(" tx id "+getTransactionID());
        }
        checkIfStoreIsInvalid();
        if (hasPublished == false && myPublishStorage == null)
            throw new nTransactionNotStartedException();
        long endTime;
        boolean isTimeout = true;
        int attempt = 0;
        if(_timeout < 0){
        	endTime = Long.MAX_VALUE;
        	_timeout = Long.MAX_VALUE;
        }else{
        	endTime = System.currentTimeMillis()+_timeout;
        }
        // Always try once, then retry until done or the timeout has passed
        while((isTimeout==true) && (endTime>System.currentTimeMillis() || attempt==0)){
            // The store validity is checked again before each attempt, so a channel made obsolete
            // during retries ends the loop as an abort.
            checkIfStoreIsInvalid();
            try{
                // On a retry the server is asked first whether the earlier attempt already took
                // effect, so a commit is not sent twice. Any failure of that query is ignored and
                // the operation is simply resent.
                if ( attempt > 0)
                {
                    try{
                        if (_isCommit == true && isCommitted(true)){
                            return;
                        }else if (!_isCommit && isAborted(true)){
                            return;
                        }
                    }catch(Exception ig){}
                }
                // Buffered non-XA events go out with the commit in one request. Otherwise only a
                // commit for the already-published id is sent.
                if (_isCommit){
                    if(myPublishStorage!=null)
                        publishCommit(transactionLockTimeout);
                    else
                        doCommit(transactionLockTimeout);
                }else
                    doAbort();
                isTimeout=false;
            }
            catch(nSessionNotConnectedException e){
                // A disconnect counts as a failed attempt. It is rethrown once the deadline has
                // passed, or at once when the budget is 0.
                attempt++;
                if (endTime <= System.currentTimeMillis()){
                    nConstants.logger.trace("Session "+myConnectionManager.getClientAllocatedSessionID()+" SessionID "+Long.toHexString(myConnectionManager.getServerProvidedSessionID())+" Tx ID "+myTXId+" Commit or abort failed "+e);
                    throw e;
                }
                else{
                    if (_timeout != 0){
                        try
                        {
                            Thread.sleep(100);
                        } catch (InterruptedException e1)
                        {
                        }                        
                       
                        // The loop waits on this object in slices of the push wait limit until the
                        // connection returns or the deadline passes. The short sleeps on either
                        // side pace the retry.
                        while(myConnectionManager.isConnected()==false && endTime>System.currentTimeMillis()){
                            synchronized(this){
                                try{
                                    wait(nConstants.getPushWaitLimit());
                                }
                                catch(InterruptedException ig){}
                            }
                        }                               
                        try
                        {
                            Thread.sleep(100);
                        } catch (InterruptedException ig)
                        {
                        }
                    }
                    else{
                        nConstants.logger.trace("Session "+myConnectionManager.getClientAllocatedSessionID()+" SessionID "+Long.toHexString(myConnectionManager.getServerProvidedSessionID())+" Tx ID "+myTXId+" Commit or abort failed "+e);
                        throw e;
                    }
                }
            }
            catch(nUnexpectedResponseException e){
                if (_timeout != 0){
                    // Only a response whose message contains "Channel is full" is retried, after
                    // one wait slice. Any other message, including a null one, is rethrown.
                    if (e.getMessage() == null ||!e.getMessage().contains("Channel is full")){
                        nConstants.logger.trace("Session "+myConnectionManager.getClientAllocatedSessionID()+" SessionID "+Long.toHexString(myConnectionManager.getServerProvidedSessionID())+" Tx ID "+myTXId+" Commit or abort failed "+e);
                        throw e;
                    }
                    else{
                        synchronized(this){
                            try{
                                wait(nConstants.getPushWaitLimit());
                            }catch(InterruptedException ig){}
                        }
                    }
                }
                else{
                    nConstants.logger.trace("Session "+myConnectionManager.getClientAllocatedSessionID()+" SessionID "+Long.toHexString(myConnectionManager.getServerProvidedSessionID())+" Tx ID "+myTXId+" Commit or abort failed "+e);
                    throw e;
                }
                attempt++;
                if(endTime <= System.currentTimeMillis()){
                    nConstants.logger.trace("Session "+myConnectionManager.getClientAllocatedSessionID()+" SessionID "+Long.toHexString(myConnectionManager.getServerProvidedSessionID())+" Tx ID "+myTXId+" Commit or abort failed "+e);
                    throw e;
                }
            }
            catch(nTransactionAlreadyCommittedException e){
                // On the first attempt this is a real error. On a retry it means an earlier
                // attempt reached the server, so the loop ends and the final check below decides
                // the result.
                if (attempt == 0){
                    nConstants.logger.trace("Session "+myConnectionManager.getClientAllocatedSessionID()+" SessionID "+Long.toHexString(myConnectionManager.getServerProvidedSessionID())+" Tx ID "+myTXId+" Commit or abort failed "+e);
                    throw e;
                }
                isTimeout=false;
            }
            catch(nTransactionAlreadyAbortedException e){
                if (attempt == 0){
                    nConstants.logger.trace("Session "+myConnectionManager.getClientAllocatedSessionID()+" SessionID "+Long.toHexString(myConnectionManager.getServerProvidedSessionID())+" Tx ID "+myTXId+" Commit or abort failed "+e);
                    throw e;
                }
                isTimeout=false;
            }
            catch(nTransactionNotStartedException e){
                    // A missing start, an unknown id and a request timeout are not retried, and
                    // are rethrown at once.
                    nConstants.logger.trace("Session "+myConnectionManager.getClientAllocatedSessionID()+" SessionID "+Long.toHexString(myConnectionManager.getServerProvidedSessionID())+" Tx ID "+myTXId+" Commit or abort failed "+e);
                    throw e;                
            }
            catch(nTransactionNoSuchTXIDException e){
                    nConstants.logger.trace("Session "+myConnectionManager.getClientAllocatedSessionID()+" SessionID "+Long.toHexString(myConnectionManager.getServerProvidedSessionID())+" Tx ID "+myTXId+" Commit or abort failed "+e);
                    throw e;                
            }
            catch(nRequestTimedOutException e){
                nConstants.logger.trace("Session "+myConnectionManager.getClientAllocatedSessionID()+" SessionID "+Long.toHexString(myConnectionManager.getServerProvidedSessionID())+" Tx ID "+myTXId+" Commit or abort failed "+e);
                throw e; 
            }            
        }
        // The loop ran out of time without a success, so the server state decides the result.
        // Errors other than a timeout or a disconnect are wrapped as an unexpected response.
        if (isTimeout==true&&_timeout!=0){
            try{
                if (_isCommit){
                    if (isCommitted(true) == false)
                        throw new nRequestTimedOutException("TX id " +
                                                            getTransactionID()+" failed to commit " +
                                                            "before timeout "+_timeout);
                }else{
                    if (isAborted(true) == false)
                        throw new nRequestTimedOutException("TX id " +
                                                            getTransactionID()+" failed to abort " +
                                                            "before timeout "+_timeout);
                }
            }catch(nRequestTimedOutException e){throw e;}
            catch(nSessionNotConnectedException e){throw e;}
            catch(Exception e){throw new nUnexpectedResponseException("TX id " +
                                      getTransactionID()+" could not commit / abort due to unknown " +
                                      "error "+e.getMessage(),e);
            }
        }else{
            // The loop ended normally, but an attempt can end without setting either flag, for
            // example when a retry met an already-finished reply. That case is reported as an
            // error.
            if (hasCommitted==false && hasAborted==false)
            throw new nUnexpectedResponseException("TX id " +
                                                   getTransactionID()+" could not commit / abort due to unknown " +
                                                   "error ");
        }
    }

    private void doAbort()throws nSessionNotConnectedException, nRequestTimedOutException, nChannelNotFoundException, 
                                nSecurityException, nUnexpectedResponseException, nTransactionNotStartedException, 
                                nTransactionNoSuchTXIDException, nTransactionAlreadyCommittedException, nSessionPausedException, nTransactionAlreadyAbortedException
    {
        
        // When nothing was sent and nothing is buffered, the abort happens locally and no request
        // goes to the server.
        if(hasPublished==false && myPublishStorage==null){
            if(hasAborted==true)
                throw new nTransactionAlreadyAbortedException(" tx id "+getTransactionID());
            else if(hasCommitted==true)
                throw new nTransactionAlreadyCommittedException(" tx id "+getTransactionID());
            else{
                // Nothing was sent to the server, so mark the transaction aborted locally
                hasCommitted = false;
                hasAborted = true;
                return;
            }
        }

        // getTransactionID(true) means a buffered non-XA transaction with no id yet first
        // registers a new id through an empty publish request, and then aborts it.
        nEvent abortEvt = myChannel.getBaseChannel().writeEvent(new nTXAbort(
            myChannel.getBaseAttributes().getUniqueId(),
            getTransactionID(true),myAttributes.getTTL()));
        // Only an nTXAbort reply marks the abort and drops the buffer. Other replies pass through
        // the error checks in order, and if none of them throws, the flags stay unchanged, so the
        // caller reports an unknown error.
        if (abortEvt instanceof nTXAbort)
        {
            myPublishStorage=null;
            hasCommitted = false;
            hasAborted = true;
            return;
        } else {
            nExceptionEventProcessor.checkSecurityException(abortEvt);
            nExceptionEventProcessor.checkChannelNotFound(abortEvt);
            nExceptionEventProcessor.checkTransactionNoSuchTXID(abortEvt);
            nExceptionEventProcessor.checkUnexpectedExceptionEvent(abortEvt,
                    "abort");
            return;
        }        
    }

    /**
     * The lock timeout becomes an absolute wall-clock deadline, for example 2000 at time T gives
     * T+2000. A value of 0 or less sends -1, meaning no deadline.
     */
    private void doCommit(long transactionLockTimeout)throws nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException,
                                 nSessionPausedException, nChannelNotFoundException, nTransactionNoSuchTXIDException, nSecurityException, nTransactionAlreadyAbortedException{        
        long lockEnd;        
        if(transactionLockTimeout>0){
           lockEnd = (new Date()).getTime()+transactionLockTimeout;
        }else
            lockEnd = -1;
        writeCommitRequest(new nTXCommit(myChannel.getBaseAttributes().getUniqueId(),getTransactionID(false),myAttributes.getTTL(), lockEnd));
    }    

    
    
    /**
     * The buffer is copied so the request holds its own list. The buffered events and the commit
     * travel in one nTXPublishCommit.
     */
    private void publishCommit(long transactionLockTimeout)throws nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, 
                                 nChannelNotFoundException, nTransactionNoSuchTXIDException, nSessionPausedException, nSecurityException, nTransactionAlreadyAbortedException{
        Vector<nPublished> out = new Vector<nPublished>(myPublishStorage);        
        long lockEnd;        
        if(transactionLockTimeout>0){
           lockEnd = (new Date()).getTime()+transactionLockTimeout;
        }else
            lockEnd = -1;
        writeCommitRequest(new nTXPublishCommit(myChannel.getBaseAttributes().getUniqueId(), out, getTransactionID(false), myAttributes.getTTL(),lockEnd));
    }
    
    /**
     * The store is checked again just before sending. An nTXCommit reply records the EIDs, marks
     * the commit and clears the buffer. Other replies are mapped to exceptions in order, and this
     * path also checks for a paused publish.
     */
    private void writeCommitRequest(nEvent req) throws nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nSecurityException,
                                                        nChannelNotFoundException, nTransactionNoSuchTXIDException, nUnexpectedResponseException, nTransactionAlreadyAbortedException{
        checkIfStoreIsInvalid();
        nEvent event = myChannel.getBaseChannel().writeEvent(req);
        if (event instanceof nTXCommit)
        {
            nTXCommit evt = (nTXCommit) event;
            myStartEID = evt.getStartEID();
            myEndEID = evt.getEndEID();
            hasCommitted = true;
            hasAborted = false;
            myPublishStorage=null;
            return;
        } 
        nExceptionEventProcessor.checkSecurityException(event);
        nExceptionEventProcessor.checkChannelNotFound(event);
        nExceptionEventProcessor.checkTransactionNoSuchTXID(event);
        nExceptionEventProcessor.checkPublishPausedException(event);
        nExceptionEventProcessor.checkUnexpectedExceptionEventAppendOrtoString(event,"Problem : ");
    }
    
    /**
     * An obsolete channel or queue object marks the transaction aborted locally, so every later
     * publish, commit or abort is refused. The thrown already-aborted exception carries an
     * nIllegalArgumentException as its cause.
     */
    private void checkIfStoreIsInvalid() throws nTransactionAlreadyAbortedException
    {
        if (myAttributes.getChannel().isStoreObjectInvalid())
        {
            hasCommitted=false;
            hasAborted=true;
            Exception exc = createIllegalArgument();
            nTransactionAlreadyAbortedException e = new nTransactionAlreadyAbortedException(exc.getMessage());
            e.initCause(exc);
            throw e;
        }
        
    }

    private nIllegalArgumentException createIllegalArgument()
    {
        // The message tells a queue apart from a channel, so the caller knows whether findQueue or
        // findChannel is needed to get a fresh object.
        if (myAttributes.getChannel().isQueue()){ return new nIllegalArgumentException("This queue object is obsolete please perform a findQueue and discard this object"); }
        return new nIllegalArgumentException("This channel object is obsolete please perform a findChannel and discard this object");

    }
}
