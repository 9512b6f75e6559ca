/*
 * Manages the single network connection behind an nSession. It builds sub-managers that share one
 * event processor and dispatcher, opens a connection (directly or as a channel on a shared
 * multiplex manager), starts the event-reading thread and runs a server handshake. initialise
 * calls connect repeatedly until it succeeds or the retry budget runs out. doReconnect handles a
 * lost connection: it consults nReconnectHandler instances, backs off, reconnects, and lets the
 * store, channel-iterator and data-group managers restore their state. The current fConnection
 * sits in a volatile field that readers copy once, while replacing and tearing it down happen
 * under this object's monitor. Handshake values such as the server session ID, buffer size and
 * realm name are cached here and served to the rest of the client, and setting isClosing makes the
 * reconnect steps stop early.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fDriverFactory;
import com.zalvavio.foundation.drivers.fMultiplexDriver;
import com.zalvavio.foundation.drivers.fMultiplexManager;
import com.zalvavio.foundation.drivers.fURLDriver;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fLoopConnection;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.fSystemConfiguration;
import com.zalvavio.nirvana.base.ConnectionQueueListenerWrapper;
import com.zalvavio.nirvana.base.UrlProcessor;
import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.SessionAttributes;
import com.zalvavio.nirvana.base.clientimpl.nChannelIteratorHelper;
import com.zalvavio.nirvana.base.clientimpl.nChannelIteratorManager;
import com.zalvavio.nirvana.base.clientimpl.nConnectionStatisticsManager;
import com.zalvavio.nirvana.base.clientimpl.nDataGroupManagerHelper;
import com.zalvavio.nirvana.base.clientimpl.nDurableHelper;
import com.zalvavio.nirvana.base.clientimpl.nEventProcessor;
import com.zalvavio.nirvana.base.clientimpl.nExceptionListenerManager;
import com.zalvavio.nirvana.base.clientimpl.nQueueReaderManager;
import com.zalvavio.nirvana.base.clientimpl.nQueueReaderManagerHelper;
import com.zalvavio.nirvana.base.clientimpl.nRealmManager;
import com.zalvavio.nirvana.base.clientimpl.nRedirectManager;
import com.zalvavio.nirvana.base.clientimpl.nRedirectManagerHelper;
import com.zalvavio.nirvana.base.clientimpl.nStoreManagerHelper;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.ClientEventDispatcher;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.EventHandlerInitialiser;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.NoOperationHandler;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.nServerExtensionHandler;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nServerHandshake;
import com.zalvavio.nirvana.base.events.nServerRedirect;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.base.nThreadManager;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nConnectionQueueListener;
import com.zalvavio.nirvana.client.nDataStream;
import com.zalvavio.nirvana.client.nDataStreamListener;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nRealmUnreachableException;
import com.zalvavio.nirvana.client.nReconnectHandler;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nServerExtensionCallback;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

public class ClientConnectionManagerImpl implements ClientConnectionManager
{
    /**
     * Starting buffer size for new connections until a handshake supplies the server's value;
     * 1048576 bytes is 1 MB.
     */
    private static final int sMaximumBufferReadSize = 1048576; // 1 MB default
    
    private final nSession mySession;
    private final SessionAttributes mySessionAttributes;
    private final nMulticastManager myMulticastManager;
    private final nStoreManagerImpl myStoreManager;
    private final nDataGroupManagerImpl myDataGroupManager;
    private final nThreadManager myThreadManager;
    private final nQueueReaderManager myQueueReaderManager;
    private final String myUsername;
    private final ClientEventDispatcher myEventDispatcher;
    private final nEventProcessorImpl myEventProcessor;
    private final Random myRandomGenerator;
    private final String myUniqueClientAllocatedConnectionID;
    private final List<nReconnectHandler> myReconnectHandlers;
    private final fDriverFactory myDriverFactory;
    /**
     * Added to the server session ID to form transaction IDs; only allocateTransactionID touches
     * it, and it is never reset.
     */
    private final AtomicInteger myTransactionalCounter = new AtomicInteger(0);
    private final nRealmManager myRealmManager;
    private final nExceptionListenerManager myExceptionListenerManager;
    private final nRedirectManager myRedirectionManager;
    private final nChannelIteratorManagerImpl myChannelIteratorManager;
    private final nConnectionStatisticsManager myConnectionStatisticsManager;
    private final nDurableHelper myDurableManagerHelper;
    private final nStoreManagerHelper myStoreManagerHelper;
    
    /**
     * Always false here, because the constructor is the only place that sets this final field.
     */
    private final boolean isLoopConnection;
    private final boolean isAdminApiSession;
    
    /**
     * Read without locking by the status methods and getters, which copy it into a local once so a
     * concurrent clearConnection cannot null it between the check and the use.
     */
    private volatile fConnection myConnection;
    /**
     * Set by requestHandshake when the server answers with a follow-the-master redirect;
     * initialise and connect read it to retry without counting the failure or advancing the
     * connection list.
     */
    private volatile boolean followTheMasterRedirect;
    /**
     * Starts true and becomes false only after a successful handshake in connect;
     * checkReconnectHandlers sets it back to true once per drop.
     */
    private volatile boolean isDisconnected;
    private volatile boolean isClosing;
    
    private boolean isInitialised;
    /**
     * Copy of the session attributes' retry count that initialise counts down; a value of -1 is
     * never decremented and keeps retrying failures that are not rethrown.
     */
    private long myInitialConnectionRetryAttempts;
    /**
     * Back-off step for reconnectDelay, capped at 22 and reset to 0 when the previous connect
     * attempt was at least 60 seconds earlier.
     */
    private int myDelayCounter;
    /**
     * Tick count recorded at the start of every connect call; zero until the first call, which
     * lets reconnectDelay skip the back-off calculation.
     */
    private long myLastReconnectTime;
    /**
     * False while a handshake is outstanding; awaitingServerHandshake reports the inverse.
     */
    private boolean handshakeRecd;
    private int myServerSetMaxBufferSize;
    private boolean myMaxBufferSizeClientCheck = true;
    /**
     * Zero until the first handshake, then sent back in each later handshake request and used as
     * the base for transaction IDs.
     */
    private long myServerSessionId;
    private long myServerTransactionTTL;
    private String myRealmName;
    private boolean isMemberOfCluster;
    private String currentMaster;
    private String rnameList;

    
    /**
     * Created lazily by connect, replaced by validateRunThreadIsSafe and cleared by
     * closeCurrentRunLoop, each time under this object's monitor.
     */
    private volatile EventProcessingThread myRunLoop;
    /**
     * May be the very instance held by another ClientConnectionManagerImpl, as set up by
     * configureMultiplexManager.
     */
    private fMultiplexManager myMultiplexManager;
    /**
     * Kept so doReconnect can install it again on each new connection.
     */
    private nConnectionQueueListener myConnectionQueueListener;
    
    /**
     * Builds the sub-managers in dependency order: the event dispatcher and processor must exist
     * before the data-group and multicast managers that take the processor, and the store manager
     * is handed this instance before construction finishes. No network work happens here; the
     * first connection is made by initialise.
     */
    public ClientConnectionManagerImpl(String aUniqueID, nSession aSession, SessionAttributes aSessionAttributes,
            nThreadManager aThreadManager, nQueueReaderManagerHelper queueReaderManagerHelper,
            nDataGroupManagerHelper dataGroupManagerHelper, nChannelIteratorHelper channelIteratorHelper,
            nRedirectManagerHelper redirectManagerHelperV, nStoreManagerHelper storeManagerHelper, nDurableHelper durableHelper,
             String aUsername, String aPassword, boolean isAdminSession)
    {
        mySession = aSession;
        mySessionAttributes = aSessionAttributes;
        // Copied so initialise can count attempts down without altering the session attributes.
        myInitialConnectionRetryAttempts = aSessionAttributes.getInitialConnectionRetryCount();
         myThreadManager = aThreadManager;

        myUsername = aUsername;
        // Credentials are given to the driver factory only when a username is supplied.
        if( myUsername != null)
        {
            myDriverFactory = new fDriverFactory(myUsername, aPassword);
        }
        else
        {
            myDriverFactory = new fDriverFactory();
        }
        // Only the first group of connection details seeds the driver factory, whereas
        // getSessionAttributesList flattens all groups.
        myDriverFactory.clearAndSetConnectionList(mySessionAttributes.getConnectionDetails().get(0));
        myRandomGenerator = new Random();
        myReconnectHandlers = new ArrayList<nReconnectHandler>();
        isLoopConnection = false;
        isInitialised = false;
        myUniqueClientAllocatedConnectionID = aUniqueID;
        isDisconnected = true;
        isClosing = false;
        handshakeRecd = false;
        myRealmName = "";
        rnameList= "";
        myServerSetMaxBufferSize = sMaximumBufferReadSize;
        myDriverFactory.configureSSL(mySessionAttributes);
        isAdminApiSession = isAdminSession;

        myEventDispatcher = new ClientEventDispatcher(116, nRuntime.sDevelopersBuild);
        myRealmManager = new nRealmManagerImpl();
        myExceptionListenerManager = new nExceptionListenerManagerImpl(myThreadManager);
        myQueueReaderManager = new nQueueReaderManagerImpl(queueReaderManagerHelper);
        myStoreManager = new nStoreManagerImpl(mySession, myThreadManager, this, myQueueReaderManager, storeManagerHelper, myExceptionListenerManager);
        myChannelIteratorManager = new nChannelIteratorManagerImpl(channelIteratorHelper);

        myEventProcessor = new nEventProcessorImpl(this, myEventDispatcher);
               
        myDataGroupManager = new nDataGroupManagerImpl(myEventProcessor, dataGroupManagerHelper, mySession);

        // With multicast disabled the no-argument manager is used, which receives neither the
        // event processor nor the thread manager.
        if (nRuntime.sEnableMulticast)
        {
            myMulticastManager = new nMulticastManager(myEventProcessor, myThreadManager);
        }
        else
        {
            myMulticastManager = new nMulticastManager();
        }
        myRedirectionManager = new nRedirectManagerImpl(myUsername, redirectManagerHelperV);
        myConnectionStatisticsManager = new nConnectionStatisticsManagerImpl(this);
        myDurableManagerHelper = durableHelper;
        myStoreManagerHelper = storeManagerHelper;

    }

    /**
     * Tears down in a fixed order: pending requests are released and the data-group manager and
     * dispatcher closed before the connection is cleared, then the event processor and run loop
     * stop, followed by the redirect, store, multicast and channel-iterator managers. Because
     * isClosing is set first, reconnectDelay, connect and doReconnect running on other threads
     * return early.
     */
    @Override
    public void close()
    {
        isClosing = true; // flagged first since other methods are listening for this
        releaseRequests();
        myDataGroupManager.close();
        myEventDispatcher.close();
        clearConnection();
        myEventProcessor.close();
        closeCurrentRunLoop();
        myRedirectionManager.close();
        myStoreManager.close();
        myMulticastManager.clear();
        myChannelIteratorManager.close();
    }

    @Override
    public boolean isPaused()
    {
        return mySession.isPaused();
    }

    /**
     * Null handlers are ignored; the list accepts duplicates, so a handler added twice is called
     * twice.
     */
    @Override
    public void addReconnectHandler(nReconnectHandler aHandler)
    {
        if (aHandler != null)
        {
            synchronized (myReconnectHandlers)
            {
                myReconnectHandlers.add(aHandler);
            }
        }
    }
    
    /**
     * Null is ignored; for a handler added more than once only the first occurrence is removed.
     */
    @Override
    public void removeReconnectHandler(nReconnectHandler aHandler)
    {
        if (aHandler != null)
        {
            synchronized (myReconnectHandlers)
            {
                myReconnectHandlers.remove(aHandler);
            }
        }
    }
    
    /**
     * Notifies each handler of the drop; a handler that throws is logged and the remaining
     * handlers still run.
     */
    private void handleDisconnect()
    {
        for (nReconnectHandler h : myReconnectHandlers)
        {
            try
            {
                h.disconnected(mySession);
            }
            catch (Throwable e)
            {
                Constants.logger.log(e);
            }
        }
    }
    
    /**
     * Returns false as soon as any handler returns false, so later handlers are not asked; a
     * handler that throws is logged and counts as agreeing, and an empty handler list yields true.
     */
    private boolean shouldTryAgain()
    {
        for (nReconnectHandler h : myReconnectHandlers)
        {
            try
            {
                if (!h.tryAgain(mySession))
                {
                    return false;
                }
            }
            catch (Throwable e)
            {
                Constants.logger.log(e);
            }
        }
        return true;
    }
    
    /**
     * Notifies each handler after a successful reconnect, logging any handler that throws and
     * carrying on with the next.
     */
    private void handleReconnected()
    {
        for (nReconnectHandler h : myReconnectHandlers)
        {
            try
            {
                h.reconnected(mySession);
            }
            catch (Throwable e)
            {
                Constants.logger.log(e);
            }
        }
    }

    
    public String getUniqueClientAllocatedID()
    {
        return myUniqueClientAllocatedConnectionID;
    }
    
    boolean isLoopConnection()
    {
        return isLoopConnection;
    }
    
    @Override
    public boolean isInitialised()
    {
        return isInitialised;
    }

    /**
     * Requires the disconnected flag to be clear, so between opening a connection and finishing
     * the handshake this returns false while isAlive can already return true.
     */
    @Override
    public boolean isConnected()
    {
        // Note do not synchronise else it will block in doReconnect
        fConnection c = myConnection;
        return !isClosing && !isDisconnected && c != null && c.isAlive();
    }

    /**
     * Ignores isDisconnected, so it reports a live socket even before the handshake has been
     * accepted.
     */
    public boolean isAlive()
    {
        // Note do not synchronise else it will block in doReconnect
        fConnection c = myConnection;
        return !isClosing && c != null && c.isAlive();
    }

    /**
     * Method to extract events from the internal connection for the event
     * processing thread
     */
    void processEventFromConnection()
    {
        fConnection c = null;
        try
        {
            // getBaseConnection throws nSessionNotConnectedException when there is no live
            // connection, which ends up in the same catch block.
            c = getBaseConnection();
            myEventProcessor.processEvent((nEvent) c.read());
        }
        catch (Exception e)
        {
            if (Constants.logger.canLog(fLogLevel.INFO))
            {
                Constants.logger.info("Connection closing due to following Exception: " + e.getMessage() + " - "
                        + getLocalPort() + " => " + mySessionAttributes);
                Constants.logger.trace(e); // Log with stack trace at trace level
            }
            // The connection is torn down only if the one that failed is still current; a
            // reconnect may already have installed a newer connection, which must not be closed
            // because of the old one's error.
            synchronized (this)
            {
                if (myConnection != null && myConnection.equals(c))
                {
                    clearConnection();
                    releaseRequests();
                }
            }
        }
    }

    /**
     * Returns 0 instead of throwing when there is no live connection, so it can be used inside log
     * messages.
     */
    int getLocalPort()
    {
        try
        {
            return getBaseConnection().getDriver().getLocalPort();
        }
        catch (nSessionNotConnectedException e)
        {
            return 0;
        }
    }

    /**
     * Installs the event handlers, prepares the data-group manager, then loops on connect until it
     * succeeds or retries run out. With a count of 3, failures reduce the counter to 2 and 1 and
     * retry, the third leaves 0 and the loop throws nRealmUnreachableException with the last
     * exception as cause, so three attempts are made. With a count of zero or less there is no
     * decrement: nSessionNotConnectedException and most nSecurityExceptions are rethrown at once,
     * 0 ends after one attempt and -1 keeps retrying other failures.
     */
    @Override
    public nDataStream initialise(nDataStreamListener aListener, EventHandlerInitialiser initialiser,
            boolean disconnectOnClusterFailureV, boolean sessionThreadsDaemonV)
            throws nRealmUnreachableException, nSessionNotConnectedException, nSecurityException
    {
        int countCnt = 0;

        mySessionAttributes.isDisconnectOnClusterFailure(disconnectOnClusterFailureV);
        mySessionAttributes.isSessionThreadsDaemon(sessionThreadsDaemonV);

        try
        {
            // Initialise the event handlers
            initialiser.initialiseEventHandlers(myEventDispatcher, this);

            myDataGroupManager.initialise(myThreadManager, aListener, new nMulticastPumpImpl(
                    myDataGroupManager, myMulticastManager));

            do
            {
                Exception lastException;
                try
                {
                    // Reset before each attempt so only a redirect from this attempt's handshake
                    // skips the retry accounting.
                    followTheMasterRedirect = false;
                    lastException = null;
                    connect();
                }
                catch (Exception e)
                {
                    lastException = e;
                    countCnt++;
                    Constants.logger.warn("Failed to connect to Realm on attempt " + countCnt + " - "
                            + mySessionAttributes, e);
                    clearConnection();

                    if (followTheMasterRedirect)
                    {
                        // There can be no connection to realm when FTM is enabled, so suppress the error
                        // and retry the connection
                    }
                    else if (mySessionAttributes.getInitialConnectionRetryCount() <= 0)
                    {
                        if (e instanceof nSessionNotConnectedException)
                        {
                            throw (nSessionNotConnectedException) e;
                        }
                        else if (e instanceof nSecurityException && !e.getMessage().contains("Disconnected since no cluster has been formed yet"))
                        {
                            throw (nSecurityException) e;
                        }
                    }
                    else
                    {
                        myInitialConnectionRetryAttempts--;
                    }

                    // -1 retries without end, a positive count retries until it has been
                    // decremented to zero, and a redirect always retries; continue goes to the
                    // while(true) test and so starts the next attempt.
                    if (myInitialConnectionRetryAttempts == -1 || myInitialConnectionRetryAttempts > 0 || followTheMasterRedirect)
                    {
                        continue;
                    }
                }

                // Reached after a success or once the retry budget is spent; connect can also
                // return early without connecting while the session is closing, which leaves
                // isDisconnected true and throws here without a cause.
                if (isDisconnected)
                {
                    nRealmUnreachableException ex = new nRealmUnreachableException(
                            "Realm was still unreachable after max retry count - "
                                    + mySessionAttributes.getInitialConnectionRetryCount());
                    if (lastException != null)
                    {
                        ex.initCause(lastException);
                    }
                    throw ex;
                }
                break;
            }
            while (true);
            
            isInitialised = true;

            return myDataGroupManager.getSessionDataStream();
        }
        finally
        {
            // Any exit without success, including exceptions rethrown from the loop, stops the run
            // loop, drops the connection and releases waiting requests.
            if (!isInitialised)
            {
                closeFailedInitialise();
            }
        }
    }

    /**
     * Cleanup for a failed initialise: stops the run loop, drops the connection, then frees any
     * requests still waiting for replies.
     */
    void closeFailedInitialise()
    {
        closeCurrentRunLoop();
        clearConnection();
        releaseRequests();
    }

    /**
     * Runs the steps after a lost connection: release waiters, clear multicast groups, update
     * handler state, honour disable-reconnect, wait out the back-off, connect, reinstall the queue
     * listener, then let the store, channel-iterator and data-group managers restore their state
     * before handlers hear of the reconnect. A failed attempt is logged and the partial connection
     * cleared; this method itself makes only one attempt.
     */
    void doReconnect()
    {
        if (isClosing)
        {
            return;
        }
        
        // Requests waiting on the old connection are released before a new one is built.
        releaseRequests();
        // we clear the multicast groups to discard anything we may be subscribed to that could be in the processing queue from the old connection
        myMulticastManager.clear();

        // Comes before the disable-reconnect check so handlers hear of the drop even when no
        // reconnect follows.
        checkReconnectHandlers();
        
        // With reconnect disabled the manager moves into the closing state and stops its run loop
        // instead of connecting.
        if (mySessionAttributes.isDisableReconnect())
        {
            isClosing = true;
            clearConnection();
            closeCurrentRunLoop();
            return;
        }

        try
        {
            reconnectDelay();
            // close may have run during the delay, which also cuts the delay short.
            if (isClosing)
            {
                return;
            }
            // Holding the shared multiplex manager's mutex keeps reconnects of sessions that share
            // one multiplexed driver from interleaving.
            if (myMultiplexManager != null)
            {
                synchronized (myMultiplexManager.myReconnectMutex)
                {
                    connect();
                }
            }
            else
            {
                connect();
            }
            
            // Reset the connection queue listener after the reconnect
            if (myConnectionQueueListener != null) {
                try {
                    getBaseConnection().addConnectionQueueListener(new ConnectionQueueListenerWrapper(myConnectionQueueListener));
                } catch (Exception e) {
                    Constants.logger.error(e);
                }
            }

            // Reached only after connect and the handshake have succeeded.
            myStoreManager.connectionReconnected();
            myChannelIteratorManager.reconnect();

            // Data-group failures are logged without failing the reconnect, so handlers are still
            // told that the session reconnected.
            try
            {
                myDataGroupManager.reconnectDataGroups();
            }
            catch (nSessionNotConnectedException e1)
            {
                Constants.logger.error("Failed to reconnect data groups - " + e1);
                Constants.logger.debug(e1);
            }
            catch (Exception e1)
            {
                Constants.logger.error(e1);
            }
            
            handleReconnected();
        }
        catch (Exception e)
        {
            Constants.logger.error("Reconnection attempt failed due to " + e.getMessage());
            clearConnection();
        }
    }

    /**
     * Does nothing before initialise has succeeded, so initial connection failures never reach the
     * handlers. On the first pass after a drop it sets isDisconnected and notifies handlers and
     * the store manager once; on later passes while still disconnected it asks the handlers
     * whether to keep trying.
     */
    private void checkReconnectHandlers()
    {
        if (!isInitialised())
        {
            return;
        }
        if (!isDisconnected)
        {
            isDisconnected = true;
            handleDisconnect();
            myStoreManager.connectionDisconnected();
        }
        else
        {
            // we are already disconnected so we ask the handlers whether we
            // should still retry
            reconnectTryAgain();
        }
    }

    /**
     * A no from any handler sets isClosing, which stops the caller's remaining reconnect steps,
     * and shuts the connection and the run loop.
     */
    private void reconnectTryAgain()
    {
        isClosing = !shouldTryAgain();
        if (isClosing)
        {
            clearConnection();
            closeCurrentRunLoop();
        }
    }

    /**
     * With reconnectImmediately set, the configured interval is used. Otherwise the first
     * reconnect, or one at least 60 seconds after the previous connect attempt, waits 1000 ms, and
     * each further reconnect within 60 seconds grows quadratically: a counter of 3 gives 3*3*1000
     * = 9000 ms plus 0 to 9999 ms of jitter, and the cap of 22 limits the base to 484000 ms.
     */
    private void reconnectDelay() throws InterruptedException
    {
        long maxDbl = 10000;
        long delay = 1000;
        if (mySessionAttributes.isReconnectImmediately())
        {
            delay = mySessionAttributes.getReconnectInterval();
        }
        else if (myLastReconnectTime != 0)
        {
            if ((fTimer.getTicks() - myLastReconnectTime) < 60000)
            {

                myDelayCounter++;
                if (myDelayCounter > 22)
                {
                    myDelayCounter = 22;
                }

                // quadratic back-off plus up to 10s of random jitter
                delay = myDelayCounter * myDelayCounter * 1000 + Math.abs((myRandomGenerator.nextLong() % maxDbl));
            }
            else
            {
                myDelayCounter = 0;
            }
        }

        // Deadline for the wait; the loop sleeps in 100 ms steps and leaves early once isClosing
        // is set, so close ends the wait within about one step.
        final long egg = delay + fTimer.getTicks();
        while (fTimer.getTicks() < egg)
        {
            Thread.sleep(100);
            if (isClosing)
            {
                break;
            }
        }
    }
    
    /**
     * Records the attempt time even when it returns early for a closing session. Opens either a
     * channel on an already connected multiplex manager or a fresh connection, makes sure the run
     * loop exists and wakes it, then performs the handshake; isDisconnected is cleared only after
     * the handshake succeeds. A client exception advances the driver factory to its next
     * connection entry unless it came from a follow-the-master redirect, while an IOException
     * propagates without advancing.
     */
    private void connect() throws nBaseClientException, IOException
    {
        myLastReconnectTime = fTimer.getTicks();
        
        if (isClosing)
        {
            return;
        }
        
        Constants.logger.warn("Session " + myUniqueClientAllocatedConnectionID + " attempting connection to " + myDriverFactory.toString());
        
        try
        {
            boolean reconnectMultiplex = false;

            synchronized (this)
            {
                // Connection setup runs under the same monitor that clearConnection and the
                // failure path of processEventFromConnection use.
                if (myMultiplexManager != null && myMultiplexManager.isConnected())
                {
                    setBaseConnection(setupMultiplexChannel());
                }
                else
                {
                    setBaseConnection(establishConnection());
                    // A loop connection gets a callback bound to the event processor and session
                    // as soon as it is created.
                    if (getBaseConnection() instanceof fLoopConnection)
                    {
                        LoopEventCallback loopEventCallback = new LoopEventCallback(myEventProcessor, mySession);
                        ((fLoopConnection) getBaseConnection()).registerHandler(loopEventCallback);
                    }
                    // A manager exists but is not connected, so after the handshake the new
                    // connection is handed to it through reconnectDriver.
                    reconnectMultiplex = myMultiplexManager != null;
                }
            }

            // lets kick off the main run loop thread
            synchronized (this)
            {
                // The run loop is created once and reused across reconnects until
                // closeCurrentRunLoop clears it.
                if (myRunLoop == null)
                {
                    myRunLoop = new EventProcessingThread(this, mySessionAttributes.isSessionThreadsDaemon());
                }
            }

            // Wakes any thread waiting on the run loop object's monitor; notify needs that monitor
            // to be held.
            synchronized (myRunLoop)
            {
                myRunLoop.notify();
            }

            // negotiate the handshake
            requestHandshake();

            // Set only after the handshake, so isConnected stays false for a connection the server
            // has not accepted.
            isDisconnected = false;

            if (reconnectMultiplex)
            {
                myMultiplexManager.reconnectDriver(getBaseConnection());
            }
        }
        catch (nBaseClientException ce)
        {
            if (!followTheMasterRedirect)
            {
                myDriverFactory.incrementConnectionList();
            }
            throw ce;
        }
    }

    /**
     * Flags the loop to exit and drops the reference under the monitor, so the next connect
     * creates a new loop.
     */
    void closeCurrentRunLoop()
    {
        synchronized (this)
        {
            if (myRunLoop != null)
            {
                myRunLoop.setExit();
                myRunLoop = null;
            }
        }
    }

    /**
     * Sends a synchronous handshake with the previous server session ID and the session's options,
     * then branches on the response id. For id 66 it treats the reply as an nServerHandshake: it
     * rejects an incompatible server build, follows a master redirect, or caches the session ID,
     * transaction TTL, realm name, buffer settings, cluster flags and server list and marks the
     * handshake received. Ids 75 and 40 turn into the exception they carry or a security
     * exception; any other reply is treated as unexpected.
     */
    private void requestHandshake() throws nBaseClientException
    {
        handshakeRecd = false;

        // Carries the previous server session ID, which is zero on the very first connection.
        nServerHandshake handShakeRequest = new nServerHandshake(myServerSessionId, 0);
        handShakeRequest.setSyncMode(true);
        
        boolean disconnectOnClusterFailure = mySessionAttributes.isDisconnectOnClusterFailure();
        boolean followTheMaster = mySessionAttributes.isFollowTheMaster();
        if(followTheMaster && !disconnectOnClusterFailure) {
        	Constants.logger.warn("Follow The Master is enabled, using value \"true\" for disconnectOnClusterFailure");
        }
        // Follow-the-master forces disconnect-on-cluster-failure on, as the warning above reports.
        handShakeRequest.setDisconnectIfClusterFails(disconnectOnClusterFailure || followTheMaster);
        handShakeRequest.setFollowTheMaster(followTheMaster);
        handShakeRequest.setEnableDataStream(myDataGroupManager.hasStreamListener());
        handShakeRequest.setMulticastSupport(myMulticastManager.isEnabled());
        handShakeRequest.setRequestPriorityConnection(mySessionAttributes.isRequestPriorityConnection());
        handShakeRequest.setRequestUnthrottledConnection(mySessionAttributes.isRequestUnthrottledConnection());
        handShakeRequest.setAdmin( isAdminApiSession );
        handShakeRequest.setRealmName(mySessionAttributes.getSessionName());

        // Once a handshake has set up the session data stream, its name is included in later
        // handshakes.
        if (myDataGroupManager.getSessionDataStream() != null)
        {
            // Already have a session stream cache
            handShakeRequest.setDataStreamId(myDataGroupManager.getSessionDataStream().getName());
        }
        // The master realm is requested for admin sessions and for follow-the-master sessions.
        handShakeRequest.setSendMasterRealm(isAdminApiSession || followTheMaster);
        
        nEvent response = myEventProcessor.writeEvent(handShakeRequest);
        if (response.getId() == 66)
        {
            nServerHandshake hr = (nServerHandshake) response;

            // The client MUST ensure that the server is NEW enough to handle this client
            if (!nRuntime.acceptClientVersion(hr.getBuildName(), isAdminApiSession))
            {
                // The connection is closed and dropped before throwing, so a version mismatch
                // leaves no open connection behind.
                synchronized (this)
                {
                    if (getBaseConnection() != null)
                    {
                        getBaseConnection().close();
                        setBaseConnection(null);
                    }
                }
                String msg = "Unsupported client version requested. ClientVersion : "+nRuntime.sReleaseDetails+" productVersion : "+hr.getBuildName() + ". " + (( isAdminApiSession ) ? "Session requested by Admin Client." : "");
                Constants.logger.warn(msg);
                throw new nRealmUnreachableException(msg);
            }

            // The redirect event goes through the dispatcher and the connection is dropped; the
            // flag tells initialise and connect to retry without counting a failure.
            if (hr.isFollowTheMaster())
            {
                myEventDispatcher.handleServerOriginatingEvent(new nServerRedirect(hr.getMasterRealm()));
                clearConnection();
                followTheMasterRedirect = true;
                throw new nSessionNotConnectedException("Being Redirected");
            }

            myServerSessionId = hr.getSessionId();
            myServerTransactionTTL = hr.getTransactionTTL();
            myRealmName = hr.getRealmName();

            // The server's maximum buffer size replaces the 1 MB default and is applied to this
            // connection; later connections built by setupMultiplexChannel and establishConnection
            // also start with it.
            myServerSetMaxBufferSize = (int) hr.getMaxBufferSize();
            getBaseConnection().setBufferSize(myServerSetMaxBufferSize);

            myMaxBufferSizeClientCheck = hr.getMaxBufferSizeClientCheck();
            getBaseConnection().setBufferCompression(hr.isCompressedBuffers());
            isMemberOfCluster = hr.isMemberOfCluster();
            // currentMaster changes only when the server includes the master realm; otherwise it
            // keeps its previous value.
            if (hr.sendMasterRealm()){
            	currentMaster = hr.getMasterRealm();
            }
            String cHostname = hr.getClientHostName();
            String cUser = hr.getClientUser();
            Object[] args = {cHostname, cUser};
            // Failures to pass the client host and user to the driver are ignored, so they cannot
            // fail the handshake.
            try {
                getBaseConnection().getDriver().updateResource("SERVERIP", args);
            } catch (Exception exc) {
                // ignored
            }

            // Virtual connections leave the previous server list untouched.
            if(!getBaseConnection().getConnectionDetails().isVirtual()) {
                setRNameList(hr.getServerRNames());
            }

            // The data stream is set up with the server's stream id and the string form of the
            // connection's subject.
            myDataGroupManager.initialiseDataStream(hr.getDataStreamId(), getBaseConnection().getSubject().toString());
            
            // Set only after every step above has succeeded; an exception earlier leaves
            // awaitingServerHandshake returning true.
            handshakeRecd = true;
            Constants.logger.warn("Session "+myUniqueClientAllocatedConnectionID+" has been established with Session ID: "+Long.toHexString(myServerSessionId) + " Local Socket: " + getBaseConnection().getDriver().getLocalId() + " Remote Socket: " + getBaseConnection().getDriver().getId());
            Constants.logger.error("Session "+myUniqueClientAllocatedConnectionID+" has connected to realm with name: "+myRealmName);
        }
        else if (response.getId() == 75)
        {
            nExceptionEvent ev = (nExceptionEvent) response;
            // The factory turns the carried exception id and text into a client exception, which
            // is thrown as is.
            throw nExceptionFactory.getException(ev.getExceptionId(), ev.toString());
        }
        else if (response.getId() == 40)
        {
            // When reconnecting after an access revocation is not allowed, the whole session is
            // closed before the security exception is thrown.
            if (!nConstants.doReconnectAfterACLRevoked())
            {
                Constants.logger.warn("User=" + myUsername + " not authorised on Realm Server, stopping runLoop - "
                        + getLocalPort() + " => " + mySessionAttributes);
                mySession.close();
            }
            throw new nSecurityException(((nSecurity) response).getMessage());
        }
        else
        {
            myEventDispatcher.handleServerOriginatingEvent(handShakeRequest);
            throw new nUnexpectedResponseException("Unexpected response to handshake request, "
                    + response.getClass().toString());
        }
    }
    
    
    private void setRNameList(String rnames) throws nSessionNotConnectedException{
        if (rnames.trim().length() > 0){
            StringTokenizer st = new StringTokenizer(rnames,",");
            String host =  getBaseConnection().getConnectionDetails().getHost(); 
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            while (st.hasMoreElements()){
                String conn = st.nextElement().toString();
                try{
                    fConnectionDetails cd = new fConnectionDetails(conn);
                    if (cd.getHost().equalsIgnoreCase("0.0.0.0")){
                        cd = new fConnectionDetails(cd.getType(), host, cd.getPort(), cd.getFile());
                    }
                    if (first){
                        first = false;
                    }
                    else{
                        sb.append(",");
                    }
                    sb.append(cd.toString());
                }
                catch(Exception ex){
                }
            }
            rnameList = sb.toString();
        }
    }

    /**
     * Builds a connection on a new driver from the shared multiplex manager, reading incoming
     * events with the server-provided buffer size. Applets read the driver's stream directly,
     * other environments wrap it in a BufferedInputStream. The byte 15 is written to the output
     * before the connection object is created; establishConnection passes the same 15 to
     * createConnection.
     */
    private fConnection setupMultiplexChannel() throws IOException
    {
        fDriver aDriver = myMultiplexManager.create(myUsername);

        fEventInputStream anInputStream;
        if (fSystemConfiguration.isAnApplet())
        {
            anInputStream = new fEventInputStream(aDriver.getInputStream(), nEventFactory.getDefault(), myServerSetMaxBufferSize);
        }
        else
        {
            anInputStream = new fEventInputStream(new BufferedInputStream(aDriver.getInputStream()),
                    nEventFactory.getDefault(), myServerSetMaxBufferSize);
        }
        
        fEventOutputStream anOut = new fEventOutputStream(aDriver.getOutputStream(), nEventFactory.getDefault());
        anOut.writeByte((byte) 15);

        return new fConnection(aDriver, anOut, anInputStream, nEventFactory.getDefault(), false);
    }
    
    /**
     * Maps failures: authentication errors become nSecurityException with the original as cause,
     * and anything else becomes nRealmUnreachableException, which gets the original as cause only
     * when that exception has a cause of its own.
     */
    private fConnection establishConnection() throws nRealmUnreachableException, nSecurityException
    {
        try
        {
            fConnection aConn = fConnection.createConnection(myDriverFactory, nEventFactory.getDefault(), 
                        myServerSetMaxBufferSize, false, 15);

            return aConn;
        }
        catch (fAuthenticationException fe)
        {
            nSecurityException ne = new nSecurityException(fe.getMessage());
            ne.initCause(fe);
            throw ne;
        }
        catch (Exception e)
        {
            nRealmUnreachableException ne = new nRealmUnreachableException(e.getMessage());
            if (e.getCause() != null)
            {
                ne.initCause(e);
            }
            throw ne;
        }
    }

    /**
     * Synchronized so it cannot interleave with connection setup in connect or the failure check
     * in processEventFromConnection. Logs the disconnect, empties the realm name and closes the
     * connection; the field is nulled in finally even when closing throws, and with no connection
     * the call only reassigns null.
     */
    synchronized void clearConnection()
    {
        try
        {
            if(myConnection != null) {
                Constants.logger.warn("Session "+myUniqueClientAllocatedConnectionID+" has been disconnected with Session ID: "+Long.toHexString(myServerSessionId) + " Local Socket: " + myConnection.getDriver().getLocalId() + " Remote Socket: " + myConnection.getDriver().getId());
                if(!myRealmName.isEmpty()) {
                    Constants.logger.error("Session "+myUniqueClientAllocatedConnectionID+" has disconnected from realm with name: "+myRealmName);
                }

                myRealmName = "";
                myConnection.close();
            }
        }
        catch (Exception e)
        {
            Constants.logger.trace("Session "+myUniqueClientAllocatedConnectionID+" during closing socket raised exception " + e.getMessage());
        }
        finally
        {
            myConnection = null;
        }
    }
   

    @Override
    public boolean isMaxBufferSizeClientCheck()
    {
        return myMaxBufferSizeClientCheck;
    }

    @Override
    public int getServerProvidedMaxBufferSize()
    {
        return myServerSetMaxBufferSize;
    }
    
    /**
     * Makes this manager share the other's multiplex manager. If the other has none yet, its
     * current connection is first converted to a multiplexed driver and that driver's manager is
     * stored on the other; any failure, including the other having no live connection, is logged
     * and leaves this manager's field as it was.
     */
    @Override
    public void configureMultiplexManager(ClientConnectionManager aOther)
    {
        ClientConnectionManagerImpl other = (ClientConnectionManagerImpl) aOther;
        try
        {
            if (other.myMultiplexManager == null)
            {
                other.getBaseConnection().initialiseMultipexedDriver(null);
                other.myMultiplexManager = ((fMultiplexDriver) other.getBaseConnection().getDriver()).getManager();
            }
            myMultiplexManager = other.myMultiplexManager;
        }
        catch (Exception ex)
        {
            Constants.logger.warn(ex);
        }
    }

    public fConnection getConnection()
    {
        return myConnection;
    }

    public fDriverFactory getDriverFactory() {
        return myDriverFactory;
    }

    /**
     * Replaces the driver factory's list with the first URL group parsed from the server list
     * cached by the last handshake.
     */
    @Override
    public void updateConnectionListWithServerList() throws IOException, nIllegalArgumentException {
        myDriverFactory.clearAndSetConnectionList(UrlProcessor.createConnectionList(UrlProcessor.processURL(rnameList).get(0)));
    }
    /**
     * Replaces the driver factory's list with the given details without any parsing.
     */
    public void updateConnectionListWithServerList(List<fConnectionDetails> connectionList) {
        myDriverFactory.clearAndSetConnectionList(connectionList);
    }
    @Override
    public void setPrincipals(String[] principals) {
        myDriverFactory.setPrincipals(principals);
    }
    /**
     * True from the start of requestHandshake until a handshake with id 66 has completed every
     * step.
     */
    boolean awaitingServerHandshake()
    {
        return handshakeRecd != true;
    }
    
    @Override
    public long getServerProvidedSessionID()
    {
        return myServerSessionId;
    }

    @Override
    public fSubject getSubjectFromConnection() throws nSessionNotConnectedException
    {
        return getBaseConnection().getSubject();
    }

    @Override
    public long getServerProvidedTransactionTTL()
    {
        return myServerTransactionTTL;
    }

    /**
     * Guards the cached realm name with isConnected, so it is not returned while disconnected,
     * closing, or before the handshake has been accepted.
     */
    @Override
    public String getServerProvidedRealmName() throws nSessionNotConnectedException
    {
        if( isConnected() )
        {
            return myRealmName;
        }
        else
        {
            throw new nSessionNotConnectedException("The session is not currently connected");
        }
    }

    @Override
    public boolean isMemberOfCluster()
    {
        return isMemberOfCluster;
    }

    public String getCurrentMaster()
    {
        return currentMaster;
    }

    @Override
    public String getServerProvidedURLList()
    {
        return rnameList;
    }

    @Override
    public void releaseRequests()
    {
        myEventProcessor.releaseRequests();
    }
    
    @Override
    public void unblockThread(String aChannelName)
    {
        myEventProcessor.unblockThread(aChannelName);
    }
    
    /**
     * Sets the static parameter for drivers created later and pushes it to the current URL driver
     * if one is in use; because the field is static, the value is shared by every instance in the
     * JVM.
     */
    @Override
    public void setHTTPURLParameters(String aParams)
    {
        fURLDriver.sMyServletParam = aParams;
        // we update the current driver (if there is one) so it will pick up
        // the new param
        fConnection c = myConnection;
        if (c != null && c.getDriver() instanceof fURLDriver)
        {
            ((fURLDriver) c.getDriver()).setHTTPURLParameter(aParams);
        }
    }
    
    /**
     * These counters and the response time below come from the current live connection, so each
     * throws nSessionNotConnectedException when there is none.
     */
    public long getOutputByteCount() throws nSessionNotConnectedException
    {
        return getBaseConnection().getOutputByteCount();
    }

    public long getInputByteCount() throws nSessionNotConnectedException
    {
        return getBaseConnection().getInputByteCount();
    }

    public long getQueueSize() throws nSessionNotConnectedException
    {
        return getBaseConnection().getQueueSize();
    }

    public long getEventTxCount() throws nSessionNotConnectedException
    {
        return getBaseConnection().getEventTxCount();
    }

    public long getEventRxCount() throws nSessionNotConnectedException
    {
        return getBaseConnection().getEventRxCount();
    }
    
    int getCurrentResponseTime() throws nSessionNotConnectedException
    {
        return getBaseConnection().getCurrentResponseTime();
    }
    
    @Override
    public boolean isVirtual() throws nSessionNotConnectedException
    {
        return getBaseConnection().getConnectionDetails().isVirtual();
    }

    @Override
    public String getLocalHostAndPort() throws nSessionNotConnectedException
    {
        String localID = "";
        fConnection conn = getBaseConnection();
        if( conn.getLocalID() != null )
        {
            if (conn.getLocalID().equals("Not Connected"))
            {
                fConnectionDetails det = conn.getConnectionDetails();
                localID = fConnectionDetails.getProtocolString(det.getType()) + "://"+ det.getHost() +":"+det.getPort();
            }
            else
            {
                localID = conn.getLocalID();
            }
        }
        return localID;
    }
    
    @Override
    public nDurableHelper getDurableManagerHelper()
    {
        return myDurableManagerHelper;
    }

    public nStoreManagerHelper getStoreManagerHelper() {
        return myStoreManagerHelper;
    }

    /**
     * Only URL drivers carry third-party cookies; any other driver yields an empty string.
     */
    @Override
    public String getThirdPartyCookies() throws nSessionNotConnectedException
    {
        fDriver driver = getBaseConnection().getDriver();
        if (driver instanceof fURLDriver)
        {
            return ((fURLDriver) driver).get3rdPartyCookies();
        }
        else
        {
            return "";
        }
    }
    
    /**
     * Built from the driver type, "://" and the driver id.
     */
    @Override
    public String getRemoteUrl() throws nSessionNotConnectedException
    {
        fDriver driver = getBaseConnection().getDriver();
        return driver.getType() + "://" + driver.getId();
    }

    /**
     * Rejects a second listener only when the current connection already has one; with no
     * connection the listener is simply stored and replaces any earlier one. doReconnect installs
     * the stored listener again on each new connection.
     */
    void addInternalConnectionQueueConnectionListener(nConnectionQueueListener aListener) throws nIllegalArgumentException {
        fConnection conn = getConnection();
        if (conn != null && conn.getConnectionQueueListener() != null) {
            throw new nIllegalArgumentException("You have already registered a connection listener");
        }
        myConnectionQueueListener = aListener;
        if (conn != null) {
            conn.addConnectionQueueListener(new ConnectionQueueListenerWrapper(aListener));
        }
    }
    /**
     * Throws only when a different listener is stored; with none stored the call still clears the
     * field and removes the connection's listener.
     */
    void removeInternalConnectionQueueListener(nConnectionQueueListener aListener) throws nIllegalArgumentException {
        if (myConnectionQueueListener != null && !myConnectionQueueListener.equals(aListener)) {
            throw new nIllegalArgumentException("Listener not registered");
        }
        myConnectionQueueListener = null;
        fConnection conn = getConnection();
        if (conn != null) {
            conn.removeConnectionQueueListener();
        }
    }

    /**
     * Transaction IDs are the server session ID plus a per-manager counter; with session ID 4096,
     * successive calls give 4096, 4097, 4098. The counter keeps running across reconnects, and the
     * channel argument is not used.
     */
    @Override
    public long allocateTransactionID(nAbstractChannel aChannel)
    {
        return myServerSessionId + myTransactionalCounter.getAndIncrement();
    }

    @Override
    public String getClientAllocatedSessionID()
    {
        return myUniqueClientAllocatedConnectionID;
    }
   
    /**
     * Combines the first entry of the flattened connection list, the server session ID in hex and
     * the client-allocated ID.
     */
    @Override
    public String getSessionInfo()
    {
        return "[URL:" + getSessionAttributesList().get(0) + ",ServerProvidedSID:" +Long.toHexString(getServerProvidedSessionID())+",ClientAllocatedSID:"+getUniqueClientAllocatedID()+"]";
    }  
    
    /**
     * Applied only to a live connection; otherwise the call has no effect and is not remembered
     * for later connections.
     */
    public void setKeepAliveTimeOnCurrentConnection(long newKeepAliveTime)
    {
        fConnection c = getConnection();
        if (c != null && c.isAlive())
        {
            c.setCurrentKeepAliveTime(newKeepAliveTime);
        }
    }

    
    @Override
    public nEventProcessor getEventProcessor()
    {
        return myEventProcessor;
    }

    @Override
    public nExceptionListenerManager getExceptionListenerManager()
    {
        return myExceptionListenerManager;
    }

    @Override
    public nStoreManagerImpl getStoreManager()
    {
        return myStoreManager;
    }

    @Override
    public nDataGroupManagerImpl getDataGroupManager()
    {
        return myDataGroupManager;
    }

    @Override
    public nRealmManager getRealmManager()
    {
        return myRealmManager;
    }

    @Override
    public nRedirectManager getRedirectManager()
    {
        return myRedirectionManager;
    }

    @Override
    public nChannelIteratorManager getChannelIteratorManager()
    {
        return myChannelIteratorManager;
    }

    @Override
    public nConnectionStatisticsManager getConnectionStatisticsManager()
    {
        return myConnectionStatisticsManager;
    }

    /**
     * A null callback installs a NoOperationHandler for id 88 on the dispatcher, otherwise an
     * nServerExtensionHandler wraps the callback; neither object is kept by this class.
     */
    @Override
    public void registerExtensionCallback(nServerExtensionCallback aCB)
    {
        if( aCB == null )
        {
            new NoOperationHandler(88, myEventDispatcher, nRuntime.sDevelopersBuild);
        }
        else
        {
            new nServerExtensionHandler(myEventDispatcher, aCB);
        }
    }

    @Override
    public void closeQueueSyncReader(long aSyncId, long aMaxSequenceId, boolean aShouldDeleteFromStore)
    {
    }

    public nMulticastManager getMulticastManager()
    {
        return myMulticastManager;
    }

    public nQueueReaderManager getQueueReaderManager()
    {
        return myQueueReaderManager;
    }

    public SessionAttributes getAttributes()
    {
        return mySessionAttributes;
    }

    /**
     * Flattens all connection detail groups, in order, into a new list.
     */
    @Override
    public List<fConnectionDetails> getSessionAttributesList()
    {
        List<fConnectionDetails> list = new ArrayList<fConnectionDetails>();
        for( List<fConnectionDetails> cdl: mySessionAttributes.getConnectionDetails() )
        {
            list.addAll(cdl);
        }
        return list;
    }
    
    /**
     * Copies the volatile field once so the null and liveness checks and the returned value all
     * refer to the same connection.
     */
    fConnection getBaseConnection() throws nSessionNotConnectedException
    {
        // Note do not synchronise else it will block in doReconnect
        fConnection c = myConnection;
        if (c == null || !c.isAlive())
        {
            throw new nSessionNotConnectedException();
        }
        return c;
    }

    private void setBaseConnection(fConnection baseConnection)
    {
        myConnection = baseConnection;
    }

    boolean isClosing()
    {
        return isClosing;
    }

    /**
     * When called on the current run loop's own thread, that loop is told to exit, threading is
     * enabled on the thread manager, and a new EventProcessingThread replaces it, so event reading
     * can carry on while the calling thread proceeds. Calls from any other thread do nothing.
     */
    void validateRunThreadIsSafe()
    {
        if (myRunLoop != null && myRunLoop.isCurrentThread(Thread.currentThread()))
        {
            closeCurrentRunLoop();
            myThreadManager.enableThreading();

            synchronized (this)
            {
                myRunLoop = new EventProcessingThread(this, mySessionAttributes.isSessionThreadsDaemon());
            }
        }
    }

    boolean isDisconnected()
    {
        return isDisconnected; 
    }
}
