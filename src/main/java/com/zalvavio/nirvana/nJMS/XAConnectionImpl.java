/*
 * Provides a JMS connection whose sessions all take part in XA transactions. Each constructor
 * gives the connection its own XAResourceManagerImpl, which the XAResourceImpl of every session
 * reaches through mySession.myCon to start, end, prepare, commit and roll back branches. Every
 * create method checks isClosed, builds an XA session, clears canSetClientID and adds the session
 * to nsession. The plain, topic and queue variants therefore all end in the same registration.
 * Topic and queue requests return the plain session view taken from a freshly built XA session.
 */
package com.zalvavio.nirvana.nJMS;

import javax.jms.ConnectionConsumer;
import javax.jms.Queue;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicSession;
import javax.jms.XAConnection;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;
import javax.jms.XASession;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;

/**
 * Extends the <code>ConnectionImpl</code> class by returning in an XASession when createSession()
 * is called.
 */
public class XAConnectionImpl extends ConnectionImpl implements XAConnection, XATopicConnection, XAQueueConnection {

    /**
     * The manager is created right after the superclass constructor so it exists before any
     * session or resource asks for it.
     */
    protected XAConnectionImpl(String uname, String password) throws javax.jms.JMSSecurityException {
        super(uname, password);
        myResourceMgr = new XAResourceManagerImpl(this);
    }

    /**
     * The factory's createXAConnectionImpl uses this form, then copies syncNamedTopicAcks and
     * adapterBuffer onto the connection and calls init.
     */
    protected XAConnectionImpl(String uname, String password, DestinationImpl d) throws javax.jms.JMSSecurityException {
        super(uname, password, d);
        myResourceMgr = new XAResourceManagerImpl(this);
    }

    public XASession createXASession() throws javax.jms.JMSException {
        XASession s = null;
        if (isClosed) {
            throw new javax.jms.IllegalStateException("The connection is closed");
        }
        s = new com.zalvavio.nirvana.nJMS.XASessionImpl(this);
        // Once a session exists the client ID may no longer be set, so each create method clears
        // the flag.
        canSetClientID = false;
        // The session is kept in nsession as a SessionImpl, the same collection the topic and
        // queue variants add to.
        nsession.add((SessionImpl) s);
        return s;
    }

    public Session createSession(boolean transacted, int acknowledgeMode) throws javax.jms.JMSException {
        if (Constants.trace) {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createSession()");
        }

        if (isClosed) {
            throw (new javax.jms.IllegalStateException("Connection closed"));
        }

        // Only this entry point also demands a live myNsession; createXASession on its own checks
        // just isClosed.
        if (!myNsession.isConnected()) {
            throw new javax.jms.IllegalStateException("Not connected - cannot create a new session");
        }

        try {
            // The transacted and acknowledgeMode arguments do not choose the type: every call
            // yields an XA session. Any failure is wrapped in a JMSException whose linked
            // exception is the original.
            return createXASession();

        } catch (Exception e) {
            javax.jms.JMSException e2 = new javax.jms.JMSException(e.toString());
            e2.setLinkedException(e);
            e.fillInStackTrace();
            throw e2;
        }
    }

    public TopicSession createTopicSession(boolean transacted, int acknowledgeMode) throws javax.jms.JMSException {
        if (Constants.trace){
            Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".createTopicSession()");
        }
        if (isClosed){
            throw new javax.jms.IllegalStateException("Connection Closed");
        }
        if (isClosed) {
            throw (new javax.jms.IllegalStateException("Connection closed"));
        }

        try {
            // The XA topic session is registered by createXATopicSession, and the caller gets the
            // TopicSession returned by its getTopicSession. Failures come back as a JMSException
            // carrying only the message.
            return createXATopicSession().getTopicSession();
        } catch (Exception f) {
            throw new JMSException(f.getMessage());
        }
    }

    public XATopicSession createXATopicSession() throws javax.jms.JMSException {
        XATopicSession s = null;

        if (isClosed) {
            throw new javax.jms.IllegalStateException("The connection is closed");
        }
        s = new com.zalvavio.nirvana.nJMS.XATopicSessionImpl(this);

        canSetClientID = false;
        nsession.add((SessionImpl) s);
        return s;
    }

    public QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws javax.jms.JMSException {
        if (Constants.trace){
            Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".createQueueSession()");
        }
        if (isClosed){
            throw new javax.jms.IllegalStateException("Connection Closed");
        }
        if (isClosed) {
            throw (new javax.jms.IllegalStateException("Connection closed"));
        }

        try {
            // XAQueueSessionImpl.getQueueSession builds a new QueueSessionImpl on this connection
            // linked to the XA session. Each call therefore registers one XA session and hands
            // back its queue view.
            return createXAQueueSession().getQueueSession();
        } catch (Exception f) {
            throw new JMSException(f.getMessage());
        }
    }

    public XAQueueSession createXAQueueSession() throws javax.jms.JMSException {
        XAQueueSession s = null;

        if (isClosed) {
            throw new javax.jms.IllegalStateException("The connection is closed");
        }
        s = new XAQueueSessionImpl(this);

        canSetClientID = false;
        nsession.add((SessionImpl) s);
        return s;
    }

    public ConnectionConsumer createConnectionConsumer(Topic destination, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws javax.jms.JMSException {
        if (isClosed) {
            throw (new javax.jms.IllegalStateException("Connection closed"));
        }
        // The consumer is built from this connection, the topic, the selector and the server
        // session pool.
        return new com.zalvavio.nirvana.nJMS.ConnectionConsumerImpl(this, destination, messageSelector, sessionPool);
    }

    public ConnectionConsumer createConnectionConsumer(Queue queue, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws javax.jms.JMSException {
        if (isClosed) {
            throw (new javax.jms.IllegalStateException("Connection closed"));
        }
        return new com.zalvavio.nirvana.nJMS.ConnectionConsumerImpl(this, queue, messageSelector, sessionPool);
    }
}
