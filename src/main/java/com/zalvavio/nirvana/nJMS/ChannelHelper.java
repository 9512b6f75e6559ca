/*
 * Sends JMS messages to a Nirvana channel or queue, either one at a time or inside a transaction
 * that is created, published to and committed in one call. The synchronous path runs
 * sendSynchronous, then doCommit, then commitTX, and keeps the current transaction and a
 * failed-commit flag between calls. When a commit's outcome cannot be confirmed, the transaction
 * is kept, and the next synchronous send asks the server whether it committed or aborted instead
 * of publishing again. The asynchronous send reuses the last converted event when the same message
 * object is sent twice.
 */
package com.zalvavio.nirvana.nJMS;

import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nConstants;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nExceededLimitException;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nMaxBufferSizeExceededException;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nTransaction;
import com.zalvavio.nirvana.client.nTransactionAlreadyCommittedException;
import com.zalvavio.nirvana.client.nTransactionAttributes;
import com.zalvavio.nirvana.client.nTransactionException;
import com.zalvavio.nirvana.client.nTransactionFactory;
import com.zalvavio.nirvana.client.nTransactionIncompleteException;
import com.zalvavio.nirvana.client.nTransactionNotStartedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zalvavio.nirvana.client.nUnknownTransactionIdException;

import java.util.Vector;

import javax.jms.JMSSecurityException;
import javax.jms.TransactionRolledBackException;

class ChannelHelper extends nAbstractChannel
{
  static String sQueueObsoleteMessage = "This queue object is obsolete please perform a findQueue and discard this object";
  static String sChannelObsoleteMessage = "This channel object is obsolete please perform a findChannel and discard this object";

  /**
   * Exactly one of myChannel and myQueue is non-null, chosen by the constructor from the wrapped
   * store object's type.
   */
  private final nChannel myChannel;
  private final nQueue myQueue;

  /**
   * The last message object passed to send and the event built from it, kept so a repeated send of
   * the same object can skip conversion.
   */
  private MessageImpl lastMessage = null;
  private nConsumeEvent lastSent = null;

  /**
   * Transaction currently being committed; it stays set after an unconfirmed commit so the next
   * commitTX can resolve it.
   */
  private nTransaction currentTx = null;

  /**
   * True while a commit's outcome is unknown; commitTX then checks the server's record of the
   * transaction before committing again.
   */
  private boolean lastCommitFailed = false;

  ChannelHelper(nAbstractChannel c)
  {
    super(c);
    // Any store object that is not an nChannel is cast to nQueue, so a third type would fail here
    // with a ClassCastException.
    if (c instanceof nChannel)
    {
      myChannel = (nChannel) c;
      myQueue = null;
    }
    else
    {
      myQueue = (nQueue) c;
      myChannel = null;
    }
  }

  /**
   * Replaces any existing transaction; the attributes are built from this channel, so the
   * transaction targets the same store.
   */
  nTransaction createTX() throws nTransactionException
  {
    currentTx = nTransactionFactory.create(new nTransactionAttributes(this));
    return currentTx;
  }

  @Override
  protected void cleanUp()
  {
    // Drops the cached message, event and transaction; lastCommitFailed is left as it is.
    lastMessage = null;
    lastSent = null;
    currentTx = null;
  }

  protected void send(MessageImpl msg) throws nSessionNotConnectedException, nSecurityException,
      nSessionPausedException, nRequestTimedOutException, nMaxBufferSizeExceededException, JMSException,
      nIllegalArgumentException
  {
    // A store object marked invalid is rejected before any header work, with a message that
    // depends on whether it is a queue or a channel.
    if (isStoreObjectInvalid())
    {
      if (this.isQueue())
        throw new nIllegalArgumentException(sQueueObsoleteMessage);
      else
        throw new nIllegalArgumentException(sChannelObsoleteMessage);
    }

    updateMessageHeaderInfo(msg);
    // A different message object, or the first one, is always converted anew.
    if ((lastMessage == null) || (lastMessage != msg))
    {
      nConsumeEvent toSend = msg.convert();
      // With message IDs enabled the event gets a cloned header; with them disabled it shares the
      // message's header object.
      if (!msg.hdr.jmsProducer.disableMessageID)
      {
        toSend.setHeader(msg.hdr.getHeader().getClone());
      }
      else
      {
        toSend.setHeader(msg.hdr.getHeader());
      }
      // Stream resources of the previous message are freed only if it was never marked sent, since
      // it is about to be replaced as the cached message.
      if ((lastMessage != null) && (!lastMessage.isSent))
      {
        lastMessage.releaseStreams();
      }
      lastMessage = msg;
      lastSent = toSend;
    }
    else
    {
      // Same object sent again: it is reconverted with a cloned header only if message IDs are
      // enabled or a reply-to is set; otherwise the previously converted event is published again
      // unchanged.
      if ((!msg.hdr.jmsProducer.disableMessageID) || (msg.hdr.getReplyTo() != null))
      {
        nConsumeEvent toSend = msg.convert();
        toSend.setHeader(msg.hdr.getHeader().getClone());
        lastMessage = msg;
        lastSent = toSend;
      }
    }

    if (myChannel != null)
      myChannel.publish(lastSent);
    else
      myQueue.push(lastSent);
  }

  /**
   * Send the message synchronously to the Nirvana event channel.
   */
  void sendSynchronous(MessageImpl msg) throws JMSException
  {
    // Wraps the single message in a one-element array so it goes through the same transactional
    // path as a batch.
    sendSynchronous(new MessageImpl[] { msg });
  }

  /**
   * Send the messages synchronously to the Nirvana event channel.
   */
  void sendSynchronous(MessageImpl[] msgs) throws JMSException
  {
    // User and application IDs are stamped on every message before any of them is converted.
    for (MessageImpl myMsg : msgs)
    {
      updateMessageHeaderInfo(myMsg);
    }
    try
    {
      doCommit(msgs);
    }
    catch (javax.jms.JMSException jmsE)
    {
      // Both exception kinds are rethrown as this package's JMSException, keeping the message,
      // error code and cause.
      throw (JMSException) new JMSException(jmsE.getMessage(), jmsE.getErrorCode()).initCause(jmsE);
    }
    catch (nBaseClientException ncE)
    {
      throw (JMSException) new JMSException(ncE.getMessage(), ncE.getErrorCode()).initCause(ncE);
    }
    finally
    {
      // Cleared unless the commit outcome is unknown, in which case it is kept for the next call to check.
      if (!lastCommitFailed)
        currentTx = null;
    }
  }

  private void doCommit(MessageImpl[] msgs) throws javax.jms.JMSException, nExceededLimitException,
      nTransactionException, nMaxBufferSizeExceededException, nSessionPausedException, nSessionNotConnectedException,
      nSecurityException
  {
    // The connection check uses the first message's session, so msgs must hold at least one
    // element.
    if (!msgs[0].mySession.myCon.getNSession().isConnected())
    {
      throw new javax.jms.JMSException(new nSessionNotConnectedException().getMessage());
    }
    // A leftover transaction means an earlier commit was unconfirmed; it is committed or resolved
    // without republishing these messages, so they are not sent twice.
    if (currentTx != null)
    {
      commitTX();
    }
    else
    {
      createTX();
      // All messages are converted and published to the new transaction as one batch, so they
      // commit or fail together.
      Vector<nConsumeEvent> msgsToTx = new Vector<nConsumeEvent>();
      for (MessageImpl myMsg : msgs)
      {
        msgsToTx.add(myMsg.convert());
      }
      currentTx.publish(msgsToTx);
      commitTX();
    }
  }

  private void updateMessageHeaderInfo(MessageImpl msg)
  {
    // The user ID comes from the connection's subject and the application ID from its client ID.
    msg.hdr.setUserID(msg.mySession.myCon.subject);
    msg.hdr.setAppID(msg.mySession.myCon.clientId);
  }

  private void commitTX() throws javax.jms.JMSException, nExceededLimitException
  {
    try
    {

      boolean committed = false;
      boolean aborted = false;
      // Check to see if we have a previous transaction to clear
      if (lastCommitFailed)
      {
        // Check to see if it succeeded
        try
        {
          // Passing true makes the check return committed, or throw incomplete or unknown-id,
          // which both leave committed false.
          committed = currentTx.isCommitted(true);
        }
        catch (nSessionNotConnectedException e)
        {
          // If we have lost the connection there is not a lot we can do here
          throw new javax.jms.JMSException(e.getMessage());
        }
        catch (nSessionPausedException e)
        {
          throw new javax.jms.JMSException(e.getMessage());
        }
        catch (nRequestTimedOutException e)
        {
          throw new javax.jms.JMSException(e.getMessage());
        }
        catch (nTransactionIncompleteException e)
        {
          // Transaction has not yet completed
        }
        catch (nUnknownTransactionIdException e)
        {
          // Transaction not found
        }
        catch (Exception ne)
        {
          throw new javax.jms.IllegalStateException(ne.getMessage());
        }

        if (committed)
        {
          currentTx = null;
          lastCommitFailed = false;
        }
        else
        {
          try
          {
            // Any failure to read the abort state counts as not aborted, so the code goes on to
            // commit again.
            aborted = currentTx.isAborted();
          }
          catch (Exception e)
          {
            aborted = false;
          }
        }
      }
      // An aborted transaction is cleared before the exception, so the next send starts a fresh
      // transaction.
      if (aborted)
      {
        long txid = currentTx.getTXID();
        currentTx = null;
        lastCommitFailed = false;
        throw new TransactionRolledBackException("Transaction Rolled Back : " + txid);
      }
      else if (!committed)
      {
        try
        {
          currentTx.commit();
        }
        catch (nTransactionAlreadyCommittedException e1)
        {
          // The server already holds the transaction as committed, so the state is cleared and
          // nothing is thrown.
          currentTx = null;
          return;
        }
        catch (nUnexpectedResponseException e1)
        {
          // Only a "Channel is full" response is retried; any other unexpected response is not
          // rethrown here, and the isCommitted check below decides the outcome.
          if((e1.getMessage() != null) && (e1.getMessage().contains("Channel is full")))
          {
            boolean unsuccessfulCommit = true;
            long timeTaken= 0;
            long TTL= this.currentTx.getAttributes().getTTL();
            // Each round sleeps the push wait limit and then retries, until a commit succeeds or
            // the summed sleep time reaches the TTL; for example, a TTL of 1000 ms and a limit of
            // 400 ms give attempts after 400, 800 and 1200 ms.
            while(unsuccessfulCommit && (timeTaken < TTL)){
              try{Thread.sleep(nConstants.getPushWaitLimit());}catch(InterruptedException ie){}
              timeTaken += nConstants.getPushWaitLimit();
              try{
                this.currentTx.commit();
                unsuccessfulCommit = false;
              }catch(nUnexpectedResponseException e2){
                // A retry that fails for any reason other than a full channel leaves the loop and
                // reaches the outer nUnexpectedResponseException handler.
                if(!((e2.getMessage() != null) && (e2.getMessage().contains("Channel is full")))){
                  throw e2;
                }
              }
            }
            if(timeTaken >= TTL){
              throw new javax.jms.IllegalStateException("Transaction Error : TX Exceeded TTL "+TTL+" "+currentTx.getTXID());
            }
          }
        }
        catch (nSecurityException e1)
        {
          throw new JMSSecurityException(e1.getMessage());
        }
        catch (Exception e1)
        {
          // Before reporting a failure, the server is asked whether the commit took effect anyway;
          // if it did, the failure is ignored and the state cleared.
          try
          {
            if (currentTx.isCommitted(true))
            {
              currentTx = null;
              lastCommitFailed = false;
              return;
            }
          }
          catch (Exception e2)
          {
            // ignored, the original commit error is rethrown below
          }
          // The outcome is unknown, so the transaction is kept and flagged for the next call to
          // resolve.
          lastCommitFailed = true;
          throw e1;
        }

        try
        {
          // Confirms the commit after it returned; an unconfirmed result leaves the transaction
          // set and flagged.
          committed = currentTx.isCommitted(false);
          if (!committed)
          {
            lastCommitFailed = true;
          }
          else
          {
            if (lastCommitFailed)
              lastCommitFailed = false;
            currentTx = null;
          }
        }
        catch (Exception e)
        {
          // A failed check leaves lastCommitFailed unchanged and leads to the exception below.
          committed = false;
        }

        if (!committed)
        {
          throw new javax.jms.IllegalStateException("Transaction Error : " + currentTx.getTXID());
        }
      }
    }
    catch (nTransactionNotStartedException e)
    {
      // Exceptions raised earlier in this try, including the JMS exceptions created above, are not
      // JMSException subtypes handled before the final catch, so they end up wrapped as a plain
      // JMSException with the original as cause.
      throw new TransactionRolledBackException(e.getMessage());
    }
    catch (nUnexpectedResponseException e)
    {
      if((e.getMessage() != null) && (e.getMessage().contains("Channel is full")))
      {
        // A full channel that ended the retries is reported as an nExceededLimitException; it is
        // thrown from a catch clause, so the catches below do not wrap it.
        throw (nExceededLimitException) nExceptionFactory.getException(9,
                                                                       "Channel is full");
      }
      // Any other response that ended the retries is a failed commit.
      throw (javax.jms.JMSException) new javax.jms.JMSException(e.getMessage(), e.getErrorCode()).initCause(e);
    }
    catch (nBaseClientException e)
    {
      throw (javax.jms.JMSException) new javax.jms.JMSException(e.getMessage(), e.getErrorCode()).initCause(e);
    }
    catch (Exception e)
    {
      throw (javax.jms.JMSException) new javax.jms.JMSException(e.getMessage()).initCause(e);
    }
  }

  /**
   * Exposes the transaction left over from an unconfirmed commit, or null.
   */
  nTransaction getCurrentTx()
  {
    return currentTx;
  }

  void clearTransaction()
  {
    // Only the transaction is dropped; lastCommitFailed keeps its value.
    this.currentTx = null;
  }
}
