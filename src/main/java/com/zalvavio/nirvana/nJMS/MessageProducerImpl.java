package com.zalvavio.nirvana.nJMS;

import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nConstants;
import com.zalvavio.nirvana.client.nIllegalChannelMode;
import com.zalvavio.nirvana.client.nMaxBufferSizeExceededException;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nTransaction;
import com.zalvavio.nirvana.client.nTransactionAlreadyCommittedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zalvavio.nirvana.client.nUnknownTransactionIdException;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSSecurityException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageProducer;
import javax.jms.XASession;

/**
 * 
 * nirvana JMS implementation of the javax.jms.MessageProducer interface
 * 
 */
public class MessageProducerImpl implements MessageProducer {

    protected nChannel myChannel = null;
    protected nQueue messageQ = null;
    protected nChannel myCacheChannel = null;
    protected nChannelAttributes myCacheAttrib = null;
    protected nQueue myCacheQueue = null;
    protected SessionImpl mySession = null;
    protected DestinationImpl myDest = null;
    protected ChannelHelper boundhelper = null;
    protected Long2ObjectOpenAddressingHashMap helpers = null;
    protected boolean isClosed = false;
    protected boolean needsCleanup = false;
    protected int myDeliveryMode = javax.jms.DeliveryMode.PERSISTENT;
    protected int myPriority = 4;
    protected long ttl = 0;
    protected boolean disableMessageID = false;
    protected boolean disableMessageTimestamp = true;
    protected boolean lastCommitFailed = false;

    /**
     * Constructor
     */
    public MessageProducerImpl() {
        if (Constants.trace) Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName());
    }

    /**
     * Closes the MessageProducer.
     * 
     * @throws JMSException - if the JMS provider fails to close the MessageProducer due to some internal error.
     */
    public synchronized void close() throws javax.jms.JMSException {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".close()");

        if (isClosed) return;

        // In a transacted session the producer stays open until the session ends its transaction;
        // needsCleanup marks it for cleanup then, and isClosed stays false.
        if (mySession.isTransacted) {
            needsCleanup = true;
            return;
        }

        // cleanup also removes this producer from the session's producer set.
        cleanup();
    }

    /**
     * This method is used to determine if there is any items to commit in the current TX.
     */
    protected boolean anyThingToCommit() {
        if (boundhelper != null) {
            //See if current TX is open
            if (boundhelper.getCurrentTx() == null) {
                return false;
            }
            return true;
        } else if (helpers != null) {
            //See if current TX is open
            for (ChannelHelper helper : (Collection<ChannelHelper>)helpers.values()) {
                if (helper.getCurrentTx() == null) {
                    continue;
                }

                //Yes, then there is something to commit.
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns true when no transaction is open. With several helpers, returns false as soon as any
     * open transaction has not committed. nUnknownTransactionIdException is passed through as it
     * is; every other failure becomes a JMSException that carries the last transaction id seen, or
     * -1.
     */
    protected boolean wasCommitted(boolean force) throws Exception {
        long txId = -1;
        try {
            if (boundhelper != null) {
                //See if current TX is open
                if (boundhelper.getCurrentTx() == null) {
                    //No, then just return
                    return true;
                }

                txId = boundhelper.getCurrentTx().getTXID();
                //Check that current TX was committed
                boolean committed = boundhelper.getCurrentTx().isCommitted(force);
                if (Constants.debug) Constants.logger.info("IsCommitted returned " + committed + " " + boundhelper.getCurrentTx().getTXID());
                return committed;

            } else if (helpers != null) {
                //See if current TX is open
                for (ChannelHelper helper : (Collection<ChannelHelper>)helpers.values()) {
                    if (helper.getCurrentTx() == null) {
                        //No, then skip it
                        continue;
                    }

                    txId = helper.getCurrentTx().getTXID();
                    //Check that current TX was committed
                    boolean committed = helper.getCurrentTx().isCommitted(force);
                    if (Constants.debug) Constants.logger.info("IsCommitted returned " + committed + " " + helper.getCurrentTx().getTXID());
                    if (committed == false) {
                        return false;
                    }
                }
                return true;
            }
            return true;
        } catch (nUnknownTransactionIdException e) {
            throw(e);
        } catch (Throwable e) {
            javax.jms.JMSException e1 = new javax.jms.JMSException("WasCommitted Error : " + e.toString() + " TX ID " + txId);
            e1.initCause(e);
            e.fillInStackTrace();
            throw(e1);
        }
    }

    /**
     * Returns the id of the first aborted transaction found, or -1 when none aborted. Like
     * wasCommitted, it skips per-destination helpers that have no open transaction.
     */
    protected long wasAborted(boolean force) throws Exception {
        long txId = -1;
        try {
            if (boundhelper != null) {
                txId = boundhelper.getCurrentTx().getTXID();
                //Check whether current TX was aborted
                boolean aborted = boundhelper.getCurrentTx().isAborted(force);
                if (Constants.debug) Constants.logger.info("IsAborted returned " + aborted + " " + boundhelper.getCurrentTx().getTXID());
                if (aborted == true) {
                    return boundhelper.getCurrentTx().getTXID();
                } else {
                    return -1;
                }
            } else if (helpers != null) {
                for (ChannelHelper helper : (Collection<ChannelHelper>)helpers.values()) {
                    if (helper.getCurrentTx() == null) continue;
                    txId = helper.getCurrentTx().getTXID();
                    //Check whether current TX was aborted
                    boolean aborted = helper.getCurrentTx().isAborted(force);
                    if (Constants.debug) Constants.logger.info("IsAborted returned " + aborted + " " + helper.getCurrentTx().getTXID());
                    if (aborted == true) {
                        return helper.getCurrentTx().getTXID();
                    }
                }
                return -1;
            }
            return -1;
        } catch (Throwable e) {
            javax.jms.JMSException e1 = new javax.jms.JMSException("WasAborted Error : " + e.toString() + " TX ID " + txId);
            e1.initCause(e);
            e.fillInStackTrace();
            throw(e1);
        }
    }

    /**
     * Clears the transaction on the bound helper and on every per-destination helper.
     */
    protected void tidyTX() throws Exception {
        if (boundhelper != null) {
            boundhelper.clearTransaction();
        }
        if (helpers != null) {
            for (ChannelHelper helper : (Collection<ChannelHelper>)helpers.values()) {
                helper.clearTransaction();
            }
        }

    }

    /**
     * Commits the bound helper's transaction first and then each per-destination transaction,
     * skipping helpers with nothing open. A commit that reports it was already committed counts as
     * success.
     */
    protected void commit() throws Exception {
        if (boundhelper != null) {

            try {
                //See if current TX is open
                if (boundhelper.getCurrentTx() == null) {
                    //No, then just return
                    return;
                }

                //Yes, then commit.
                boundhelper.getCurrentTx().commit();
                if (Constants.debug)
                    Constants.logger.info("Committed TX " + boundhelper.getCurrentTx().getTXID() + " start " + boundhelper.getCurrentTx().getStartEID() + " end " + boundhelper.getCurrentTx().getEndEID());
            } catch (nTransactionAlreadyCommittedException e) {}
        }

        if (helpers != null) {
            // Helpers are visited in map order, so if one commit fails, the transactions already
            // committed stay committed and the later ones are not tried.
            for (Iterator iterator = helpers.values().iterator(); iterator.hasNext();) {
                try {
                    ChannelHelper helper = (ChannelHelper)iterator.next();
                    //See if current TX is open
                    if (helper.getCurrentTx() == null) {
                        //No, then skip it
                        continue;
                }

                    //Yes, then commit.
                    try {
                        helper.getCurrentTx().commit();
                    } catch (nUnexpectedResponseException e) {
                        // With one helper or none the server's unexpected response is rethrown at
                        // once; the retry below only runs when several destinations share the
                        // transaction.
                        if(helpers.values().size() <= 1)
                            throw e;
                        
                        // This local ttl shadows the producer's default time to live; it is the
                        // transaction's own TTL in milliseconds.
                        long ttl = helper.getCurrentTx().getAttributes().getTTL();
                                    
                        //Retry while the channel is full, until the transaction TTL has passed
                        if(e.getMessage() != null && e.getMessage().contains("Channel is full")){
                            // Only a commit failure whose message says the channel is full is
                            // retried; any other unexpected response is rethrown.
                            boolean waiting = true;
                            long endTime = System.currentTimeMillis() + ttl;
                            // A transaction TTL of 0 means no deadline, so the loop retries until
                            // a commit succeeds, pausing between attempts; a retry failure other
                            // than a full channel is rethrown.
                            while(waiting && (System.currentTimeMillis() < endTime || ttl == 0)){
                                try{
                                    helper.getCurrentTx().commit();
                                    waiting = false;
                                }catch(Exception e1){
                                    if(e1.getMessage() == null || !e1.getMessage().contains("Channel is full")) throw e1;
                                    Thread.sleep(nConstants.getAccessWaitLimit());
                                }
                            }
                            
                            //We've been waiting too long, so throw an exception back.
                            if(System.currentTimeMillis() > endTime && ttl != 0){
                                throw nExceptionFactory.getException(
                                        27,
                                        "Could not commit transaction within transaction timeout");
                            }
                        } else {
                            throw e;
                        }
                    }
                    if (Constants.debug)
                        Constants.logger.info("Committed TX " + helper.getCurrentTx().getTXID() + " start " + helper.getCurrentTx().getStartEID() + " end " + helper.getCurrentTx().getEndEID());
                } catch (nTransactionAlreadyCommittedException e) {}
            }
        }
    }

    /**
     * This method will tidy up the MessageProducer and any references to this session and objects that are bound to the same.
     */
    protected synchronized void cleanupTX() throws javax.jms.JMSException {
        // The bound helper is released only when the producer has no fixed destination.
        if (myDest == null) {
            if (boundhelper != null) {
                boundhelper.cleanUp();
            }
        }
        if (helpers != null) {
            for (Iterator iterator = helpers.values().iterator(); iterator.hasNext();) {
                ChannelHelper helper = (ChannelHelper)iterator.next();
                helper.cleanUp();
            }
            // helpers is set to null here, so a later send to an unbound destination fails when it
            // looks up its helper.
            helpers.clear();
            helpers = null;
        }
        myDest = null;
        mySession = null;
        messageQ = null;
        myChannel = null;
        myCacheChannel = null;
        myCacheAttrib = null;
        myCacheQueue = null;
        boundhelper = null;
        isClosed = true;
    }


    /**
     * This method will tidy up the MessageProducer and any references to this session and objects that are bound to the same.
     */
    protected synchronized void cleanup() throws javax.jms.JMSException {
        // mySession must still be set when this runs; it is cleared a few lines below, so a second
        // call fails here.
        mySession.producers.remove(this);

        if (myDest == null) {
            if (boundhelper != null) {
                boundhelper.cleanUp();
            }
        }
        if (helpers != null) {
            for (Iterator iterator = helpers.values().iterator(); iterator.hasNext();) {
                ChannelHelper helper = (ChannelHelper)iterator.next();
                helper.cleanUp();
            }
            helpers.clear();
            helpers = null;
        }
        myDest = null;
        mySession = null;
        messageQ = null;
        myChannel = null;
        myCacheChannel = null;
        myCacheAttrib = null;
        myCacheQueue = null;
        isClosed = true;
    }

    /**
     * This method sends a message to the nirvana server. The message is sent to the destination and using the parameters specified.
     * 
     * @param message - the message to be sent
     * @param deliveryMode - the delivery mode to use
     * @param priority - the priority for this message
     * @param timeToLive - the message's lifetime (in milliseconds)
     * @throws JMSException - if the JMS provider fails to send the message due to some internal error.
     */
    public void send(Message message, int deliveryMode, int priority, long timeToLive) throws javax.jms.JMSException {
        send(getDestination(), message, deliveryMode, priority, timeToLive);
    }

    /**
     * This method sends a message to the nirvana server. The message is sent to the destination and using the parameters specified.
     * 
     * @param destination - the destination of the message
     * @param message - the message to be sent
     * @throws JMSException - if the JMS provider fails to send the message due to some internal error.
     */
    public void send(Destination destination, Message message) throws javax.jms.JMSException {
        send(destination, message, getDeliveryMode(), getPriority(), getTimeToLive());
    }

    /**
     * This method sends a message to the nirvana server. The message is sent to the destination and using the parameters specified.
     * 
     * @param message - the message to be sent
     * @throws JMSException - if the JMS provider fails to send the message due to some internal error.
     */
    public void send(Message message) throws javax.jms.JMSException {
        send(getDestination(), message, getDeliveryMode(), getPriority(), getTimeToLive());
    }

    /**
     * This method sends a message array to the nirvana server. 
     * @param messages - the messages be sent in an array
     */
    public void send(Message[] messages) throws javax.jms.JMSException {
        _send(this.getDestination(), messages, this.getDeliveryMode(), this.getPriority(), this.getTimeToLive());
    }

    public void send(Message[] messages, int deliveryMode, int priority, long timeToLive) throws javax.jms.JMSException {
        _send(this.getDestination(), messages, deliveryMode, priority, timeToLive);
    }

    public void send(Destination destination, Message[] messages, int deliveryMode, int priority, long timeToLive) throws javax.jms.JMSException {
        _send(destination, messages, deliveryMode, priority, timeToLive);
    }

    public void send(Destination destination, Message[] messages) throws javax.jms.JMSException {
        _send(destination, messages, this.getDeliveryMode(), this.getPriority(), this.getTimeToLive());
    }

    /**
     * This method sends a message to the nirvana server. The message is sent to the destination and using the parameters specified and is bound to the current session.
     * 
     * @param destination - the destination for this message
     * @param message - the message to be sent
     * @param deliveryMode - the delivery mode to use
     * @param priority - the priority for this message
     * @param timeToLive - the message's lifetime (in milliseconds)
     * @throws JMSException - if the JMS provider fails to send the message due to some internal error.
     */
    public void send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive) throws javax.jms.JMSException {
        // Retrying depends on the connection's retryCommit flag. When it is set, every
        // JMSException except InvalidDestinationException is retried with no limit, sleeping for
        // the access wait limit between attempts.
        boolean retry = false;
        do
            try {
                _send(destination, message, deliveryMode, priority, timeToLive);
                retry = false;
            } catch (InvalidDestinationException e) {
                throw(e);
            } catch (javax.jms.JMSException e) {
                retry = true;
            
                // Interruption during the sleep is swallowed and the retry goes on, so the
                // interrupt status of the thread is lost.
                if(mySession.myCon.retryCommit){
                try{Thread.sleep(nConstants.getAccessWaitLimit());}catch(InterruptedException e2){}
                    continue;
                }
            
                throw(e);
            } catch (Exception e) {
                javax.jms.IllegalStateException e1 = new javax.jms.IllegalStateException("MessageProducerImpl.send failed: " + e.getMessage());
                e1.initCause(e);
                throw e1;
            }
        while (mySession.myCon.retryCommit && retry);
    }

    /**
     * This method sends a message to the nirvana server. The message is sent to the destination and using the parameters specified and is bound to the current session.
     * 
     * @param destination - the destination for this message
     * @param message - the message to be sent
     * @param deliveryMode - the delivery mode to use
     * @param priority - the priority for this message
     * @param timeToLive - the message's lifetime (in milliseconds)
     * @throws JMSException - if the JMS provider fails to send the message due to some internal error.
     */
    public void _send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive) throws javax.jms.JMSException {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".send() for message with id " + message.getJMSMessageID());

        // Only this provider's own destinations are accepted; a null or foreign destination is
        // rejected before the message is touched.
        if ((destination == null) || !(destination instanceof DestinationImpl)) {
            throw new InvalidDestinationException("Invalid destination type");
        }
        
        try {
            MessageImpl msg = null;
            // A foreign message is converted into a MessageImpl, and the generated header fields
            // are copied back to it after the send.
            if (!(message instanceof com.zalvavio.nirvana.nJMS.MessageImpl)) {
                msg = Constants.handleForeign(message, mySession);
            } else {
                msg = (MessageImpl)message;
            }
            // The headers are set before the XA check, so an XA send also gets a message id, an
            // expiration and the producer.
            setMessageHeader(msg, destination, deliveryMode, priority, timeToLive);

            // If the session takes the message into its XA transaction, the normal send path is
            // skipped.
            if (mySession.XASend(msg)) return;

            ChannelHelper boundhelper = this.boundhelper;
            // An unbound producer resolves the destination's channel or queue once and caches it
            // on the destination. Dots in the name become slashes, so "a.b" looks up "a/b".
            if (myDest == null) {
                if (destination instanceof TopicImpl) {

                    if (((TopicImpl)destination).chan == null) ((TopicImpl)destination).chan =
                            mySession.myCon.getNSession().findChannel(new nChannelAttributes(destination.toString().replace('.', '/'), 0, 0L, 3));

                } else if (destination instanceof QueueImpl) {

                    if (((QueueImpl)destination).chan == null) ((QueueImpl)destination).chan =
                            mySession.myCon.getNSession().findQueue(new nChannelAttributes(destination.toString().replace('.', '/'), 0, 0L, 3));
                }

                // Helpers are keyed by the destination's attributes id, so repeated sends to the
                // same destination reuse one helper and one open transaction.
                boundhelper = (ChannelHelper)helpers.get(((DestinationImpl)destination).getAttributesId());
            }
            if (boundhelper == null) {
                // createHelper builds a helper for the destination, stored under its attributes id.
                boundhelper = createHelper(destination);
                synchronized(helpers){
                    helpers.put(((DestinationImpl)destination).getAttributesId(), boundhelper);
                }
            }

            // A locally transacted session publishes into the helper's open transaction, creating
            // one if there is none, and marks the session active so that commit has work to do. XA
            // sessions never take this path.
            if (mySession.isTransacted && !(mySession instanceof XASession)) {

                nTransaction currentTX = boundhelper.getCurrentTx();
                if (currentTX == null) currentTX = boundhelper.createTX();

                Vector data = new Vector();
                data.add(msg.convert());
                currentTX.publish(data);

                mySession.isActive = true;

            } else {
                // Persistent messages are sent synchronously only when the connection asks for it;
                // everything else is sent asynchronously.
                if (mySession.myCon.syncSendPersistent && msg.getJMSDeliveryMode() == javax.jms.DeliveryMode.PERSISTENT) {
                    boundhelper.sendSynchronous(msg);
                } else {
                    boundhelper.send(msg);
                }
            }

            if (!(message instanceof com.zalvavio.nirvana.nJMS.MessageImpl)) {
                copyMessageHeader(message, msg);
            }

        } catch (nSessionPausedException e) {
            javax.jms.JMSException e1 = new javax.jms.JMSException("MessageProducerImpl.send failed: " + e.getMessage());
            e1.initCause(e);
            throw e1;
        } catch (nChannelNotFoundException e) {
        	throw new InvalidDestinationException(e.getMessage());
        } catch (nSecurityException e) {
        	throw new JMSSecurityException(e.getMessage());
        } catch (nMaxBufferSizeExceededException e) {
            javax.jms.JMSException e1 = new javax.jms.JMSException("MessageProducerImpl.send failed: " + e.getMessage(), e.getErrorCode());
            e1.initCause(e);
            throw e1;
        } catch (JMSException e) {
            javax.jms.IllegalStateException e1 = new javax.jms.IllegalStateException("MessageProducerImpl.send failed: " + e.getMessage(), e.getErrorCode());
            e1.initCause(e);
            throw e1;
        } catch (javax.jms.JMSException e) {
            javax.jms.IllegalStateException e1 = new javax.jms.IllegalStateException("MessageProducerImpl.send failed: " + e.getMessage(), e.getErrorCode());
            e1.initCause(e);
            throw e1;
        } catch (Exception e) {
            javax.jms.IllegalStateException e1 = new javax.jms.IllegalStateException("MessageProducerImpl.send failed: " + e.toString());
            e1.initCause(e);
            throw e1;
        }
    }

    /**
     * This method will send a message array to the nirvana server. 
     * @param destination - the destination of the messages
     * @param messages - the messages in an array
     */
    private void _send(Destination destination, Message[] messages, int deliveryMode, int priority, long timeToLive) throws javax.jms.JMSException {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".send() for messages: " + messages.length);

        //Check destination
        if ((destination == null) || !(destination instanceof DestinationImpl)) {
            throw new InvalidDestinationException("Invalid destination type");
        }

        //Check messages
        if ((messages == null) || (messages.length == 0)) {
            throw new MessageFormatException("MessageProducerImpl.send failed,Invalid messages");
        }

        //Perform message check for in as array
        //If any one item is null then throw exception
        for (int i = 0; i < messages.length; i++) {
            if (messages[i] == null) throw new MessageFormatException("MessageProducerImpl.send failed,Invalid message at index: " + i);
        }

        if ((deliveryMode != javax.jms.DeliveryMode.PERSISTENT) && (deliveryMode != javax.jms.DeliveryMode.NON_PERSISTENT)) {
            throw new javax.jms.JMSException("MessageProducerImpl.send failed,Invalid delivery Mode: " + deliveryMode);
        }

        // The allowed priority range is 0 to 9; timeToLive must not be negative, and 0 means the
        // message never expires.
        if ((priority < 0) || (priority > 9)) {
            throw new javax.jms.JMSException("MessageProducerImpl.send failed,Invalid priority: " + priority);
        }

        if (timeToLive < 0) {
            throw new javax.jms.JMSException("MessageProducerImpl.send failed,Invalid timeToLive: " + timeToLive);
        }

        try {

            MessageImpl[] msgArray = new MessageImpl[messages.length];
            for (int i = 0; i < messages.length; i++) {

                if (!(messages[i] instanceof com.zalvavio.nirvana.nJMS.MessageImpl)) {
                    msgArray[i] = Constants.handleForeign(messages[i], mySession);
                } else {
                    msgArray[i] = (MessageImpl)messages[i];
                }

                setMessageHeader(msgArray[i], destination, deliveryMode, priority, timeToLive);
            }

            if (mySession.XASend(msgArray)) return;

            ChannelHelper boundhelper = this.boundhelper;
            if (myDest == null) {
                if (destination instanceof TopicImpl) {
                    if (((TopicImpl)destination).chan == null) ((TopicImpl)destination).chan =
                            mySession.myCon.getNSession().findChannel(new nChannelAttributes(destination.toString().replace('.', '/'), 0, 0L, 3));

                } else if (destination instanceof QueueImpl) {

                    if (((QueueImpl)destination).chan == null) ((QueueImpl)destination).chan =
                            mySession.myCon.getNSession().findQueue(new nChannelAttributes(destination.toString().replace('.', '/'), 0, 0L, 3));
                }

                boundhelper = (ChannelHelper)helpers.get(((DestinationImpl)destination).getAttributesId());
            }
            if (boundhelper == null) {
                boundhelper = createHelper(destination);
                synchronized(helpers){
                    helpers.put(((DestinationImpl)destination).getAttributesId(), boundhelper);
                }
            }

            if (mySession.isTransacted && !(mySession instanceof XASession)) {

                nTransaction currentTX = boundhelper.getCurrentTx();
                if (currentTX == null) currentTX = boundhelper.createTX();

                // The whole batch goes into one publish call on the transaction, so it belongs to
                // a single transaction step.
                Vector data = new Vector(msgArray.length);
                for (int i = 0; i < msgArray.length; i++) {
                    data.add(msgArray[i].convert());
                }

                currentTX.publish(data);

                mySession.isActive = true;

            } else {
                // The check uses the deliveryMode argument here, not the header read back from the
                // message as the single-message send does.
                if (mySession.myCon.syncSendPersistent && deliveryMode == javax.jms.DeliveryMode.PERSISTENT) {
                    boundhelper.sendSynchronous(msgArray);
                } else {
                    // The asynchronous path sends one at a time, so a failure partway leaves the
                    // earlier messages already sent.
                    for (int i = 0; i < msgArray.length; i++) {
                        boundhelper.send(msgArray[i]);
                    }
                }
            }

            for (int i = 0; i < messages.length; i++) {
                if (!(messages[i] instanceof com.zalvavio.nirvana.nJMS.MessageImpl)) {
                    copyMessageHeader(messages[i], msgArray[i]);
                }
            }

        } catch (nSessionPausedException e) {
            javax.jms.JMSException e1 = new javax.jms.JMSException("MessageProducerImpl.send failed: " + e.getMessage());
            e1.initCause(e);
            throw e1;
        } catch (nChannelNotFoundException e) {
        	throw new InvalidDestinationException(e.getMessage());
        } catch (nSecurityException e) {
        	throw new JMSSecurityException(e.getMessage());
        } catch (nMaxBufferSizeExceededException e) {
            javax.jms.JMSException e1 = new javax.jms.JMSException("MessageProducerImpl.send failed: " + e.getMessage(), e.getErrorCode());
            e1.initCause(e);
            throw e1;
        } catch (JMSException e) {
            javax.jms.IllegalStateException e1 = new javax.jms.IllegalStateException("MessageProducerImpl.send failed: " + e.getMessage(), e.getErrorCode());
            e1.initCause(e);
            throw e1;
        } catch (javax.jms.JMSException e) {
            javax.jms.IllegalStateException e1 = new javax.jms.IllegalStateException("MessageProducerImpl.send failed: " + e.getMessage(), e.getErrorCode());
            e1.initCause(e);
            throw e1;
        } catch (Exception e) {
            javax.jms.IllegalStateException e1 = new javax.jms.IllegalStateException("MessageProducerImpl.send failed: " + e.toString());
            e1.initCause(e);
            throw e1;
        }

    }

    /**
     * This method will populate JMS message header.
     * 
     */
    private void setMessageHeader(MessageImpl msg, Destination destination, int deliveryMode, int priority, long timeToLive) throws javax.jms.JMSException {

        // A message id is allocated only when ids are enabled; otherwise the message keeps
        // whatever id it already had.
        if (!disableMessageID) msg.setJMSMessageID(mySession.myCon.allocateMessageID());

        msg.setJMSDestination(destination);
        msg.setJMSDeliveryMode(deliveryMode);
        msg.setJMSPriority(priority);

        // This is set when message is sent
        if (ttl > 0) {
            msg.setJMSExpiration(System.currentTimeMillis() + ttl);
        }
        // Should override the timeToLive passed in as  msg.setTTL()
        if (timeToLive != 0) {
            // Expiration is an absolute time: with timeToLive 60000 and a current time of 1000000
            // it becomes 1060000.
            msg.setJMSExpiration(timeToLive + System.currentTimeMillis());
        } else {
            // Clear JMSExpiration if not set
            if (msg.getJMSExpiration() != 0) {
                msg.setJMSExpiration(0);
            }
        }

        msg.setTTL(timeToLive);
        msg.setProducer(this);
    }

    /**
     * copy MessageID, Destination, DeliveryMode, Priority, Expiration and Timestamp from 
     * com.zalvavio.nirvana.nJMS.MessageImpl to JMS Message.
     */
    private void copyMessageHeader(Message Message, MessageImpl msg) throws javax.jms.JMSException {
        Message.setJMSDestination(msg.getJMSDestination());
        Message.setJMSDeliveryMode(msg.getJMSDeliveryMode());
        Message.setJMSPriority(msg.getJMSPriority());
        Message.setJMSExpiration(msg.getJMSExpiration());
        Message.setJMSMessageID(msg.getJMSMessageID());
        Message.setJMSTimestamp(msg.getJMSTimestamp());
    }

    /**
     * This method returns the delivery mode for the message producer.
     * 
     * @return the delivery mode of this MessageProducer
     * @throws JMSException - if the JMS provider fails to get the message producer's delivery mode due to some internal error.
     */
    public int getDeliveryMode() throws javax.jms.JMSException {
        // -2 marks an unset mode; any other value, even an invalid one, is returned as it is and
        // fails later in the batch send check.
        if (myDeliveryMode == -2) throw new javax.jms.JMSException("MessageProducer: Delivery Mode not set");
        return myDeliveryMode;
    }

    /**
     * This method returns the disable message ID for the message producer. 
     * 
     * @return the disable message ID of this MessageProducer
     * @throws JMSException - if the JMS provider fails to get the DisableMessageID mode due to some internal error.
     */
    public boolean getDisableMessageID() throws javax.jms.JMSException {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getDisableMessageID()");

        try {
            return disableMessageID;
        } catch (Exception e) {
            javax.jms.JMSException e1 = new javax.jms.JMSException("error in disabled message id " + e.toString());
            e1.setLinkedException(e);
            throw e1;
        }
    }

    /**
     * This method returns the disable message timestamp for the message producer. 
     * 
     * @return the disable message timestamp of this MessageProducer
     * @throws JMSException - if the JMS provider fails to get the DisableMessageTimestamp mode due to some internal error.
     */
    public boolean getDisableMessageTimestamp() throws javax.jms.JMSException {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getDisableMessageTimestamp()");

        try {
            return disableMessageTimestamp;
        } catch (Exception e) {
            javax.jms.JMSException e1 = new javax.jms.JMSException("error in disabled message timestamp " + e.toString());
            e1.setLinkedException(e);
            throw e1;
        }
    }

    /**
     * This method returns the priority for the message producer.
     * 
     * @return the priority of this MessageProducer
     * @throws JMSException - if the JMS provider fails to get the message producer's priority due to some internal error.
     */
    public int getPriority() throws javax.jms.JMSException {
        // Priority is range-checked on read, not on write, so setPriority(12) succeeds and the
        // next send with default settings throws.
        if (myPriority < 0) throw new javax.jms.JMSException("MessageProducer: Priority issues");
        if (myPriority > 9) throw new javax.jms.JMSException("MessageProducer: Priority issues");
        return myPriority;
    }

    /**
     * This method returns the time to live for the message producer.
     * 
     * @return the time to live of this MessageProducer
     * @throws JMSException - if the JMS provider fails to get the message producer's time to live due to some internal error.
     */
    public long getTimeToLive() throws javax.jms.JMSException {
        // -2 marks an unset TTL; setTimeToLive does no check, so a negative value fails only in
        // the batch send.
        if (ttl == -2) throw new javax.jms.JMSException("MessageProducer: TTL not set");
        return ttl;
    }

    /**
     * This method sets the delivery mode for the message producer. This will affect future calls to send.
     * 
     * @param deliveryMode - the delivery mode for this MessageProducer
     * @throws JMSException - if the JMS provider fails to set the message producer's delivery mode due to some internal error.
     */
    public void setDeliveryMode(int deliveryMode) throws javax.jms.JMSException {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setDeliveryMode()");
        this.myDeliveryMode = deliveryMode;
    }

    /**
     * This method sets the disable message id for the message producer. This will affect future calls to send.
     * 
     * @param disableMessageID - whether message IDs are disabled for this MessageProducer
     * @throws JMSException - if the JMS provider fails to set the message producer's disable message id mode due to some internal error.
     */
    public void setDisableMessageID(boolean disableMessageID) throws javax.jms.JMSException {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setDisableMessageID()");
        try {
            this.disableMessageID = disableMessageID;
        } catch (Exception e) {
            javax.jms.JMSException e1 = new javax.jms.JMSException("error setting disabled message id " + e.toString());
            e1.setLinkedException(e);
            throw e1;
        }
    }

    /**
     * This method sets the disable message timestamp for the message producer. This will affect future calls to send.
     * 
     * @param disableMessageTimestamp - whether message timestamps are disabled for this MessageProducer
     * @throws JMSException - if the JMS provider fails to set the message producer's disable message timestamp mode due to some internal error.
     */
    public void setDisableMessageTimestamp(boolean disableMessageTimestamp) throws javax.jms.JMSException {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setDisableMessageTimestamp()");
        try {
            this.disableMessageTimestamp = disableMessageTimestamp;
        } catch (Exception e) {
            javax.jms.JMSException e1 = new javax.jms.JMSException("error in disabled message timestamp " + e.toString());
            e1.setLinkedException(e);
            throw e1;
        }
    }

    /**
     * This method sets the priority for the message producer. This will affect future calls to <code>send</code>.
     * 
     * @param priority - the priority for this MessageProducer
     * @throws JMSException - if the JMS provider fails to set the message producer's priority due to some internal error.
     */
    public void setPriority(int priority) throws javax.jms.JMSException {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setPriority()");
        this.myPriority = priority;
    }

    /**
     * This method sets the time to live for the message producer.
     * 
     * @param ttl - the TTL for this MessageProducer
     * @throws JMSException - if the JMS provider fails to set the message producer's time to live due to some internal error.
     */
    public void setTimeToLive(long ttl) throws javax.jms.JMSException {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setTimeToLive()");
        this.ttl = ttl;
    }

    /**
     * This method returns the destination for the message producer.
     * 
     * @return the destination of this MessageProducer
     * @throws JMSException - if the JMS provider fails to get the message producer's destination due to some internal error.
     */
    public javax.jms.Destination getDestination() throws javax.jms.JMSException {
        // An unbound producer holding no channel or queue returns null, which makes the
        // destination-less send methods throw InvalidDestinationException.
        if (myDest != null) return myDest;
        // Builds a new destination object on each call, so the channel cached on a destination is
        // not shared between calls.
        if (myChannel != null) return new TopicImpl(myChannel.getName());
        if (messageQ != null) return new QueueImpl(messageQ.getName());
        return null;
    }

    /**
     * This method will set up the MessageProducer's helper that will be used when sending messages.
     * 
     * @param destination - the destination
     */
    public void setHelper(Destination destination) throws Exception {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setHelper()");

        if (messageQ != null) {
            if (destination.toString().equals(messageQ.getName())) {
                boundhelper = new ChannelHelper(messageQ);
                return;
            }
        }
        if (myChannel != null) {
            if (destination.toString().equals(myChannel.getName())) {
                boundhelper = new ChannelHelper(myChannel);
                return;
            }
        }
        if (destination instanceof QueueImpl) {
            QueueImpl q = (QueueImpl)destination;
            if (myCacheQueue == null) {
                myCacheAttrib =
                        new nChannelAttributes(q.getQueueName(), 0, 0L, 3);
                myCacheQueue = mySession.myCon.getNSession().findQueue(myCacheAttrib);
                boundhelper = new ChannelHelper(myCacheQueue);
            } else {
                if (myCacheAttrib == null) myCacheAttrib =
                        new nChannelAttributes(q.getQueueName(), 0, 0L, 3);
                if (!myCacheAttrib.getName().equals(q.getQueueName())) {
                    myCacheAttrib =
                            new nChannelAttributes(q.getQueueName(), 0, 0L, 3);
                    myCacheQueue = mySession.myCon.getNSession().findQueue(myCacheAttrib);
                    boundhelper = new ChannelHelper(myCacheQueue);
                }
            }
        } else if (destination instanceof TopicImpl) {
            TopicImpl t = (TopicImpl)destination;
            if (myCacheChannel == null) {
                myCacheAttrib =
                        new nChannelAttributes(t.getTopicName(), 0, 0L, 3);
                myCacheChannel = mySession.myCon.getNSession().findChannel(myCacheAttrib);
                boundhelper = new ChannelHelper(myCacheChannel);
            } else {
                if (myCacheAttrib == null) myCacheAttrib =
                        new nChannelAttributes(t.getTopicName(), 0, 0L, 3);
                if (!myCacheAttrib.getName().equals(t.getTopicName())) {
                    myCacheAttrib =
                            new nChannelAttributes(t.getTopicName(), 0, 0L, 3);
                    myCacheChannel = mySession.myCon.getNSession().findChannel(myCacheAttrib);
                    boundhelper = new ChannelHelper(myCacheChannel);
                }
            }
        } else {
            // A destination that is neither a queue nor a topic is tried as a channel first;
            // nIllegalChannelMode makes it fall back to a queue of the same name.
            myCacheAttrib = new nChannelAttributes(destination.toString(), 0, 0L, 3);
            try {
                myCacheChannel = mySession.myCon.getNSession().findChannel(myCacheAttrib);
                boundhelper = new ChannelHelper(myCacheChannel);
            } catch (nIllegalChannelMode e) {
                myCacheQueue = mySession.myCon.getNSession().findQueue(myCacheAttrib);
                boundhelper = new ChannelHelper(myCacheQueue);
            } catch (Exception e) {
                javax.jms.JMSException e1 = new javax.jms.JMSException(e.toString());
                e1.setLinkedException(e);
                e.fillInStackTrace();
                throw e1;
            }
        }
    }

    /**
     * This method will create a helper that will be used when sending messages to the given destination.
     * 
     * @param destination - the destination
     */
    public ChannelHelper createHelper(Destination destination) throws Exception {
        ChannelHelper helper = null;
        if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setHelper()");

        if (messageQ != null) {
            if (destination.toString().equals(messageQ.getName())) {
                return new ChannelHelper(messageQ);
            }
        }
        if (myChannel != null) {
            if (destination.toString().equals(myChannel.getName())) {
                return new ChannelHelper(myChannel);
            }
        }
        if (destination instanceof QueueImpl) {
            QueueImpl q = (QueueImpl)destination;
            if (myCacheQueue == null) {
                myCacheAttrib =
                        new nChannelAttributes(q.getQueueName(), 0, 0L, 3);
                myCacheQueue = mySession.myCon.getNSession().findQueue(myCacheAttrib);
                helper = new ChannelHelper(myCacheQueue);
            } else {
                if (myCacheAttrib == null) myCacheAttrib =
                        new nChannelAttributes(q.getQueueName(), 0, 0L, 3);
                // When the cached attribute name already equals the queue name, the helper is
                // built on the cached queue.
                if (!myCacheAttrib.getName().equals(q.getQueueName())) {
                    myCacheAttrib =
                            new nChannelAttributes(q.getQueueName(), 0, 0L, 3);
                    myCacheQueue = mySession.myCon.getNSession().findQueue(myCacheAttrib);
                }
                helper = new ChannelHelper(myCacheQueue);
            }
        } else if (destination instanceof TopicImpl) {
            TopicImpl t = (TopicImpl)destination;
            if (myCacheChannel == null) {
                myCacheAttrib =
                        new nChannelAttributes(t.getTopicName(), 0, 0L, 3);
                myCacheChannel = mySession.myCon.getNSession().findChannel(myCacheAttrib);
                helper = new ChannelHelper(myCacheChannel);
            } else {
                if (myCacheAttrib == null) myCacheAttrib =
                        new nChannelAttributes(t.getTopicName(), 0, 0L, 3);
                // When the cached attribute name already equals the topic name, the helper is
                // built on the cached channel.
                if (!myCacheAttrib.getName().equals(t.getTopicName())) {
                    myCacheAttrib =
                            new nChannelAttributes(t.getTopicName(), 0, 0L, 3);
                    myCacheChannel = mySession.myCon.getNSession().findChannel(myCacheAttrib);
                }
                helper = new ChannelHelper(myCacheChannel);
            }
        } else {
            myCacheAttrib = new nChannelAttributes(destination.toString(), 0, 0L, 3);
            try {
                myCacheChannel = mySession.myCon.getNSession().findChannel(myCacheAttrib);
                helper = new ChannelHelper(myCacheChannel);
            } catch (nIllegalChannelMode e) {
                myCacheQueue = mySession.myCon.getNSession().findQueue(myCacheAttrib);
                helper = new ChannelHelper(myCacheQueue);
            } catch (Exception e) {
                javax.jms.JMSException e1 = new javax.jms.JMSException(e.toString());
                e1.setLinkedException(e);
                e.fillInStackTrace();
                throw e1;
            }
        }
        return helper;
    }
}
