package com.zalvavio.nirvana.nJMS;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.nirvana.base.json.JSONConverter;
import com.zalvavio.nirvana.client.nDurableAttributes;
import com.zalvavio.nirvana.client.nDurableAttributes.nDurableType;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
 * <p>
 * An implementation of the standard JMS ConnectionFactory object
 * </p>
 * <p>
 * This class represents an implementation of the JMS ConnectionFactory object.
 * It does this by maintaining references to internal Nirvana objects. This will
 * then provide methods for setting the values of the configurable attributes.
 * If a client does not change a value of a particular attribute, it will assume
 * a default value specified in the local config file.
 * </p>
 * 
 */
public class ConnectionFactoryImpl implements Referenceable, Serializable, ConnectionFactory
{
    /**
     * Store properties
     */
    private Hashtable<String, Object> dynamicProperties = new Hashtable<String, Object>();
    
    /**
     * This is transient, so it is not serialized and is null after deserialization.
     */
    protected transient Context ctx = null;

    // Values for shared connection params
    protected boolean onlySendConxExceptionOnReconFail = Constants.getConxExceptionOnFailure();
    protected int maxReconAttempts = Constants.getMaxReconAttempts();
    // Durable Attributes
    protected boolean retryCommit = Constants.getRetryCommit();
    protected boolean enableSingleQueueAck = Constants.getEnabledSingleQueueAck();
    protected boolean enableSingleSharedDurableAck = Constants.getEnabledSingleSharedDurableAck();

    protected int syncBatchSize = Constants.getSyncBatchSize();
    protected int syncTime = Constants.getSyncTime();
    protected int storeCapacity = Constants.getGlobalStoreCapacity();
    protected int autoAckCount = Constants.getAutoAckCount();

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
    protected boolean multiplex = Constants.enableMultiplexing();
    protected boolean useJMSEngine = Constants.useJMSEngine();
    protected boolean syncSendPersistent = Constants.getSyncSendPersistent();
    protected boolean syncWrites = Constants.getSyncWritesToDisc();
    protected boolean syncTopicAcks = Constants.getSyncTopicAcks();
    protected boolean syncQueueAcks = Constants.getSyncQueueAcks();
    protected boolean syncNamedTopicAcks = Constants.getSyncNamedTopicAcks();
    protected int adapterBuffer = Constants.getAdapterBuffer();
    protected int writeHandler = Constants.getWriteHandler();
    protected boolean disconnectOnClusterFailure = Constants.disconnectOnClusterOffline();
    protected boolean randomiseRNames = Constants.getRandomizeRNames();
    protected boolean autoCreateResource = Constants.getEnabledAutoCreateResource();
    protected boolean enableAutoMaintenance = Constants.enableAutoMaintenance();
    protected boolean followTheMaster = Constants.isFollowTheMaster();
    protected nDurableType defaultSharedDurableType = Constants.getSharedDurableType();
    /**
     * This starts as Named. The constructors then set it from config through loadDurableType.
     */
    protected nDurableType durableType = nDurableType.Named;
    // SSL
    protected String keyStorePath = Constants.getKeyStorePath();
    protected String keyStorePass = Constants.getKeyStorePass();
    protected String keyStoreCert = Constants.getKeyStoreCert();
    protected String trustStorePath = Constants.getTrustStorePath();
    protected String trustStorePass = Constants.getTrustStorePass();
    protected String[] cipherSuite = Constants.getCipherSuite();
    protected String protocol = Constants.getProtocol();

    // contains all the clientIDs in use already
    protected static Vector<String> clientIDs = new Vector<String>();

    protected DestinationImpl myDestination = null;

    /**
     * Creates an instance of the ConnectionFactoryImpl object.
     * 
     * <p>
     * This creates an instance of a ConnectionFactoryImpl object and sets
     * default values for all attributes as appear in the local config file.
     * </p>
     */
    public ConnectionFactoryImpl()
    {
        super();
        loadDurableType();
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName());
        }
    }

    public ConnectionFactoryImpl(String rname)
    {
        super();
        loadDurableType();
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName());
        }
        // The rname is wrapped in a new destination that connections created by this factory will
        // target.
        myDestination = new DestinationImpl(rname);
    }

    public ConnectionFactoryImpl(DestinationImpl d)
    {
        super();
        loadDurableType();
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName());
        }
        myDestination = d;
    }
    
    private void loadDurableType()
    {
        // These calls need defaultSharedDurableType already set. Field initialisers run before the
        // constructor body, so that holds here.
        setEnableSerialDurable(Constants.getEnableSerialDurable());
        setEnableDurablePriority(Constants.getEnableDurablePriority());
        setEnableSharedDurable(Constants.getEnableSharedDurable());
    }
    
    /**
     * Store dynamic properties
     * 
     * @return Dynamic properties
     */
    public Hashtable<String, Object> getDynamicProperties()
    {
        return this.dynamicProperties;
    }
    
    
    /**
     * Store dynamic properties
     */
    public void setDynamicProperties(Hashtable<String, Object> props)
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setDynamicProperties()");
        }
        // The table is stored by reference, so changes made by the caller later show up in
        // getProperties. Null is accepted but then breaks getProperties.
        this.dynamicProperties = props;
    }

    /**
     * Creates a JMS connection to the server
     * 
     * 
     * @see Connection
     */
    public Connection createConnection() throws javax.jms.JMSException
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createConnection()");
        }
        // A factory built with the no-argument constructor needs setRNAME before it can connect.
        if(myDestination == null)
        {
            throw new javax.jms.JMSException("ConnectionFactory: Destination not set");
        }
        return createConnectionImpl(null, null);
    }
    
    /**
     * Creates a JMS connection to the server
     * 
     * 
     * @param user
     * @param password
     * @see Connection
     */
    @Override
    public Connection createConnection(String user, String password) throws javax.jms.JMSException
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createConnection()");
        }
        if(myDestination == null)
        {
            throw new javax.jms.JMSException("ConnectionFactory: Destination not set");
        }
        // Null is allowed and means no credentials, but an empty string is rejected. This check
        // runs after the destination check, so a factory with no destination fails on that first.
        if ((user != null && user.length() == 0) || (password != null && password.length() == 0))
        {
            throw new JMSSecurityException("Invalid user / password, cannot be 0 length");
        }
        return createConnectionImpl(user, password);
    }

    /**
     * Creates a secure JMS connection to the server
     *
     * @param keyStorePath the path to the client keystore
     * @param keyStorePass the password for the client keystore
     * @param keyStoreCert the entry to use from the keystore, if more that one
     *            exists within the file
     * @param trustStorePath the path to the client truststore
     * @param trustStorePass the password for the client truststore
     * @param cipherSuite the ciphers to enable
     * @param protocol the SSL protocol to use
     * 
     * @throws JMSException if the destination is not set or a connection cannot be made
     */
    public Connection createConnection(String keyStorePath, String keyStorePass, String keyStoreCert, String trustStorePath, String trustStorePass, String[] cipherSuite, String protocol) throws JMSException
    {
        // This passes null credentials straight to the full overload, so the check for empty
        // credentials there is not triggered.
        return createConnection(null, null, keyStorePath, keyStorePass, keyStoreCert,
                trustStorePath, trustStorePass, cipherSuite, protocol);
    }

    /**
     * Creates a secure JMS connection to the server authenticated with the standard
     * username and password
     *
     * @param user the username to authenticate with
     * @param password the password to authenticate with
     *
     * @param keyStorePath the path to the client keystore
     * @param keyStorePass the password for the client keystore
     * @param keyStoreCert the entry to use from the keystore, if more that one
     *            exists within the file
     * @param trustStorePath the path to the client truststore
     * @param trustStorePass the password for the client truststore
     * @param cipherSuite the ciphers to enable
     * @param protocol the SSL protocol to use
     * 
     * @throws JMSException if the destination is not set, the user or password is
     *             empty, or a connection cannot be made
     */
    public Connection createConnection(String user, String password, String keyStorePath, String keyStorePass, String keyStoreCert, String trustStorePath, String trustStorePass, String[] cipherSuite, String protocol) throws JMSException
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createConnection()");
        }
        if(myDestination == null)
        {
            throw new javax.jms.JMSException("ConnectionFactory: Destination not set");
        }
        // The same rule as the two-argument form: null credentials are allowed, but empty strings
        // are not.
        if ((user != null && user.length() == 0) || (password != null && password.length() == 0))
        {
            throw new JMSSecurityException("Invalid user / password, cannot be 0 length");
        }
        return createConnectionImpl(user, password, keyStorePath, keyStorePass, keyStoreCert,
                trustStorePath, trustStorePass, cipherSuite, protocol);
    }

    private ConnectionImpl createConnectionImpl(String user, String password) throws JMSException
    {
        // This uses the factory's stored SSL settings. The overloads that take SSL arguments
        // override them for that one connection only.
        return createConnectionImpl(user, password, this.keyStorePath, this.keyStorePass, this.keyStoreCert,
                this.trustStorePath, this.trustStorePass, this.cipherSuite, this.protocol);
    }
    
    private ConnectionImpl createConnectionImpl(String user, String password, String keyStorePath, String keyStorePass, String keyStoreCert, String trustStorePath, String trustStorePass, String[] cipherSuite, String protocol) throws JMSException
    {
        // The shared settings are copied onto the connection before the fields set only here. init
        // runs last, so it sees every value.
        ConnectionImpl impl = applyCommonConnectionSettings(new ConnectionImpl(user, password, myDestination), keyStorePath, keyStorePass, keyStoreCert, trustStorePath, trustStorePass, cipherSuite, protocol);
        impl.enableAutoMaintenance = enableAutoMaintenance;
        impl.syncNamedTopicAcks = syncNamedTopicAcks;
        impl.adapterBuffer = adapterBuffer;
        // init must follow all field assignments. A field set after this call would not affect the
        // connection as it was set up.
        impl.init();

        return impl;
    }

    /**
     * This copies every setting that is common to both connection paths. A subclass that overrides
     * it must still return the impl it was given, or one it configured itself.
     */
    protected ConnectionImpl applyCommonConnectionSettings(ConnectionImpl impl, String keyStorePath, String keyStorePass, String keyStoreCert, String trustStorePath, String trustStorePass, String[] cipherSuite, String protocol)
    {
        impl.onlySendConxExceptionOnReconFail = onlySendConxExceptionOnReconFail;
        impl.maxReconAttempts = maxReconAttempts;

        impl.retryCommit = retryCommit;
        // The durable type is read at connection creation, so a later change on the factory does
        // not affect connections already created.
        impl.setDurableType(getDurableType());
        impl.enableSingleQueueAck = enableSingleQueueAck;
        impl.enableSingleSharedDurableAck = enableSingleSharedDurableAck;

        impl.randomiseRNames = randomiseRNames;

        impl.syncWrites = syncWrites;
        impl.syncSendPersistent = syncSendPersistent;
        impl.syncQueueAcks = syncQueueAcks;
        impl.syncTopicAcks = syncTopicAcks;
        impl.syncBatchSize = syncBatchSize;
        impl.syncTime = syncTime;

        impl.storeCapacity = storeCapacity;
        impl.autoAckCount = autoAckCount;

        impl.immediateReconnect = immediateReconnect;
        impl.initialConnectionRetry = initialConnectionRetry;
        impl.connectionTimeout = connectionTimeout;
        impl.keepAlivesMissed = keepAlivesMissed;
        impl.redeliveredSize = redeliveredSize;
        impl.threadPoolSize = threadPoolSize;
        impl.unAckedSize = unAckedSize;
        impl.useJMSEngine = useJMSEngine;
        impl.multiplex = multiplex;
        impl.autoReconnectAfterACL = autoReconnectAfterACL;
        impl.disconnectOnClusterFailure = disconnectOnClusterFailure;
        impl.windowSize = windowSize;
        impl.isInfiniteWindow = isInfiniteWindow;
        impl.reconnectInterval = reconnectInterval;
        impl.writeHandler = writeHandler;
        impl.autoCreateResource = autoCreateResource;
        impl.followTheMaster = followTheMaster;
        impl.defaultSharedDurableType = defaultSharedDurableType;
        
        impl.keyStorePath = keyStorePath;
        impl.keyStorePass = keyStorePass;
        impl.keyStoreCert = keyStoreCert;

        impl.trustStorePath = trustStorePath;
        impl.trustStorePass = trustStorePass;
        // The same array instance is shared with the connection, not copied.
        impl.cipherSuite = cipherSuite;
        impl.protocol = protocol;
        return impl;
    }

    /**
     * Set whether or not to follow a new master for this resource after a
     * reconnect
     * 
     * @param followTheMaster
     */
    public void setFollowMaster(boolean followTheMaster)
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setFollowMaster(" + followTheMaster + ")");
        }
        this.followTheMaster = followTheMaster;
    }
    
    /**
     * Set the retry commit behaviour
     * 
     * @param retryCommit @see Constants
     */
    public void setRetryCommit(boolean retryCommit)
    {

        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setRetryCommit()");
        }
        this.retryCommit = retryCommit;
    }

    /**
     * Enable/disable a single queue acknowledgement queue
     * 
     * <p>
     * This creates a single queue acknowledgement queue where queue
     * acknowledgements of all the receivers on all the queues in the session will
     * be collated.
     * </p>
     * 
     * @param enableSingleQueueAck
     */
    public void setEnableSingleQueueAck(boolean enableSingleQueueAck)
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".enableSingleQueueAck(" + enableSingleQueueAck + ")");
        }
        this.enableSingleQueueAck = enableSingleQueueAck;
    }

    /**
     * @param enableSingleSharedDurableAck
     */
    public void setEnableSingleSharedDurableAck(boolean enableSingleSharedDurableAck)
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".enableSingleSharedDurableAck(" + enableSingleSharedDurableAck + ")");
        }
        this.enableSingleSharedDurableAck = enableSingleSharedDurableAck;
    }

    /**
     * @param autoCreateResource
     */
    public void setAutoCreateResource(boolean autoCreateResource)
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setAutoCreateResource()");
        }
        this.autoCreateResource = autoCreateResource;
    }

    /**
     * @param randomiseRNames
     */
    public void setRandomiseRNames(boolean randomiseRNames)
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setRandomiseRNames()");
        }
        this.randomiseRNames = randomiseRNames;
    }

    /**
     * Sync to disk on all writes
     * 
     * @param syncWrites
     */
    public void setSyncWrites(boolean syncWrites)
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setSyncWrites()");
        }
        this.syncWrites = syncWrites;
    }
    
    /**
     * Block sends until persisted
     * 
     * @param syncSendPersistent
     */
    public void setSyncSendPersistent(boolean syncSendPersistent)
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setSyncSendPersistent()");
        }
        this.syncSendPersistent = syncSendPersistent;
    }

    /**
     * <p>
     * This forces topic acks to flush to disk when receiving multiple acks. This is
     * per channel
     * </p>
     * 
     * @param syncTopicAcks
     */
    public void setSyncTopicAcks(boolean syncTopicAcks)
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setSynctopicAcks()");
        }
        this.syncTopicAcks = syncTopicAcks;
    }

    /**
     * <p>
     * This forces named topic acks to flush to disk when receiving multiple acks.
     * This is per channel
     * </p>
     * 
     * @param syncNamedTopicAcks
     */
    public void setSyncNamedTopicAcks(boolean syncNamedTopicAcks)
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setSyncNamedTopicAcks()");
        }
        this.syncNamedTopicAcks = syncNamedTopicAcks;
    }

    /**
     * Set the RNAME adaptor topic buffer. Values of 0 or less are ignored.
     * 
     * @param buffer new capacity of buffer to set
     */
    public void setAdapterBuffer(int buffer)
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setAdapterBuffer()");
        }
        // Zero and negative values are ignored, so the previous buffer size stays.
        if(buffer>0){
            this.adapterBuffer = buffer;
        }
    }
    
    /**
     * Set the write handler; only values from 1 to 5 are accepted
     * @param handler
     */
    public void setWriteHandler(int handler)
    {
    	if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setWriteHandler()");
        }
        // Only values 1 through 5 are stored. For example, 0 or 6 is ignored and the old handler
        // stays.
        if(handler>0&&handler<=5){
            this.writeHandler = handler;
        }
    }
    
    /**
     * Setting queue acks to be synced to disk
     * @param sync
     */
    public void setSyncQueueAcks(boolean sync){
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setSyncQueueAcks()");
        }
        this.syncQueueAcks = sync;
    }
    

    /**
     * Use JMS engine?
     * 
     * @param useJMSEngine
     */
    public void setUseJMSEngine(boolean useJMSEngine)
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setUseJMSEngine()");
        }
        this.useJMSEngine = useJMSEngine;
    }

    /**
     * Multiplexing enabled on all sessions
     * 
     * <p>
     * Multiplex all sessions from this connection. This will cause all sessions on
     * the same physical rname being accessed from this connection to use the same
     * join.
     * </p>
     * 
     * @param multiplex
     */
    public void setEnableMultiplexedConnections(boolean multiplex)
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setEnableMultiplexedConnections()");
        }
        this.multiplex = multiplex;
    }

    /**
     * Disconnect on cluster failure.
     * <p>
     * Setting this to true allows the disconnect event from node failures to be
     * delivered to listeners
     * </p>
     * 
     * @param disconnectOnClusterFailure
     */
    public void setDisconnectOnClusterFailure(boolean disconnectOnClusterFailure)
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setDisconnectOnClusterFailure()");
        }
        this.disconnectOnClusterFailure = disconnectOnClusterFailure;
    }

    /**
     * Number of initial Connections.
     * 
     * <p>
     * Sets the number of initial connections which can be attempted before the
     * interface will throw an exception
     * </p>
     * 
     * @param initialConnectionRetry
     */
    public void setInitialConnectionRetry(int initialConnectionRetry)
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setInitialConnectionRetry()");
        }
        this.initialConnectionRetry = initialConnectionRetry;
    }

    /**
     * ConnectionTimeout.
     * <p>
     * Sets the connection timeout for nirvana connections.
     * 
     * @param connectionTimeout
     */
    public void setConnectionTimeout(long connectionTimeout)
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setConnectionTimeout()");
        }
        this.connectionTimeout = connectionTimeout;
    }

    /**
     * PermittedKeepAlivesMissed
     * 
     * <p>
     * This sets the maximum number of keep-alives to miss before dropping the
     * connection
     * </p>
     * 
     * @param keepAlivesMissed
     */
    public void setKeepAlivesMissed(int keepAlivesMissed)
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setKeepAlivesMissed()");
        }
        this.keepAlivesMissed = keepAlivesMissed;
    }

    /**
     * Sync batch size.
     * <p>
     * Set the acknowledgement sync batch size. This is the number of unsaved events
     * which can build up in memory prior to them being written to disk.
     * </p>
     * 
     * @param batchSize
     */
    public void setSyncBatchSize(int batchSize)
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setSyncBatchSize()");
        }
        this.syncBatchSize = batchSize;
    }

    /**
     * Sync time.
     * <p>
     * This sets the number of milliseconds between periodic writes to the durable
     * acknowledgements.
     * </p>
     * 
     * @param time
     */
    public void setSyncTime(int time)
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setSyncTime()");
        }
        this.syncTime = time;
    }

    /**
     * Global store capacity.
     * <p>
     * Set the maximum number of unsaved events that can reside on memory. This is a
     * global buffer meaning all unsaved acknowledgement events within this session
     * will be merged into a common buffer.
     * </p>
     * 
     * @param capacity
     */
    public void setGlobalStoreCapacity(int capacity)
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setGlobalStoreCapacity()");
        }
        this.storeCapacity = capacity;
    }

    /**
     * Auto-Ack count.
     * <p>
     * Sets the number of events between automatic acknowledgements when using a
     * AUTO_ACKNOWLEDGE session
     * </p>
     * 
     * @param ackCount
     */
    public void setAutoAckCount(int ackCount)
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setAutoAckCount()");
        }
        this.autoAckCount = ackCount;
    }

    /**
     * Max redelivery.
     * <p>
     * Set the maximum number of redelivery attempts.
     * </p>
     * 
     * @param redeliveredSize
     */
    public void setMaxRedelivery(int redeliveredSize)
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setMaxRedelivery()");
        }
        this.redeliveredSize = redeliveredSize;
    }

    /**
     * Message Thread Pool Size.
     * <p>
     * Select the number of threads which will be used for dispatching events to the
     * message listeners. This is a per connection setting not per session.
     * </p>
     * 
     * @param poolSize
     */
    public void setMessageThreadPoolSize(int poolSize)
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setMessageThreadPoolSize()");
        }
        this.threadPoolSize = poolSize;
    }

    /**
     * Maximum Un-Acknowledged Events.
     * 
     * <p>
     * This is the maximum number of un-acknowledged events a session will accept
     * before it will discard any subsequent events
     * </p>
     * 
     * @param unackedSize
     */
    public void setMaxUnackedSize(int unackedSize)
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setMaxUnackedSize()");
        }
        this.unAckedSize = unackedSize;
    }

    /**
     * Queue Window Size
     * 
     * <p>
     * Set the number of events the manager will redeliver per batch.
     * </p>
     * 
     * @param size
     */
    public void setQueueWindowSize(int size)
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setQueueWindowSize()");
        }
        this.windowSize = size;
    }

    /**
     * Returns the current retry commit setting
     */
    public boolean getRetryCommit()
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getRetryCommit()");
        }
        return this.retryCommit;
    }
    
    public boolean getEnableSharedDurable()
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getEnabledSharedDurable()");
        }
        // This is true only when the current type equals the remembered shared default. If the
        // factory was set to Shared and the default is SharedQueued, it returns false.
        return getDurableTypeValue(defaultSharedDurableType);
    }

    /**
     * Enables Shared Durables
     * <p>
     * Sets the durable type to the current shared durable type when true; when
     * false and a shared durable is set, reverts to a named durable.
     * </p>
     * 
     * @param enableSharedDurable
     */
    @Deprecated
    public void setEnableSharedDurable(boolean enableSharedDurable)
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setEnableSharedDurable()");
        }
        
        // The target is whichever shared type setDurableType last stored, not a fixed Shared
        // value. So enabling a shared durable after setDurableType(SharedQueued) gives
        // SharedQueued.
        setDurableTypeValue(enableSharedDurable, defaultSharedDurableType);
    }
    
    public boolean getEnableSerialDurable()
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getEnableSerialDurable()");
        }
        return getDurableTypeValue(nDurableType.Serial);
    }
 
    /**
     * Enables Serial Durables
     * <p>
     * Only a single consumer on a serial durable will get messages at a time
     * </p>
     * 
     * @param enableSerialDurable
     */
    public void setEnableSerialDurable(boolean enableSerialDurable)
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setEnableSerialDurable()");
        }
        setDurableTypeValue(enableSerialDurable, nDurableType.Serial);
    }

    /**
     * Returns whether the durable type is set to priority
     * 
     * @return True if priority durables are enabled
     */
    public boolean getEnableDurablePriority()
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getEnableDurablePriority()");
        }
        return getDurableTypeValue(nDurableType.Priority);
    }

    /**
     * Enables or disables priority durables
     * 
     * @param enableDurablePriority
     */
    public void setEnableDurablePriority(Boolean enableDurablePriority)
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setEnableDurablePriority()");
        }
        
        // A null Boolean here throws NullPointerException on unboxing inside setDurableTypeValue.
        setDurableTypeValue(enableDurablePriority, nDurableType.Priority);
    }
    
    /**
     * This only forwards to setEnableSharedDurable. The type actually used is the remembered
     * shared default, not a separate priority type.
     */
    public void setEnableSharedPriority(boolean enableSharedPriority)
    {
        setEnableSharedDurable(enableSharedPriority);
    }
    
    public nDurableAttributes.nDurableType getDurableType()
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getDurableType()");
        }
        return durableType;
    }
    
    public void setDurableType(nDurableType durableType)
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setDurableType()");
        }
        // This sets the type directly, bypassing the rules that give true values priority.
        this.durableType = durableType;
        
        //keep track of the most recently set shared durable type
        if (durableType == nDurableType.SharedQueued || durableType == nDurableType.Shared)
        {
            defaultSharedDurableType = durableType;
        }
    }
    
    /**
     * Bit of generic code to prevent multibool settings from conflicting when multiple setters are called.
     * The default behaviour is to prioritise true and only allow false to override other true values if it sets to named 
     * 
     * @param enable The new value to set
     * @param desired The nDurableType to set the session with
     */
    private void setDurableTypeValue(Boolean enable, nDurableType desired)
    {
        // Only a true value changes the type unconditionally. A false value reverts to Named only
        // when the current type is the one being disabled, so setEnableSerialDurable(false) leaves
        // a Priority setting in place. Because enable is a Boolean, a null argument throws
        // NullPointerException when it is unboxed here.
        if(enable)
        {
            //always set
            this.durableType = desired;
        }
        else
        {
            //only set if changing the currently set option 
            if(getDurableTypeValue(desired))
            {
                this.durableType = nDurableType.Named;
            }
        }
    }
    
    /**
     * Gets the type which has been set 
     * 
     * @param type to check against set value
     * @return True if the set value and requested type are the same otherwise false
     */
    private boolean getDurableTypeValue(nDurableType type)
    {
        return durableType == type;
    }
    
    /**
     * Returns whether or not we are using a single queue acknowledgement queue
     * 
     * @return Whether a single ack queue is in use
     */
    public boolean getEnabledSingleQueueAck()
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getEnabledSingleQueueAck()");
        }
        return enableSingleQueueAck;
    }

    /**
     * Returns whether or not we are using a single shared durable acknowledgement
     * 
     * @return Whether a single shared durable ack is in use
     */
    public boolean getEnabledSingleSharedDurableAck()
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getEnabledSingleSharedDurableAck()");
        }
        return enableSingleSharedDurableAck;
    }

    /**
     * Returns whether or not we are randomising rnames
     * 
     * @return Whether the rnames are being randomised
     */
    public boolean getRandomiseRNames()
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getRandomiseRNames()");
        }
        return randomiseRNames;
    }

    /**
     * Returns whether the client is to follow a new master in a cluster
     * 
     * @return followMaster
     */
    public boolean isFollowMaster()
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".isFollowMaster()");
        }
        return followTheMaster;
    }

    /**
     * Returns whether or not resources are automatically created
     * 
     * @return Whether the rnames are automatically created
     */
    public boolean getAutoCreateResource()
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getAutoCreateResource()");
        }
        return autoCreateResource;
    }

    /**
     * Returns whether persistent sends block until persisted
     * 
     * @return Whether persistent sends are synchronous
     */
    public boolean getSyncSendPersistent()
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getSyncSendPersistent()");
        }
        return syncSendPersistent;
    }
    
    /**
     * Returns whether writes are synced to disk
     * 
     * @return Whether writes are synced to disk
     */
    public boolean getSyncWrites()
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getSyncWrites()");
        }
        return syncWrites;
    }

    /**
     * Returns whether topic acks are synced to disk
     * 
     * @return Whether topic acks
     */
    public boolean getSyncTopicAcks()
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getSyncTopicAcks()");
        }
        return syncTopicAcks;
    }

    /**
     * Returns whether named topic acks are synced to disk
     * 
     * @return Whether named topic acks are synced to disk
     */
    public boolean getSyncNamedTopicAcks()
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getSyncNamedTopicAcks()");
        }
        return syncNamedTopicAcks;
    }

    /**
     * Return RNAME buffer size
     * 
     * @return Buffer size
     */
    public int getAdapterBuffer()
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getAdapterBuffer()");
        }
        return adapterBuffer;
    }

    /**
     * Return write handler number
     * 
     * @return Handler number
     */
    public int getWriteHandler()
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getWriteHandler()");
        }
        return writeHandler;
    }
    /**
     * Returns whether queue acks are synced to disk
     * 
     * @return Whether queue acks are synced to disk
     */
    public boolean getSyncQueueAcks()
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getSyncQueueAcks()");
        }
        return syncQueueAcks;
    }

    /**
     * Returns whether we are using the JMS engine or not
     * 
     * @return Whether the JMS engine is being used
     */
    public boolean getUseJMSEngine()
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getUseJMSEngine()");
        }
        return useJMSEngine;
    }

    /**
     * Returns whether we are using multiplexing on this connection or not
     * 
     * @return Whether we are using multiplexing on this connection or not
     */
    public boolean getEnableMultiplexedConnections()
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getEnableMultiplexedConnections()");
        }
        return multiplex;
    }

    /**
     * Returns whether we are going to deliver disconnect events on cluster
     * failures.
     * 
     * @return Whether we are going to deliver disconnect events on cluster failures
     *         or not
     */
    public boolean getDisconnectOnClusterFailure()
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getDisconnectOnClusterFailure()");
        }
        return disconnectOnClusterFailure;
    }

    /**
     * Returns the number of initial connection attempts we are going to make.
     * 
     * @return The number of initial connection attempts we are going to make.
     */
    public int getInitialConnectionRetry()
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getInitialConnectionRetry()");
        }
        return initialConnectionRetry;
    }

    /**
     * Returns the Connection timeout to apply
     * 
     * @return The Connection timeout to apply
     */
    public long getConnectionTimeout()
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getConnectionTimeout()");
        }
        return connectionTimeout;
    }

    /**
     * Returns the permitted number of keep-alives to miss before we drop a
     * connection
     * 
     * @return The permitted number of keep-alives to miss
     */
    public int getPermittedKeepAlivesMissed()
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getPermittedKeepAlivesMissed()");
        }
        return keepAlivesMissed;
    }

    /**
     * The size of the buffer used to store unfsynced ack events that are
     * destructive
     * 
     * @return The Sync Batch Size (Number of unfsynced persistent ack events).
     */
    public int getSyncBatchSize()
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getSyncBatchSize()");
        }
        return syncBatchSize;
    }

    /**
     * The Time between syncs in which you sync to disk
     * 
     * @return The syncTime.
     */
    public int getSyncTime()
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getSyncTime()");
        }
        return syncTime;
    }

    /**
     * getGlobalStoreCapacity
     * 
     * @return The getGlobalStoreCapacity
     */
    public int getGlobalStoreCapacity()
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getGlobalStoreCapacity()");
        }
        return storeCapacity;
    }

    /**
     * getAutoAckCount
     * 
     * @return autoAckCount
     */
    public int getAutoAckCount()
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getAutoAckCount()");
        }
        return autoAckCount;
    }

    /**
     * getMaxRedelivery
     * 
     * @return redeliveredSize
     */
    public int getMaxRedelivery()
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getMaxRedelivery()");
        }
        return redeliveredSize;
    }

    /**
     * getMessageThreadPoolSize
     * 
     * @return threadPoolSize
     */
    public int getMessageThreadPoolSize()
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getMessageThreadPoolSize()");
        }
        return threadPoolSize;
    }

    /**
     * getMaxUnackedSize
     * 
     * @return unackedSize
     */
    public int getMaxUnackedSize()
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getMaxUnackedSize()");
        }
        return unAckedSize;
    }

    /**
     * getQueueWindowSize
     * 
     * @return windowSize
     */
    public int getQueueWindowSize()
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getQueueWindowSize()");
        }
        return windowSize;
    }

    /**
     * isInfiniteWindow
     * 
     * @return isInfiniteWindow
     */
    public boolean isInfiniteWindow()
    {
        // Unlike most accessors here, this one writes no trace log.
        return isInfiniteWindow;
    }
    
    /**
     * Set whether to use an infinite window size or not
     * 
     * @param isInfiniteWindow true for using an infinite window; false otherwise
     */
    public void setIsInfiniteWindow(boolean isInfiniteWindow)
    {
        // This is stored separately from windowSize, and both are passed to the connection.
        this.isInfiniteWindow = isInfiniteWindow;
    }
    

    /**
     * Return whether we are sending conx exceptions for retry failures or not
     * 
     * @return whether we are sending conx exceptions for retry failures or not
     */
    public boolean getConxExceptionOnFailure()
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getConxExceptionOnFailure()");
        }
        return onlySendConxExceptionOnReconFail;
    }

    /**
     * Set whether we only send conx exceptions for recon failures or every fail
     * 
     * @param onlySendConxExceptionOnReconFail
     */
    public void setConxExceptionOnFailure(boolean onlySendConxExceptionOnReconFail)
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setConxExceptionOnFailure()");
        }
        this.onlySendConxExceptionOnReconFail = onlySendConxExceptionOnReconFail;
    }

    /**
     * Get the maximum number of recon attempts
     * 
     * @return recon attempts
     */
    public int getMaxReconAttempts()
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getMaxReconAttempts()");
        }
        return maxReconAttempts;
    }

    /**
     * Set the maximum number of recon attempts
     * 
     * @param attempts
     */
    public void setMaxReconAttempts(int attempts)
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setMaxReconAttempts()");
        }
        this.maxReconAttempts = attempts;
    }

    /**
     * autoReconnectAfterACL
     * 
     * @param reconnectAfterACL
     */
    public void setAutoReconnectAfterACL(boolean reconnectAfterACL)
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setAutoReconnectAfterACL()");
        }
        this.autoReconnectAfterACL = reconnectAfterACL;
    }

    /**
     * getAutoReconnectAfterACL
     * 
     * @return autoReconnectAfterACL
     */
    public boolean getAutoReconnectAfterACL()
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getAutoReconnectAfterACL()");
        }
        return autoReconnectAfterACL;
    }

    /**
     * setImmediateReconnect
     * 
     * @param reconnect
     */
    public void setImmediateReconnect(boolean reconnect)
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setImmediateReconnect()");
        }
        this.immediateReconnect = reconnect;
    }

    /**
     * getReconnectImmediately
     * 
     * @return immediateReconnect
     */
    public boolean getReconnectImmediately()
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getReconnectImmediately()");
        }
        return immediateReconnect;
    }

    /**
     * setReconnectInterval
     * 
     * @param reconnectInterval
     */
    public void setReconnectInterval(long reconnectInterval)
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setReconnectInterval()");
        }
        this.reconnectInterval = reconnectInterval;
    }

    /**
     * getReconnectInterval
     * 
     * @return reconnectInterval
     */
    public long getReconnectInterval()
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getReconnectInterval()");
        }
        return reconnectInterval;
    }

    /**
     * Applies the settings found in the given hashtable, such as
     * [nirvana.retryCommit], [nirvana.enableSharedDurable] and
     * [nirvana.enableDurablePriority]. Missing or invalid entries are ignored.
     * 
     * @param props
     */
    @SuppressWarnings(
    { "rawtypes", "unchecked" })
    public void setProperties(Hashtable props)
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setProperties()");
        }
        // A null or empty table leaves every field untouched.
        if (props != null && props.size() > 0)
        {
            // Each key sits in its own try block. A missing key or a bad value then skips only
            // that setting and the rest still apply. A missing key throws NullPointerException
            // inside the getter, which is caught here.
            try
            {
                this.retryCommit = getBooleanValue("nirvana.retryCommit", props);
            } catch (Exception e)
            {
            }
           
            // The three durable flags run in order priority, serial, shared, so a true value later
            // in that order overrides one earlier. With all three true the result follows the
            // shared default type. A false value only reverts its own type to Named.
            try
            {
            setEnableDurablePriority(getBooleanValue("nirvana.enableDurablePriority", props));
            } catch (Exception e)
            {
            }
            
            try
            {
            setEnableSerialDurable( getBooleanValue("nirvana.enableSerialDurable", props) );
            } catch (Exception e)
            {
            }
            
            try
            {
            setEnableSharedDurable( getBooleanValue("nirvana.enableSharedDurable", props) );
            } catch (Exception e)
            {
            }

            try
            {
                this.enableSingleQueueAck = getBooleanValue("nirvana.useSingleQueueAck", props);
            } catch (Exception e)
            {
            }

            try
            {
                this.enableSingleSharedDurableAck = getBooleanValue("nirvana.useSingleSharedDurableAck", props);
            } catch (Exception e)
            {
            }

            try
            {
                this.randomiseRNames = getBooleanValue("nirvana.randomiseRNames", props);
            } catch (Exception e)
            {
            }

            try
            {
                this.syncWrites = getBooleanValue("nirvana.syncWrites", props);
            } catch (Exception e)
            {
            }

            try
            {
                this.syncQueueAcks = getBooleanValue("nirvana.syncQueueAcks", props);
            } catch (Exception e)
            {
            }

            try
            {
                this.syncTopicAcks = getBooleanValue("nirvana.syncTopicAcks", props);
            } catch (Exception e)
            {
            }

            try
            {
                this.useJMSEngine = getBooleanValue("nirvana.useJMSEngine", props);
            } catch (Exception e)
            {
            }

            try
            {
                this.multiplex = getBooleanValue("nirvana.enableMultiplexedConnections", props);
            } catch (Exception e)
            {
            }

            try
            {
                this.disconnectOnClusterFailure = getBooleanValue("nirvana.discOnClusterFailure", props);
            } catch (Exception e)
            {
            }

            try
            {
                this.initialConnectionRetry = getIntValue("nirvana.initialRetryCount", props);
            } catch (Exception e)
            {
            }

            try
            {
                this.keepAlivesMissed = getIntValue("nirvana.PermittedKeepAlivesMissed", props);
            } catch (Exception e)
            {
            }

            try
            {
                this.connectionTimeout = getLongValue("nirvana.ConnectionTimeout", props);
            } catch (Exception e)
            {
            }

            try
            {
                this.syncBatchSize = getIntValue("nirvana.syncBatchSize", props);
            } catch (Exception e)
            {
            }

            try
            {
                this.syncTime = getIntValue("nirvana.syncTime", props);
            } catch (Exception e)
            {
            }

            try
            {
                this.storeCapacity = getIntValue("nirvana.globalStoreCapacity", props);
            } catch (Exception e)
            {
            }

            try
            {
                this.autoAckCount = getIntValue("nirvana.autoAckCount", props);
            } catch (Exception e)
            {
            }

            try
            {
                this.redeliveredSize = getIntValue("nirvana.maxRedelivery", props);
            } catch (Exception e)
            {
            }

            try
            {
                this.threadPoolSize = getIntValue("nirvana.messageThreadPoolSize", props);
            } catch (Exception e)
            {
            }

            try
            {
                this.unAckedSize = getIntValue("nirvana.maxUnackedSize", props);
            } catch (Exception e)
            {
            }

            try
            {
                this.windowSize = getIntValue("nirvana.queueWindowSize", props);
            } catch (Exception e)
            {
            }

            try
            {
                this.maxReconAttempts = getIntValue("nirvana.MaxReconnectAttempts", props);
            } catch (Exception e)
            {
            }
            
            try
            {
                this.onlySendConxExceptionOnReconFail = getBooleanValue("nirvana.conxExceptionOnRetryFailure", props);
            } catch (Exception e)
            {
            }
            
            try
            {
                this.isInfiniteWindow = getBooleanValue("nirvana.useInfiniteWindowSize", props);
            } catch (Exception e)
            {
            }
            
            try
            {
                this.autoCreateResource = getBooleanValue("nirvana.autoCreateResource", props);
            } catch (Exception e)
            {
            }
            
            try
            {
                // Unlike the other keys, this one has no "nirvana." prefix.
                this.followTheMaster = getBooleanValue("FollowTheMaster", props);
            } catch (Exception e)
            {
            }
            
            // SSL
            try
            {
                this.keyStorePath = props.containsKey( "nirvana.ssl.keystore.path" ) ? (String) props.get( "nirvana.ssl.keystore.path" ) : this.keyStorePath;
            } catch (Exception e)
            {
            }
            
            try
            {
                this.keyStorePass = props.containsKey( "nirvana.ssl.keystore.pass" ) ? (String) props.get( "nirvana.ssl.keystore.pass" ) : this.keyStorePass;
            } catch (Exception e)
            {
            }
            
            try
            {
                this.keyStoreCert = props.containsKey( "nirvana.ssl.keystore.cert" ) ? (String) props.get( "nirvana.ssl.keystore.cert" ) : this.keyStoreCert;
            } catch (Exception e)
            {
            }
            
            try
            {
                this.trustStorePath = props.containsKey( "nirvana.ssl.truststore.path" ) ? (String) props.get( "nirvana.ssl.truststore.path" ) : this.trustStorePath;
            } catch (Exception e)
            {
            }
            
            try
            {
                this.trustStorePass = props.containsKey( "nirvana.ssl.truststore.pass" ) ? (String) props.get( "nirvana.ssl.truststore.pass" ) : this.trustStorePass;
            } catch (Exception e)
            {
            }
            
            try
            {
                String cipherSuites = (String) props.get( "nirvana.ssl.ciphersuite" );
                // The list is split on commas only, with no trimming. For example, "A, B" becomes
                // {"A", " B"}. An absent key keeps the current suite.
                if( cipherSuites != null )
                {
                    this.cipherSuite = cipherSuites.split( "," );
                }
            } catch (Exception e)
            {
            }
            
            try
            {
                this.protocol = props.containsKey( "nirvana.ssl.protocol" ) ? (String) props.get( "nirvana.ssl.protocol" ) : this.protocol;
            } catch (Exception e)
            {
            }
        }
         
    }

    /**
     * getIntValue
     * 
     * @param prop
     * @param hash
     * @return int value for property
     * @throws Exception
     */
    @SuppressWarnings(
    { "rawtypes", "unused" })
    public int getIntValue(String prop, Hashtable hash) throws Exception
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getIntValue()");
        }
        // A missing key gives null, so toString throws NullPointerException before the null check
        // below. toString on a real object does not return null here, so the callers' catch blocks
        // are what handle absent keys.
        Object object = hash.get(prop);
        String objectVal = object.toString();
        if (objectVal == null)
        {
            throw new Exception("Key not found");
        }
        // This throws NumberFormatException for text that is not an integer, such as "10ms".
        return Integer.parseInt(objectVal);
    }

    /**
     * getLongValue
     * 
     * @param prop
     * @param hash
     * @return long value for property
     * @throws Exception
     */
    @SuppressWarnings(
    { "rawtypes", "unused" })
    public long getLongValue(String prop, Hashtable hash) throws Exception
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getLongValue()");
        }
        Object object = hash.get(prop);
        String objectVal = object.toString();
        if (objectVal == null)
        {
            throw new Exception("Key not found");
        }
        // This throws NumberFormatException for text that is not a long integer.
        return Long.parseLong(objectVal);
    }

    /**
     * getBooleanValue
     * 
     * @param prop
     * @param hash
     * @return boolean value for property
     * @throws Exception
     */
    @SuppressWarnings(
    { "rawtypes", "unused" })
    public boolean getBooleanValue(String prop, Hashtable hash) throws Exception
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getBooleanValue()");
        }
        Object object = hash.get(prop);
        String objectVal = object.toString();
        if (objectVal == null)
        {
            throw new Exception("Key not found");
        }
        // Boolean.valueOf gives true only for "true" in any case. Any other text, such as "yes" or
        // "1", gives false rather than an error.
        return Boolean.valueOf(objectVal).booleanValue();
    }

    /**
     * Get rname
     * 
     * @return rname
     */
    public String getRNAME()
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getRNAME()");
        }
        // This throws NullPointerException when no destination is set, for example after the
        // no-argument constructor.
        return myDestination.getRNAME();
    }

    /**
     * Set rname
     * 
     * @param rname
     */
    public void setRNAME(String rname)
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setRNAME()");
        }
        // This replaces the destination object, so a DestinationImpl passed to the constructor is
        // discarded.
        myDestination = new DestinationImpl(rname);
    }
    
    public void setSSLStores( String keyStorePath, String keyStorePass, String trustStorePath, String trustStorePass )
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setSSLStores()");
        }
        
        // With the four-argument form, the keystore cert is always cleared to null.
        setSSLStores(keyStorePath, keyStorePass, null, trustStorePath, trustStorePass);
    }
    
    public void setSSLStores( String keyStorePath, String keyStorePass, String keyStoreCert, String trustStorePath, String trustStorePass )
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setSSLStores()");
        }
        
        this.keyStorePath = keyStorePath;
        this.keyStorePass = keyStorePass;
        this.keyStoreCert = keyStoreCert;
        
        this.trustStorePath = trustStorePath;
        this.trustStorePass = trustStorePass;
    }
    
    public void setSSLEnabledCiphers( String[] cipherSuite )
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setSSLEnabledCiphers()");
        }
        
        this.cipherSuite = cipherSuite;
    }
    
    public void setSSLProtocol( String protocol )
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setSSLProtocol()");
        }
        
        this.protocol = protocol;
    }
    
    public String getKeyStorePath()
    {
        return keyStorePath;
    }
    
    public String getKeyStorePass()
    {
        return keyStorePass;
    }
    
    public String getKeyStoreCert()
    {
        return keyStoreCert;
    }
    
    public String getTrustStorePath()
    {
        return trustStorePath;
    }
    
    public String getTrustStorePass()
    {
        return trustStorePass;
    }
    
    public String[] getEnabledCiphers()
    {
        return cipherSuite;
    }
    
    public String getSSLProtocol()
    {
        return protocol;
    }

    @Override
    public Reference getReference() throws NamingException
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getReference()");
        }
        String jsonString = getPropertiesString();
        try
        {
            // When no destination is set, the address content is null. The properties JSON is
            // passed as the factory location argument of Reference.
            return new Reference(ConnectionFactory.class.getName(), new StringRefAddr("ConnectionFactory", myDestination!=null?myDestination.getRNAME():null),
                    ConnectionFactoryFactory.class.getName(), jsonString);
        } catch (Exception e)
        {
            NamingException nEx = new NamingException("Error while creating reference object for connection factory.");
            nEx.setRootCause(e);
            throw nEx;
        }
    }

    protected String getPropertiesString() throws NamingException
    {
        try
        {
            // The properties are exported in UTF-8. Any conversion failure is wrapped in a
            // NamingException, with the cause kept as the root cause.
            byte[] bytes = JSONConverter.toJSON(getProperties(), true);
            return new String(bytes, "UTF-8");
        } catch (Exception ex)
        {
            NamingException nEx = new NamingException("Error while exporting connection factory properties.");
            nEx.setRootCause(ex);
            throw nEx;
        }
    }

    public fEventDictionary getProperties()
    {
        fEventDictionary props = new fEventDictionary();

        props.put("JMS_my-channels_EnableMultiplexedConnections", getEnableMultiplexedConnections());
        props.put("JMS_my-channels_RandomRNames", getRandomiseRNames());
        props.put("JMS_my-channels_RetryCommit", getRetryCommit());
        props.put("JMS_my-channels_ConxExceptionOnRetryFailure", getConxExceptionOnFailure());
        props.put("JMS_my-channels_MaxReconnectAttempts", getMaxReconAttempts());

        props.put("JMS_my-channels_EnableSharedDurable", getEnableSharedDurable());
        props.put("JMS_my-channels_EnableSerialDurable", getEnableSerialDurable());
        // This records the remembered shared default, which can differ from the current durable
        // type.
        props.put("JMS_my-channels_SharedDurableType", defaultSharedDurableType.toString());
        props.put("JMS_my-channels_EnableSingleSharedDurableAck", getEnabledSingleSharedDurableAck());
        props.put("JMS_my-channels_EnableSingleQueueAck", getEnabledSingleQueueAck());
        props.put("JMS_my-channels_EnableDurablePriority", getEnableDurablePriority());
        props.put("JMS_my-channels_SyncWritesToDisc", getSyncWrites());
        props.put("JMS_my-channels_SyncSendPersistent", getSyncSendPersistent());
        props.put("JMS_my-channels_InitialConnectionRetryCount", getInitialConnectionRetry());
        props.put("JMS_my-channels_SyncBatchSize", getSyncBatchSize());
        props.put("JMS_my-channels_SyncTime", getSyncTime());
        props.put("JMS_my-channels_GlobalStoreCapacity", getGlobalStoreCapacity());
        props.put("JMS_my-channels_AutoAckCount", getAutoAckCount());

        props.put("JMS_my-channels_WindowSize", getQueueWindowSize());
        props.put("JMS_my-channels_useInfiniteWindowSize", isInfiniteWindow());
        props.put("JMS_my-channels_UnAckedSize", getMaxUnackedSize());

        props.put("JMS_my-channels_RedliveredSize", getMaxRedelivery());
        props.put("JMS_my-channels_ThreadPoolSize", getMessageThreadPoolSize());

        props.put("JMS_my-channels_AutoReconnectAfterACL", getAutoReconnectAfterACL());
        props.put("JMS_my-channels_ImmediateReconnect", getReconnectImmediately());
        props.put("JMS_my-channels_ReconnectInterval", getReconnectInterval());

        props.put("JMS_my-channels_UseJMSEngine", getUseJMSEngine());
        props.put("JMS_my-channels_DisconnectAfterClusterFailure", getDisconnectOnClusterFailure());
        props.put("JMS_my-channels_ConnectionTimeout", getConnectionTimeout());
        props.put("JMS_my-channels_PermittedKeepAlivesMissed", getPermittedKeepAlivesMissed());

        props.put("JMS_my-channels_SyncNamedTopicAcks", getSyncNamedTopicAcks());
        props.put("JMS_my-channels_AdapterBuffer", getAdapterBuffer());
        props.put("JMS_my-channels_WriteHandler", getWriteHandler());
        props.put("JMS_my-channels_SyncQueueAcks", getSyncQueueAcks());
        props.put("JMS_my-channels_SyncTopicAcks", getSyncTopicAcks());
        props.put("JMS_my-channels_AutoCreateResource", getAutoCreateResource());

        props.put("JMS_my-channels_FollowMaster", isFollowMaster());

        
        // The dynamic properties are written last, so an entry whose key matches a fixed key above
        // replaces that value. A null dynamicProperties table, which setDynamicProperties allows,
        // throws NullPointerException here.
        for( Map.Entry<String, Object> entry: dynamicProperties.entrySet() )
        {
            props.put( entry.getKey(), entry.getValue() );
        }
        
        return props;
    }
}
