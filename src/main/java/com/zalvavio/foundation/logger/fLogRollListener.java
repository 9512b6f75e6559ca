package com.zalvavio.foundation.logger;

import java.util.List;

/**
 * Supplies lines written at the end of a log file and at the start of the next when the log rolls.
 */
public interface fLogRollListener
{
	/** @return the lines written before the log file closes */
	public List<String> logFileClosing();

	/** @return the lines written at the top of the new log file */
	public List<String> logFileOpening();
}
