package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.security.fSubject;

/**
 * Interface used to receive the realm's connection updates, registered with
 * nAdminSession.addConnectionListener
 */
public interface nConnectionListener
{
	/**
	 * Called when a client connection is made to the realm
	 * @param aConnectionId the id of the connection
	 * @param aUser the subject the connection authenticated as
	 * @param aSourceAddress the source address of the connection
	 * @param aProtocol the protocol used by the connection
	 * @param aJavaVersion the java version of the client
	 * @param anOSVersion the operating system version of the client
	 * @param anOSName the operating system name of the client
	 * @param aBuild the client's build name
	 * @param aBuildDate the client's build date
	 * @param isMulticast true if the connection has multicast enabled
	 * @param isPriority true if the connection requires a priority connection
	 * @param aDescription the connection's description
	 */
	public void newConnection(String aConnectionId, fSubject aUser, String aSourceAddress, String aProtocol, String aJavaVersion,
			String anOSVersion, String anOSName, String aBuild, String aBuildDate, boolean isMulticast, boolean isPriority,
			String aDescription);

	/**
	 * Called when a client connection to the realm is closed
	 * @param aConnectionId the id of the connection
	 * @param forced true if the connection was forcibly closed
	 */
	public void delConnection(String aConnectionId, boolean forced);
}
