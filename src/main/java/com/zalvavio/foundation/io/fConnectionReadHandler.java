package com.zalvavio.foundation.io;

/**
 * Reads events from a connection and hands them to its fConnectionHandler.
 */
public interface fConnectionReadHandler
{
	/**
	 * Starts reading
	 */
	public void open();

	/**
	 * Stops reading and closes the connection
	 */
	public void close();

	/**
	 * Stops handing events on until unPauseStream() is called
	 */
	public void pauseStream();

	/**
	 * Resumes reading after pauseStream()
	 */
	public void unPauseStream();
}
