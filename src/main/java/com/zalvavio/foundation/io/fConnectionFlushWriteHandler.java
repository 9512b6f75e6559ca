package com.zalvavio.foundation.io;

import com.zalvavio.foundation.fConstants;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This write handler implementation no longer flushes the writes directly but
 * adds a runnable to a queue to be dealt with later. This saves issuing a lot
 * of write calls.
 */
public class fConnectionFlushWriteHandler extends fConnectionWriteHandler {
    /**
     * Flush delay measured in flusher ticks; nextFlush counts down from this value minus one.
     */
    public static long sMaxTimeBetweenFlushes = 2;
    protected static final long ms = 1000 * 1000;

    fWriteHandlerFlusher myFlusher;
    /**
     * -1 means no flush pending; any value of 0 or more means a flush is scheduled.
     */
    final AtomicLong nextFlush = new AtomicLong(-1);
    private int myFlusherIdx;

    /**
     * Create an instance of the write handler
     *
     * @param aConnection the fConnection associated with this handler
     */
    fConnectionFlushWriteHandler(fConnection aConnection) {
        super(aConnection);
        if (myConnection != null) {
            // Each handler registers with a shared flusher and keeps its slot index for removal.
            myFlusher = fWriteHandlerFlushManager.getInstance().allocateFlusher();
            myFlusherIdx = myFlusher.put(this);
        }
    }

    /**
     * We write this object to the connection's output stream and signal the
     * flusher, which flushes the stream later.
     *
     * @param theObject the Object destined for the other end
     * @param a_queueBytesPayload
     *
     * @throws IOException
     */
    public void processObject(Object theObject, long a_queueBytesPayload, boolean a_ignoreCloses) throws IOException {
        fBaseEvent eventBuffer;

        try {
            if (myConnection.listener != null && myConnection.isBlocked) {
                myConnection.listener.queueUnBlocked(myConnection.blockedFor, myConnection.queue.length(), myConnection.myEventTxCount, myConnection.myEventRxCount);
                myConnection.isBlocked = false;
            }
            synchronized (myConnection.eventOut) {
                myConnection.inWrite = true;
                if (theObject != null) {
                    if (theObject instanceof Object[]) {
                        for( Object element : (Object[]) theObject) {
                            eventBuffer = (fBaseEvent) element;
                            myConnection.actualWrite(eventBuffer);
                        }
                    } else {
                        eventBuffer = (fBaseEvent) theObject;
                        myConnection.actualWrite(eventBuffer);
                    }
                }
                // Data is only buffered here; the flusher thread flushes the stream later.
                signalFlusher();
            }
        } catch (Throwable e) {
            if (a_ignoreCloses) {
                myConnection.close(); // Force a close
            } else {
                myConnection.inWrite = false;
                if (e instanceof IOException)
                    throw (IOException) e;
                fConstants.logger.warn(e);
                throw new IOException("fConnectionFlushWriteHandler failed to process Object=" + theObject, e);
            }
        }
        myConnection.inWrite = false;
    }

    void signalFlusher() {
        // Re-arms only when idle, so repeated writes do not postpone a pending flush.
        if (!active()) {
            nextFlush.getAndSet(sMaxTimeBetweenFlushes - 1);
            myFlusher.signal();
        }
    }

    /**
     * This write handler performs a synchronised direct write to the underlying
     * connection's stream
     *
     * @return always true
     */
    public boolean directWriteEnabled() {
        return true;
    }

    public void close() {
        if (myConnection != null) {
            myFlusher.remove(myFlusherIdx, this);
        }
    }

    public void run() {
        if (!myConnection.isAlive()) {
            // A dead connection unregisters itself from the flusher.
            myFlusher.remove(myFlusherIdx, this);
            return;
        }

        try {
            synchronized (myConnection.eventOut) {
                myConnection.eventOut.flush();
            }
        } catch (IOException e) {
            fConstants.logger.warn(e);
        }
    }

    public final boolean active() {
        return nextFlush.get() > -1;
    }

    public final boolean canRun() {
        // Counts down once per call; with sMaxTimeBetweenFlushes of 2 this returns true on the
        // second call, and the count then drops to -1, which makes the handler inactive again.
        return nextFlush.getAndDecrement() == 0;
    }
}
