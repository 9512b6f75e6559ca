package com.zalvavio.foundation.drivers.jdk;

/**
 * An HTTP proxy: host, port and the optional credentials to log on to it.
 */
public class fProxyInfo
{
	/**
	 * All fields are final, so an instance can be shared between connections without locking.
	 */
	private final String myHost;
	private final int myPort;
	private final String myUser;
	private final String myPassword;

	/**
	 * @param aHost the proxy host
	 * @param aPort the proxy port
	 * @param aUser the proxy user, or null
	 * @param aPassword the proxy password, or null
	 */
	public fProxyInfo(String aHost, int aPort, String aUser, String aPassword)
	{
		myHost = aHost;
		myPort = aPort;
		myUser = aUser;
		myPassword = aPassword;
	}

	/** @return the proxy host */
	public String getHost()
	{
		return myHost;
	}

	/** @return the proxy port */
	public int getPort()
	{
		return myPort;
	}

	/** @return the proxy user, or null */
	public String getUser()
	{
		return myUser;
	}

	/** @return the proxy password, or null */
	public String getPassword()
	{
		return myPassword;
	}

	@Override
	public String toString()
	{
		// The user and password are left out, so printing the proxy gives only e.g. "proxy:8080".
		return myHost + ":" + myPort;
	}
}
