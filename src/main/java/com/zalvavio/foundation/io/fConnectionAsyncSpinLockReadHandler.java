package com.zalvavio.foundation.io;

import com.zalvavio.foundation.threads.fLongLivedTask;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Deprecated - do not use.
 *
 * A priority read handler: after reading what is available it keeps its pool thread and spins
 * for up to spinTime milliseconds waiting for more data before giving the thread back.
 */
@Deprecated
public class fConnectionAsyncSpinLockReadHandler extends fConnectionAsyncReadHandler implements fLongLivedTask
{
	/** The number of spinning (and select) read handlers open */
	public static final AtomicInteger InstanceCount = new AtomicInteger();

	/** How long, in milliseconds, a handler waits for more data after reading */
	public static long spinTime = 10;

	private boolean isCounted = true;

	/**
	 * @param aConn the connection to read from
	 */
	public fConnectionAsyncSpinLockReadHandler(fConnection aConn)
	{
		super(aConn);
		InstanceCount.incrementAndGet();
	}

	@Override
	public void close()
	{
		synchronized (this)
		{
			// isCounted makes InstanceCount drop only once, however often close() is called.
			if (isCounted)
			{
				isCounted = false;
				InstanceCount.decrementAndGet();
			}
		}
		super.close();
	}

	@Override
	public void execute()
	{
		// An execute after close only closes the connection and does not read.
		if (isClosed)
		{
			myConnection.close(false);
			return;
		}
		try
		{
			boolean more = true;
			while (more && !isPaused && !isClosed)
			{
				readStream();
				// Spin until data arrives or the spin time has passed
				long end = System.nanoTime() + spinTime * 1000000L;
				more = false;
				while (!isClosed && !isPaused && System.nanoTime() < end)
				{
					// Only bytes already waiting in the input stream end the spin early. The outer
					// loop then reads again.
					if (myConnection.eventIn.available() != 0)
					{
						more = true;
						break;
					}
					Thread.onSpinWait();
				}
			}
		}
		catch (Throwable a)
		{
			// Any failure records the exception, closes the connection and tells the handler.
			// isClosed then stops later executes from reading.
			myConnection.setException(a);
			myConnection.close(false);
			myConnection.myHandler.closeHandler();
			isClosed = true;
		}
	}
}
