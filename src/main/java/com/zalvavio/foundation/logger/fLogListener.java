package com.zalvavio.foundation.logger;

/**
 * Receives every line an fLogger writes.
 */
public interface fLogListener
{
	/**
	 * @param aLogLevel the line's level
	 * @param aMessage the formatted line
	 */
	public void report(int aLogLevel, String aMessage);

	/**
	 * @param aMessage a line to report
	 */
	public void report(String aMessage);
}
