package com.zalvavio.nirvana.client;

/**
 * Receives the extension events a realm plugin sends to the session.
 */
public interface nServerExtensionCallback
{
	/**
	 * Called for each extension event.
	 * @param userType the type the plugin gave the event
	 * @param key the key of the event
	 * @param properties the properties of the event, null if it has none
	 */
	void callback(long userType, byte[] key, nEventProperties properties);
}
