package com.zalvavio.foundation.persist.tasks;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.utils.fSystemConfiguration;

/**
 * Settings shared by the store tasks. The pool size and the debug switch are read once at class
 * load (properties StoreTaskPoolSize and EnableAutoMaintenance, debug area "StoreTasks"); the
 * others can be changed through fStoreTaskManager.
 */
public final class Constants
{
	/** When set, the tasks log what they do. */
	public static final boolean sDebug = fEnvironment.isDebugEnabled("StoreTasks");

	/** Whether the maintenance task may compact stores on its own. */
	public static volatile boolean sEnableAutoMaintenance = Boolean.parseBoolean(fSystemConfiguration.getProperty("EnableAutoMaintenance", "true"));

	/** Interval (ms) at which the cache task trims the stores' caches. */
	public static volatile long sMyCacheAge = 60000L;

	/** Shortest delay (ms) between two runs of a store task. */
	public static volatile long sMyMinScheduleTime = 1000L;

	/** Longest delay (ms) between two runs of a store task. */
	public static volatile long sMyMaxScheduleTime = 60000L;

	/** Number of threads the store tasks start with. */
	public static final int sThreadPoolSize = Integer.parseInt(fSystemConfiguration.getProperty("StoreTaskPoolSize", "2"));

	/** The pool the store tasks run on. */
	public static final fThreadPool sMyThreadPool = new fThreadPool("Store Task Pool", sThreadPoolSize);

	/**
	 * Holds static settings only and is never instantiated. sMyThreadPool is built at class load
	 * from sThreadPoolSize, so that field must stay declared above it. Static fields initialize in
	 * textual order, and read earlier it would still be 0.
	 */
	private Constants()
	{
	}

	/** Logs a store task debug message. */
	public static void debug(final String message)
	{
		// Every line gets the "StoreTasks> " prefix. The tasks call this only when sDebug is set.
		fConstants.logger.log("StoreTasks> " + message);
	}
}
