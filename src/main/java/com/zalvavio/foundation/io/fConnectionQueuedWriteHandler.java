package com.zalvavio.foundation.io;

import com.zalvavio.foundation.fConstants;

import java.io.IOException;

/**
 * This write handler writes the queued data out over the connection and
 * flushes once the queue has been drained.
 */
public class fConnectionQueuedWriteHandler extends fConnectionWriteHandler
{
	public fConnectionQueuedWriteHandler(fConnection conn)
	{
		super(conn);
	}
	
	public void processObject(Object data, long queueDepth, boolean backgroundThread) throws IOException
	{
		try
		{
			if ((myConnection.listener != null) && (myConnection.isBlocked))
			{
				myConnection.listener.queueUnBlocked(myConnection.blockedFor, myConnection.queue.length(),
						myConnection.myEventTxCount, myConnection.myEventRxCount);
				myConnection.isBlocked = false;
			}
			
			synchronized(myConnection.eventOut)
			{
				myConnection.inWrite = true;
			
				if (data != null)
				{
					if (data instanceof Object[])
					{
						Object[]objs = (Object[])data;
						for (int i = 0; i < objs.length; i++)
						{
							myConnection.actualWrite((fBaseEvent)objs[i]);
						}
					}
					else
						myConnection.actualWrite((fBaseEvent)data);
				}
				
				// Only flush once no more than one entry remains queued
				if (queueDepth <= 1)
				{
					myConnection.eventOut.flush();
				}
			}
		} catch (Throwable ioe)
		{
			fConstants.logger.info("WriteHandler=" + this.getClass().getName() + " failed: " + ioe);
			if (!(ioe instanceof IOException))
				fConstants.logger.info(ioe);
		
			// Foreground callers get the failure as an IOException; background threads close the
			// connection instead.
			if (!backgroundThread)
		{
				myConnection.inWrite = false;		
				throw new IOException(ioe);
		}
		else
			myConnection.close();
		}
		myConnection.inWrite = false;
	}   

    /**
     * Is direct write enabled?
     * 
     * @return false
     */
    public boolean directWriteEnabled()
    {
        return(false);
    }
}
