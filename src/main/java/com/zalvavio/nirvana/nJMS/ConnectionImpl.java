/*
 * Implements a JMS connection (plain, topic and queue) on top of one nSession that init creates
 * from this object's configuration fields; init also derives the client ID and the message-ID
 * prefix from that session. Sessions created here are recorded in the nsession vector, and start,
 * stop and close walk snapshots of it to unsubscribe, resubscribe or drain their consumers. As
 * reconnect handler and async exception listener of its nSession, the connection turns disconnect,
 * reconnect, retry and client exceptions into JMSExceptions for the registered ExceptionListener.
 * Creating a session or consumer, setting a listener, starting or stopping freezes the client ID.
 */
package com.zalvavio.nirvana.nJMS;

import com.zalvavio.foundation.concurrent.Sequence;
import com.zalvavio.nirvana.client.nAsyncExceptionListener;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannelAlreadySubscribedException;
import com.zalvavio.nirvana.client.nConstants;
import com.zalvavio.nirvana.client.nDurableAttributes.nDurableType;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nReconnectHandler;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.NamingException;

/**
 * One object serves the JMS connection interfaces and also receives the nSession's reconnect and
 * async-exception callbacks, so the connection state fields are read and changed from both
 * application calls and those callbacks.
 */
public class ConnectionImpl implements Connection, TopicConnection,
    QueueConnection, nReconnectHandler, nAsyncExceptionListener
{
        /**
         * Listener that handleException, disconnected, reconnected and tryAgain report to; while
         * it is null those callbacks report nothing, and tryAgain always answers that reconnection
         * should continue.
         */
        private ExceptionListener mel = null;
        /**
         * Every nSession added by init, guarded by its own monitor; close flushes and closes each
         * one and then empties the list.
         */
        private final ArrayList<nSession> nsessions = new ArrayList<nSession>();
        /**
         * Per-queue-name count of receivers registered through addReceiver; removeReceiver deletes
         * an entry when its count reaches zero, so a present entry always holds at least 1.
         */
        private final Map<String, Integer> queueReceiverCache = new LinkedHashMap<String, Integer>();


        protected static final char dot = '.';
        protected static final char slash = '/';
        /**
         * isClosed is set at the end of close even when close fails; isClosing is set at its start
         * and also stops the bounded wait for queue consumers in stopSessions.
         */
        protected boolean isClosed = false;
        protected boolean isClosing = false;
	/**
	 * Cleared by every session-creating method, setExceptionListener, start, stop and the topic,
	 * durable and queue connection consumers; setClientID succeeds only while this is true and no
	 * ID was set by hand.
	 */
	protected boolean canSetClientID = true;
	protected nSession myNsession = null;
	protected String myClientID = null;
        /**
         * Set by a successful setClientID so a second call is refused; an ID derived in init does
         * not set it.
         */
        protected boolean clientIDManuallySet = false;
	DestinationImpl myDestination = null;
	protected final String userName;
        protected final String userPassword;
	protected boolean isStarted = false;
	/**
	 * Sessions handed out by this connection; start, stop and close iterate a copy from
	 * getSessionsArray, so sessions added during those walks are not visited.
	 */
	protected final Vector<SessionImpl> nsession = new Vector<SessionImpl>();
        /**
         * Byte forms of the session's user, session ID and client ID; reconnected refreshes
         * subject and sessionId from the reconnected session.
         */
        protected byte[] subject = null;
        protected byte[] sessionId = null;
        protected byte[] clientId = null;
        protected String myRealmName = null;
        /**
         * Holds "<session id>:<session connection id>:" from getUniquePrefix; set in init and
         * again on every reconnect, and used as the start of each allocated message ID.
         */
        private String uniquePrefix = null;
        /**
         * Counter starting at 0 that both getSentCount and allocateMessageID advance, so the two
         * share one number sequence.
         */
        private final Sequence messagesSent = new Sequence(0L);
        protected XAResourceManagerImpl myResourceMgr = null;

        /**
         * When true, disconnect, reconnect and retry events are logged rather than passed to the
         * listener until maxReconAttempts is reached, and cluster-not-formed security messages are
         * only logged.
         */
        protected boolean onlySendConxExceptionOnReconFail = Constants.getConxExceptionOnFailure();
        /**
         * A value of zero or less means tryAgain never gives up and disconnected never reports in
         * the counting mode.
         */
        protected int maxReconAttempts = Constants.getMaxReconAttempts();
        protected boolean retryCommit = Constants.getRetryCommit();
        protected boolean enableSingleQueueAck = Constants.getEnabledSingleQueueAck();
        protected boolean enableSingleSharedDurableAck = Constants.getEnabledSingleSharedDurableAck();
        protected int syncBatchSize = Constants.getSyncBatchSize();
        protected int syncTime = Constants.getSyncTime();
        protected int storeCapacity = Constants.getGlobalStoreCapacity();
        protected int autoAckCount = Constants.getAutoAckCount();
        /**
         * Consumer window; init may lower it below the subscription high-water mark and pulls
         * autoAckCount under it, and startSessions pushes it to queue readers.
         */
        protected int windowSize = Constants.getConfiguredWindowSize();
        protected boolean isInfiniteWindow = Constants.isInfiniteWindow();
        protected int redeliveredSize = Constants.getMaxRedeliveredSize();
        protected int unAckedSize = Constants.getMaxUnacknowledgedSize();
        protected int threadPoolSize = Constants.getMessageThreadPoolSize();
        protected int initialConnectionRetry = Constants.getInitialConnectionRetryCount();
        protected long connectionTimeout = Constants.getConnectionTimeout();
        protected int keepAlivesMissed = Constants.getPermittedKeepAlivesMissed();
        protected boolean autoReconnectAfterACL = Constants.attemptReconnectAfterAccessChange();
        protected boolean immediateReconnect = Constants.attemptReconnectImmediately();
        protected long reconnectInterval = Constants.getReconnectInterval();
        protected boolean syncSendPersistent = Constants.getSyncSendPersistent();
        protected boolean syncWrites = Constants.getSyncWritesToDisc();
        protected boolean syncTopicAcks = Constants.getSyncTopicAcks();
        protected boolean syncQueueAcks = Constants.getSyncQueueAcks();
        protected boolean syncNamedTopicAcks = Constants.getSyncNamedTopicAcks();
        protected int adapterBuffer = Constants.getAdapterBuffer();
        protected int writeHandler = Constants.getWriteHandler();
        protected boolean autoCreateResource = Constants.getEnabledAutoCreateResource();
        protected boolean randomiseRNames = Constants.getRandomizeRNames();
        protected boolean useJMSEngine = Constants.useJMSEngine();
        protected boolean multiplex = Constants.enableMultiplexing();
        protected boolean disconnectOnClusterFailure = Constants.disconnectOnClusterOffline();
        protected boolean enableAutoMaintenance = Constants.enableAutoMaintenance();
        protected boolean followTheMaster = Constants.isFollowTheMaster();
        /**
         * The shared variant that getEnableSharedDurable and setEnableSharedDurable test and set;
         * setDurableType replaces it when given Shared or SharedQueued.
         */
        nDurableType defaultSharedDurableType = Constants.getSharedDurableType();

        /**
         * Counters used only when onlySendConxExceptionOnReconFail is true: reconnectionCount by
         * tryAgain, disconnectionCount by disconnected.
         */
        protected int reconnectionCount = 0;
        protected int disconnectionCount = 0;

        protected String keyStorePath = null;
        protected String keyStorePass = null;
        protected String keyStoreCert = null;
        protected String trustStorePath = null;
        protected String trustStorePass = null;
        protected String[] cipherSuite = null;
        protected String protocol = null;

        /**
         * Starts as Named; loadDurableType in the constructor may replace it with Priority, Serial
         * or the default shared type.
         */
        protected nDurableType durableType = nDurableType.Named;

	/**
	 * Builds a connection with no destination; init reads myDestination, so such a connection
	 * needs one set before init runs.
	 */
	protected ConnectionImpl(String user, String password)
        {
            this(null, user, password);
	}

	/**
	 * Same result as the private constructor, only with the destination last.
	 */
	protected ConnectionImpl(String user, String password, DestinationImpl dest)
        {
            this(dest, user, password);
	}

	/**
	 * Stores the destination and credentials only; no server contact happens until init.
	 */
	private ConnectionImpl(DestinationImpl dest, String user, String password)
        {
            if(Constants.trace) Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName());
            myDestination = dest;
            // Empty strings count as absent, so a blank user can still be filled from the naming
            // context and a blank password is stored as null.
            if (user != null && user.length() == 0)
            {
                user = null;
            }
            if (password != null && password.length() == 0)
            {
                password = null;
            }
            Context ctx = dest != null ? dest.ctx : null;
            if (user == null && ctx != null)
            {
                try{
                    // Without an explicit user, the principal from the destination's JNDI
                    // environment is used; a NamingException is logged and leaves the user null,
                    // which later makes init create the session without credentials.
                    user = (String) ctx.getEnvironment().get("java.naming.security.principal");
                }catch(NamingException ex)
                {
                    Constants.logger.info("[TRACE] Failed to look up naming Context - " + ex);
                }
            }
            userName = user;
            userPassword = password;
            // Runs after the field initializers, so the configured default shared type is already
            // in place when the durable flags are applied.
            loadDurableType();
        }




        /**
         * Requires myDestination to be set; every failure, including a failed nSession init, is
         * rethrown as a JMSException whose message ends with the destination's RNAMEs.
         */
        protected void init() throws JMSException
        {
            try
            {
                if(randomiseRNames)
                {
                    // Every comma in myRNAME becomes a semicolon before the session attributes are
                    // built from the destination.
                    myDestination.myRNAME = myDestination.myRNAME.replaceAll(",", ";");
                }
                
                // Keeps the window under the subscription high-water mark; for example with a mark
                // of 1000 and windowSize 1200, windowSize becomes 990 and autoAckCount 495.
                if(windowSize >= nConstants.getSubHighWater())
                {
                    windowSize = nConstants.getSubHighWater() - 10;
                    autoAckCount = windowSize / 2;
                }

                // Keeps the auto-ack count below the window; with windowSize 100 and autoAckCount
                // 150, autoAckCount becomes 50, and a window of 0 gives 0.
                if(windowSize <= autoAckCount)
                {
                    autoAckCount = windowSize / 2;
                }

                // Buffer sizes and the write handler are set through class-level nConstants calls,
                // not on this connection's session, and only when the configured value differs
                // from the current one.
                if(adapterBuffer != nConstants.getSocketReceiveBufferSize())
                {
                    nConstants.setSocketReceiveBufferSize(adapterBuffer);
                }
                if(adapterBuffer != nConstants.getSocketSendBufferSize())
                {
                    nConstants.setSocketSendBufferSize(adapterBuffer);
                }
                if(writeHandler != nConstants.getWriteHandlerType())
                {
                    nConstants.setWriteHandlerType(writeHandler);
                }
                
                // The cast keeps the low 32 bits, so a timeout above Integer.MAX_VALUE
                // milliseconds wraps to a different value.
                nConstants.setInitialConnectionTimeout((int) connectionTimeout);
                
                Constants.setPermittedKeepAlivesMissed(keepAlivesMissed);

                // This connection is passed as the reconnect handler in both forms; credentials
                // are sent only when a user name was resolved.
                if (userName != null)
                {
                    myNsession = nSessionFactory.create(createSessionAttributes(), this, userName, userPassword);
                }
                else
                {
                    myNsession = nSessionFactory.create(createSessionAttributes(), this);
                }
                // Registered before init, so exceptions reported by the session from then on reach
                // handleException.
                myNsession.addAsyncExceptionListener(this);
                // Threading, init and the subject, ID and realm lookups run only for a session
                // that is not yet connected; an already connected one keeps those fields as they
                // were.
                if (!myNsession.isConnected())
                {
                    myNsession.enableThreading(threadPoolSize);
                    try
                    {
                        myNsession.init();
                    } catch (Exception ex)
                    {
                        // A session whose init failed is closed with the factory before the
                        // exception is rethrown to the outer wrapper.
                        nSessionFactory.close(myNsession);
                        throw ex;
                    }
                    try
                    {
                        // Any failure here, including a missing subject or user, leaves subject
                        // null without stopping init.
                        subject = myNsession.getSubjectObject().getUser().getBytes();
                    }
                    catch (Throwable t)
                    {

                    }
                    sessionId = myNsession.getId().getBytes();
                    myRealmName = myNsession.getServerRealmName();

                }
                // The session is tracked even when it was already connected, so close will also
                // flush and close it.
                synchronized(nsessions)
                {
                    nsessions.add(myNsession);
                }
                // Needs a connected session; nSessionNotConnectedException here ends init through
                // the outer JMSException wrapper.
                uniquePrefix = getUniquePrefix(myNsession);
                // A client ID given earlier is kept; otherwise the remote ID is used, or the
                // session's own ID when the remote ID starts with "nsp".
                if (myClientID == null)
                {
                    try
                    {
                        myClientID = myNsession.getRemoteId();
                        if (myClientID != null
                                && myClientID.startsWith("nsp"))
                        {
                            myClientID = myNsession.getId();
                        }
                        clientId = myClientID != null ? myClientID.getBytes() : null;
                    } catch (nSessionNotConnectedException ex)
                    {
                    }
                }

            }catch(Exception ex)
            {
                JMSException jex = new JMSException(ex.toString() + " : " + myDestination.getRNAMEs());
                jex.initCause(ex);
                throw jex;
            }
        }

        /**
         * Builds the attributes from the destination's RNAMEs, the retry count and the reconnect
         * and cluster flags, with a fixed session name.
         */
        nSessionAttributes createSessionAttributes() throws nIllegalArgumentException{
            nSessionAttributes nsa = new nSessionAttributes(myDestination.getRNAMEs(),
                initialConnectionRetry);
            // The key store, trust store, ciphers and protocol are applied as one group once any
            // one of them is set, so unset members are passed as null.
            if (keyStorePath != null || keyStorePass != null || keyStoreCert != null ||
                trustStorePath != null || trustStorePass != null || cipherSuite != null ||
                protocol != null)
            {
                nsa.setKeystore(keyStorePath, keyStorePass, keyStoreCert);
                nsa.setTruststore(
                    trustStorePath,
                    trustStorePass);
                nsa.setEnabledCiphers(cipherSuite);
                nsa.setSSLProtocol(protocol);
            }
            nsa.setFollowTheMaster(followTheMaster);
            nsa.setDisconnectOnClusterFailure(disconnectOnClusterFailure);
            nsa.setReconnectImmediately(immediateReconnect);
            nsa.setReconnectInterval(reconnectInterval);
            nsa.setName("UM JMS Connection or Session");
            return nsa;
        }

        /**
         * For example session ID "abc" and connection ID 7 give "abc:7:", and the 42nd counter
         * value then yields message ID "abc:7:42".
         */
        private String getUniquePrefix(nSession session) throws nSessionNotConnectedException
        {
            return session.getId() + ":" + session.getSessionConnectionId() + ":";
        }

        /**
         * True only for a queue name with a positive count from addReceiver.
         */
        public boolean hasReceiver(nQueue q)
        {
            if(Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".hasReceiver()");
            Integer count = queueReceiverCache.get(q.getName());
            return(count != null && count > 0);
        }

        /**
         * Counts per queue name only; two calls for queue "q1" leave its count at 2.
         */
        public void addReceiver(MessageConsumer consumer, nQueue q)
        {
            if(Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".addReceiver()");
            Integer count = queueReceiverCache.get(q.getName());
            if(count == null) count = 0;
            count ++;
            queueReceiverCache.put(q.getName(), count);
        }

        /**
         * An unknown queue is ignored; continuing the "q1" example, one call leaves 1 and a second
         * removes the entry so hasReceiver returns false.
         */
        public void removeReceiver(nQueue q)
        {
            if(Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".removeReceiver()");
            Integer count = queueReceiverCache.get(q.getName());
            if(count != null)
            {
                count--;
                if(count == 0)
                {
                    queueReceiverCache.remove(q.getName());
                }
                else
                {
                    queueReceiverCache.put(q.getName(), count);
                }
            }
        }

        /**
         *
         * @throws JMSException
         * @see javax.jms.Connection
         */
	public void close() throws JMSException
        {
            // Sessions are closed first, then the connection is stopped if started, then each
            // tracked nSession is flushed and closed; only the last error seen is rethrown after
            // isClosed is set.
            if(Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".close()");
            // isClosing is set before anything else, so any later call returns at once, even while
            // the first close is still working.
            if (isClosing)
            {
                return;
            }
            isClosing = true;
            if (isClosed)
            {
                return;
            }

            // Holds the connection monitor, the same one stop and stopSessions use, so those
            // cannot run alongside the shutdown.
            synchronized (this)
            {
                Exception ex = null;
                try{


                        // Iterates a copy, so sessions closing themselves do not disturb the loop;
                        // already closed sessions are skipped.
                        for (SessionImpl item: getSessionsArray())
                        {
                            try{
                                if(item.isClosed)
                                {
                                    continue;
                                }
                                for (MessageConsumerImpl mc: item.consumers)
                                {
                                    // Waits in one-second steps, at most 60 times, for a running
                                    // onMessage to finish; the wake-up comes from whoever notifies
                                    // onMessageLock.
                                    int i = 0;
                                    synchronized (mc.onMessageLock)
                                    {
                                        while(mc.onMsg && i < 60)
                                        {
                                            i++;
                                            mc.onMessageLock.wait(1000);
                                        }
                                    }
                                    // This wait has no time limit and ends only when inAckLock is
                                    // notified.
                                    synchronized (mc.inAckLock)
                                    {
                                        if(mc.inAck)
                                        {
                                            mc.inAckLock.wait();
                                        }
                                    }
                                }
                                // Pending unacknowledged events of CLIENT_ACKNOWLEDGE sessions are
                                // discarded before the session is closed.
                                if(item.myackmode == Session.CLIENT_ACKNOWLEDGE && item.unAckedEvents != null)
                                {
                                    item.unAckedEvents.clear();
                                }
                                item.close();
                            }catch(Exception e)
                            {
                                // A failing session does not stop the loop; its exception is kept
                                // and the next sessions are still closed.
                                ex = e;
                            }
                        }
                        // stop runs here while isClosed is still false, so its closed check does
                        // not throw.
                        if(isStarted)
                        {
                            try{
                                stop();
                            }catch(Exception e)
                            {
                                ex = e;
                            }
                        }
                        synchronized(nsessions)
                        {
                            for(nSession myNSess : nsessions)
                            {
                                try{
                                    // A round trip to the server on each connected session, done
                                    // just before it is closed.
                                    if(myNSess.isConnected())
                                    {
                                        //This acts as a flushing action
                                        myNSess.getServerTime();
                                    }
                                }catch(Exception e)
                                {
                                    Constants.logger.error("Unexpected exception generated when flushing connection on close");
                                    Constants.logger.error(e);
                                }
                                try
                                {
                                    // A close failure from the factory is ignored so the remaining
                                    // sessions are still closed.
                                    nSessionFactory.close(myNSess);
                                } catch (nIllegalArgumentException ex2)
                                {
                                    //Failing to close an nSession is not a problem
                                }
                            }
                        }

                        nsessions.clear();


                        nsession.removeAllElements();
                }catch(Exception e)
                {
                    ex = e;
                }
                // Set even when an error was recorded, so a failed close still leaves the
                // connection closed.
                isClosed = true;
                if(ex != null)
                {
                    JMSException jex = new JMSException("Error while closing connection " + ex.toString());
                    jex.initCause(ex);
                    throw jex;
                }
            }
            // Releases the client ID from the factory-wide set so another connection may claim it;
            // reached only when close does not throw.
            ConnectionFactoryImpl.clientIDs.remove(myClientID);
        }

        /**
         *
         * @param transacted boolean
         * @param acknowledgeMode int
         * @throws JMSException
         * @return Session
         * @see javax.jms.Connection
         */
	public Session createSession(boolean transacted, int acknowledgeMode)
            throws JMSException
        {
            // Refuses to work on a closed or disconnected connection; all later failures are
            // wrapped with the cause kept.
            if(Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createSession()");
            if (isClosed)
            {
                throw new javax.jms.IllegalStateException("Connection closed");
            }
            if (!myNsession.isConnected())
            {
                throw new javax.jms.IllegalStateException("Not connected - cannot create a new session");
            }
            try
            {
                SessionImpl SessionImpl = new SessionImpl();
                // Either transacted=true or acknowledgeMode SESSION_TRANSACTED makes a transacted
                // session; createSession(true, AUTO_ACKNOWLEDGE) and createSession(false,
                // SESSION_TRANSACTED) both give ack mode SESSION_TRANSACTED.
                if (transacted)
                {
                    SessionImpl.isTransacted = true;
                } else
                {
                    if (acknowledgeMode == Session.SESSION_TRANSACTED)
                    {
                        transacted = true;
                    }
                    SessionImpl.isTransacted = transacted;
                }
                SessionImpl.myCon = this;
                SessionImpl.myackmode = (transacted ? Session.SESSION_TRANSACTED :
                                         acknowledgeMode);
                // From now on setClientID is refused, and the session is recorded so start, stop
                // and close will reach it.
                canSetClientID = false;
                nsession.add(SessionImpl);
                return SessionImpl;
            }
            catch (Exception ex1)
            {
                JMSException jex = new JMSException(ex1.toString());
                jex.initCause(ex1);
                throw jex;
            }
	}

        /**
         *
         * @return String
         * @throws JMSException
         * @see javax.jms.Connection
         */
	public String getClientID() throws JMSException
        {
            // Returns null when neither setClientID nor init produced an ID.
            if(Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getClientID()");
            if(isClosed)
            throw new javax.jms.IllegalStateException("Connection closed");
            return myClientID;
	}

        /**
         *
         * @return ConnectionMetaData
         * @throws JMSException
         * @see javax.jms.Connection
         */
	public ConnectionMetaData getMetaData() throws JMSException
        {
            if(Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getMetaData()");
            if(isClosed)
            throw new javax.jms.IllegalStateException("Connection closed");
            // Builds a new metadata object on each call.
            return(new ConnectionMetaDataImpl());
	}

        /**
         *
         * @param myClientID String
         * @throws JMSException
         * @see javax.jms.Connection
         */
	public void setClientID(String myClientID) throws JMSException
        {
            // Allowed once, before any freezing call; the factory-wide duplicate check runs before
            // the null or empty check, and success replaces any ID derived in init and adds the
            // new one to the shared set that close later releases.
            if(Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setClientID()");
            if(isClosed)
            throw new javax.jms.IllegalStateException("Connection closed");
            if (canSetClientID && !clientIDManuallySet)
            {
                if (ConnectionFactoryImpl.clientIDs.contains(myClientID))
                {
                    throw new InvalidClientIDException("Connection: clientID already exists");
                }
                else
                {
                    if(myClientID == null || myClientID.length() == 0)
                    {
                        throw new InvalidClientIDException("Connection: Invalid client ID.");
                    }
                    else
                    {
                        this.myClientID = myClientID;
                        canSetClientID = false;
                        clientIDManuallySet = true;
                        this.clientId = this.myClientID.getBytes();
                        ConnectionFactoryImpl.clientIDs.add(myClientID);
                    }
                }
            }
            else
            {
                // Reached when an ID was already set by hand or the client ID has been frozen.
                throw new javax.jms.IllegalStateException("Connection: clientID cannot be set");
            }
	}

        /**
         * This is where you can set your exception listener
         * @param mel ExceptionListener
         * @throws JMSException
         * @see javax.jms.Connection
         */
	public void setExceptionListener(ExceptionListener mel)
            throws JMSException
        {
            // Null is accepted and turns off all callback reporting; either way the client ID is
            // frozen.
            if(Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setExceptionListener()");
            if(isClosed)
            throw new javax.jms.IllegalStateException("Connection closed");
            try
            {
                canSetClientID = false;
                this.mel = mel;
            }
            catch (Exception ex1)
            {
                JMSException jex = new JMSException(
                        "setExceptionListener Exception " + ex1.toString());
                jex.initCause(ex1);
                throw jex;
            }
	}

        /**
         * @throws JMSException
         * @return ExceptionListener
         * @see javax.jms.Connection
         */
	public ExceptionListener getExceptionListener()
            throws JMSException
        {
            if(Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getExceptionListener()");
            if(isClosed)
            throw new javax.jms.IllegalStateException("Connection closed");
            // Throws rather than returning null when no listener is set.
            if (mel == null)
            {
                throw new javax.jms.JMSException("Connection: Exception Listener not set");}
            else
            {
                return mel;
            }
	}

        /**
         *
         * @return ConnectionConsumer
         * @throws JMSException
         * @see javax.jms.Connection
         */
	public ConnectionConsumer createConnectionConsumer(Destination topic,
	String selector, ServerSessionPool pool, int maxmessages)
            throws JMSException
        {
            // Checks only for a closed connection before building the consumer; unlike the typed
            // overloads it leaves canSetClientID unchanged.
            if(Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createConnectionConsumer()");
            if(isClosed)
            throw new javax.jms.IllegalStateException("Connection closed");
            return new ConnectionConsumerImpl(this, topic, selector, pool);
	}


         /**
                    * @param topic Topic
                    * @param selector String
                    * @param pool ServerSessionPool
                    * @param maxmessages int
                    * @throws JMSException
                    * @return ConnectionConsumer
                    */
                    public ConnectionConsumer createConnectionConsumer(Topic topic,
                    String selector, ServerSessionPool pool, int maxmessages)
                    throws JMSException {
            // Does not check isClosed; any construction failure becomes a JMSException carrying
            // only the message text.
            if(Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createConnectionConsumer()");
            ConnectionConsumerImpl conConsumer;
            try
            {
                    conConsumer = new ConnectionConsumerImpl(this,
                            topic,
                            selector, pool);
                    canSetClientID = false;
                    return conConsumer;
            }
            catch (Exception e)
            {
                    throw new JMSException(
                            "Error creating ConnectionConsumer " + e.toString());
            }
            }

        /**
         * @param topic Topic
         * @param subName String
         * @param selector String
         * @param pool ServerSessionPool
         * @param maxmessages int
         * @throws JMSException
         * @return ConnectionConsumer
         */
	public ConnectionConsumer createDurableConnectionConsumer(Topic topic,
	String subName, String selector, ServerSessionPool pool, int maxmessages)
            throws JMSException
        {
            // Like the topic overload, but the subscription name makes the consumer durable.
            if(Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createDurableConnectionConsumer()");
            ConnectionConsumerImpl conConsumer;
            try
            {
                conConsumer = new ConnectionConsumerImpl(this,
                        topic,
                        selector, pool, subName);
                canSetClientID = false;
                return conConsumer;
            }
            catch (Exception e)
            {
                throw new JMSException(
                        "Error creating ConnectionConsumer " + e.toString());
            }
	}

        /**
         *
         * @param transacted boolean
         * @param acknowledgeMode int
         * @throws JMSException
         * @return TopicSession
         */
	public TopicSession createTopicSession(boolean transacted,
		int acknowledgeMode) throws JMSException
        {
            // Same transacted and ack-mode rules as createSession, but failures are wrapped in
            // this package's own JMSException type.
            if(Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createTopicSession()");
            if(isClosed)
            throw new javax.jms.IllegalStateException("Connection closed");
            if (!myNsession.isConnected())
            {
                throw new javax.jms.IllegalStateException("Not connected - cannot create a new session");
            }
            try
            {
                TopicSessionImpl TopicSessionImpl = new TopicSessionImpl();
                if (transacted)
                {
                    TopicSessionImpl.isTransacted = true;
                } else
                {
                    if (acknowledgeMode == Session.SESSION_TRANSACTED)
                    {
                        transacted = true;
                    }
                    TopicSessionImpl.isTransacted = transacted;
                }
                TopicSessionImpl.myCon = this;
                TopicSessionImpl.myackmode = (transacted ? Session.SESSION_TRANSACTED :
                                              acknowledgeMode);
                canSetClientID = false;
                nsession.add(TopicSessionImpl);
                return TopicSessionImpl;
            }
            catch (Exception ex1)
            {
                throw new com.zalvavio.nirvana.nJMS.JMSException(ex1.toString());
            }
	}

        /**
         *
         * @param transacted boolean
         * @param acknowledgeMode int
         * @throws JMSException
         * @return QueueSession
         */
	public QueueSession createQueueSession(boolean transacted,
		int acknowledgeMode) throws JMSException
        {
            // Same rules as createSession; the queue session is recorded in the same vector as the
            // other sessions.
            if(Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createQueueSession()");
            if(isClosed)
            throw new javax.jms.IllegalStateException("Connection closed");
            if (!myNsession.isConnected())
            {
                throw new javax.jms.IllegalStateException("Not connected - cannot create a new session");
            }
            try
            {
                QueueSessionImpl QueueSessionImpl = new QueueSessionImpl();
                if (transacted)
                {
                    QueueSessionImpl.isTransacted = true;
                } else
                {
                    if (acknowledgeMode == Session.SESSION_TRANSACTED)
                    {
                        transacted = true;
                    }
                    QueueSessionImpl.isTransacted = transacted;
                }
                QueueSessionImpl.myCon = this;
                QueueSessionImpl.myackmode = (transacted ? Session.SESSION_TRANSACTED :
                                              acknowledgeMode);
                canSetClientID = false;
                nsession.add(QueueSessionImpl);
                return QueueSessionImpl;
            }
            catch (Exception ex1)
            {
                JMSException jex = new JMSException(ex1.toString());
                jex.initCause(ex1);
                throw jex;
            }
	}

        /**
         * @param queue Queue
         * @param selector String
         * @param pool ServerSessionPool
         * @param maxmessages int
         * @throws JMSException
         * @return ConnectionConsumer
         */
	public ConnectionConsumer createConnectionConsumer(Queue queue,
	String selector, ServerSessionPool pool, int maxmessages)
            throws JMSException
        {
            // Does not check isClosed; failures are wrapped with the message text only.
            if(Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createConnectionConsumer()");
            ConnectionConsumerImpl conConsumer;
            try
            {
                conConsumer = new ConnectionConsumerImpl(this,
                        queue, selector, pool);
                canSetClientID = false;
                return conConsumer;
            }
            catch (Exception e)
            {
             throw new JMSException("Error creating ConnectionConsumer " +
                    e.toString());
            }
	}

        /**
         *
         * @throws JMSException
         * @see javax.jms.Connection
         */
	public void start() throws JMSException
        {
            // Resumes the nSession and marks the connection started, then runs stopSessions before
            // startSessions so every consumer is unsubscribed before it is subscribed again; a
            // second start repeats the whole cycle.
            if(Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".start()");
            if(isClosed)
            throw new javax.jms.IllegalStateException("Connection closed");
                canSetClientID = false;
                myNsession.resume();
                isStarted = true;
                stopSessions();
                startSessions();
        }



	/**
	 * Holds the connection monitor; skips closed sessions and sessions whose connection's nSession
	 * is not connected, and wraps the first failure in a JMSException, which leaves the remaining
	 * consumers untouched.
	 */
	protected void stopSessions() throws JMSException
        {
            synchronized(this)
            {
                try
                {
                    for (SessionImpl Si : getSessionsArray())
                    {
                        if (Si.isClosed)
                        {
                            continue;
                        }
                        if (!Si.myCon.myNsession.isConnected())
                        {
                            continue;
                        }
                        for (MessageConsumerImpl mci : Si.consumers)
                        {
                            // Topic subscribers wait without a time limit for a running onMessage,
                            // acknowledge outstanding events, then leave every channel they are
                            // subscribed to.
                            if (mci instanceof TopicSubscriber)
                            {
                                synchronized(mci.onMessageLock)
                                {
                                    if (mci.onMsg)
                                    {
                                        mci.onMessageLock.wait();
                                    }
                                }

                                mci.ackOutstandingEvents();
                                for (int i = 0; i < mci.chan.length; i++)
                                {
                                    if (mci.chan[i].isSubscribed())
                                    {
                                        try
                                        {
                                            // A failure on one channel is logged so the other
                                            // channels are still released.
                                            mci.chan[i].removeSubscriber(
                                                    mci, true);
                                        }catch(Exception e)
                                        {
                                            Constants.logger.error(e);
                                        }
                                    }
                                }
                                // Clearing isSubscribed lets startSessions subscribe this consumer
                                // again.
                                mci.isSubscribed = false;
                                mci.lastEvent = null;
                            } else
                            {
                                synchronized(mci.onMessageLock)
                                {
                                    int i = 0;
                                    // Other consumers wait at most 60 one-second steps, and stop
                                    // waiting as soon as the connection starts closing.
                                    while (mci.onMsg &&
                                           !Si.myCon.isClosing)
                                    {
                                        if (i < 60)
                                        {
                                            i++;
                                        } else
                                        {
                                            break;
                                        }
                                        mci.onMessageLock.wait(1000); //Wait for a max of 1 min then perform rollback anyway
                                    }
                                }
                                synchronized (mci)
                                {
                                    // When nqstr is set it is rolled back; otherwise an existing
                                    // nqatr reader is destroyed and cleared.
                                    if (mci.nqstr != null)
                                    {
                                        mci.nqstr.rollback();
                                    }
                                    else
                                    {
                                        if (mci.nqatr != null)
                                        {
                                            nQueue.destroyReader(mci.nqatr);
                                            mci.nqatr = null;
                                        }
                                    }
                                    mci.isSubscribed = false;
                                }

                                mci.lastEvent = null;
                            }

                        }

                    }
                }catch(Exception e)
                {
                    JMSException jex = new JMSException(e.toString());
                    jex.initCause(e);
                    throw jex;
                }
            }
	}

	/**
	 * Runs without the connection monitor; channel consumers are resubscribed, queue consumers
	 * with a listener get a configured reader, and consumers without a listener are left alone.
	 */
	protected void startSessions() throws JMSException
        {
            for (SessionImpl Si : getSessionsArray())
            {
                if (Si.isClosed)
                {
                    continue;
                }
                for (MessageConsumerImpl mci : Si.consumers)
                {
                    if (mci.chan != null)
                    {
                        boolean resub = mci.isSubscribed; //ok if not seen yet then new sub
                        int i = 0;
                        // Starts only for consumers that are not subscribed; i counts failed
                        // attempts, so the loop body runs at most three times.
                        while (!resub && i <= 2) //3 tries then .. give up
                        {
                            try
                            {
                                // Subscriptions are made while holding the connection's nSession
                                // as a monitor.
                                synchronized (getNSession())
                                {
                                    if (mci.myListener == null)
                                    {
                                        break;
                                    }
                                    // A durable consumer closes nci and then subscribes on chan[0]
                                    // under its durable name and selector.
                                    if (mci.isDurable)
                                    {
                                        if (mci.nci != null)
                                        {
                                            mci.nci.close();
                                        }
                                        mci.chan[0].addSubscriber(mci,
                                                mci.durableName,
                                                mci.myMessageSelector, false);
                                    } else
                                    {
                                        for (int i1 = 0;
                                                i1 < mci.chan.length; i1++)
                                        {
                                            // Each channel resumes one past the last committed
                                            // event, so with lastCommitEid 41 delivery starts at
                                            // event 42.
                                            mci.chan[i1].addSubscriber(mci,
                                                    mci.myMessageSelector, mci.lastCommitEid + 1);
                                        }
                                        if (mci.nci != null)
                                        {
                                            mci.nci.close();
                                        }
                                    }
                                }

                                resub = true;
                                // Puts the consumer back into its session's list if it was
                                // missing.
                                if (!Si.consumers.contains(mci))
                                {
                                    Si.consumers.add(mci);
                                }
                            } catch (nChannelAlreadySubscribedException ex)
                            {
                                i++;
                                try
                                {
                                    // The multiplexing setting is read afresh here rather than
                                    // from the multiplex field; without it the exception is
                                    // rethrown and turned by the catch below into a JMSException
                                    // naming the first channel.
                                    if (Constants.enableMultiplexing())
                                    {
                                        mci.doMultiplexedTopicConsumer();
                                        resub = true;
                                    }
                                    else
                                    {
                                        throw ex;
                                    }
                                }
                                catch(Exception e)
                                {
                                    throw new JMSException("Unexpected exception from multiplexed session on channel " + mci.chan[0].getName() + " Exception " + e.getMessage());
                                }

                            } catch (nUnexpectedResponseException ex)
                            {
                                // Counts as a failed attempt; after the third the loop ends with
                                // the consumer still unsubscribed and no error raised.
                                i++;
                            } catch (Exception e2)
                            {
                                JMSException jex = new JMSException(e2.toString());
                                jex.initCause(e2);
                                throw jex;
                            }
                        }
                    } else
                    {
                        if (mci.messageQ != null)
                        {
                            if (mci.myListener != null) //only interested if a listener setup
                            {
                                // The reader gets the connection's window and infinite-window
                                // setting, and any selector is set before the listener is attached
                                // and queue listening begins.
                                mci.nqrc.setWindow(windowSize);
                                mci.nqrc.setInfiniteWindow(isInfiniteWindow);
                                if (mci.myMessageSelector == null)
                                {
                                    mci.nqrc.setListener(mci);
                                }
                                else
                                {
                                    mci.nqrc.setSelector(mci.myMessageSelector);
                                    mci.nqrc.setListener(mci);
                                }
                                mci.listenToQueue();
                            }
                        }
                    }

                }
            }
	}

        /**
         * Copies the vector under its own lock, so callers iterate a fixed array while sessions
         * may still be added.
         */
        protected SessionImpl[] getSessionsArray()
        {
            synchronized(nsession)
            {
                return nsession.toArray(new SessionImpl[nsession.size()]);
            }
        }

        /**
         * @param ex nBaseClientException
         */
        public void handleException(nBaseClientException ex)
        {
            // Does nothing without a listener; security exceptions become JMSSecurityException
            // with the same error code and all others a plain JMSException.
            if(Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".handleException()");
            String message = ex.getMessage();

            javax.jms.JMSException jex;
            if (mel != null)
            {
                if (ex instanceof nSecurityException)
                {
                    jex = new javax.jms.JMSSecurityException(message,
                            ex.getErrorCode());
                    if (onlySendConxExceptionOnReconFail)
                    {
                        // In the counting mode a security message that mentions a cluster not yet
                        // formed is only logged, not passed to the listener.
                        if(jex.getMessage() != null && (jex.getMessage().contains("no cluster has been formed") || jex.getMessage().contains("Cluster has not been formed") ))
                        {
                            Constants.logger.error(jex.getMessage());
                        }
                        else
                        {
                            mel.onException(jex);
                        }
                    }
                    else
                    {
                        mel.onException(jex);
                    }

                }
                else
                {
                    jex = new javax.jms.JMSException(message, ex.getErrorCode());
                    mel.onException(jex);
                }

            }
	}

	/**
	 * Reports a lost connection; the realm name is refreshed from myNsession rather than the
	 * session argument, and only while it is still connected.
	 */
	public void disconnected(nSession session)
        {
            if(Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".disconnected()");
            try
            {
                if (mel != null)
                {
                    // In the normal mode each disconnect is reported at once with the disconnected
                    // error code.
                    if(!onlySendConxExceptionOnReconFail)
                    {
                        if (myNsession.isConnected())
                        {
                            myRealmName = myNsession.getServerRealmName();
                        }
                        final String sMsg = "Disconnected from : " + myRealmName;
                        final javax.jms.JMSException wrapper = new javax.jms.JMSException(
                                sMsg,
                                nBaseClientException.disconnected);
                        mel.onException(wrapper);
                    }
                    else
                    {
                        if (myNsession.isConnected())
                        {
                            myRealmName = myNsession.getServerRealmName();
                        }
                        final String sMsg = "Disconnected from : " + myRealmName;
                        Constants.logger.error(sMsg);
                        // In the counting mode disconnects are logged and counted; with
                        // maxReconAttempts 3 the third one is reported and the count goes back to
                        // 0, and a limit of zero or less never reports.
                        disconnectionCount++;
                        if(maxReconAttempts > 0 && disconnectionCount >= maxReconAttempts)
                        {
                            final javax.jms.JMSException wrapper = new javax.jms.JMSException(
                                sMsg,
                                nBaseClientException.disconnected);
                            mel.onException(wrapper);
                            disconnectionCount = 0;
                        }


                    }




                }
            }
            catch(nBaseClientException e)
            {
                if(mel != null)
                {
                    final javax.jms.JMSException wrapper = new javax.jms.JMSException(
                        e.getLocalizedMessage(),
                        e.getErrorCode());
                    mel.onException(wrapper);
                }
            }
            catch(Exception e2)
            {
                if(mel != null)
                {
                    final javax.jms.JMSException wrapper = new javax.jms.JMSException(
                        e2.getLocalizedMessage(),
                        nBaseClientException.unknown);
                    mel.onException(wrapper);
                }
            }
	}

	/**
	 * Refreshes the subject, session ID and message-ID prefix from the reconnected session and
	 * resets disconnectionCount even when no listener is set; a failure part way leaves the later
	 * fields unchanged.
	 */
	public void reconnected(nSession session)
        {
            if(Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".reconnected()");
            try
            {
                subject = session.getSubjectObject().getUser().getBytes();
                sessionId = session.getId().getBytes();
                uniquePrefix = getUniquePrefix(session);
                disconnectionCount = 0;
                if (mel != null)
                {
                    // In the normal mode the listener receives a reconnected notice naming the
                    // realm and session ID.
                    if(!onlySendConxExceptionOnReconFail)
                    {
                        if (session.isConnected())
                        {
                            myRealmName = session.getServerRealmName();
                        }
                        final String sMsg = "Reconnected to : " + myRealmName + "@" + new String(sessionId);
                        final javax.jms.JMSException wrapper = new javax.jms.JMSException(
                                sMsg,
                                nBaseClientException.reconnected);
                        mel.onException(wrapper);
                    }
                    else
                    {
                        // In the counting mode the retry count is reset and the reconnect is only
                        // logged; this reset happens only when a listener is set.
                        reconnectionCount = 0;
                        if (myNsession.isConnected())
                        {
                            myRealmName = myNsession.getServerRealmName();
                        }
                        final String sMsg = "Reconnected to : " + myRealmName + "@" + new String(sessionId);
                        Constants.logger.error(sMsg);
                    }





                }

            }
            catch(nBaseClientException e)
            {
                if(mel != null)
                {
                    final javax.jms.JMSException wrapper = new javax.jms.JMSException(
                        e.getLocalizedMessage(),
                        e.getErrorCode());
                    mel.onException(wrapper);
                }
            }
            catch(Exception e2)
            {
                if(mel != null)
                {
                    final javax.jms.JMSException wrapper = new javax.jms.JMSException(
                        e2.getLocalizedMessage(),
                        nBaseClientException.unknown);
                    mel.onException(wrapper);
                }
            }
	}

	/**
	 * The return value tells the session whether to keep trying to reconnect; failures while
	 * reporting still answer true.
	 */
	public boolean tryAgain(nSession session)
        {
            if(Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".tryAgain()");
            try
            {
                if (mel == null)
                {
                    return true;
                }

                // In the normal mode every attempt is reported with the tryAgain code and retrying
                // always continues.
                if (!onlySendConxExceptionOnReconFail)
                {
                    final String sMsg = "Trying to reconnect to : " +
                            myRealmName;
                    final javax.jms.JMSException wrapper = new javax.jms.JMSException(
                            sMsg, nBaseClientException.tryAgain);
                    mel.onException(wrapper);
                    return true;
                }
                
                // With maxReconAttempts 5, calls 1 to 4 are logged and return true, and the fifth
                // reports a final disconnect and returns false; a limit of zero or less never
                // stops.
                reconnectionCount++;
                if(maxReconAttempts <= 0 || reconnectionCount < maxReconAttempts)
                {
                    final String sMsg = "Trying to reconnect to : " +
                            myRealmName + " attempt " + reconnectionCount;
                    Constants.logger.error(sMsg);
                    return true;
                }
                if (myNsession.isConnected())
                {
                    myRealmName = myNsession.getServerRealmName();
                }
                final String sMsg = "Disconnected from : " + myRealmName + " reached maximum attempts at reconnection (" + reconnectionCount + ")";
                final javax.jms.JMSException wrapper = new javax.jms.JMSException(
                        sMsg,
                        nBaseClientException.disconnected);
                mel.onException(wrapper);
                return false;
                
            }catch(nBaseClientException e)
            {
                if(mel != null)
                {
                    final javax.jms.JMSException wrapper = new JMSException(
                        e.getLocalizedMessage(),
                        e.getErrorCode());
                    mel.onException(wrapper);
                }
                return true;
            }catch(Exception e2)
            {
                if(mel != null)
                {
                    final javax.jms.JMSException wrapper = new JMSException(
                        e2.getLocalizedMessage(),
                        nBaseClientException.unknown);
                    mel.onException(wrapper);
                }
                return true;
            }
	}

	/**
	 * Synchronized on the connection; a stopped connection only freezes the client ID, otherwise
	 * consumers are stopped, the nSession is paused and at once resumed, and the started flag is
	 * cleared.
	 */
	public synchronized void stop() throws JMSException
        {
            if(Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".stop()");
            if (isClosed)
            {
                throw new javax.jms.IllegalStateException("Connection closed");
            }
            if (!isStarted)
            {
                canSetClientID = false;
                return;
            }
            stopSessions();
            myNsession.pause(true);
            myNsession.resume();
            isStarted = false;
            canSetClientID = false;
	}




	/**
	 * Returns the session created in init, which startSessions also uses as its lock.
	 */
	protected nSession getNSession()
        {
            return myNsession;
	}

        /**
         * Advances the shared counter, so each call also uses up a number that allocateMessageID
         * would otherwise have given.
         */
        protected long getSentCount()
        {
            return messagesSent.incrementAndGet();
        }

        /**
         * With prefix "abc:7:" and the counter at 41, this returns "abc:7:42" and leaves the
         * counter at 42.
         */
        protected String allocateMessageID()
        {
            return uniquePrefix + messagesSent.incrementAndGet();
        }

        /**
         * Null when no user was given and none came from the naming context.
         */
        public String getUsername()
        {
            return userName;
        }

        /**
         * True only while durableType equals the current default shared variant.
         */
        boolean getEnableSharedDurable()
        {
            return getDurableTypeValue(defaultSharedDurableType);
        }

        void setEnableSharedDurable(boolean enableSharedDurable)
        {
            // Turning the flag off resets to Named only if the default shared variant is the type
            // in effect.
            setDurableTypeValue(enableSharedDurable, defaultSharedDurableType);
        }

        /*
         * Returns serial durable type value
         */
        boolean getEnableSerialDurable()
        {
           // True only when Serial is the type in effect.
           return getDurableTypeValue(nDurableType.Serial);
        }

        /*
        * Sets serial durable type value
        */
        void setEnableSerialDurable(boolean enableSerialDurable)
        {
            // Clearing the flag while another type is in effect leaves that type in place.
            setDurableTypeValue(enableSerialDurable, nDurableType.Serial);
        }

        /*
        * Returns durable priority type value
        */
        boolean getEnableDurablePriority()
        {
           // True only when Priority is the type in effect.
           return getDurableTypeValue(nDurableType.Priority);
        }

        /*
        * Sets durable priority type value
        */
        void setEnableDurablePriority(boolean enableDurablePriority)
        {
            // Setting it true replaces whatever type was in effect.
            setDurableTypeValue(enableDurablePriority, nDurableType.Priority);
        }

        public nDurableType getDurableType()
        {
            if(Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getDurableType()");
            // Reflects the last setDurableType call or the flags applied at construction.
            return durableType;
        }

        public void setDurableType(nDurableType durableType)
        {
            if(Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setDurableType()");
            this.durableType = durableType;
            // Only Shared and SharedQueued become the default shared variant; other types change
            // durableType alone.
            if(durableType == nDurableType.SharedQueued || durableType == nDurableType.Shared)
            {
                defaultSharedDurableType = durableType;
            }
        }

        /**
         * Order matters because each true flag overwrites the type; with priority and serial on
         * and shared off the result is Serial, since the shared flag being off does not reset a
         * Serial type.
         */
        private void loadDurableType()
        {
            setEnableDurablePriority(Constants.getEnableDurablePriority());
            setEnableSerialDurable(Constants.getEnableSerialDurable());
            setEnableSharedDurable(Constants.getEnableSharedDurable());
        }

        /*
         * Sets the value of the given type
         */
        private void setDurableTypeValue(Boolean value, nDurableType type)
        {
            // True always switches to the given type; false falls back to Named only when that
            // type is the one in effect.
            if (value)
            {
                durableType = type;
            }
            else
            {
                if (getDurableTypeValue(type))
                {
                    durableType = nDurableType.Named;
                }
            }
        }

        /*
         * Returns the boolean value of the given type
         */
        private boolean getDurableTypeValue(nDurableType type)
        {
            // An equality test, so only one type can report true at any time.
            return durableType == type;
        }
}
