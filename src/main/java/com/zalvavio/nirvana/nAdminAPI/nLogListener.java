package com.zalvavio.nirvana.nAdminAPI;

/**
 * Interface to implement for log handlers.
 */
public interface nLogListener
{
	/**
	 * Method that will be invoked when there is a log line to accept
	 * @param aMsg the string containing the log line to accept
	 */
	public void report(String aMsg);
}
