package com.zalvavio.foundation.io;

/**
 * This class contains default connection settings, such as the queue water marks,
 * wait limits, timeouts and the default write handler for connections.
 */
public class fConnectionSettings
{
    
    /**
     * Defaults for the queue water marks; the setters do not check that low stays below high.
     */
    private static int lowWMark = 1000;
    private static int highWMark = 3000;

    /**
     * Amount of time to wait to be granted write access to the input queue.
     */
    public static int pushWaitLimit = 200;
    
    /**
     * Amount of time to wait for another thread that is currently executing an operation to complete
     */
    public static int accessWaitLimit = 200;

    /**
     * Limit in ms that events can be sitting in the input buffers
     */
    public static int queueBlockLimit = 500;
    /**
     * Delay in ms added for each event waiting in the queue when working out if a queue is blocked.
     */
    public static int queueBlockWeighting = 5;
    
    /**
     * Connection timeout for connecting to the server in milliseconds
     */
    public static int socketConnectionTimeout = 30000; //30sec
    /**
     * Default write handler
     */
    public static final int sDefaultWriteHandler = 0;
    /**
     * Write handler where data will be written to a buffer and then flushed.
     */
    public static final int sBufferedWriteHandler = 1;
    /**
     * Write handler where data will be written directly.
     */
    public static final int sDirectWriteHandler = 2;
    /**
     * Write handler that changes between buffered and direct based on the throughput
     */
    public static final int sPeakWriteHandler = 3;
    /**
     * Write handler where data is buffered and flushed in batches.
     */
    public static final int sFlushWriteHandler = 4;
    /**
     * Write handler where data is written from the queue and flushed once the queue is drained.
     */
    public static final int sQueuedWriteHandler = 5;
    
    /**
     * Delay in ms for sessions with no activity to be removed.
     */
    public final static long sIdleSessionDelay = 300000;	//5 mins

    
    /**
     * Default writehandler used if not using a writehandler per user
     */
    public static int sMyWriteHandlerType = sPeakWriteHandler;
    
    
    /**
     * Should we allow the sender to tell the server what type of writehandler should be automatically allocated for them?
     */
    public static boolean sAllowWriteHandlerOverride = true;
    
    /**
     * Maximum number of events written per second across all connections before
     * writes are buffered, 0 or less disables the limit.
     */
    public static long sMyMaxNoOfEventsPerSecond = 100000;
    
    /**
     * Configurable number of keepalive periods that can be missed before the
     * connection is closed, 0 or less disables the check.
     */
    public static int sPermittedMissedKeepAlives = 0;

    /**
     * Certificate alias for client authentication
     */
    public static String sCertificateAlias = null;
    
    /**
     * Set the socket connect on the driver allowed before the operation times out
     * @param socketConnectionTimeout_ ms
     */
    public static void setSocketConnectTimeout(int socketConnectionTimeout_)
    {
        socketConnectionTimeout = socketConnectionTimeout_;
    }

    /**
     * Get the socket connect on the driver allowed before the operation times out
     *@return the socket connection timeout in ms
     */
    public static int getSocketConnectTimeout()
    {
        return socketConnectionTimeout;
    }
    
    /**
     * Sets the high watermark for the connection
     * @param HWmark the number of objects to be held on a connection
     */
    public static void setHWMark(int HWmark)
    {
        highWMark = HWmark;
    }
    
    /**
     * Sets the low water mark for the connection
     * 
     * @param LWMark the number of objects to be held on a connection
     */
    public static void setLWMark(int LWMark)
    {
        lowWMark = LWMark;
    }
    
    /**
     * Max time in ms that an event can be sitting in the input buffers
     * @param limit ms
     */
    public static void setBlockLimit(int limit)
    {
        queueBlockLimit = limit;
    }
    
    /**
     * Number of ms to be added onto the queueBlockLimit for each event queued
     * when calculating if this connection is blocked or not.
     * 
     * @param weight ms
     */
    public static void setBlockWeighting(int weight)
    {
        queueBlockWeighting = weight;
    }
    
    /**
     * Sets the time to wait on a currently used connection to be granted access to the queue.
     * @param limit ms
     */
    public static void setAccessWaitLimit(int limit)
    {
        accessWaitLimit = limit;
    }
    
    /**
     * Sets the time to wait on a currently used connection to be granted write access to the input
     * queue.
     * @param limit ms
     */
    public static void setPushWaitLimit(int limit)
    {
        pushWaitLimit = limit;
    }
    
    /**
     * Returns the high water mark of the number of objects queued per fConnection
     * 
     * @return the high water mark
     */
    public static int getHWMark()
    {
        return highWMark;
    }
    
    /**
     * Returns the Low Water mark of the number of output objects queued per fConnection
     * @return the low water mark
     */
    public static int getLWMark()
    {
        return lowWMark;
    }

    /**
     * Returns the time in ms to wait for a write / push to the input queue. 
     * @return time in ms
     */
    public static int getPushWaitLimit()
    {
        return pushWaitLimit;
    }

    /**
     * Return the time to wait for the other worker thread to finish
     * @return time in ms
     */
    public static int getAccessWaitLimit()
    {
        return accessWaitLimit;
    } 
    
    /**
     * Returns the limit in ms that events can be sitting in the input buffers
     * 
     * @return the time in ms
     */
    public static int getBlockLimit()
    {
        return queueBlockLimit;
    } 
    
    /**
     * Returns the weighting added for each queued object
     * 
     * @return the weighting factor in ms
     */
    public static int getBlockWeighting()
    {
        return queueBlockWeighting;
    } 
    
    /**
     * Flag that specifies if 3rd party javax.net.ssl cookies should be honoured
     */
    private static boolean honour3rdPartyCookies = true;
    
    /**
     * Controls if the 3rd party javax.net.ssl cookies should be honoured
     * 
     * @param honourCookies <code>True</code> prefer 3rd party cookies, <code>False</code> use internal cookies
     */
    public static void setHonour3rdPartyCookies(boolean honourCookies)
    {
        honour3rdPartyCookies = honourCookies;
    }
    
    /**
     * Are 3rd party javax.net.ssl cookies honoured?
     * 
     */
    public static boolean getHonour3rdPartyCookies()
    {
        return honour3rdPartyCookies;
    }

}
