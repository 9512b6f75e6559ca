package com.zalvavio.foundation.base;

/**
 * Health reported by an fMonitorable to the monitor.
 */
public enum fMonitorState {
	/** Working normally. */
	OK,
	/** Failed; the monitor will ask the object to rectify itself. */
	FAIL
}
