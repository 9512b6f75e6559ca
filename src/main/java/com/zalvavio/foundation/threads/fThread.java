package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.collections.fCircularBuffer;

import java.util.Arrays;

/**
 * This class is used to allow us to make bits of our code async
 *
 */
abstract public class fThread
{
    /** Highest priority a thread can have. */
    public static final int MAX_PRIORITY = Thread.MAX_PRIORITY;
    public static int sMyReuseSize = 10;
	private static final fCircularBuffer<hThread> sMyReuseQueue = new fCircularBuffer<>(sMyReuseSize);
	/**
	 * These counters are plain statics changed without locking, so parallel construction can lose
	 * increments.
	 */
	private static long sMyVendedThreads = 0;
	private static long sMyReusedThreads = 0;

	public static int getStoredThreads() {
	    return sMyReuseQueue.size();
	}
	
	public static void putStoredThread(hThread... preLaunched) {
	    Arrays.stream(preLaunched).forEachOrdered(sMyReuseQueue::put);
	}
	
	public static long getVendedThreads() {
	    return sMyVendedThreads;
        }
	
	public static long getReUsedThreads() {
	    return sMyReusedThreads;
        }
	
	private hThread myThread;

	public fThread()
	{
	    myThread = (hThread)sMyReuseQueue.get();
	    if(myThread != null) {
	        // A reused thread gets a temporary name with force false, so it can tell whether
	        // setName was called after it was handed out.
	        setThreadName("ReUsed->waiting name", false);
	        sMyReusedThreads++;
	    }
	    else {
	        myThread = new hThread();
	    }
		myThread.reset(this);
		sMyVendedThreads++;
	}
	
	private boolean threadInitialised() {
	    return myThread != null;
	}
	
	private void setThreadName(String name, boolean force) {
	    myThread.setName(name);
	    myThread.nameSet = force;
	}

	/**
	 * Set the thread name
	 * @param aName The name to set this thread to
	 */
	public void setName(String aName)
	{
	    setThreadName(aName, true);
	}

	/**
	 * Get the thread name
	 * @return The thread name
	 */
	public String getName()
	{
		return myThread.getName();
	}

	/**
	 * This will cause the thread to start executing
	 */
	public void start()
	{
		myThread.start();
	}

	/**
	 * Has no effect.
	 * It is NOT called from this class
	 * @param on
	 */
    @Deprecated
	public void setDaemon(boolean on)
	{
	    //No-op
	}

	/**
	 * Used to set the thread priority
	 * @param aPriority The priority to set the thread to
	 */
	public void setPriority(int aPriority)
	{
		// The priority is clamped to 1 to 10 because Thread.setPriority throws outside that range.
		myThread.setPriority(aPriority>10?10:aPriority<1?1:aPriority);
	}

	/**
	 * Used to check to see if the thread is alive
	 * @return If the thread is alive
	 */
	public boolean isAlive()
	{
		return threadInitialised() && myThread.isAlive();
	}
	
	public void sleep(long timeoutMillis) 
	throws InterruptedException
	{
		Thread.sleep(timeoutMillis);
	}

	/**
	 * This method will check if the parameter thread is the same as this thread
	 * @param aThread The thread to check
	 * @return If this thread is the same as the passed thread
	 */
	public boolean isThread(Thread aThread)
	{
		return (threadInitialised() && myThread.isThread(aThread));
	}
	
	/**
	 * This method will return the base implementation of the thread
	 * @return The base implementation of the thread
	 */
	public Thread getNative()
	{
		return threadInitialised()?myThread.getNative():null;
	}
	
	/**
	 * This is the method that should be overridden
	 */
	public abstract void run();

	/**
	 * The hThread is stopped and the link to it dropped even if run throws. After that, isAlive
	 * and isThread return false and getNative returns null.
	 */
	protected void localRun() {
	    try {
	        this.run();
	    }
	    finally {
	        myThread.stop();
	        myThread=null;
	    }
	}
}
