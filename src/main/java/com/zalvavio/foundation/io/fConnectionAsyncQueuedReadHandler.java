package com.zalvavio.foundation.io;

import com.zalvavio.foundation.fConstants;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Provides a read handler implementation that queues a Read task on a thread-pool.
 *
 */
public class fConnectionAsyncQueuedReadHandler extends fConnectionAsyncReadHandler {
    private final ConcurrentLinkedQueue<fBaseEvent> myAsyncQueue = new ConcurrentLinkedQueue<fBaseEvent>();

	public fConnectionAsyncQueuedReadHandler( fConnection aConn ) {
		super(aConn);
    }

    public void close() {
            super.close();
    }

	public void open() {
        super.open();

		// Make sure we will read anything that has been written prior to opening
        try {
			// Events buffered before registration would not raise a callback, so a read is
			// scheduled here.
			if(myConnection.getInputStream().available() != 0) {
				dataReady();
			}
		} catch (IOException e) {
			fConstants.logger.trace("IO Exception " + e.getMessage());
		}
    }

    /**
     * Events injected here bypass the stream and are handled before stream data in execute().
     */
    public void pushEventForRead(fBaseEvent event) {
        // Add to the queue and the task queue
        myAsyncQueue.add(event);
        dataReady();
    }

            /** Need to synchronize read pool boolean
             *
             */
            public synchronized boolean reQueue() {
                // Stays queued while injected events remain, even if the stream has nothing to
                // read, unless the stream is paused.
                if ( isPaused || !(myAsyncQueue.size() > 0) ) {
                    isQueued = super.reQueue();
                }
                else {
                    isQueued = true;
                }
                return isQueued;
            }

    public void execute() {
            if( isClosed ){
                    myConnection.close(false);
                    return;
            }
            try {
                    //
                    //  This is a workerthread that will read a few records
                    //  then requeue itself behind other workerthreads
                    //
                    for( int idx_ = 0; !isPaused && ((myConnection.eventIn.available() != 0 && idx_ < sMyReadCount) || !myAsyncQueue.isEmpty()); idx_++) {
                        // First check if we have any asynchronously inserted events
                        while (!myAsyncQueue.isEmpty() && !isPaused) {
                            fBaseEvent evt = myAsyncQueue.poll();
                            if (evt != null) {
                                myConnection.myHandler.readEventHandler(evt);
                                // Counting injected events keeps them within the read budget of
                                // this pass.
                                ++idx_;
                            }
                        }

                        if (myConnection.eventIn.available() != 0 && !isPaused) {
                            fBaseEvent event;
                            if( (event = myConnection.read()) != null) {
                                    myConnection.myHandler.readEventHandler(event);
                            }
                            //
                            //  Handle the scenario where the readEventHandler called close()
                            //
                            if( isClosed ){
                                    return;
                            }
                        }
                    }
            } catch (Throwable a) {
                    myConnection.setException(a);

                    myConnection.myHandler.closeHandler();
                    isClosed = true;
                    myConnection.close(false);
            }
    }
}
