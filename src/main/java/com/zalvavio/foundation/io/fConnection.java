package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fExceptionHandler;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.collections.fCircularBuffer;
import com.zalvavio.foundation.collections.fQueue;
import com.zalvavio.foundation.collections.multiq.fPriorityQueueFactory;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fDriverFactory;
import com.zalvavio.foundation.drivers.fMultiplexDriver;
import com.zalvavio.foundation.drivers.fMultiplexManager;
import com.zalvavio.foundation.drivers.fSSLSocketDriver;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.multicast.fMulticastManager;
import com.zalvavio.foundation.drivers.shm.fSHMDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.threads.fProcessNIOQueue;
import com.zalvavio.foundation.threads.fProcessPooledQueue;
import com.zalvavio.foundation.threads.fProcessQueue;
import com.zalvavio.foundation.threads.fProcessThreadedQueue;
import com.zalvavio.foundation.threads.fQueueFullException;
import com.zalvavio.foundation.threads.fQueueHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Socket Connection, this helper class wraps a Socket and its input/output
 * streams in event streams to provide a logical transport for events.
 */
public class fConnection implements fBaseConnection, fExceptionHandler {
    /**
     * Unique ID of this connection
     */
    protected String id = null;
    /**
     * Local ID of this connection
     */
    protected String localId = null;

    /**
     * Alive status
     */
    protected volatile boolean isAlive = false;

    /**
     * Changing protocol to multiplexing version
     */
    private boolean changeToMultiplexing = false;

    /**
     * Subject associated with this connection
     */
    protected fSubject myRemoteSubject = null;

    /**
     * Write stream to driver
     */
    public fEventOutputStream eventOut = null;
    /**
     * Read stream to driver
     */
    public fEventInputStream eventIn = null;

    /**
     * Event queue
     */
    protected fProcessQueue queue = null;

    /**
     * Reconnection handlers waiting for the queue to resume
     */
    protected final Vector<fReconnectionHandler> disconnectedList = new Vector<fReconnectionHandler>();

    /**
     * base factory to use
     */
    protected fBaseEventFactory myFactory = null;

    /**
     * The underlying driver
     */
    protected fDriver myDriver;

    /**
     * The queue listener for the connection
     */
    fConnectionQueueListener listener = null;

    /**
     * Total events transmitted
     */
    public long myEventTxCount;

    /**
     * Total events received
     */
    public long myEventRxCount;

    /**
     * Last output byte count
     */
    public long myLastBytesOut;

    /**
     * Last input byte count
     */
    public long myLastBytesIn;

    /**
     * Time of last transmission
     */
    public long myLastTxTime;

    /**
     * Time of last reception
     */
    public long myLastRxTime;

    /**
     * Last transmitted event id
     */
    public int myLastTxEventId;

    /**
     * Last received event id
     */
    public int myLastRxEventId;

    /**
     * Timeout limit for write delays
     */
    public int myPushWaitLimit;

    /**
     * Timeout limit for queue access
     */
    public int myAccessWaitLimit;

    /**
     * Timeout limit for queue handler blocking
     */
    public int myQueueBlockLimit;

    /**
     * Scale factor for queue block timeout
     */
    public int myQueueBlockWeighting;

    /**
     * Current response time
     */
    private int myCurrentResponseTime;

    /**
     * The minimum response time
     */
    private int myMinResponseTime;

    /**
     * The maximum response time
     */
    private int myMaxResponseTime;

    /**
     * Keep alive handler for the connection
     */
    private fConnectionKeepAlive myKeepAlive;

    /**
     * Time the current write has been blocked for
     */
    protected long blockedFor = 0;

    /**
     * Flag indicating if the connection is blocked
     */
    protected boolean isBlocked = false;

    /**
     * flag indicating if a hi-water event is required
     */
    private boolean recvHWM = false;

    /**
     * flag indicating if a low-water event is required
     */
    boolean recvLWM = false;

    /**
     * flag indicating if an access wait event is required
     */
    private boolean recvAcc = false;

    /**
     * flag indicating if a push wait event is required
     */
    private boolean recvPush = false;

    /**
     * flag indicating if a block event is required
     */
    private boolean recvBlock = false;

    /**
     * Records the pool request from the constructor. Async read handlers are used only when this
     * is set and the driver supports async reading.
     */
    private boolean supportThreadPools = false;

    /**
     * Holds a single listener. addCloseListener replaces any earlier one.
     */
    protected fCloseListener myCloseListener = null;

    /**
     * The handler responsible for reading data from the underlying connection
     */
    protected fConnectionHandler myHandler = null;

    /**
     * The handler responsible for writing the contents of the event queue
     */
    protected fQueueHandler myWriteHandler = null;

    /**
     * the handler used for reading
     */
    protected fConnectionReadHandler myReadHandler = null;

    /**
     * flag indicating that a write operation is in progress
     */
    protected boolean inWrite = false;

    /**
     * Flag indicating whether buffer compression is enabled
     */
    protected boolean myCompressedBuffersFlag = false;

    /**
     * Used to allocate an ordering for all connections when determining lock
     * orders to avoid deadlocks
     */
    protected long myUniqueId;

    /**
     * this <code>myWriter</code>
     */
    private fBaseEventFactoryWriter myWriter = new fBaseEventFactoryWriter();

    /**
     * this <code>setWriter</code>
     * 
     * @param d
     *            a <code>fBaseEventFactoryWriter</code> value
     */
    public void setWriter(fBaseEventFactoryWriter d) {
        myWriter = d;
    }

    /**
     * Gets the write of <code>Writer</code>.
     * 
     * @return a <code>fBaseEventFactoryWriter</code> value
     */
    public fBaseEventFactoryWriter getWriter() {
        return myWriter;
    }

    /**
     * Timeout for read operations
     */
    private long rxTimeOut = 300000;

    /**
     * Timeout for write operations
     */
    private long txTimeOut = 300000;

    /**
     * Allocated on first registration with 128 slots indexed by id, and handed to the factory on
     * every read.
     */
    private fOutOfBandEventHandler myOOBHandlers[];

    private Throwable myCloseException = null;

    public static fConnectionFactory myConnectionFactory = new fDefaultConnectionFactory();

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zalvavio.foundation.io.fBaseConnection#setException(java.lang.Throwable
     * )
     */
    @Override
    public void setException(Throwable t) {
        this.myCloseException = t;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.io.fBaseConnection#getException()
     */
    @Override
    public Throwable getException() {
        return this.myCloseException;
    }

    public static void setupKeepAliveThreadPool() {
        fConnectionKeepAlive.setupKeepAliveThreadPool();
    }

    /**
     * Creation goes through the static factory, so replacing myConnectionFactory changes every
     * later createConnection call.
     */
    public static fConnection createConnection(fDriverFactory md, fBaseEventFactory ef, int type, boolean useNIO, int writer) throws Exception {
        return myConnectionFactory.establishConnection(md, ef, type, useNIO, writer);
    }

    /**
     * this <code>getKeepAlive</code>
     * 
     * @return a <code>long</code>
     */
    public static long getKeepAlive() {
        return fConnectionKeepAlive.sKeepAliveTimer;
    }

    /**
     * this <code>setKeepAlive</code>
     * 
     * @param sKeepAliveTimer
     *            a <code>long</code>
     */
    public static void setKeepAlive(long sKeepAliveTimer) {
        // Zero is ignored and the previous timer kept. The value is static and applies to every
        // connection's keep-alive.
        if (sKeepAliveTimer == 0) {
            return;
        }
        fConnectionKeepAlive.sKeepAliveTimer = sKeepAliveTimer;
    }

    /**
     * this <code>fConnection</code>
     */
    public fConnection() {
    }

    /**
     * Create a connection from a binary connection
     * 
     * @param md
     *            a binary connection
     * @param ef
     *            the factory of event types for this connection
     * @param server
     *            a <code>boolean</code>
     */
    public fConnection(fDriver md, fBaseEventFactory ef, boolean server) {
        isAlive = true;
        myFactory = ef;
        id = md.getId();
        localId = md.getLocalId();
        myDriver = md;
        myLastTxTime = fTimer.getTicks();
        // isAlive is already true. An exception here is logged at debug and clears the alive flag,
        // leaving whatever streams, queue and keep-alive were set before the failure.
        try {
            eventOut = new fEventOutputStream(md.getOutputStream(), myFactory);
            eventIn = new fEventInputStream(md.getInputStream(), myFactory);
            setupQueue(server, false, fConnectionSettings.sMyWriteHandlerType, true);
            setupKeepAlive();
            myAccessWaitLimit = fConnectionSettings.getAccessWaitLimit();
            myPushWaitLimit = fConnectionSettings.getPushWaitLimit();
            myQueueBlockLimit = fConnectionSettings.getBlockLimit();
            myQueueBlockWeighting = fConnectionSettings.getBlockWeighting();
            // Out of band id used by the multicast manager
            this.registerOOBHandler(121, fMulticastManager.getInstance());
        } catch (Exception e) {
            isAlive = false;
            fConstants.logger.debug("IO Exception on driver=" + md + " - " + e);
        }
    }

    /**
     * Create a connection from a binary connection
     * 
     * @param md
     *            a binary connection
     * @param eout
     *            the event output stream for this connection
     * @param ein
     *            the event input stream for this connection
     * @param ef
     *            the factory of event types for this connection
     * @param server
     *            a <code>boolean</code>
     */
    public fConnection(fDriver md, fEventOutputStream eout, fEventInputStream ein, fBaseEventFactory ef, boolean server) {
        this(md, eout, ein, ef, server, false, fConnectionSettings.sMyWriteHandlerType, true);
    }

    /**
     * Create a connection from a binary connection
     * 
     * @param md
     *            a binary connection
     * @param eout
     *            the event output stream for this connection
     * @param ein
     *            the event input stream for this connection
     * @param ef
     *            the factory of event types for this connection
     * @param server
     *            a <code>boolean</code>
     * @param pool
     *            a <code>boolean</code>
     */
    public fConnection(fDriver md, fEventOutputStream eout, fEventInputStream ein, fBaseEventFactory ef, boolean server, boolean pool) {
        this(md, eout, ein, ef, server, pool, fConnectionSettings.sMyWriteHandlerType, true);
    }

    /**
     * Create a connection from a binary connection
     * 
     * @param md
     *            a binary connection
     * @param eout
     *            the event output stream for this connection
     * @param ein
     *            the event input stream for this connection
     * @param ef
     *            the factory of event types for this connection
     * @param server
     *            a <code>boolean</code>
     * @param pool
     *            a <code>boolean</code>
     * @param type
     *            an <code>int</code>
     */
    public fConnection(fDriver md, fEventOutputStream eout, fEventInputStream ein, fBaseEventFactory ef, boolean server, boolean pool, int type) {
        this(md, eout, ein, ef, server, pool, type, true);
    }

    /**
     * Create a connection from a binary connection
     * 
     * @param md
     *            a binary connection
     * @param eout
     *            the event output stream for this connection
     * @param ein
     *            the event input stream for this connection
     * @param ef
     *            the factory of event types for this connection
     * @param server
     *            a <code>boolean</code>
     * @param pool
     *            a <code>boolean</code>
     * @param type
     *            an <code>int</code>
     */
    public fConnection(fDriver md, fEventOutputStream eout, fEventInputStream ein, fBaseEventFactory ef, boolean server, boolean pool, int type, boolean priority) {
        isAlive = true;
        myFactory = ef;
        id = md.getId();
        localId = md.getLocalId();
        myDriver = md;
        myLastTxTime = fTimer.getTicks();
        try {
            eventOut = eout;
            eventIn = ein;
            supportThreadPools = pool;
            // Shared-memory drivers never get a pooled queue. supportThreadPools still keeps the
            // requested value, which later decides whether async read handlers are used.
            setupQueue(server, pool && !(myDriver instanceof fSHMDriver), type, priority);
            setupKeepAlive();
            myAccessWaitLimit = fConnectionSettings.getAccessWaitLimit();
            myPushWaitLimit = fConnectionSettings.getPushWaitLimit();
            myQueueBlockLimit = fConnectionSettings.getBlockLimit();
            myQueueBlockWeighting = fConnectionSettings.getBlockWeighting();
            // Out of band id used by the multicast manager
            this.registerOOBHandler(121, fMulticastManager.getInstance());
        } catch (Exception e) {
            fConstants.logger.debug("IO Exception on driver=" + md + " - " + e);
        }
    }

    /** A multiplexing driver change is in operation */
    public boolean isChangingToMultiplexing() {
        return changeToMultiplexing;
    }

    public boolean isBufferCompressionEnabled() {
        return myCompressedBuffersFlag;
    }

    public void setBufferCompression(boolean set) {
        myCompressedBuffersFlag = set;
        // The flag is stored even with no stream yet. An existing stream is updated straight away.
        if (eventOut != null) {
            eventOut.setBufferCompression(set);
        }
    }

    /**
     * Sets the unique id attached to this connection, this is used during lock
     * ordering operations to avoid synchronisation deadlocks.
     * 
     * @param id
     *            the unique id for this connection
     */
    @Override
    public void setUniqueId(long id) {
        myUniqueId = id;
    }

    /**
     * Gets the unique id for this connection
     * 
     * @return the uniqueId
     */
    @Override
    public long getUniqueId() {
        return myUniqueId;
    }

    /**
     * Register an OOB handler
     * 
     * @param id
     * @param handler
     * @throws IOException
     */
    public void registerOOBHandler(int id, fOutOfBandEventHandler handler) throws IOException {
        // Valid ids are 0 to 127, one per slot of the handler array. A negative id fails on array
        // access with ArrayIndexOutOfBoundsException.
        if (id >= 128) {
            throw new IOException("OOB Handler id exceeded limit");
        }
        if (myOOBHandlers == null) {
            myOOBHandlers = new fOutOfBandEventHandler[128];
        }
        if (myOOBHandlers[id] != null) {
            throw new IOException("OOB handler already registered for " + id);
        }
        // An id the factory already maps to an event cannot also be used as an out-of-band id. The
        // handler table goes to the factory on every read.
        if (myFactory.getEvent(id) != null) {
            throw new IOException("OOB ID allocated to event stream and can not be used");
        }
        myOOBHandlers[id] = handler;
    }

    public fBaseEventFactory getFactory() {
        return myFactory;
    }

    /**
     * Remove an OOB handler
     * 
     * @param id
     * @throws IOException
     */
    public void removeOOBHandler(int id) throws IOException {
        if (id >= 128) {
            throw new IOException("OOB Handler id exceeded limit");
        }
        if (myOOBHandlers == null) {
            return;
        }
        myOOBHandlers[id] = null;
    }

    /**
     * Upgrade the current connection to multiplex mode. This routine simply
     * negotiates with the server and generates a multiplex driver in the
     * connection. The connection can then be used as multiple multiplexed
     * sessions
     * 
     * @param mplexManager
     *            The multiplex manager
     * @throws IOException
     *             Indicates a failure attach the new ID to the existing
     *             infrastructure
     * @see fMultiplexManager
     */
    public void initialiseMultipexedDriver(fMultiplexManager mplexManager) throws IOException {
        initialiseMultipexedDriver(false, mplexManager);
    }

    /**
     * Upgrade the current connection to multiplex mode. This routine simply
     * negotiates with the server and generates a multiplex driver in the
     * connection. The connection can then be used as multiple multiplexed
     * sessions
     * 
     * @param isServer
     *            Indicates if this should be a server manager
     * @param mplexManager
     *            The multiplex manager
     * @throws IOException
     *             Indicates a failure attach the new ID to the existing
     *             infrastructure
     * @see fMultiplexManager
     */
    public void initialiseMultipexedDriver(boolean isServer, fMultiplexManager mplexManager) throws IOException {
        if (myDriver instanceof fMultiplexDriver) {
            return;
        }
        try {
            fEventOutputStream output = eventOut;
            // The lock is taken on a local copy of the old stream because eventOut is replaced
            // inside this block. Waiters and the final notify must all use this same object.
            synchronized (output) {
                // Start change over
                changeToMultiplexing = true;

                // Send a message to the OOB handler to indicate we want to
                // multiplex this connection
                output.writeInt(120);
                output.flush();
                if (fConnectionDetails.sEnableConnectionDebug) {
                    fDriver.log("Sent OOB_MULTIPLEX_REQUEST");
                }
                try {
                    // Server is the one creating the driver and client
                    // needs to wait for it
                    if (!isServer) {
                        if (fConnectionDetails.sEnableConnectionDebug) {
                            fDriver.log("Is client so waiting for the server to respond");
                        }
                        // wait releases the output monitor, so other threads can lock it while the
                        // client waits up to 100 s for a notify. A timeout or interrupt just lets
                        // the upgrade carry on.
                        output.wait(100000);
                    }
                } catch (InterruptedException e) {
                }
                // Create the manager if not supplied
                if (mplexManager == null) {
                    if (fConnectionDetails.sEnableConnectionDebug) {
                        fDriver.log("Creating multiplex manager");
                    }
                    // Remote side initiated this so use same AcceptHandler
                    if (myDriver.getVendingDriver() instanceof fServerDriver) {
                        if (fConnectionDetails.sEnableConnectionDebug) {
                            fDriver.log("Server based multiplex session");
                        }
                        fServerDriver server = (fServerDriver) myDriver.getVendingDriver();
                        mplexManager = new fMultiplexManager(myDriver, server.getAcceptHandler());
                    } else {
                        if (fConnectionDetails.sEnableConnectionDebug) {
                            fDriver.log("Client based multiplex session");
                        }
                        mplexManager = new fMultiplexManager(myDriver, null);
                    }
                }

                // Wait for the output queue to empty out
                int retries = 0;
                // Up to 10 polls of 10 ms, about 100 ms in all. The driver is replaced even if
                // events are still queued.
                while (queue.size() != 0 && retries < 10) {
                    // wait up to 100 milliseconds in total
                    retries++;
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                }
                // Create the new driver based off the manager
                if (fConnectionDetails.sEnableConnectionDebug) {
                    fDriver.log("Converting initial driver to a multiplex driver");
                }
                myDriver = mplexManager.create(0);
                // To save reallocation times make the same max buffer
                // size
                int inBuffer = eventIn.myMaxBufferSize;
                boolean compres = eventIn.isCanCompressBinary();
                // Create new streams based off the new driver
                eventOut = new fEventOutputStream(myDriver.getOutputStream(), eventOut.getFactory(), compres);
                eventIn = new fEventInputStream(myDriver.getInputStream(), eventIn.getFactory(), compres);
                // To save reallocation times make the same max buffer
                // size
                eventIn.setMaxBufferSize(inBuffer);
                // Copy over events from old queue to new queue
                // The old output thread will be waiting and will die once
                // it finishes

                if (queue instanceof fProcessNIOQueue) {
                    if (fConnectionDetails.sEnableConnectionDebug) {
                        fDriver.log("IS NIO so creating new queue and waiting for the NIO queue to complete");
                    }
                    fProcessNIOQueue nq = (fProcessNIOQueue) queue;
                    queue = new fProcessPooledQueue(myWriteHandler, fConnectionSettings.getLWMark(), fConnectionSettings.getHWMark());
                    if (nq.size() != 0) {
                        // wait up to a second for the old queue to finish
                        // writing
                        retries = 0;
                        while (nq.isWriting() && retries < 10) {
                            retries++;
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                        }
                        nq.closeAndCopy(queue);
                    }
                }
                if (fConnectionDetails.sEnableConnectionDebug) {
                    fDriver.log("Notifying the orginal output stream");
                }
                // All done so start up the manager
                mplexManager.start();
                // Unlock the write thread to write to the new driver
                output.notify();
                if (fConnectionDetails.sEnableConnectionDebug) {
                    fDriver.log("Started manager");
                }
            }
        } finally {
            // Runs on any exception too, so writers looping in actualWrite are released. The early
            // return for an existing multiplex driver happens before the try and never sets the
            // flag.
            changeToMultiplexing = false;
        }
    }

    private fConnectionWriteHandler createWriteHandler(int type) {
        // Shared memory always writes directly. Drivers without async writing get the queued
        // handler unless the settings allow an override. Types 1 and 5 are both queued, and any
        // unknown type falls back to peak.
        if (myDriver instanceof fSHMDriver) {
            return new fConnectionDirectWriteHandler(this);
        }
        if (!myDriver.supportAsyncWriting() && !fConnectionSettings.sAllowWriteHandlerOverride) {
            return new fConnectionQueuedWriteHandler(this);
        }
        switch (type) {
            case 1: {
                return new fConnectionQueuedWriteHandler(this);
            }
            case 2: {
                return new fConnectionDirectWriteHandler(this);
            }
            case 3: {
                return new fConnectionPeakWriteHandler(this);
            }
            case 4: {
                return new fConnectionFlushWriteHandler(this);
            }
            case 5: {
                return new fConnectionQueuedWriteHandler(this);
            }
            default: {
                return new fConnectionPeakWriteHandler(this);
            }
        }
    }

    /**
     * Sets up the type of fProcessQueue to use based on the transport used and
     * the requirement for an fProcessThreadedQueue
     * 
     * @param independentSender
     *            <code>true</code> if an independent output thread needs to be
     *            used, <code>false</code> otherwise
     * @see fProcessQueue
     * @see fProcessThreadedQueue
     * @see #getDriver
     */
    private void setupQueue(boolean independentSender, boolean pool, int type, boolean priority) throws IOException {
        myWriteHandler = createWriteHandler(type);
        fQueue q = null;

        // Only the NIO and threaded queues receive q. The pooled and plain queues ignore the
        // priority choice. The circular buffer is sized to the hi-water mark.
        if (priority) {
            q = fPriorityQueueFactory.createPriorityQueue();
        } else {
            q = new fCircularBuffer<Object>(fConnectionSettings.getHWMark(), false, true);
        }

        // A driver with async writing always gets the NIO queue, whatever independentSender or
        // pool say.
        if (myDriver.supportAsyncWriting()) {
            queue = new fProcessNIOQueue(myWriteHandler, q, fConnectionSettings.getLWMark(), fConnectionSettings.getHWMark(), myDriver.getOutputStream());
        } else if (independentSender) {
            if (pool) {
                queue = new fProcessPooledQueue(myWriteHandler, fConnectionSettings.getLWMark(), fConnectionSettings.getHWMark());
            } else {
                queue = new fProcessThreadedQueue(myWriteHandler, q, fConnectionSettings.getLWMark(), fConnectionSettings.getHWMark(), 5, "fProcessThreadedQueue");
            }
        } else {
            queue = new fProcessQueue(myWriteHandler, fConnectionSettings.getLWMark(), fConnectionSettings.getHWMark());
        }
    }

    private void setupKeepAlive() {
        myKeepAlive = new fConnectionKeepAlive(this);
    }

    /**
     * this <code>setCurrentKeepAliveTime</code>
     * 
     * @param l
     *            a <code>long</code>
     */
    public void setCurrentKeepAliveTime(long l) {
        if (myKeepAlive != null) {
            myKeepAlive.setKeepAliveTime(l);
        }
    }

    /**
     * this <code>getcurrentKeepAlive</code>
     * 
     * @return a <code>long</code>
     */
    public long getcurrentKeepAlive() {
        return myKeepAlive.getKeepAliveTime();
    }

    /**
     * this <code>registerHandler</code>
     * 
     * @param b
     *            a <code>fConnectionHandler</code>
     */
    public void registerHandler(fConnectionHandler b) {
        registerHandler(b, false);
    }

    /**
     * this <code>requestPriorityReadThread</code>
     * 
     * @param busyWait
     *            a <code>boolean</code>
     * @throws IOException
     */
    @Deprecated
    public void requestPriorityReadThread(boolean busyWait) throws IOException {
        // Needs a handler from registerHandler. A read handler is replaced only when async reading
        // and thread pools both apply, and the new one is opened at once.
        if (myHandler == null) {
            throw new IOException(" No handler yet registered");
        }
        if (myDriver.supportAsyncReading() && supportThreadPools) {
            if (busyWait) {
                myReadHandler = new fConnectionAsyncSpinLockReadHandler(this);
            } else {
                myReadHandler = new fConnectionAsyncSelectReadHandler(this);
            }
            myReadHandler.open();
        }
    }

    /**
     * this <code>registerHandler</code>
     * 
     * @param b
     *            a <code>fConnectionHandler</code>
     * @param asyncQueue
     *            a <code>boolean</code>
     */
    public void registerHandler(fConnectionHandler b, boolean asyncQueue) {
        // Only the first handler is kept, and later calls are ignored. The read handler is opened
        // immediately, so the handler must be ready to receive.
        if (myHandler != null) {
            return;
        }
        myHandler = b;
        if (myDriver.supportAsyncReading() && supportThreadPools) {
            if (asyncQueue) {
                myReadHandler = new fConnectionAsyncQueuedReadHandler(this);
            } else {
                if (myHandler.requestPriorityRead()) {
                    myReadHandler = new fConnectionAsyncSpinLockReadHandler(this);
                } else {
                    myReadHandler = new fConnectionAsyncReadHandler(this);
                }
            }
        } else {
            myReadHandler = new fConnectionSyncReadHandler(this);
        }
        myReadHandler.open();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zalvavio.foundation.io.fBaseConnection#addCloseListener(com.zalvavio.foundation
     * .io.fCloseListener)
     */
    @Override
    public void addCloseListener(fCloseListener cl) {
        myCloseListener = cl;
    }

    /**
     * Gets the the maximumn response time for this connection in milliseconds
     * 
     * @return a <code>int</code>
     */
    public int getMaxResponseTime() {
        return myMaxResponseTime;
    }

    /**
     * Gets the the minimum response time for this connection in milliseconds
     * 
     * @return a <code>int</code>
     */
    public int getMinResponseTime() {
        return myMinResponseTime;
    }

    /**
     * Gets the the current response time for this connection in milliseconds
     * 
     * @return a <code>int</code>
     */
    public int getCurrentResponseTime() {
        return myCurrentResponseTime;
    }

    /**
     * this <code>setCurrentResponseTime</code> The current response time for
     * this connection in milliseconds
     * 
     * @param ms
     *            a <code>int</code>
     */
    public void setCurrentResponseTime(int ms) {
        // Max only ever rises and min only ever falls. The current value is stored first so both
        // compare against it.
        myCurrentResponseTime = ms;
        if (myCurrentResponseTime < myMinResponseTime) {
            myMinResponseTime = myCurrentResponseTime;
        }
        if (myCurrentResponseTime > myMaxResponseTime) {
            myMaxResponseTime = myCurrentResponseTime;
        }
    }

    /**
     * Average event size written
     * 
     * @return byte count
     */
    public long getOutputAverageEventSize() {
        // Call only after at least one event is written: with a zero count this long division
        // throws ArithmeticException. The result is integer division, so 10000 bytes over 3 events
        // gives 3333.
        return eventOut.getByteCount() / myEventTxCount;
    }

    /**
     * Average event size read
     * 
     * @return byte count
     */
    public long getInputAverageEventSize() {
        // Same rule on the receive side. A zero receive count throws ArithmeticException.
        return eventIn.getByteCount() / myEventRxCount;
    }

    /**
     * written byte count
     * 
     * @return byte count
     */
    @Override
    public long getOutputByteCount() {
        return eventOut.getByteCount();
    }

    /**
     * read byte count
     * 
     * @return byte count
     */
    @Override
    public long getInputByteCount() {
        return eventIn.getByteCount();
    }

    /**
     * Last written byte count
     * 
     * @return byte count
     */
    @Override
    public long getLastOutputByteCount() {
        // Returns the byte count recorded at the previous call and stores the current one. A
        // caller can subtract successive results to get per-interval traffic. The first call
        // returns 0.
        long bce = myLastBytesOut;
        myLastBytesOut = eventOut.getByteCount();
        return bce;
    }

    /**
     * Last read byte count
     * 
     * @return byte count
     */
    @Override
    public long getLastInputByteCount() {
        // Same snapshot pattern as getLastOutputByteCount, for input bytes.
        long bci = myLastBytesIn;
        myLastBytesIn = eventIn.getByteCount();
        return bci;
    }

    /**
     * Number of events written
     * 
     * @return event count
     */
    @Override
    public long getEventTxCount() {
        return myEventTxCount;
    }

    /**
     * Number of events read
     * 
     * @return event count
     */
    @Override
    public long getEventRxCount() {
        return myEventRxCount;
    }

    /**
     * Time since last event was written
     * 
     * @return current time - last tx time
     */
    @Override
    public long getLastTxTime() {
        // Elapsed ticks since the last write, or 0 if none. The constructor sets the write time,
        // so this starts counting from creation.
        if (myLastTxTime != 0) {
            return fTimer.getTicks() - myLastTxTime;
        }
        return 0;
    }

    /**
     * Time since last event was read
     * 
     * @return current time - last rx time
     */
    @Override
    public long getLastRxTime() {
        // Stays 0 until the first read, because the receive time starts unset.
        if (myLastRxTime != 0) {
            return fTimer.getTicks() - myLastRxTime;
        }
        return 0;
    }

    /**
     * Timeout for write operations
     * 
     * @return time in milli-seconds
     */
    @Override
    public long getTxTimeOut() {
        return txTimeOut;
    }

    /**
     * Timeout for read operations
     * 
     * @return time in milli-seconds
     */
    @Override
    public long getRxTimeOut() {
        return rxTimeOut;
    }

    /**
     * Timeout for write operations
     * 
     * @param timeOut
     *            time in milli-seconds
     */
    @Override
    public void setTxTimeOut(long timeOut) {
        txTimeOut = timeOut;
    }

    /**
     * Timeout for read operations
     * 
     * @param timeOut
     *            time in milli-seconds
     */
    @Override
    public void setRxTimeOut(long timeOut) {
        rxTimeOut = timeOut;
    }

    /**
     * Last written event id
     * 
     * @return event type id
     */
    @Override
    public int getLastTxEventId() {
        return myLastTxEventId;
    }

    /**
     * Last read event id
     * 
     * @return event type id
     */
    @Override
    public int getLastRxEventId() {
        return myLastRxEventId;
    }

    /**
     * this <code>setBufferSize</code>
     * 
     * @param size
     *            an <code>int</code>
     */
    @Override
    public void setBufferSize(int size) {
        eventIn.setMaxBufferSize(size);
    }

    /**
     * this <code>getQueueSize</code>
     * 
     * @return a <code>long</code>
     */
    @Override
    public long getQueueSize() {
        return queue.size();
    }

    /**
     * this <code>getConnectionDetails</code>
     * 
     * @return a <code>fConnectionDetails</code>
     */
    public fConnectionDetails getConnectionDetails() {
        return myDriver.getConnectionDetails();
    }

    /**
     * Access the event input stream
     * 
     * @return the event input stream
     * @see com.zalvavio.foundation.io.fEventInputStream
     */
    @Override
    public fEventInputStream getInputStream() {
        return eventIn;
    }

    /**
     * Access the event output stream
     * 
     * @return the event output stream
     * @see com.zalvavio.foundation.io.fEventOutputStream
     */
    @Override
    public fEventOutputStream getOutputStream() {
        return eventOut;
    }

    /**
     * Get the underlying input stream of this connection
     * 
     * @return the input stream
     */
    @Override
    public InputStream getSockInputStream() throws fException {
        try {
            return myDriver.getInputStream();
        } catch (IOException io) {
            throw new fException(io);
        }
    }

    /**
     * Get the underlying output stream of this connection
     * 
     * @return the ouput stream
     */
    @Override
    public OutputStream getSockOutputStream() throws fException {
        try {
            return myDriver.getOutputStream();
        } catch (Exception io) {
            throw new fException(io);
        }
    }

    /**
     * Retrieve the authenticated user for this connection
     * 
     * @return the fSubject for this connection
     */
    @Override
    public fSubject getSubject() {
        // Fetched lazily from the driver and cached. readExternal sets it directly, so the driver
        // is not consulted afterwards.
        if (myRemoteSubject == null) {
            myRemoteSubject = myDriver.getSubject();
        }
        return myRemoteSubject;
    }

    /**
     * Gets the host and port of this connection
     * 
     * @return host:port of the binary channel
     */
    @Override
    public String getID() {
        return id;
    }

    /**
     * Gets the local id of this connection
     * 
     * @return the local id of the binary channel
     */
    @Override
    public String getLocalID() {
        return localId;
    }

    /**
     * Close the connection and free up resources
     */
    @Override
    public void close() {
        close(true);
    }

    /**
     * Close the connection and free up resources
     */
    public void close(boolean drain) {
        if (!isAlive) {
            return;
        }
        // Cleared first, so a second close returns at once and every write path starts throwing
        // "Connection closed".
        isAlive = false;
        try {
            // Wakes one thread waiting on the output stream monitor, such as a writer parked in
            // actualWrite, so it is not left waiting through the drain.
            synchronized (eventOut) {
                eventOut.notify();
            }
            int retries = 0;
            if (fConstants.logger.isDebugEnabled()) {
                fConstants.logger.debug("IO : [" + id + "] Closing connection with queue size = " + queue.size());
            }
            if (drain) {
                // Drains only while more than one event is queued and the driver is open: 200 x 10
                // ms, at most about 2 s. An interrupt here skips the driver and keep-alive close
                // but not the steps after the outer catch.
                while (queue.size() > 1 && retries < 200 && !myDriver.isClosed()) {
                    // wait up to 2 seconds for the queue to drain
                    Thread.sleep(10);
                    retries++;
                }
            }
            try {
                // SSL drivers are closed under the output stream monitor, so the close cannot
                // overlap other code holding that monitor.
                if (myDriver instanceof fSSLSocketDriver) {
                    synchronized (eventOut) {
                        myDriver.close();
                    }
                } else {
                    myDriver.close();
                }
            } catch (Exception e) {
                fConstants.logger.info("fConnection close failed on driver=" + myDriver + " - " + e);
            }
            try {
                myKeepAlive.close();
            } catch (Exception e) {
                fConstants.logger.info("fConnection close failed on KeepAlive=" + myKeepAlive + " - " + e);
            }
        } catch (Exception ioe) {
            fConstants.logger.debug("fConnection close failed - " + ioe);
        }
        // These always run, even if closing the driver or keep-alive failed. The order is queue,
        // close listener, read handler, write handler, then factory.
        queue.close();
        if (myCloseListener != null) {
            myCloseListener.closed();
        }
        if (myHandler != null) {
            myHandler.closeHandler();
        }
        if (myWriteHandler != null && myWriteHandler instanceof fConnectionWriteHandler) {
            ((fConnectionWriteHandler) myWriteHandler).close();
        }
        myFactory.close();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.io.fBaseConnection#isAlive()
     */
    @Override
    public boolean isAlive() {
        return isAlive;
    }

    /**
     * Put an event onto the connection queue without possibly blocking
     * 
     * @param e
     *            the event to write to the output stream of this connection
     */
    @Override
    public boolean writeDelay(fBaseEvent e) throws IOException {
        // Pushes at the back and never checks suspension, so it neither blocks nor throws for a
        // full queue.
        if (isAlive) {
            queue.push(e, false);
        } else {
            throw new IOException("Connection closed");
        }
        return true;
    }

    /**
     * Put an event onto the connection queue
     * 
     * @param e
     *            the event to write to the output stream of this connection
     */
    @Override
    public boolean write(fBaseEvent e) throws Exception {
        if (isAlive) {
            queue.push(e);
        } else {
            throw new IOException("Connection closed");
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.io.fBaseConnection#wouldBlock()
     */
    @Override
    public boolean wouldBlock() {
        // True while the queue is suspended, the same state that makes blocking writes wait.
        return queue.isSuspended();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.io.fBaseConnection#getSelector()
     */
    @Override
    public String getSelector() {
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zalvavio.foundation.io.fBaseConnection#write(com.zalvavio.foundation.io
     * .fBaseEvent, boolean)
     */
    @Override
    public boolean write(fBaseEvent e, boolean bq) throws Exception {
        return write(e, bq, true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zalvavio.foundation.io.fBaseConnection#write(com.zalvavio.foundation.io
     * .fBaseEvent, boolean, boolean)
     */
    @Override
    public boolean write(fBaseEvent e, boolean bq, boolean front) throws Exception {
        if (listener != null) {
            return writeWithListener(e, bq, front);
        }
        if (!isAlive) {
            throw new IOException("Connection closed");
        }
        // The event is pushed before the suspension check, so it stays queued even when
        // fQueueFullException is thrown. With bq set, this waits in 5 ms steps until the queue
        // resumes or the connection closes. wait releases the queue monitor meanwhile.
        synchronized (queue) {
            queue.push(e, front);
            if (queue.isSuspended()) {
                if (!bq) {
                    throw new fQueueFullException("Full Queue");
                }
                while (queue.isSuspended() && isAlive) {
                    try {
                        queue.wait(5);
                    } catch (Exception e2) {
                    }
                }
            }
        }
        return true;
    }

    /**
     * Method writeWithListener.
     * 
     * @param e
     *            fBaseEvent
     * @param bq
     *            boolean
     * @return boolean
     * @throws IOException
     * @throws InterruptedException
     * @throws fConnectionQueueException
     * @throws fQueueFullException
     */
    public boolean writeWithListener(fBaseEvent e, boolean bq, boolean front) throws IOException, InterruptedException, fConnectionQueueException, fQueueFullException {
        long start = fTimer.currentTimeMillis();
        long wait = 0;
        if (!isAlive) {
            throw new IOException("Connection closed");
        }
        long og;
        // og is only the time push takes under the lock. rt, measured from start, also includes
        // acquiring the queue monitor and any blocking.
        synchronized (queue) {
            long now = fTimer.currentTimeMillis();
            queue.push(e, front);
            og = fTimer.currentTimeMillis() - now;
            if (queue.isSuspended()) {
                if (!bq) {
                    throw new fQueueFullException("Full Queue");
                }

                long st = fTimer.currentTimeMillis();
                boolean sent1 = false;
                boolean sent2 = false;
                blockedFor = 0;
                long wait2 = 10;
                long totalWait = 0;
                long idelTime = 0;
                // Each pass adds the nominal 10 ms to totalWait, whatever time really passed.
                // blockedFor uses the clock. The hi-water callback fires at most once per blocked
                // write, and listener failures are only logged.
                while (queue.isSuspended() && isAlive) {
                    queue.wait(wait2);
                    totalWait += wait2;
                    if (!sent1 && recvHWM) {
                        try {
                            listener.reachedHWM(queue.getHighWaterMark(), queue.length());
                        } catch (Exception exc) {
                            fConstants.logger.debug("Failed to indicate hi-water mark on listener=" + listener + " - " + exc);
                        }
                        sent1 = true;
                    }
                    blockedFor = fTimer.currentTimeMillis() - st;

                    long eReads = myEventTxCount;
                    // Once blockedFor first passes the block limit, the listener is told once. On
                    // later passes the write fails with fConnectionQueueException when totalWait
                    // reaches weighting x limit. For example, limit 1000 and weighting 3 give
                    // about 3000 ms of summed waits. The event stays queued. With recvBlock off,
                    // the loop waits until the queue resumes or the connection closes.
                    if (blockedFor > myQueueBlockLimit) {
                        if (!sent2 && recvBlock) {
                            if (eReads == myEventTxCount) {
                                try {
                                    listener.reachedQueueBlockLimit(blockedFor, queue.length(), myEventTxCount, myEventRxCount);
                                    isBlocked = true;
                                } catch (Exception exc) {
                                }
                            }
                            sent2 = true;
                        } else if (queue.isSuspended() && blockedFor > myQueueBlockLimit && recvBlock) {
                            if (totalWait >= (myQueueBlockWeighting * myQueueBlockLimit) && recvBlock) {
                                if (eReads == myEventTxCount) {
                                    isBlocked = true;
                                    throw new fConnectionQueueException("Queue blocked and not sending events");
                                }
                            }
                        }
                    }
                }
            }
        }
        // These checks run after the queue lock is released, and listener exceptions are dropped,
        // so reporting never fails a write that was queued.
        try {
            long rt = fTimer.currentTimeMillis() - start;
            if (og > myAccessWaitLimit && recvAcc) {
                listener.reachedAccessWaitLimit(og, queue.length(), myEventTxCount, myEventRxCount);
            }
            if (rt > myPushWaitLimit && recvPush) {
                listener.reachedPushWaitLimit(rt, queue.length(), myEventTxCount, myEventRxCount);
            } else if (rt < 0) {
                listener.reachedPushWaitLimit(rt, queue.length(), myEventTxCount, myEventRxCount);
            }
        } catch (Exception exc) {
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.io.fBaseConnection#read()
     */
    @Override
    public fBaseEvent read() throws Exception {
        fBaseEvent e = null;
        // The receive count and time are updated even when no event is returned. The last received
        // id keeps its previous value in that case.
        e = myFactory.read(this, myOOBHandlers);
        if (fConnectionDetails.sEnableConnectionDebug) {
            if (e != null) {
                fDriver.log("Read event : " + e.getClass().toString() + " " + getID());
            } else {
                fDriver.log("Read event : null event read");
            }
        }
        if (e != null) {
            myLastRxEventId = e.getId();
        }
        myEventRxCount++;
        myLastRxTime = fTimer.getTicks();
        return e;
    }

    @Override
    public void addReconnectionHandler(fReconnectionHandler pair) {
        // Holding the queue monitor keeps the suspended test and the list update together with
        // writers that lock the queue. The lock order is queue, then disconnectedList. An equal
        // handler already listed is removed and the new one appended, so there is at most one per
        // equals match. If the queue is not suspended, reconnect is called at once, still holding
        // the queue lock.
        synchronized (queue) {
            if (queue.isSuspended()) {
                synchronized (disconnectedList) {
                    for (int i = 0; i < disconnectedList.size(); i++) {
                        if (disconnectedList.elementAt(i).equals(pair)) {
                            disconnectedList.remove(i);
                            break;
                        }
                    }
                    disconnectedList.add(pair);
                }
            } else {
                pair.reconnect(this);
            }
        }
    }

    @Override
    public void removeReconnectionHandler(fReconnectionHandler pair) {
        // Matches by identity, unlike addReconnectionHandler and getDisconnectedList, which use
        // equals.
        synchronized (disconnectedList) {
            for (int i = 0; i < disconnectedList.size(); i++) {
                if (disconnectedList.elementAt(i) == pair) {
                    disconnectedList.removeElementAt(i);
                    return;
                }
            }
        }
    }

    @Override
    public Object getDisconnectedList(Object searchFor) {
        synchronized (disconnectedList) {
            for (int i = 0; i < disconnectedList.size(); i++) {
                if (disconnectedList.elementAt(i).equals(searchFor)) {
                    return disconnectedList.elementAt(i);
                }
            }
            return null;
        }
    }

    /**
     * Access the entire list of disconnected clients
     * 
     * @return disconnected client Vector
     */
    public Vector<fReconnectionHandler> getDisconnectedList() {
        // Returns the live vector. Callers must synchronize on it as the methods above do.
        return disconnectedList;
    }

    /**
     * Provide a readable representation of the connection
     * 
     * @return connection description
     */
    @Override
    public String toString() {
        // getSubject may query the driver the first time this is called.
        return getSubject() + ", " + getID();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zalvavio.foundation.io.fBaseConnection#readExternal(com.zalvavio.foundation
     * .io.fEventInputStream)
     */
    @Override
    public void readExternal(fEventInputStream in) throws IOException {
        // Must read the same fields in the same order that writeExternal writes them: id, alive
        // flag, subject.
        id = in.readString();
        isAlive = in.readBoolean();
        myRemoteSubject = new fSubject();
        myRemoteSubject.readExternal(in);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zalvavio.foundation.io.fBaseConnection#writeExternal(com.zalvavio.foundation
     * .io.fEventOutputStream)
     */
    @Override
    public void writeExternal(fEventOutputStream out) throws IOException {
        // The field order must match readExternal.
        out.writeString(id);
        out.writeBoolean(isAlive);
        getSubject().writeExternal(out);
    }

    /**
     * Get the estimated packed size of the fConnection
     * 
     * @return size in bytes of the connection
     */
    public int getSize() {
        // Estimated as 4 + id length in chars + 1. A 9 character id gives 14.
        int size = 4;

        size += id.length();
        size++;

        return size;
    }

    /**
     * Writers must not touch the output stream while a multiplex upgrade is swapping it. Until the
     * upgrade clears the flag, this polls in 100 ms steps. Each pass waits on the current eventOut
     * monitor, which the upgrade holds throughout, so the loop cannot pass mid-swap. The counters
     * and last id below are updated even for a deleted event, which is counted but never written.
     */
    final void actualWrite(fBaseEvent e) throws InterruptedException, IOException {
        // Busy wait on the output lock until multiplexing upgrade is complete
        while (changeToMultiplexing) {
            synchronized (eventOut) {
                eventOut.wait(100);
            }
        }
        myEventTxCount++;
        myLastTxTime = fTimer.getTicks();
        myLastTxEventId = e.getId();
        // A deleted event is skipped here but still counted above.
        if (!e.isDeleted()) {
            myWriter.write(myFactory, e, eventOut);
        }
    }

    /**
     * Removes the connection queue listener attached to this connection
     */
    public void removeConnectionQueueListener() {
        // The recv flags are left as they were. Without a listener, write goes back to the untimed
        // path.
        listener = null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zalvavio.foundation.io.fBaseConnection#addConnectionQueueListener(com
     * .zalvavio.foundation.io.fConnectionQueueListener)
     */
    @Override
    public void addConnectionQueueListener(fConnectionQueueListener listener) {
        // All five notification types are turned on. Any listener makes write take the timed
        // writeWithListener path.
        this.listener = listener;
        recvHWM = true;
        recvLWM = true;
        recvAcc = true;
        recvPush = true;
        recvBlock = true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zalvavio.foundation.io.fBaseConnection#addConnectionQueueListener(com
     * .zalvavio.foundation.io.fConnectionQueueListener, boolean, boolean,
     * boolean, boolean, boolean)
     */
    @Override
    public void addConnectionQueueListener(fConnectionQueueListener listener, boolean hwm, boolean lwm, boolean acc, boolean push, boolean block) {
        this.listener = listener;
        recvHWM = hwm;
        recvLWM = lwm;
        recvAcc = acc;
        recvPush = push;
        recvBlock = block;
    }

    /**
     * Returns the connection queue listener attached to this connection
     */
    public fConnectionQueueListener getConnectionQueueListener() {
        return listener;
    }

    /**
     * this <code>setHWM</code>
     * 
     * @param hwm
     *            a <code>int</code>
     */
    public void setHWM(int hwm) {
        queue.setHighWaterMark(hwm);
    }

    /**
     * this <code>setLWM</code>
     * 
     * @param lwm
     *            a <code>int</code>
     */
    public void setLWM(int lwm) {
        queue.setLowWaterMark(lwm);
    }

    /**
     * this <code>getHWM</code>
     * 
     * @return a <code>int</code>
     */
    public int getHWM() {
        return queue.getHighWaterMark();
    }

    /**
     * this <code>getLWM</code>
     * 
     * @return a <code>int</code>
     */
    public int getLWM() {
        return queue.getLowWaterMark();
    }

    /**
     * this <code>setBlockLimit</code>
     * 
     * @param limit
     *            a <code>int</code>
     */
    public void setBlockLimit(int limit) {
        myQueueBlockLimit = limit;
    }

    /**
     * this <code>setAccessWaitLimit</code>
     * 
     * @param limit
     *            a <code>int</code>
     */
    public void setAccessWaitLimit(int limit) {
        myAccessWaitLimit = limit;
    }

    /**
     * this <code>setPushWaitLimit</code>
     * 
     * @param limit
     *            a <code>int</code>
     */
    public void setPushWaitLimit(int limit) {
        myPushWaitLimit = limit;
    }

    /**
     * this <code>getPushWaitLimit</code>
     * 
     * @return a <code>int</code>
     */
    public int getPushWaitLimit() {
        return myPushWaitLimit;
    }

    /**
     * this <code>getAccessWaitLimit</code>
     * 
     * @return a <code>int</code>
     */
    public int getAccessWaitLimit() {
        return myAccessWaitLimit;
    }

    /**
     * this <code>getBlockLimit</code>
     * 
     * @return a <code>int</code>
     */
    public int getBlockLimit() {
        return myQueueBlockLimit;
    }

    public fDriver getDriver() {
        return myDriver;
    }

    public void setFactory(fBaseEventFactory factory) {
        myFactory = factory;
    }

    /**
     * Needs a read handler, which registerHandler creates.
     */
    public void pauseStream() {
        this.myReadHandler.pauseStream();
    }

    public void unPauseStream() {
        this.myReadHandler.unPauseStream();
    }
}
