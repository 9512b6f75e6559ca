package com.zalvavio.nirvana.client;

/**
 * Told when a session subscribes to, or leaves, a store this listener watches.
 */
public interface nChannelConnectionListener
{
	/**
	 * Called when a connection subscribes to the store.
	 * @param sessionId the id of the connection
	 * @param subject the principals of the connection
	 * @param selector the selector of the subscription
	 * @param protocol the protocol of the connection
	 * @param name the session name
	 * @param javaVersion the client's java version
	 * @param osVersion the client's os version
	 * @param osName the client's os name
	 * @param buildName the client's build name
	 * @param buildDate the client's build date
	 * @param isMulticastEnabled whether the connection uses multicast
	 * @param isPriorityConnection whether the connection is a priority connection
	 */
	void newConnection(String sessionId, String[] subject, String selector, String protocol, String name, String javaVersion,
			String osVersion, String osName, String buildName, String buildDate, boolean isMulticastEnabled, boolean isPriorityConnection);

	/**
	 * Called when a connection leaves the store.
	 * @param sessionId the id of the connection
	 */
	void delConnection(String sessionId);
}
