package com.zalvavio.nirvana.nJMS;

import com.zalvavio.foundation.logger.fLoggerUtils;
import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.logger.fLoggingFactory;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.utils.fSystemConfiguration;
import com.zalvavio.nirvana.client.nConstants;
import com.zalvavio.nirvana.client.nDurableAttributes;

import java.io.Serializable;
import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

/**
 * Global constants and system properties for the Universal Messaging JMS Engine.
 * Contains all configuration values that control JMS client behavior, from window sizes 
 * and thread pools to reconnection strategies and feature flags.
 * 
 * <p>This class loads configuration from system properties at startup and provides static
 * accessors for all JMS-related settings. Many values can be overridden via Java system
 * properties with the "nirvana." prefix (e.g., -Dnirvana.queueWindowSize=200).</p>
 * 
 * <p><b>Key Configuration Categories:</b></p>
 * <ul>
 *   <li>Connection and cluster management (reconnection, keepalive)</li>
 *   <li>Performance tuning (window sizes, thread pools, auto-ack)</li>
 *   <li>Durability and reliability (sync write policies, batch sizes)</li>
 *   <li>Security (SSL/TLS keystores and truststores)</li>
 *   <li>Resource management (auto-create, priority)</li>
 * </ul>
 * 
 * <p>Version information is provided for JMS specification compliance (1.1) and
 * the Universal Messaging product version.</p>
 * 
 */
public class Constants {

    /**
     * Static fields are initialised in textual order, so every load method below runs before
     * logger, debug, trace and redirectTrace are assigned. A loader that used those fields would
     * see null or false. The Default* ints are compile-time constants, so their values are already
     * usable here even though they are declared further down.
     */
    private static int sWindowSize = loadWindowSize();
    private static boolean sInfiniteWindow = loadInfiniteWindow();
    private static int sThreadPoolSize = loadThreadPoolSize();
    private static int sMaxUnAckedSize = loadMaxUnacknowledgedSize();
    private static int sMaxRedeliveredSize = loadMaxRedeliveredMapSize();
    private static int sAutoAckCount = loadAutoAckCount();
    private static int sGlobalCapacity = loadGlobalCapacity();
    private static boolean useJMSEng = loadJMSEngine();
    private static boolean sessionMultiplexing = loadEnableMultiplexing();
    private static boolean syncWrites = loadSyncWrites();
    private static int syncTime = loadSyncTime();
    private static boolean syncSendPersistent = loadSyncSendPersistent();
    private static int syncBatchSize = loadSyncBatchSize();
    private static boolean syncTopicAcks = loadSyncTopicAcks();
    private static boolean syncNamedTopicAcks = loadSyncNamedTopicAcks();
    private static int adapterBuffer = loadAdapterBuffer();
    private static int writeHandler = loadWriteHandler();
    private static boolean syncQueueAcks = loadSyncQueueAcks();
    private static boolean disconnectOnClusterOffline = loadClusterDisconnect();
    private static int InitialRetryCount = loadInitialRetry();
    private static long ConnectionTimeout = loadConnectionTimeout();
    private static int PermittedKeepAlivesMissed = loadPermittedKeepAlivesMissed();
    private static boolean randomizeRNAMEList = loadRNameListBehavior();
    private static boolean enableSharedDurable = loadEnableSharedDurable();
    private static boolean enableSerialDurable = loadEnableSerialDurable();
    private static boolean enableDurablePriority = loadEnableDurablePriority();
    private static boolean enableSingleQueueAck = loadEnableSingleQueueAck();
    private static boolean enableSingleSharedDurableAck = loadEnableSingleSharedDurableAck();
    private static boolean enableAutoCreateResource = loadEnableAutoCreateResource();
    private static boolean enableCommitRetry = loadCommitRetry();
    private static boolean onlySendConxExceptionOnReconFail = loadSendConxOnRetryFailure();
    private static int MaxReconAttempts = loadMaxReconAttempts();
    private static boolean enableAutoMaintenance = loadEnableAutoMaintenance();
    private static boolean enableContextCaching = loadEnableContextCaching();
    private static boolean followTheMaster = loadFollowTheMaster();
    private static String keyStorePath = loadKeyStorePath();
    private static String keyStorePass = loadKeyStorePass();
    private static String keyStoreCert = loadKeyStoreCert();
    private static String trustStorePath = loadTrustStorePath();
    private static String trustStorePass = loadTrustStorePass();
    private static String[] cipherSuite = loadCipherSuite();
    private static String protocol = loadProtocol();

    /**
     * This field is public and mutable. Assigning it directly has the same effect as calling
     * setSharedDurableType.
     */
    public static nDurableAttributes.nDurableType DurableType = loadDurableType();

    /**
     * The Java Message Service major version.
     */
    public static final int JMSMajorVersion = 1;
    /**
     * The Java Message Service minor version.
     */
    public static final int JMSMinorVersion = 1;

    /**
     * The Java Message Service version.
     * 
     */
    public static final String JMSVersion = JMSMajorVersion + "." + JMSMinorVersion;

    /**
     * The name of the JMS provider.
     * @see #JMSProviderNameReportedName
     */
    public static final String JMSProviderName = "my-channels";

    /**
     * The apparent Name of the JMS provider used for JMS_SAG_PROVIDER
     * @see #JMSProviderName
     */
    public static final String JMSProviderNameReportedName = "Universal Messaging";

    /**
     * The major version number of the JMS provider.
     */
    public static final int ProviderMajorVersion = 10;
    /**
     * The minor version number of the JMS provider.
     */
    public static final int ProviderMinorVersion = 3;
    /**
     * The service pack version number of the JMS provider.
     */
    public static final int ProviderServicePack = 0;
    /**
     * The combined provider version.
     */
    public static final String ProviderVersion = ProviderMajorVersion + "." + ProviderMinorVersion + "." + ProviderServicePack + " "+"Build 118207 "+"February 14 2019";
    public static final fLogging logger = fLoggingFactory.getLogger(Constants.class.getPackage().getName());
    protected static final boolean debug = fEnvironment.isDebugEnabled("jms");
    protected static final boolean trace = fEnvironment.isDebugEnabled("trace");
    /**
     * This property name has no "nirvana." prefix. Boolean.parseBoolean accepts "true" in any case
     * and treats every other value as false.
     */
    protected static final boolean redirectTrace = Boolean.parseBoolean(fSystemConfiguration.getProperty("REDIRECT_TRACE", "false"));
    protected static final String PropertiesEncoding = "UTF-8";
    private static final int DefaultPoolSize = 30;
    private static final int DefaultMaxUnackedSize = 100;
    private static final int DefaultAutoAckCount = 50;
    private static final int DefaultMaxRedeliveryMapSize = 100;



    /**
     * Gets whether to randomise the RNAME list when reconecting to a cluster in
     * order to balance the cluster.
     * 
     * <pre>
     *      def:false
     * </pre>
     * 
     * @return true to re-order rname list.
     */
    public static boolean getRandomizeRNames() {
        return randomizeRNAMEList;
    }

    /**
     * Sets whether to randomise the RNAME list when reconecting to a cluster
     * in order to balance the cluster
     * 
     * <pre>
     *       def:false
     * </pre>
     * 
     * @param bln
     *            true to re-order rname list
     * @see #getRandomizeRNames()
     */
    public static void setRandmizeRNames(boolean bln) {
        randomizeRNAMEList = bln;
    }

    /**
     * Gets whether the client will use the JMS Engine<br>
     * 
     *       def:true
     * @return true if JMS engine is used
     */
    public static boolean useJMSEngine() {
        return useJMSEng;
    }

    /**
     * Sets whether the client will use the JMS Engine<br>
     * Run before intitializing the client e.g. before opening a connection
     *       def:true
     * @param bln false turns off JMS Engine, true enables it
     */
    public static void setJMSEngine(boolean bln) {
        useJMSEng = bln;
    }

    /**
     * Gets whether the client will automatically maintain acknowledge buffers for
     * certain session types such as CLIENT_ACK which have high potential for resending the same
     * messages by the client.<br>
     * 
     *       def:true
     * @return true if automatic maintenance is used
     */
    public static boolean enableAutoMaintenance() {
        return enableAutoMaintenance;
    }

    /**
     * Gets following the master during server catch up.
     *
     *       def:false
     * @return true if follow the master is used
     */
    public static boolean isFollowTheMaster() {
        return followTheMaster;
    }

    /**
     * Sets following the master during server catch up.
     *
     *       def:false
     * @param bln true to follow the master
     */
    public static void setFollowTheMaster(boolean bln) {
        followTheMaster = bln;
    }

    /**
     * Sets whether the client will automatically maintain acknowledge buffers for
     * certain session types such as CLIENT_ACK which have high potential for resending the same
     * messages by the client.<br>
     * 
     *       def:true
     * @param bln the state of MAINTENANCE
     */
    public static void setEnableAutoMaintenance(boolean bln) {
        enableAutoMaintenance = bln;
    }

    /**
     * Gets whether the client will use multiplexed connections<br> 
     * 
     *       def:true
     * @return true if client uses multiplexed connections
     */
    public static boolean enableMultiplexing() {
        return sessionMultiplexing;
    }

    /**
     * Sets whether the client will use multiplexed connections<br>
     * multiplexing is by default turned on, turning it off will gain no performance 
     * 
     *       def:true
     * @param bln set to false to disable multiplexing
     */
    public static void setEnableMultiplexing(boolean bln) {
        sessionMultiplexing = bln;
    }

    /**
     * Gets the state of use of persistency e.g. if true all messages will be persistent
     * 
     *       def:false
     * @return true if all messages are persistent
     */
    public static boolean getSyncWritesToDisc() {
        return syncWrites;
    }

    /**
     * Gets the state of use of persistency for message sends
     * 
     * NB, requires getSyncWritesToDisc() == false
     *       def:false
     * @return true if all messages are persistent
     */
    public static boolean getSyncSendPersistent() {
        return syncSendPersistent;
    }

    /**
     * Gets the state of use of synchronous topic acks for clients
     * <br>Consumers may experience a slower time to acknowledge messages with this enabled.
     * Synchronous message delivery will also add an extra network round trip to all messages.
     * <br>If set to true all acknowledgements will be delivered in the form of synchronous events.
     *       def:true
     * @return true if all acknowledgements are synchronous
     */
    public static boolean getSyncTopicAcks() {
        return syncTopicAcks;
    }

    /**
     * Gets the state of use of synchronous Named topic acks for clients
     * <br>Consumers may experience a slower time to acknowledge messages with this enabled.
     * Synchronous message delivery will also add an extra network round trip to all messages.
     * <br>If set to true all acknowledgements will be delivered in the form of synchronous events.
     *       def:true
     * @return true if all acknowledgements are synchronous
     */
    public static boolean getSyncNamedTopicAcks() {
        return syncNamedTopicAcks;
    }

    /**
     * Gets the size of the native socket buffer used for JMS connections<br>
     * if not set uses natural java socket receive buffer size
     * 
     * @return bufferSize
     */
    public static int getAdapterBuffer() {
        return adapterBuffer;
    }

    /**
     * Gets the management value for how many handlers will read from the client socket
     * @return writeHandlers
     */
    public static int getWriteHandler() {
        return writeHandler;
    }

    /**
     * Sets the size of the native socket buffer used for JMS connections, set before initializing client
     * if not set uses natural java socket receive buffer size
     * 
     * @param i size of buffer, ignored unless positive
     */
    public static void setAdapterBuffer(int i) {
        // Zero or negative sizes are ignored without error, matching the positive-only rule in
        // loadAdapterBuffer.
        if (i > 0) {
            adapterBuffer = i;
        }
    }

    /**
     * Sets how many manageable handlers handle read of a single client, from 1 to 5
     * use 3 unless you know so
     * 
     * @param i writeHandlers
     */
    public static void setWriteHandler(int i) {
        // Out-of-range values are dropped without error, leaving the previous value in place. The
        // range matches loadWriteHandler.
        if (i > 0 && i <= 5) {
            writeHandler = i;
        }
    }

    /**
     * Sets the state of use of synchronous Named topic acks for clients
     * <br>Consumers may experience a slower time to acknowledge messages with this enabled.
     * Synchronous message delivery will also add an extra network round trip to all messages.
     * <br>If set to true all acknowledgements will be delivered in the form of synchronous events.
     *       def:true
     *
     * @param set true to sync on Named topic acks
     */
    public static void setSyncNamedTopicAcks(boolean set) {
        syncNamedTopicAcks  = set;
    }

    /**
     * Gets the state of use of synchronous queue acks for clients
     * <br>Consumers may experience a slower time to acknowledge messages with this enabled.
     * Synchronous message delivery will also add an extra network round trip to all messages.
     * <br>If set to true all queue consumer acknowledgements will be delivered
     * in the form of synchronous events.
     *       def:true
     * @return true if all queue acknowledgements are synchronous
     */
    public static boolean getSyncQueueAcks() {
        return syncQueueAcks;
    }

    /**
     * Sets the state of use of synchronous queue acks for clients
     * <br>Consumers may experience a slower time to acknowledge messages with this enabled.
     * Synchronous message delivery will also add an extra network round trip to all messages.
     * <br>If set to true all queue acknowledgements will be delivered in the form
     * of synchronous events.
     * 
     *       def:true
     * @param set true to sync on queue acks
     */
    public static void setSyncQueueAcks(boolean set) {
        syncQueueAcks  = set;
    }

    /**
     * Sets the state of use of synchronous topic acks for clients
     * <br>Consumers may experience a slower time to acknowledge messages with this enabled.
     * Synchronous message delivery will also add an extra network round trip to all messages.
     * <br>If set to true all acknowledgements will be delivered in the form of synchronous events.
     *       def:true
     * @param set true to sync on topic acks
     */
    public static void setSyncTopicAcks(boolean set) {
        syncTopicAcks  = set;
    }

    /**
     * Sets the state of persistency e.g. if true all messages will be persistent
     *      def:false
     * @param bln true to sync writes, false otherwise
     */
    public static void setSyncWritesToDisc(boolean bln) {
        syncWrites = bln;
    }

    /**
     * Sets the state of persistency for sending persistent can only be run if
     * synchronous write mode not in place 
     *      def:false 
     * @param bln true to sync writes, false otherwise
     */
    public static void setSyncSendPersistent(boolean bln) {
        syncSendPersistent = bln;
    }

    /**
     * Can Shared Durables be enabled
     * 
     *      def:false
     * @return true if Shared Durables are enabled
     * @see #setEnableSharedDurable(boolean)
     * @see #getEnableSerialDurable()
     * @see #setEnableSerialDurable(boolean)
     */
    public static boolean getEnableSharedDurable() {
        return enableSharedDurable;
    }

    public static boolean getEnableSerialDurable() {
        return enableSerialDurable;
    }

    public static boolean getEnableDurablePriority() {
        return enableDurablePriority;
    }

    public static boolean getEnabledAutoCreateResource() {
        return enableAutoCreateResource;
    }

    /**
     * Can durable commit operations be retried
     *      def:false
     * @return true if retries are enabled
     * @see #setRetryCommit(boolean)
     */
    public static boolean getRetryCommit() {
        return enableCommitRetry;
    }

    /**
     * can durable commit operations be retried
     *      def:false
     * @param bln retry true or false
     * @see #getRetryCommit()
     */
    public static void setRetryCommit(boolean bln) {
        enableCommitRetry = bln;
    }

    /**
     * Default behaviour is to fail all commits and closes if unable to reconnect.
     * Alternative is to have connection and endpoint retains state
     * and throws an exception during when final reconnect fails.
     *       def:false
     * @return conxExceptionOnFailure state
     */
    public static boolean getConxExceptionOnFailure() {
        return onlySendConxExceptionOnReconFail;
    }


    public static void setConxExceptionOnFailure(boolean bln) {
        onlySendConxExceptionOnReconFail = bln;
    }

    /**
     * Sets whether Durable Priority can be requested on creation of a Named Durable Client
     * 
     * @param bln true to enable Durable Priority
     * @see #getEnableDurablePriority()
     * @see #getEnableSharedDurable()
     * @see #setEnableSharedDurable(boolean)
     */
    public static void setEnableDurablePriority(boolean bln) {
        enableDurablePriority  = bln;
    }

    /**
     * Sets whether SQA can be requested on creation of a Queue Session
     * 
     * @param bln true to enable SQA
     * @see #getEnabledSingleQueueAck()
     * @see #getEnableSharedDurable()
     * @see #setEnableSharedDurable(boolean)
     */

    public static void setEnableSingleQueueAck(boolean bln) {
        enableSingleQueueAck  = bln;
    }
    /**
     * Sets whether SharedDurableAck can be requested on creation of a ConnectionFactory
     * 
     * @param bln true to enable SSDA
     * @see #getEnabledSingleSharedDurableAck()
     * @see #getEnableSharedDurable()
     * @see #setEnableSharedDurable(boolean)
     */
    public static void setEnableSingleSharedDurableAck(boolean bln) {
        enableSingleSharedDurableAck  = bln;
    }

    /**
     * can Shared Durables be enabled
     * 
     * @param bln true or false
     * @see #getEnableSharedDurable()
     * @see #getEnableSerialDurable()
     * @see #setEnableSerialDurable(boolean)
     */
    public static void setEnableSharedDurable(boolean bln) {
        enableSharedDurable = bln;
    }

    public static void setEnableSerialDurable(boolean bln) {
        enableSerialDurable = bln;
    }

    public static void setEnabledAutoCreateResource(boolean bln) {
        enableAutoCreateResource = bln;
    }

    public static boolean getEnabledSingleQueueAck() {
        return enableSingleQueueAck;
    }

    public static boolean getEnabledSingleSharedDurableAck() {
        return enableSingleSharedDurableAck;
    }

    /**
     * Can client disconnect on cluster fail to auth
     * <br>If the client was routed based on default Cluster Balancing and they fail to authenticate with one of the nodes.
     * <br>If the disconnection on cluster fail to auth is then set and the client gets the cant authenticate error,
     * <br>the client will then disconnect from the cluster and try another RNAME in the list.
     *      def:true
     * @return true on cluster fail to auth
     */
    public static boolean disconnectOnClusterOffline() {
        return disconnectOnClusterOffline;
    }

    /**
     * Setter for disconnectOnClusterOffline
     * @param b
     */
    public static void setDisconnectOnClusterOffline(boolean b) {
        disconnectOnClusterOffline = b;
    }

    /**
     * Gets the default queue window size
     *      def:100
     * 
     * @return default window size
     */
    public static int getConfiguredWindowSize() {
        return sWindowSize;
    }

    /**
     * Sets the default queue window size
     * 
     * @param i default window size
     */
    public static void setConfiguredWindowSize(int i) {
        // No range check is made here, unlike loadWindowSize, which keeps only positive values.
        // Zero or negative sizes are stored as given.
        sWindowSize = i;
    }

    /**
     * Set the default durable mode for Shared Durables
     * 
     * @param type new Durable mode
     */
    public static void setSharedDurableType(nDurableAttributes.nDurableType type) {
        DurableType = type;
    }

    /**
     * Get the default durable mode for Shared Durables
     * 
     * @return default durable mode
     */
    public static nDurableAttributes.nDurableType getSharedDurableType() {
        return DurableType;
    }

    /**
     * 
     * Gets whether the client uses an infinite queue window size
     * 
     *      def:false
     * 
     * @return isInfiniteWindow
     */
    public static boolean isInfiniteWindow() {
        return sInfiniteWindow;
    }

    /**
     * 
     * Sets whether the client uses an infinite queue window size
     * 
     *      def:false
     * 
     * @param bln isInfiniteWindow
     */
    public static void setIsInfiniteWindow(boolean bln) {
        sInfiniteWindow = bln;
    }

    /**
     * Gets the number of threads used in each session for local delivery of
     * messages to subscribers
     * 
     *      def:30
     *            
     * @return The size of the thread pool that is allocated to each session, used to deliver messages.
     */
    public static int getMessageThreadPoolSize() {
        return sThreadPoolSize;
    }

    /**
     * Gets the size of the map held for maximum redelivered messages per session.
     *      def:100
     */
    public static int getMaxRedeliveredSize() {
        return sMaxRedeliveredSize;
    }

    /**
     * Gets the maximum number of unacknowledged messages an session will hold before raising an slow consumer exception.
     *      def:100  
     * @return The maximum number of unacknowledged messages an session will hold before raising an slow consumer exception.
     */
    public static int getMaxUnacknowledgedSize() {
        return sMaxUnAckedSize;
    }

    /**
     * Gets the auto-acknowledgement count if in DupsOK Mode
     * 
     *      def:50  
     * @return The auto-acknowledgement count
     */
    public static int getAutoAckCount() {
        return sAutoAckCount;
    }

    /**
     * Sets the number of threads used in each session for local delivery of
     * messages to subscribers.
     * 
     * 
     * @param size The size of the thread pool that is allocated to each session,
     * used to deliver messages.
     */
    public static void setMessagThreadPoolSize(int size) {
        // No positive-only check is made here, unlike loadThreadPoolSize, so any int is stored.
        sThreadPoolSize = size;
    }

    /**
     * Sets the maximum number of unacknowledged messages an session will hold before raising an slow consumer exception
     * @param size The maximum number of unacknowledged messages an session will hold
     */
    public static void setMaxUnacknowledgedSize(int size) {
        // Any int is stored, unlike loadMaxUnacknowledgedSize, which ignores non-positive values.
        sMaxUnAckedSize = size;
    }

    /**
     * Sets the size of the map held for maximum redelivered messages per session.
     * 
     * @param size The size of the map held for maximum redelivered messages per session.
     */
    public static void setMaxRedeliveredSize(int size) {
        // Any int is stored, unlike loadMaxRedeliveredMapSize, which ignores non-positive values.
        sMaxRedeliveredSize = size;
    }

    /**
     * Sets the auto-acknowledgement count if in DupsOK Mode
     *      def:50  
     * @param size The auto-acknowledgement count
     */
    public static void setAutoAckCount(int size) {
        // Any int is stored, unlike loadAutoAckCount, which ignores non-positive values.
        sAutoAckCount = size;
    }

    /**
     * Gets the per session global store capacity
     *      def:0  
     * @return The global store capacity
     */
    public static int getGlobalStoreCapacity() {
        return sGlobalCapacity;
    }

    /**
     * Sets the per session global store capacity
     *      def:0  
     * @param size The global store capacity
     */
    public void setGlobalStoreCapacity(int size) {
        sGlobalCapacity = size;
    }

    /**
     * Gets the batchSize used when syncing durable write operations to the server.
     * Ignored if {@link Constants#getSyncWritesToDisc()} is true.
     *	def:50
     * @return the batchSize
     */
    public static int getSyncBatchSize() {
        return syncBatchSize;
    }


    /**
     * Sets the batchSize used when syncing durable write operations to the server.
     * Ignored if {@link Constants#getSyncWritesToDisc()} is true.
     *	def:50
     * @param size the batchSize to set
     */
    public static void setSyncBatchSize(int size) {
        // Any int is stored, unlike loadSyncBatchSize, which ignores non-positive values.
        Constants.syncBatchSize = size;
    }

    /**
     * Gets the sync interval used when syncing durable write operations to the server.
     * Ignored if {@link Constants#getSyncWritesToDisc()} is true.
     *	def:20
     * @return the time interval
     */
    public static int getSyncTime() {
        return syncTime;
    }


    /**
     * Sets the sync interval used when syncing durable write operations to the server.
     * Ignored if {@link Constants#getSyncWritesToDisc()} is true.
     *	def:20
     * @param time the sync time to set in milliseconds
     */
    public static void setSyncTime(int time) {
        // Any int is stored, unlike loadSyncTime, which ignores non-positive values.
        Constants.syncTime = time;
    }


    /**
     * Sets the enableContextCaching caching flag, if enabled will disable the ability to allocate long term
     * message data to buffers provided through the nMessageSerialisationContext. (used for example to direct message data
     * straight to a Java ByteBuffer).
     *	def:true (enabled)
     * @param b the enableContextCaching
     */
    public static void setEnableContextCaching(boolean b) {
        Constants.enableContextCaching = b;
    }



    /**
     * Gets the enableContextCaching caching flag, if enabled will disable the ability to allocate long term
     * message data to buffers provided through the nMessageSerialisationContext. (used for example to direct message data
     * straight to a Java ByteBuffer).
     *	def:true (enabled)
     * @return the enableContextCaching
     */
    public static boolean getEnableContextCaching() {
        return Constants.enableContextCaching;
    }

    public static void setKeyStorePath(String path) {
        Constants.keyStorePath = path;
    }

    public static void setKeyStorePass(String pass) {
        Constants.keyStorePass = pass;
    }

    public static void setKeyStoreCert(String cert) {
        Constants.keyStoreCert = cert;
    }

    public static void setTrustStorePath(String path) {
        Constants.trustStorePath = path;
    }

    public static void setTrustStorePass(String pass) {
        Constants.trustStorePass = pass;
    }

    /**
     * The caller's array is stored by reference, and getCipherSuite returns that same array.
     * Changes made to it afterwards by either side change the configured suite list.
     */
    public static void setCipherSuite(String[] suites) {
        Constants.cipherSuite = suites;
    }

    public static void setProtocol(String proto) {
        Constants.protocol = proto;
    }

    public static String getKeyStorePath() {
        return keyStorePath;
    }

    public static String getKeyStorePass() {
        return keyStorePass;
    }

    public static String getKeyStoreCert() {
        return keyStoreCert;
    }

    public static String getTrustStorePath() {
        return trustStorePath;
    }

    public static String getTrustStorePass() {
        return trustStorePass;
    }

    /**
     * This returns the stored array itself, not a copy, and it may be null when no suite list was
     * configured.
     */
    public static String[] getCipherSuite() {
        return cipherSuite;
    }

    public static String getProtocol() {
        return protocol;
    }

    static {
        // This block runs after every field initialiser above, the first time the class is used.
        // It forces these two nConstants flags to false and true, replacing whatever was set on
        // nConstants before this class loaded. Calls to the setters after class loading still take
        // effect.
        setReconnectAfterAccessChange(false);
        setReconnectImmediately(true);
        // Debug or trace output goes to System.out only when REDIRECT_TRACE is not "true". That
        // comparison ignores case.
        if(redirectTrace == false && (debug || trace))
        {
            fLoggerUtils.redirectLogger(logger, System.out);
        }
    }



    /**
     * Only the exact lower-case "true" enables this. Any other value, a null, or a failure during
     * lookup leaves the default false, because every Throwable is swallowed.
     */
    private static boolean loadRNameListBehavior(){
        boolean bln= false;
        try{
            String ans = fSystemConfiguration.getProperty("nirvana.randomiseRNames", ""+bln);
            if(ans!=null){
                boolean x= ans.equals("true");
                if (x==true){
                    bln=x;
                }
            }
        }catch(Throwable t){}
        return bln;
    }

    private static boolean loadJMSEngine(){
        boolean bln= true;
        try{
            String ans = fSystemConfiguration.getProperty("nirvana.useJMSEngine", ""+bln);
            if(ans!=null){
                boolean x= ans.equals("false");
                if (x==true){
                    bln=false;
                }
            }
        }catch(Throwable t){}
        return bln;
    }

    private static boolean loadEnableAutoMaintenance(){
        boolean bln= true;
        try{
            String ans = fSystemConfiguration.getProperty("nirvana.enableAutoMaintenance", ""+bln);
            if(ans!=null){
                boolean x= ans.equals("false");
                if (x==true){
                    bln=false;
                }
            }
        }catch(Throwable t){}
        return bln;
    }

    /**
     * Boolean.parseBoolean accepts "true" in any case. Any other value, such as "yes" or "1",
     * gives false even though the default is true. There is no try block here, unlike the
     * equals-based loaders.
     */
    private static boolean loadEnableContextCaching(){
        String ans = fSystemConfiguration.getProperty("nirvana.enableContextCaching", "true");
        return Boolean.parseBoolean(ans);
    }

    /**
     * The property name has no "nirvana." prefix, unlike most properties read here. Parsing
     * follows Boolean.parseBoolean, with a default of false.
     */
    private static boolean loadFollowTheMaster(){
        String ans = fSystemConfiguration.getProperty("FollowTheMaster", "false");
        return Boolean.parseBoolean(ans);
    }

    /**
     * Parsing follows Boolean.parseBoolean: any value other than a case-insensitive "true"
     * disables multiplexing.
     */
    private static boolean loadEnableMultiplexing(){
        String ans = fSystemConfiguration.getProperty("nirvana.enableMultiplexedConnections", "true");
        return Boolean.parseBoolean(ans);
    }

    /**
     * Same exact-"true" rule as loadRNameListBehavior; the default is false.
     */
    private static boolean loadSyncWrites(){
        boolean bln= false;
        try{
            String ans = fSystemConfiguration.getProperty("nirvana.syncWrites", ""+bln);
            if(ans!=null){
                boolean x= ans.equals("true");
                if (x==true){
                    bln=x;
                }
            }
        }catch(Throwable t){}
        return bln;
    }

    /**
     * Same exact-"true" rule as loadRNameListBehavior; the default is false.
     */
    private static boolean loadSyncSendPersistent(){
        boolean bln= false;
        try{
            String ans = fSystemConfiguration.getProperty("nirvana.syncSendPersistent", ""+bln);
            if(ans!=null){
                boolean x= ans.equals("true");
                if (x==true){
                    bln=x;
                }
            }
        }catch(Throwable t){}
        return bln;
    }

    /**
     * Any value other than the exact string "true" turns topic acks off, so "TRUE" or "yes"
     * disables them. An unset property yields the default "true" and keeps them on.
     */
    private static boolean loadSyncTopicAcks(){
        boolean bln= true;
        try{
            String ans = fSystemConfiguration.getProperty("nirvana.syncTopicAcks", ""+bln);
            if(ans!=null){
                boolean x= ans.equals("true");
                if (x==false){
                    bln=x;
                }
            }
        }catch(Throwable t){}
        return bln;
    }

    /**
     * Unlike the other ack loaders, only the exact lower-case string "false" turns this off. Any
     * other value, such as "FALSE" or "no", keeps it true.
     */
    private static boolean loadSyncNamedTopicAcks(){
        boolean bln= true;
        try{
            String ans = fSystemConfiguration.getProperty("nirvana.syncNamedTopicAcks", ""+bln);
            if(ans!=null){
                boolean x= ans.equals("false");
                if (x==true){
                    bln=false;
                }
            }
        }catch(Throwable t){}
        return bln;
    }

    /**
     * The default comes from nConstants.getSocketReceiveBufferSize() and is passed back in as the
     * property default. With the property unset, the parsed result is that same size. A
     * non-positive or unparsable value keeps the nConstants size.
     */
    private static int loadAdapterBuffer(){
        int i = nConstants.getSocketReceiveBufferSize();
        try{
            String ans = fSystemConfiguration.getProperty("nirvana.adapterBuffer", ""+i);
            if(ans!=null){
                int x= Integer.parseInt(ans);
                if (x>0){
                    i=x;
                }
            }
        }catch(Throwable t){}
        return i;
    }

    /**
     * Values outside 1 to 5 are ignored. For example, 4 is used, while 0, 6 or a non-number keep
     * 3. This is the same range that setWriteHandler enforces.
     */
    private static int loadWriteHandler(){
        int i = 3;
        try{
            String ans = fSystemConfiguration.getProperty("nirvana.writeHandler", "3");
            if(ans!=null){
                int x= Integer.parseInt(ans);
                if (x>0 && x<=5){
                    i=x;
                }
            }
        }catch(Throwable t){}
        return i;
    }

    /**
     * Same rule as loadSyncTopicAcks: anything but the exact "true" turns queue acks off, and an
     * unset property keeps them on.
     */
    private static boolean loadSyncQueueAcks(){
        boolean bln= true;
        try{
            String ans = fSystemConfiguration.getProperty("nirvana.syncQueueAcks", ""+bln);
            if(ans!=null){
                boolean x= ans.equals("true");
                if (x==false){
                    bln=x;
                }
            }
        }catch(Throwable t){}
        return bln;
    }


    /**
     * Same exact-"true" rule as loadRNameListBehavior; the default is false.
     */
    private static boolean loadEnableSharedDurable(){
        boolean bln= false;
        try{
            String ans = fSystemConfiguration.getProperty("nirvana.enableSharedDurable", ""+bln);
            if(ans!=null){
                boolean x= ans.equals("true");
                if (x==true)
                    bln=x;
            }
        }catch(Throwable t){}
        return bln;
    }


    /**
     * Same exact-"true" rule as loadRNameListBehavior; the default is false.
     */
    private static boolean loadEnableSerialDurable(){
        boolean bln= false;
        try{
            String ans = fSystemConfiguration.getProperty("nirvana.enableSerialDurable", ""+bln);
            if(ans!=null){
                boolean x= ans.equals("true");
                if (x==true)
                    bln=x;
            }
        }catch(Throwable t){}
        return bln;
    }

    /**
     * Same exact-"true" rule as loadRNameListBehavior; the default is false.
     */
    private static boolean loadEnableDurablePriority(){
        boolean bln= false;
        try{
            String ans = fSystemConfiguration.getProperty("nirvana.enableDurablePriority", ""+bln);
            if(ans!=null){
                boolean x= ans.equals("true");
                if (x==true)
                    bln=x;
            }
        }catch(Throwable t){}
        return bln;
    }


    /**
     * Parsing follows Boolean.parseBoolean: any value other than a case-insensitive "true"
     * disables auto-create.
     */
    private static boolean loadEnableAutoCreateResource(){
        String ans = fSystemConfiguration.getProperty("nirvana.autoCreateResource", "true");
        return Boolean.parseBoolean(ans);
    }

    /**
     * Same exact-"true" rule as loadRNameListBehavior; the default is false.
     */
    private static boolean loadEnableSingleQueueAck() {
        boolean bln= false;
        try{
            String ans = fSystemConfiguration.getProperty("nirvana.useSingleQueueAck", ""+bln);
            if(ans!=null){
                boolean x= ans.equals("true");
                if (x==true)
                    bln=x;
            }
        }catch(Throwable t){}
        return bln;
    }



    /**
     * Same exact-"true" rule as loadRNameListBehavior; the default is false.
     */
    private static boolean loadEnableSingleSharedDurableAck() {
        boolean bln= false;
        try{
            String ans = fSystemConfiguration.getProperty("nirvana.useSingleSharedDurableAck", ""+bln);
            if(ans!=null){
                boolean x= ans.equals("true");
                if (x==true)
                    bln=x;
            }
        }catch(Throwable t){}
        return bln;
    }


    /**
     * Same exact-"true" rule as loadRNameListBehavior; the default is false.
     */
    private static boolean loadCommitRetry(){
        boolean bln= false;
        try{
            String ans = fSystemConfiguration.getProperty("nirvana.retryCommit", ""+bln);
            if(ans!=null){
                boolean x= ans.equals("true");
                if (x==true)
                    bln=x;
            }
        }catch(Throwable t){}
        return bln;
    }

    /**
     * Same exact-"true" rule as loadRNameListBehavior; the default is false.
     */
    private static boolean loadSendConxOnRetryFailure(){
        boolean bln= false;
        try{
            String ans = fSystemConfiguration.getProperty("nirvana.conxExceptionOnRetryFailure", ""+bln);
            if(ans!=null){
                boolean x= ans.equals("true");
                if (x==true)
                    bln=x;
            }
        }catch(Throwable t){}
        return bln;
    }

    /**
     * The result is simply whether the value equals "true" exactly. Any other value, including
     * "TRUE", disables disconnection on cluster failure.
     */
    private static boolean loadClusterDisconnect(){
        boolean bln= true;
        try{
            String ans = fSystemConfiguration.getProperty("nirvana.discOnClusterFailure", ""+bln);
            if(ans!=null){
                bln=ans.equals("true");
            }
        }catch(Throwable t){}
        return bln;
    }

    /**
     * getProperty without a default returns null when the property is unset, which leaves 2.
     * Non-positive or non-numeric values also leave 2.
     */
    private static int loadInitialRetry(){
        int i = 2;
        try{
            String ans = fSystemConfiguration.getProperty("nirvana.initialRetryCount");
            if(ans!=null){
                int x= Integer.parseInt(ans);
                if (x>0){
                    i=x;
                }
            }
        }catch(Throwable t){}
        return i;
    }

    /**
     * Only values above 1000 replace the 10000 default. For example, 1500 is kept, while 1000, 500
     * or a non-number leave 10000. Parse errors are swallowed.
     */
    private static long loadConnectionTimeout(){
        long l = 10000;
        try{
            String ans = fSystemConfiguration.getProperty("nirvana.ConnectionTimeout");
            if(ans!=null){
                long x= Long.parseLong(ans);
                if (x>1000){
                    l=x;
                }
            }
        }catch(Throwable t){}
        return l;
    }

    /**
     * As in loadInitialRetry, an unset, non-positive or non-numeric value leaves the default of 2.
     */
    private static int loadPermittedKeepAlivesMissed(){
        int i = 2;
        try{
            String ans = fSystemConfiguration.getProperty("nirvana.PermittedKeepAlivesMissed");
            if(ans!=null){
                int x= Integer.parseInt(ans);
                if (x>0){
                    i=x;
                }
            }
        }catch(Throwable t){}
        return i;
    }

    /**
     * Only positive values replace -1, so the property cannot set 0 or any other negative value.
     * setMaxReconAttempts applies no such check.
     */
    private static int loadMaxReconAttempts(){
        int i = -1;
        try{
            String ans = fSystemConfiguration.getProperty("nirvana.MaxReconnectAttempts");
            if(ans!=null){
                int x= Integer.parseInt(ans);
                if (x>0){
                    i=x;
                }
            }
        }catch(Throwable t){}
        return i;
    }

    /**
     * An unset, non-positive or non-numeric value leaves 100. For example, "0" gives 100 and "250"
     * gives 250.
     */
    private static int loadWindowSize(){
        int i = 100;
        try{
            String ans = fSystemConfiguration.getProperty("nirvana.queueWindowSize");
            if(ans!=null){
                int x= Integer.parseInt(ans);
                if (x>0){
                    i=x;
                }
            }
        }catch(Throwable t){}
        return i;
    }

    /**
     * Same exact-"true" rule as loadRNameListBehavior; the default is false.
     */
    private static boolean loadInfiniteWindow(){
        boolean bln= false;
        try{
            String ans = fSystemConfiguration.getProperty("nirvana.useInfiniteWindowSize", ""+bln);
            if(ans!=null){
                boolean x= ans.equals("true");
                if (x==true){
                    bln=x;
                }
            }
        }catch(Throwable t){}
        return bln;
    }


    /**
     * An unset, non-positive or non-numeric value leaves the batch size at 50.
     */
    private static int loadSyncBatchSize(){
        int i = 50;
        try{
            String ans = fSystemConfiguration.getProperty("nirvana.syncBatchSize");
            if(ans!=null){
                int x= Integer.parseInt(ans);
                if (x>0){
                    i=x;
                }
            }
        }catch(Throwable t){}
        return i;
    }

    /**
     * An unset, non-positive or non-numeric value leaves the sync time at 20.
     */
    private static int loadSyncTime(){
        int i = 20;
        try{
            String ans = fSystemConfiguration.getProperty("nirvana.syncTime");
            if(ans!=null){
                int x= Integer.parseInt(ans);
                if (x>0){
                    i=x;
                }
            }
        }catch(Throwable t){}
        return i;
    }


    /**
     * Non-positive values or parse failures keep DefaultPoolSize. For example, "0" or "abc" gives
     * 30.
     */
    private static int loadThreadPoolSize(){
        int i = DefaultPoolSize;
        try{
            String ans = fSystemConfiguration.getProperty("nirvana.messageThreadPoolSize", ""+DefaultPoolSize);
            if(ans!=null){
                int x= Integer.parseInt(ans);
                if (x>0){
                    i=x;
                }
            }
        }catch(Throwable t){}
        return i;
    }

    /**
     * Non-positive values or parse failures keep DefaultMaxRedeliveryMapSize, which is 100.
     */
    private static int loadMaxRedeliveredMapSize(){
        int i = DefaultMaxRedeliveryMapSize;
        try{
            String ans = fSystemConfiguration.getProperty("nirvana.maxRedelivery", ""+DefaultMaxRedeliveryMapSize);
            if(ans!=null){
                int x= Integer.parseInt(ans);
                if (x>0){
                    i=x;
                }
            }
        }catch(Throwable t){}
        return i;
    }

    /**
     * Non-positive values or parse failures keep DefaultMaxUnackedSize, which is 100.
     */
    private static int loadMaxUnacknowledgedSize(){
        int i = DefaultMaxUnackedSize;
        try{
            String ans = fSystemConfiguration.getProperty("nirvana.maxUnackedSize", ""+DefaultMaxUnackedSize);
            if(ans!=null){
                int x= Integer.parseInt(ans);
                if (x>0){
                    i=x;
                }
            }
        }catch(Throwable t){}
        return i;
    }

    /**
     * Non-positive values or parse failures keep DefaultAutoAckCount, which is 50.
     */
    private static int loadAutoAckCount(){
        int i = DefaultAutoAckCount;
        try{
            String ans = fSystemConfiguration.getProperty("nirvana.autoAckCount", ""+DefaultAutoAckCount);
            if(ans!=null){
                int x= Integer.parseInt(ans);
                if (x>0){
                    i=x;
                }
            }
        }catch(Throwable t){}
        return i;
    }

    /**
     * Only positive values are taken, so a negative value gives 0, the same as leaving the
     * property unset.
     */
    private static int loadGlobalCapacity(){
        int i = 0;
        try{
            String ans = fSystemConfiguration.getProperty("nirvana.globalStoreCapacity", "0");
            if(ans!=null){
                int x= Integer.parseInt(ans);
                if (x>0){
                    i=x;
                }
            }
        }catch(Throwable t){}
        return i;
    }

    private static String loadKeyStorePath(){
        return fSystemConfiguration.getProperty("nirvana.ssl.keystore.path");
    }

    private static String loadKeyStorePass(){
        return fSystemConfiguration.getProperty("nirvana.ssl.keystore.pass");
    }

    private static String loadKeyStoreCert(){
        return fSystemConfiguration.getProperty("nirvana.ssl.keystore.cert");
    }

    private static String loadTrustStorePath(){
        return fSystemConfiguration.getProperty("nirvana.ssl.truststore.path");
    }

    private static String loadTrustStorePass() {
        return fSystemConfiguration.getProperty("nirvana.ssl.truststore.pass");
    }

    /**
     * The list is split on commas with no trimming, so "A, B" yields "A" and " B" with a leading
     * space. An unset property gives null rather than an array.
     */
    private static String[] loadCipherSuite() {
        String ans = fSystemConfiguration.getProperty("nirvana.ssl.ciphersuite");
        try {
            if (ans == null)
                return null;
            return ans.split(",");
        }catch(Exception e){
            // on any error, use no cipher suite list
            return null;
        }
    }

    private static String loadProtocol() {
        return fSystemConfiguration.getProperty("nirvana.ssl.protocol");
    }

    /**
     * The match is exact and case-sensitive. Only "SharedQueued" selects SharedQueued;
     * "sharedqueued", any other value, or an unset property gives Shared.
     */
    private static nDurableAttributes.nDurableType loadDurableType(){
        nDurableAttributes.nDurableType type = nDurableAttributes.nDurableType.Shared;
        String durableType = fSystemConfiguration.getProperty("nirvana.sharedDurableType");
        if(durableType != null && durableType.equals("SharedQueued")){
            type = nDurableAttributes.nDurableType.SharedQueued;
        }
        return type;
    }

    /**
	 * Converts a message from a foreign JMS provider into a message of this provider.
	 * @param mess the foreign message
	 * @param session the session used to create the new message
	 * @return the converted message
	 * @throws javax.jms.JMSException
	 */
	protected static MessageImpl handleForeign(Message mess,SessionImpl session) throws javax.jms.JMSException
	{
	    // The instanceof tests run from the specific body types down to a plain Message fallback.
	    // A message implementing none of the five body interfaces gets only headers and
	    // properties, with no body.
	    MessageImpl m=null;
	    if (mess instanceof BytesMessage)
	    {
	        BytesMessage bm = (BytesMessage)mess;
	        // reset() puts the foreign message into read mode at the start of its body, so a body
	        // that was already partly read is still copied whole. Afterwards the source is left
	        // positioned at the end of its body.
	        bm.reset();
	        // The body length is narrowed from long to int, and the whole body is read into one
	        // array of that size.
	        byte bodyBytes[] = new byte[(int)bm.getBodyLength()];
	        bm.readBytes(bodyBytes);
	        BytesMessageImpl nMessage = (BytesMessageImpl)session.createBytesMessage();
	        // Headers and properties are copied while the new body is still empty and writable.
	        copyMessageProperties(nMessage,mess);
	        nMessage.writeBytes(bodyBytes);
	        // reset() makes the new body read-only and positioned at its first byte, so a receiver
	        // reads it from the start.
	        nMessage.reset();
	        m=nMessage;
	    } else
	    if(mess instanceof MapMessage)
	    {
	        MapMessage mm = (MapMessage)mess;
	        MapMessageImpl nMessage = (MapMessageImpl)session.createMapMessage();
	        copyMessageProperties(nMessage,mess);
	        String name=null;
	        // Entries whose value is null or of a type not listed below are skipped without error.
	        for(Enumeration e=mm.getMapNames();e.hasMoreElements();)
	        {
	            name = e.nextElement().toString();
	            Object o=mm.getObject(name);
	            if(o instanceof Short)
	            {
	                nMessage.setShort(name, ((Short)o).shortValue());
	            }else
	            if(o instanceof Integer)
	            {
	                nMessage.setInt(name, ((Integer)o).intValue());
	            }else
	            if(o instanceof Long)
	            {
	                nMessage.setLong(name, ((Long)o).longValue());
	            }else
	            if(o instanceof Byte)
	            {
	                nMessage.setByte(name, ((Byte)o).byteValue());
	            }else
	            if(o instanceof byte[])
	            {
	                nMessage.setBytes(name, (byte[])(byte[])o);
	            }else
	            if(o instanceof Float)
	            {
	                nMessage.setFloat(name, ((Float)o).floatValue());
	            }else
	            if(o instanceof Double)
	            {
	                nMessage.setDouble(name, ((Double)o).doubleValue());
	            }else
	            if(o instanceof String)
	            {
	                nMessage.setString(name, (String)o);
	            }else
	            if(o instanceof Boolean)
	            {
	                nMessage.setBoolean(name, ((Boolean)o).booleanValue());
	            }else
	            if(o instanceof Character)
	            {
	                nMessage.setChar(name, ((Character)o).charValue());
	            }
	        }
	        m=nMessage;
	    } else
	    if(mess instanceof ObjectMessage)
	    {
	        ObjectMessage om = (ObjectMessage)mess;
	        Serializable ser=om.getObject();
	        ObjectMessageImpl nMessage = (ObjectMessageImpl)session.createObjectMessage();
	        copyMessageProperties(nMessage,mess);
	        nMessage.setObject(ser);
	        m=nMessage;
	    } else
	    if(mess instanceof StreamMessage)
	    {
	        StreamMessage sm = (StreamMessage)mess;
	        // reset() rewinds the foreign stream so that every element is copied, starting from
	        // the first.
	        sm.reset();
	        StreamMessageImpl nMessage = (StreamMessageImpl)session.createStreamMessage();
	        copyMessageProperties(nMessage,mess);
	        // copy until the end of the stream is signalled
	        try
	        {
	            // This loop ends only by exception. MessageEOFException marks the end of the
	            // stream, and it is the only path that assigns m in this branch. Any other
	            // JMSException from reading or writing propagates out of handleForeign.
	            do
	                nMessage.writeObject(sm.readObject());
	            while(true);
	        }catch(MessageEOFException mEx)
	        {
	            m=nMessage;

	        }
	    } else
	    if(mess instanceof TextMessage)
	    {
	        TextMessage tm = (TextMessage)mess;
	        TextMessageImpl nMessage = (TextMessageImpl)session.createTextMessage();
	        copyMessageProperties(nMessage,mess);
	        nMessage.setText(tm.getText());
	        m=nMessage;
	    } else
	    {
	        // A plain message has no body, so only headers and properties are carried over.
	        MessageImpl nMessage = (MessageImpl)session.createMessage();
	        copyMessageProperties(nMessage,mess);
	        m=nMessage;
	    }
	    // Every branch that reaches this line has assigned m, so it is null only if a session
	    // create method returned null.
	    return m;
	}


    /** Copies the header fields and properties of a message
	 * @param dest the message to copy to
	 * @param sourceMsg the message to copy from
	 * @throws javax.jms.JMSException 
	 */
	private static void copyMessageProperties(MessageImpl dest, Message sourceMsg) throws javax.jms.JMSException
    {
    	  // Each header read sits in its own try block, so a failure on one header does not stop
    	  // the others, and such failures are dropped silently. Only JMSType, correlation ID and
    	  // reply-to are copied. Other header fields, such as priority or expiration, keep the new
    	  // message's own values.
    	  try
    	  {
	          String jmsType=sourceMsg.getJMSType();
	          if(jmsType!=null)
	          {
	          	dest.setJMSType(jmsType);
	          }
    	  }catch(JMSException jEx)
    	  {
    	  }
          String jmsCorr = null;
          byte[] jmsCorrb = null;
    	  try
    	  {
	          jmsCorr=sourceMsg.getJMSCorrelationID();
    	  }catch(JMSException jEx)
    	  {
    	  }
    	  try
    	  {      
    		  jmsCorrb = sourceMsg.getJMSCorrelationIDAsBytes();
    	  }catch(JMSException jEx)
    	  {
    	  } 
          if(jmsCorr!=null)
          {
          	dest.setJMSCorrelationID(jmsCorr);
          }
          // The bytes form is applied after the string form. When the source supplies both, the
          // later write decides what the new message holds.
          if(jmsCorrb!=null)
          {
          	dest.setJMSCorrelationIDAsBytes(jmsCorrb);
          }        
          // A reply-to destination from another provider is dropped; only this provider's
          // DestinationImpl is carried over.
          if(sourceMsg.getJMSReplyTo() instanceof DestinationImpl){
            dest.setJMSReplyTo(sourceMsg.getJMSReplyTo());
          }
      Object tmp=null;
      for(Enumeration e=sourceMsg.getPropertyNames();e.hasMoreElements();)
      {
          String name=e.nextElement().toString();
          // The value is fetched before the name check, so getObjectProperty is still called for
          // JMSXDeliveryCount. A JMSException from this read is not caught and ends the whole
          // copy.
          tmp=sourceMsg.getObjectProperty(name);
          // Ensure that we don't copy the JMSXDeliveryCount to the message
          if(name.equals("JMSXDeliveryCount"))
          {
        	  continue;
          }          
          // Each property is set in its own try block, so one rejected property is skipped and the
          // rest are still copied.
          try
          {
	          if(tmp instanceof Short)
	          {
	          	dest.setShortProperty(name, ((Short)tmp).shortValue());
	          }else
	          if(tmp instanceof Integer)
	          {
	          	dest.setIntProperty(name, ((Integer)tmp).intValue());
	          }else
	          if(tmp instanceof Long)
	          {
	          	dest.setLongProperty(name, ((Long)tmp).longValue());
	          }else
	          if(tmp instanceof Byte)
	          {
	          	dest.setByteProperty(name, ((Byte)tmp).byteValue());
	          }else
	          if(tmp instanceof Float)
	          {
	          	dest.setFloatProperty(name, ((Float)tmp).floatValue());
	          }else
	          if(tmp instanceof Double)
	          {
	          	dest.setDoubleProperty(name, ((Double)tmp).doubleValue());
	          }else
	          if(tmp instanceof String)
	          {
	          	dest.setStringProperty(name, (String)tmp);
	          }else
	          if(tmp instanceof Boolean)
	          {
	          	dest.setBooleanProperty(name, ((Boolean)tmp).booleanValue());
	          }else
	          {
	          	// Types not matched above, including null values, go through setObjectProperty. If
	          	// that call throws, the property is dropped.
	          	dest.setObjectProperty(name, tmp);
	          }
          }catch(JMSException jEx)
          {
          }
      }

    }



    /**
     * If set, this will force a redial of the server and redirects requests upon
     * connection error. This rebuilds access rights to the servers using a new
     * connection.
     * <pre>
     * 	def:false
     * </pre>
     * @return true if reconnecting after an access change
     * @see nConstants#setReconnectImmediately(boolean)
     *      
     */
    public static boolean attemptReconnectAfterAccessChange() {
        // The flag lives in nConstants, not in this class. The static block sets it to false when
        // this class loads.
        return nConstants.attemptReconnectAfterAccessChange();
    }
    /**
     * If set, this will force a redial of the server and redirects requests upon
     * connection error. This rebuilds access rights to the servers using a new
     * connection.
     * <pre>
     * 	def:false
     * </pre>
     * 
     * @param reconnectAfterAccessChange true to enable the reconnection
     *      
     */
    public static void setReconnectAfterAccessChange(boolean reconnectAfterAccessChange) {
        nConstants.setReconnectAfterAccessChange(reconnectAfterAccessChange);
    }
    /**
     * If the connection to the server is lost, this flag is used to identify
     * if the system should continually try and reconnect to a server or not.
     * If it is set to false, no further action will be taken for attempting to
     * reconnect to a server.
     * <pre>
     * 	def:true
     * </pre>
     * @return  state of reconnect
     *      
     */
    public static boolean attemptReconnectImmediately() {
        // The flag lives in nConstants, not in this class. The static block sets it to true when
        // this class loads.
        return nConstants.attemptReconnectImmediately();
    }
    /**
     * If the connection to the server is lost, this flag is used to identify
     * if the system should continually try and reconnect to a server or not.
     * If it is set to false, no further action will be taken for attempting to
     * reconnect to a server.
     * <pre>
     * 	def:true
     * </pre>
     * @param reconnectImmediately true to reconnect immediately
     *      
     */
    public static void setReconnectImmediately(boolean reconnectImmediately) {
        nConstants.setReconnectImmediately(reconnectImmediately);
    }
    /**
     * This is the time between successive reconnections attempts to a server.
     *      
     * @return  the interval reconnect period
     */
    public static long getReconnectInterval() {
        return nConstants.getReconnectInterval();
    }

    /**
     * Set the time between successive reconnections attempts to a server, 
     *	in milliseconds   
     * @param reconnectInterval 
     *      
     */
    public static void setReconnectInterval(long reconnectInterval) {
        nConstants.setReconnectInterval(reconnectInterval);
    }

    /**
     * This is the number of retries attempted when the connection is terminated
     * during during server catchup or truncation.
     * <pre>
     * 	def:2
     * </pre>
     *      
     * @return  count of reconnect tries
     */
    public static int getInitialConnectionRetryCount() {
        return InitialRetryCount;
    }

    /**
     * Set the number of retries attempted when the connection to the Universal Messaging Server is terminated
     * during during the initial server start.<br>
     * Call prior to starting the server<br>
     * <pre>
     * 	def:2
     * </pre>
     *      
     * @param retries
     */
    public static void setInitialConnectionRetryCount(int retries) {
        // Any int is stored, unlike loadInitialRetry, which ignores non-positive values.
        InitialRetryCount = retries;
    }

    /**
     * This is number of keep alives that cab be allowed to be missed by a client
     * before disconnecting
     * <pre>
     * 	def:2
     * </pre>
     *      
     * @return count of kicks
     */
    public static int getPermittedKeepAlivesMissed() {
        return PermittedKeepAlivesMissed;
    }

    /**
     * Set the number of kicks a client is allowed to miss before disconnecting
     * <pre>
     * 	def:2
     * </pre>
     *      
     * @param kicks
     */
    public static void setPermittedKeepAlivesMissed(int kicks) {
        // Any int is stored, unlike loadPermittedKeepAlivesMissed, which ignores non-positive
        // values.
        PermittedKeepAlivesMissed = kicks;
    }

    /**
     * This is the maximum reconnect times Universal Messaging JMS Engine will retry on really bad connections
     * <br>Use this with care
     *      def:-1      
     */
    public static int getMaxReconAttempts() {
        return MaxReconAttempts;
    }

    /**
     * Set the number of times Universal Messaging JMS Engine will try and reconnect to a server
     * <br>Use this with care
     *      def:-1
     * @param attempts 
     *      
     */
    public static void setMaxReconAttempts(int attempts) {
        MaxReconAttempts = attempts;
    }

    /**
     * This is number of milliseconds before a connection can be considered as timed out.
     * <pre>
     * 	def:10000
     * </pre>
     *      
     * @return  timeout in milliseconds determine whether a connection is still valid
     */
    public static long getConnectionTimeout() {
        return ConnectionTimeout;
    }

    /**
     * Set the the number of milliseconds before a connection can be considered as timed out. 
     * <pre>
     * 	def:10000
     * </pre>
     *      
     * @param timeout time in milliseconds before connection regarded as fled
     */
    public static void setConnectionTimeout(long timeout) {
        // Any value is stored, unlike loadConnectionTimeout, which keeps only values above 1000.
        ConnectionTimeout = timeout;
    }

}
