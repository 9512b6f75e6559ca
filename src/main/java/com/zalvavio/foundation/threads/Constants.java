package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.utils.fEnvironment;

/**
 * Settings of the threads package, read once at class load.
 */
public final class Constants {

	/** When set (debug area "Scheduling"), the scheduler records and reports who added each task. */
	public static final boolean sSchedulingDebug = fEnvironment.isDebugEnabled("Scheduling");

	/**
	 * Holds settings only; never instantiated.
	 */
	private Constants() {
	}
}
