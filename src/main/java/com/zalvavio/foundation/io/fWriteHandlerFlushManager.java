package com.zalvavio.foundation.io;

/**
 * Hands out fWriteHandlerFlushers to flush write handlers, round robin over a small fixed set.
 */
public final class fWriteHandlerFlushManager
{
	/** Number of flusher threads, read when the manager is first used */
	public static int sFlusherCount = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() / 2));

	/**
	 * Created when the class initialises, after sFlusherCount, so the number of flushers is fixed
	 * from then on.
	 */
	private static final fWriteHandlerFlushManager sInstance = new fWriteHandlerFlushManager();

	private final fWriteHandlerFlusher[] myFlushers;
	private int myNext = 0;

	private fWriteHandlerFlushManager()
	{
		// max keeps at least one flusher if the count is set to 0 or below.
		myFlushers = new fWriteHandlerFlusher[Math.max(1, sFlusherCount)];
	}

	/**
	 * @return the single instance
	 */
	public static fWriteHandlerFlushManager getInstance()
	{
		return sInstance;
	}

	/**
	 * @return the next flusher, started on first use
	 */
	public synchronized fWriteHandlerFlusher allocateFlusher()
	{
		int idx = myNext;
		// Round robin: with two flushers, calls get 0, 1, 0, 1.
		myNext = (myNext + 1) % myFlushers.length;
		// Each flusher is created on its first allocation, so unused slots start no thread.
		if(myFlushers[idx] == null)
		{
			myFlushers[idx] = new fWriteHandlerFlusher("WriteHandlerFlusher-" + idx);
		}
		return myFlushers[idx];
	}
}
