package com.zalvavio.foundation.drivers.proxy;

/**
 * Holds the application's proxy authentication callback. fProxyConnectFactory asks it for the
 * proxy credentials when the proxy settings carry none and the callback is a java.net.Authenticator.
 */
public class fAuthFactory
{
	/**
	 * Volatile so a callback set on one thread is seen by connecting threads. Only a
	 * java.net.Authenticator is used for proxy credentials.
	 */
	private static volatile Object sCallback;

	/**
	 * @param aCallback the callback, or null to remove it
	 */
	public static void setUserAuthenticationCallback(Object aCallback)
	{
		sCallback = aCallback;
	}

	/**
	 * @return the callback, or null
	 */
	public static Object getUserAuthenticationCallback()
	{
		return sCallback;
	}
}
