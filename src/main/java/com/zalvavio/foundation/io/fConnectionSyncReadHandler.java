package com.zalvavio.foundation.io;

import com.zalvavio.foundation.fConstants;

/**
 * A read handler for drivers that can not read asynchronously: a thread of its own blocks in
 * fConnection.read() and hands every event to the connection's handler.
 */
public class fConnectionSyncReadHandler implements fConnectionReadHandler, Runnable
{
	protected final fConnection myConnection;
	private Thread myThread;
	private volatile boolean isClosed = false;
	private boolean isPaused = false;

	/**
	 * @param aConn the connection to read from
	 */
	public fConnectionSyncReadHandler(fConnection aConn)
	{
		myConnection = aConn;
	}

	/**
	 * Starts the read thread
	 */
	public synchronized void open()
	{
		// A second open is ignored, so there is one read thread per handler.
		if (myThread != null)
		{
			return;
		}
		myThread = new Thread(this, "SyncReader:" + myConnection.getID());
		// It is a daemon thread, so a thread blocked in read() does not keep the JVM running.
		myThread.setDaemon(true);
		myThread.start();
	}

	/**
	 * Stops the read thread and closes the connection
	 */
	public void close()
	{
		synchronized (this)
		{
			if (isClosed)
			{
				return;
			}
			// Set before the connection is closed, so a read that fails because of the close
			// neither records the error nor closes again.
			isClosed = true;
			notifyAll();
		}
		myConnection.close(false);
	}

	public synchronized void pauseStream()
	{
		isPaused = true;
	}

	public synchronized void unPauseStream()
	{
		isPaused = false;
		notifyAll();
	}

	private synchronized boolean waitWhilePaused() throws InterruptedException
	{
		while (isPaused && !isClosed)
		{
			wait();
		}
		return !isClosed;
	}

	/**
	 * The read loop: runs until the connection fails or the handler is closed
	 */
	public void run()
	{
		try
		{
			while (waitWhilePaused() && myConnection.isAlive())
			{
				fBaseEvent event = myConnection.read();
				// Events read after close are dropped.
				if (event != null && !isClosed)
				{
					myConnection.myHandler.readEventHandler(event);
				}
			}
		}
		catch (Throwable t)
		{
			if (!isClosed)
			{
				fConstants.logger.debug("Read failed on connection " + myConnection.getID() + " - " + t);
				myConnection.setException(t);
			}
		}
		// Runs only when the loop ended on its own. After an outside close() the connection is
		// already closed and closeHandler is not called here.
		if (!isClosed)
		{
			close();
			myConnection.myHandler.closeHandler();
		}
	}
}
