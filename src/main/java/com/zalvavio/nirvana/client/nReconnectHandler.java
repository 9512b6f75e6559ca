package com.zalvavio.nirvana.client;

/**
 * Told when a session loses and regains its connection to the realm, and asked whether to keep
 * trying to reconnect.
 */
public interface nReconnectHandler
{
	/**
	 * Called when the session has lost its connection.
	 * @param session the session that was disconnected
	 */
	void disconnected(nSession session);

	/**
	 * Called when the session has connected again.
	 * @param session the session that was reconnected
	 */
	void reconnected(nSession session);

	/**
	 * Asked before each reconnect attempt.
	 * @param session the disconnected session
	 * @return true to try again, false to give up
	 */
	boolean tryAgain(nSession session);
}
