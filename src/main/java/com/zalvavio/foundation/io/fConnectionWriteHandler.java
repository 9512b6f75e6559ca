package com.zalvavio.foundation.io;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.threads.fQueueHandler;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Base class for handlers that write an object or an array of objects
 * out over the connection.
 */
public abstract class fConnectionWriteHandler implements fQueueHandler
{
	/**
	 * The connection that owns this handler
	 */
	protected fConnection myConnection;

	/**
	 * Create the write handler for the connection
	 * 
	 * @param connection the connection
	 */
	public fConnectionWriteHandler(fConnection connection)
	{
		myConnection = connection;
	}

	/**
	 * Write an object or array of objects out over the connection
	 * 
	 * @param data the data to write
	 * @param queued the size of the IO queue for the connection
	 * @param doClose whether to close the connection on failure instead of throwing
	 * @throws IOException thrown if there are connection issues
	 */
	public abstract void processObject(Object data, long queued, boolean doClose) throws IOException;

	/**
	 * Does the handler allow direct write access to prevent latency on the
	 * connection
	 * 
	 * @return false by default
	 */
	public boolean directWriteEnabled()
	{
		return false;
	}

	/**
	 * Handler cleanup for when the connection is closed
	 */
	public void close()
	{
	}

	/**
	 * Signal the connection has reached the low water mark
	 */
	public void reachedLWM()
	{
		while ( callReconnect() != 0 ) ;

		if ((myConnection.listener != null) && (myConnection.recvLWM == true))
		{
			myConnection.listener.reachedLWM(myConnection.queue.getLowWaterMark(), myConnection.queue.length());
		}
		// Wakes threads waiting on the queue for space once it has drained to the low mark.
		synchronized (myConnection.queue)
		{
			myConnection.queue.notifyAll();
		}
	}

	/**
	 * Signal the connection has reached the high water mark
	 */
	public void reachedHWM()
	{
	}

	/**
	 * Notify all the reconnection handlers of the disconnected list that they
	 * should reconnect the connection.
	 * @return 0 always
	 **/
	private int callReconnect()
	{
		fReconnectionHandler handler;
		ArrayList<fReconnectionHandler> myCopy = new ArrayList<fReconnectionHandler>();

		// The list is copied under both locks so reconnect handlers run without holding either
		// lock.
		synchronized(myConnection.queue)
		{
			synchronized(myConnection.disconnectedList)
			{
				myCopy.addAll(myConnection.disconnectedList);
			}
		}

		for (int i=0; i< myCopy.size();i++)
		{
			try
			{
				handler = myCopy.get(i);
				if (handler != null)
				{
					handler.reconnect(myConnection);
				}
			}
			catch(Exception e)
			{
				fConstants.logger.debug("IO exception : " + e.getMessage());
				fConstants.logger.debug(e);
			}
		}

		return 0;
	}}
