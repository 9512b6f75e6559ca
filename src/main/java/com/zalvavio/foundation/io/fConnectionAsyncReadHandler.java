package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fExceptionHandler;
import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;

import java.io.IOException;

/**
 * Provides a read handler implementation that queues a Read task on a thread-pool.
 *
 */
public class fConnectionAsyncReadHandler
	implements fConnectionReadHandler, fAsyncReadListener, fTask, fExceptionHandler
{
	/**
	 * Guards the lazy creation of the shared static pools.
	 */
	private static final Object lock = new Object();
	public static int sMyReadCount = 10;
	private static int sMyMinThreadCount = 4;
	private static int sMyMaxThreadCount = 100;
	/**
	 * Both pools are shared by every connection and created together in getReadPool().
	 */
	private static fThreadPool myReadPool = null;
	private static fThreadPool myClosePool = null;
	public static int getMinThreadCount()                { return sMyMinThreadCount; }
	public static void setMinThreadCount(int aMinThreadCount) { sMyMinThreadCount = aMinThreadCount; }

	public static int getMaxThreadCount()                { return sMyMaxThreadCount; }
	public static void setMaxThreadCount(int aMaxThreadCount) {
		sMyMaxThreadCount = aMaxThreadCount;
		if( myReadPool != null ){
			myReadPool.setMaxSize(sMyMaxThreadCount);
		}
	}

	protected final fConnection myConnection;

	public static fThreadPool getReadPool() {
		if( myReadPool == null ){
			synchronized( lock ){
				// Double-checked creation; the close pool is only ever created alongside the read
				// pool.
				if( myReadPool == null ){
					myReadPool = new fThreadPool("ReadPool",sMyMinThreadCount, 9, sMyMaxThreadCount );
					myClosePool = new fThreadPool("ClosePool",1, 4 );
				}
			}
		}
		return myReadPool;
	}

	public static fThreadPool getClosePool() {
		if( myClosePool == null ){
			getReadPool();
		}
		return myClosePool;
	}

	private final Closer closer = new Closer();
	protected boolean isQueued = false, isPaused = false,isClosed = false;

	private Throwable myException = null;

	public fConnectionAsyncReadHandler( fConnection aConn ) {
		if( myReadPool == null ){
			getReadPool();
		}
		myConnection = aConn;
	}

	/** Set an exception (Used to determine the cause of error when the pool we are processing in closes this connection)
	 *
	 * @param e
	 */
	public void setException(Throwable e) {
		myException = e;
	}

	public Throwable getException() {
		return myException;
	}

	public void close(){
		// Close runs at most once; the Closer task performs the actual connection close on the
		// close pool.
		if( closer.isQueued ) return;

		isClosed = true;
		closer.isQueued = true;
		myClosePool.addTask(closer);
	}

    public void open() {
		try {
			myConnection.getDriver().registerListener(this);
		} catch (Exception e) {
			fConstants.logger.debug( "IO Exception "+e.getMessage());
			fConstants.logger.debug(e);
		}
	}
	/** Need to synchronize read pool boolean
	 * 
	 */
	public synchronized void dataReady() {
		// A single task per connection is queued at a time; paused streams are left unqueued until
		// unPauseStream().
		if( isQueued || isPaused ) return;
		
		// A dead connection is closed, but the task is still queued so that execute() runs the
		// close path.
		if( !myConnection.isAlive() && !isClosed){   // If we are no longer alive - close
			close();
		}

		isQueued = true;
		myReadPool.addTask(this);							// Queue ourselves as a worker thread
	}

	/** Need to synchronize read pool boolean
	 * 
	 */
	public synchronized boolean reQueue() {
		if( isClosed ) return false;
		if( isPaused ){
			isQueued = false;
		} else {
			try {
				// Stays queued only while bytes remain; otherwise the driver is told to resume
				// reading callbacks.
				isQueued = (myConnection.eventIn.available() != 0);
			} catch (IOException e) {
				fConstants.logger.debug( "IO Exception "+e.getMessage());
				fConstants.logger.debug(e);
				if( !isClosed ) close();
				isQueued=false;
			}
			if( !isQueued ){
				myConnection.getDriver().resumeReading();
			}
		}
		return isQueued;
	}

	boolean readStream() throws Exception{
		int idx_;
		// Reads at most sMyReadCount events per run so one busy connection cannot hold a pool
		// thread.
		for( idx_ = 0; myConnection.eventIn.available() != 0 && idx_ < sMyReadCount && !isPaused; idx_++) {
			fBaseEvent event;
			if( (event = myConnection.read()) != null){
				myConnection.myHandler.readEventHandler(event);
			}
			//
			//  Handle the scenario where the readEventHandler called close()
			//
			if( isClosed ) return false;
		}
		// True if at least one pass of the loop ran.
		return idx_ != 0;
	}
	public void execute() {
		if( isClosed ){
				close();
		} else if ( !isPaused ){
			try {
				readStream();
			} catch (Throwable a) {
				myConnection.setException(a);
                isClosed = true;
				close();
			} 
		}
	}

	/** Closer is a private class that is created per connection to manage the actual close() of the connection
	 * 
	 *
	 */
	private class Closer implements fTask {
		boolean isQueued = false;

		public void execute() {
			if(isClosed) {
				if(getException() != null) {
					myConnection.setException(getException());
				}
				myConnection.close(false);
				myConnection.myHandler.closeHandler();
			}
		}

		public boolean reQueue() {
			return false;
		}
	}

	public synchronized void pauseStream() {
		isPaused = true;
	}

	public synchronized void unPauseStream() {
		isPaused = false;
        dataReady();
	}
}
