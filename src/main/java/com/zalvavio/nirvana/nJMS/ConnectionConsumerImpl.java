/*
 * Implements a JMS connection consumer that receives messages through a client-acknowledge session
 * and hands each one to a server session taken from the supplied pool. The consumer is a durable
 * subscriber when a subscription name is given and a plain consumer otherwise, and its listener
 * dispatches each message to a pooled server session. A shared SessionCloseSynchronizer counts
 * dispatched messages whose reservation is still held. Closing stops new dispatches, waits up to
 * five seconds for outstanding reservations to be released, and then closes the session.
 */
package com.zalvavio.nirvana.nJMS;

import javax.jms.ConnectionConsumer;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

public class ConnectionConsumerImpl implements ConnectionConsumer
{
  /**
   * Shared by the listener, which acquires reservations, and by close, which stops dispatching and
   * waits; it is also handed to each server session with its message.
   */
  private final SessionCloseSynchronizer sessionCloseSynchronizer = new SessionCloseSynchronizer();
  private final ServerSessionPool myServerSessionPool;
  private final Session session;

  // ACK_TOLERANCE_TIMEOUT - how long close() waits at most for pending acks (in ms)
  private static final int ACK_TOLERANCE_TIMEOUT = 5000;

  private MessageConsumer messageConsumer;

  protected ConnectionConsumerImpl(ConnectionImpl con, Destination destination, String msgSelector,
      ServerSessionPool sessionPool) throws javax.jms.JMSException
  {
    this(con, destination, msgSelector, sessionPool, null);
  }

  /**
   * Any failure during setup, including a failure to create the session, is rethrown as this
   * package's JMSException with the message "Cannot create ConnectionConsumer" and the original as
   * cause.
   */
  protected ConnectionConsumerImpl(ConnectionImpl con, Destination destination, String msgSelector,
      ServerSessionPool sessionPool, String subscriptionName) throws JMSException
  {
    if (Constants.trace)
    {
      Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName());
    }

    try
    {
      this.myServerSessionPool = sessionPool;
      session = con.createSession(false, Session.CLIENT_ACKNOWLEDGE);
      // Both connection flags are set before the consumer is created, so they are in place when
      // the first message arrives.
      con.enableSingleQueueAck = true;
      con.enableSingleSharedDurableAck = true;
      setUpListener(session, destination, sessionPool, subscriptionName, msgSelector);
    }
    catch (Exception e)
    {
      JMSException e1 = new JMSException("Cannot create ConnectionConsumer");
      e1.initCause(e);
      throw e1;
    }
  }

  private void setUpListener(Session session, Destination destination, ServerSessionPool sessionPool,
      String subscriptionName, String messageSelector) throws javax.jms.JMSException
  {
    if (subscriptionName != null)
    {
      // A subscription name requires the destination to be a Topic; any other destination fails
      // the cast here, and the constructor wraps that failure. noLocal is false, so messages
      // published on this connection are also delivered.
      messageConsumer = session.createDurableSubscriber((Topic) destination, subscriptionName, messageSelector, false);
    }
    else
    {
      messageConsumer = session.createConsumer(destination, messageSelector);
    }
    // Messages reach this consumer only through the listener, which passes them on to the pool
    // instead of handling them itself.
    messageConsumer.setMessageListener(new AsyncDeliveryMessageListener(sessionPool, sessionCloseSynchronizer));
  }

  @Override
  public ServerSessionPool getServerSessionPool() throws javax.jms.JMSException
  {
    if (Constants.trace)
    {
      Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getServerSessionPool()");
    }
    return myServerSessionPool;
  }

  @Override
  public void close() throws javax.jms.JMSException
  {
    if (Constants.trace)
    {
      Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".close()");
    }

    // The synchronizer is stopped before the session closes, so no new message is dispatched
    // during shutdown; the session is closed even if reservations remain after the timeout.
    sessionCloseSynchronizer.close(ACK_TOLERANCE_TIMEOUT);
    session.close();
  }

  /**
   * Counts messages handed to server sessions, so that closing can wait for their pending acknowledgements and no
   * new message is dispatched once closing has started.
   */
  final static class SessionCloseSynchronizer
  {
    /**
     * Count of reservations acquired and not yet released; close waits on it reaching zero.
     */
    private int reservations = 0;
    private boolean stopped = false;

    synchronized boolean acquireReservation()
    {
      if (Constants.trace)
      {
        Constants.logger.info("[TRACE] ConnectionConsumer acquire reservation " + (reservations + 1));
      }

      // Once close has started, every new message is refused and onMessage drops it without
      // dispatching.
      if (stopped)
      {
        if (Constants.trace)
        {
          Constants.logger.info("[TRACE] ConnectionConsumer is stopped, no reservation acquired");
        }
        return false;
      }
      reservations++;
      return true;
    }

    synchronized void releaseReservation()
    {
      if (Constants.trace)
      {
        Constants.logger.info("[TRACE] ConnectionConsumer release reservation " + reservations);
      }

      reservations--;
      // Only the release that brings the count to zero after stop wakes close; for example, with
      // two reservations at close, the second release triggers notify.
      if (stopped && (reservations == 0))
      {
        if (Constants.trace)
        {
          Constants.logger.info("[TRACE] ConnectionConsumer releaseReservation - notifying for last acknowledgement on closing (closed!) consumer");
        }
        notify();
      }
    }

    // close - will wait at most for timeout (in ms) for all reservations to be released. If all acks have been done,
    // then this method will not wait and will close connection consumer immediately
    synchronized void close(int timeout)
    {
      if (Constants.trace)
      {
        Constants.logger.info("[TRACE] ConnectionConsumer close with timeout " + timeout);
      }

      stopped = true;
      if (reservations > 0)
      {
        if (Constants.trace)
        {
          Constants.logger.info("[TRACE] ConnectionConsumer close, but still having " + reservations
              + " pending acknowledgements, wait for " + timeout + " ms");
        }

        try
        {
          wait(timeout);
        }
        catch (InterruptedException e)
        {
          // The interrupt flag is restored, and close then proceeds even if reservations remain.
          Thread.currentThread().interrupt();
        }

        if (Constants.trace)
        {
          Constants.logger.info("[TRACE] ConnectionConsumer closing with " + reservations + " pending acknowledgements ");
        }
      }
    }
  }

  /**
   * Delegates processing of a message to a server session (thread) from a pool. Use the {@link ServerSessionPool} to get
   * a {@link ServerSession}, pass the message to it and tell it to start processing it. So it uses the provided thread
   * pool to process the messages.
   */
  final static class AsyncDeliveryMessageListener implements MessageListener
  {
    private final ServerSessionPool serverSessionPool;
    private final SessionCloseSynchronizer sessionCloseSynchronizer;

    AsyncDeliveryMessageListener(final ServerSessionPool serverSessionPool,
        final SessionCloseSynchronizer sessionCloseSynchronizer)
    {
      this.serverSessionPool = serverSessionPool;
      this.sessionCloseSynchronizer = sessionCloseSynchronizer;
    }

    @Override
    public void onMessage(Message js)
    {
      try
      {
        // Reserving first means a message that arrives after close started is never handed to a
        // server session.
        boolean acquireReservation = sessionCloseSynchronizer.acquireReservation();

        if (Constants.trace)
        {
          Constants.logger.info("[TRACE] ConnectionConsumer " + js.getJMSMessageID() + ", EID : "
              + ((MessageImpl) js).evt.getEventID() + " acquired reservation : " + acquireReservation);
        }
        if (acquireReservation)
        {
          if (Constants.trace)
          {
            Constants.logger.info("[TRACE] ConnectionConsumer " + js.getJMSMessageID() + ", EID : "
                + ((MessageImpl) js).evt.getEventID() + " waiting to get server session from the pool");
          }
          // The pool may block here until a server session is free; that session must be this
          // provider's SessionImpl, or the cast below fails.
          ServerSession serverSession = serverSessionPool.getServerSession();
          ((SessionImpl) serverSession.getSession()).connectionConsumerSetMessage(js, sessionCloseSynchronizer);
          // The message is set on the session before start, so the session has it when it begins
          // to run.
          serverSession.start();
          if (Constants.trace)
          {
            Constants.logger.info("[TRACE] ConnectionConsumer " + js.getJMSMessageID() + ", EID : "
                + ((MessageImpl) js).evt.getEventID() + " dispatched for execution");
          }
        }
      }
      catch (Exception e)
      {
        // Any failure is logged and rethrown unchecked to the delivering thread; the trace output
        // also assumes each message is a MessageImpl.
        Constants.logger.error("Failed concurrent message delivery", e);
        throw new RuntimeException(e);
      }
    }
  }
}
