package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;

import java.io.IOException;

/**
 * Write handler that flushes every write until throughput goes above a threshold, then buffers
 * writes and leaves flushing to the flusher.
 * <ul>
 * <li>A peak is detected when more than sPeakCountSize events are written within sPeakDetectSize ms,
 * or when the global write rate exceeds {@link com.zalvavio.foundation.io.fConnectionSettings#sMyMaxNoOfEventsPerSecond}</li>
 * <li>Synchronous messages will not be buffered, and will not count towards throughput</li>
 * </ul>
 * @see com.zalvavio.foundation.io.fConnectionSettings
 */
public class fConnectionPeakWriteHandler extends fConnectionFlushWriteHandler
{
	/**
	 * Counts writes across all connections; the global monitor reads and resets it every second.
	 */
	private static long sMyTotalWrites;
	private static boolean sMyPeakOverwrite;
	private static fGlobalPeakMonitor myMonitor;

	private long myLastCheck;
	private long myWriteCount;
	private boolean inPeak = false;
	private long myPeakEnd;
	/**
	 * Per-connection count of writes since the last flush, reset on every flush and by run.
	 */
	private long sMyWriteCount;
	
	/**
	 * The amount of time in milliseconds over which throughput will be checked, to get the number of events the 
	 * sPeakCountSize is compared with
	 * 
	 * @see com.zalvavio.foundation.io.fConnectionPeakWriteHandler#sPeakCountSize
	 */
	public static long sPeakDetectSize = 500;
	/**
	 * The number of events which if written within the sPeakDetectSize time period will trigger
	 * buffered writing
	 * 
	 * @see com.zalvavio.foundation.io.fConnectionPeakWriteHandler#sPeakDetectSize
	 */
	public static long sPeakCountSize = 350;
	
	/**
	 * Defines the maximum number of events written whilst buffered before a flush.
	 */
	public static long sMaxNoEventsBeforeFlush = 100;

	/**
	 * Nanosecond form of sPeakDetectSize for comparison with System.nanoTime; 500 ms gives
	 * 500000000. It is recomputed only by the monitor, so changes take effect within a second.
	 */
	private static long sPeakDetectSizeMs =  (sPeakDetectSize * 1000000);
	
	fConnectionPeakWriteHandler(fConnection conn)
	{
		super(conn);
		myLastCheck = 0;
		// Only the first handler creates and schedules the shared monitor.
		if (myMonitor == null)
		{
			myMonitor = new fGlobalPeakMonitor();
			fThreadScheduler his = fThreadScheduler.getInstance();
			his.addTask(myMonitor, 1000);
		}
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
			// Holding the stream lock keeps the writes and the flush of one batch together.
			synchronized (myConnection.eventOut)
			{
				myConnection.inWrite = true;
				fBaseEvent evt = null;
				if (data instanceof Object[])
				{
					Object[]objs = (Object[]) data;
					int len = objs.length;
					for (int i = 0; i < len; i++)
					{
						evt = (fBaseEvent)objs[i];
						myConnection.actualWrite(evt);
						sMyWriteCount++;
						sMyTotalWrites++;
					}
				}
				else if (data != null)
				{
					evt = (fBaseEvent)data;
					myConnection.actualWrite(evt);
					sMyTotalWrites++;
					sMyWriteCount++;

				}
				// Stays buffered while in a peak until sMaxNoEventsBeforeFlush writes pile up, for
				// example the 100th write forces a flush.
				if ((sMyWriteCount < sMaxNoEventsBeforeFlush) && (inPeak(evt) == true))
				{
					signalFlusher();
					return;
				}
				sMyWriteCount = 0;
				// Clears the flusher's pending deadline since this flush already emptied the
				// buffer.
				nextFlush.getAndSet(-1);
				myConnection.eventOut.flush();
			}
		}
		catch (Throwable ioe)
		{
			fConstants.logger.info("IO exception : " + ioe);
			if (!(ioe instanceof IOException))
				fConstants.logger.info(ioe);

			// On background threads the connection is closed; callers get the driver closed and an
			// IOException instead.
			if (backgroundThread)
				myConnection.close(false);
			else
			{
				myConnection.inWrite = false;
				try
				{
					myConnection.getDriver().close();
				} catch (fException ex)
				{
					fConstants.logger.debug("fException during closing driver : " + ioe);
				}
				throw new IOException(ioe);
			}
		}
		finally
		{
			myConnection.inWrite = false;
		}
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
	
	public void run()
	{
		super.run();
		sMyWriteCount = 0;
	}
	/**
	 * A null event means nothing was written, so the current state is kept without counting.
	 */
	private boolean inPeak(fBaseEvent event)
	{
		if (event == null)
		{
			return inPeak;
		}
		if (event.isSynchronous())
		{
			return false;
		}
		if (sMyPeakOverwrite)
		{
			return true;
		}
		long now = System.nanoTime();
		// Within the window only the count rises; the peak state is reassessed when a window ends.
		if ((myLastCheck + sPeakDetectSizeMs) > now)
		{
			myWriteCount++;
		}
		else
		{
			myLastCheck = now;
			
			if (myWriteCount > sPeakCountSize)
			{
				if (inPeak == false)
					inPeak = true;
				// A peak lasts at least one more window, so inPeak only ends after a quiet window
				// past myPeakEnd.
				myPeakEnd = now + sPeakDetectSizeMs;
			}
			else if ((inPeak == true) && (myPeakEnd < now))
			{
				inPeak = false;
			}
			myWriteCount = 0;
		}
		return(inPeak);
	}

	private static class fGlobalPeakMonitor extends fScheduledTask
	{
		long oldDetectSize;
		fGlobalPeakMonitor()
		{
			oldDetectSize = sPeakDetectSize;
			sMyPeakOverwrite  = false;
		}
	
		public long reSchedule()
		{
			// Stops the task if another monitor has replaced this one.
			if (myMonitor != this)
				return -1;
	
			return 1000;
		}
	
		public String getName()
		{
			return "System I/O Throughput monitor";
		}
	
		public void execute()
		{
			if (oldDetectSize != sPeakDetectSize)
			{
				sPeakDetectSizeMs =  (sPeakDetectSize * 1000000);
				oldDetectSize = sPeakDetectSize;
			}
			long events = sMyTotalWrites;
			sMyTotalWrites = 0;
			// Forces buffering for all connections during the next second when last second's
			// global writes exceeded the limit.
			sMyPeakOverwrite  = (fConnectionSettings.sMyMaxNoOfEventsPerSecond > 0)
					&& (events > fConnectionSettings.sMyMaxNoOfEventsPerSecond);
		}
	}
}
