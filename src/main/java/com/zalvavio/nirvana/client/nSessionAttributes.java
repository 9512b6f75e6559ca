package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.nirvana.base.UrlProcessor;
import com.zalvavio.nirvana.base.nConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The settings a session connects with: the realm URLs (a failover list, or several
 * horizontal-scalability groups written "(a;b)(c)"), the TLS key and trust stores, and the
 * reconnect behaviour. The session copies them into its own SessionAttributes at creation.
 */
public class nSessionAttributes
{
	/**
	 * Holds the URL groups as parsed. Kept beside myConnections so a URL can be found by its index
	 * over all groups.
	 */
	private final List<List<String>> myUrls;
	/**
	 * Group i here is built from group i of myUrls, so the two lists always have the same size and
	 * order.
	 */
	private final List<List<fConnectionDetails>> myConnections = new ArrayList<List<fConnectionDetails>>();
	private String myName;
	private String[] myEnabledCiphers;
	private String myKeyStorePath;
	private String myKeyStorePass;
	private String myKeyStoreCert;
	private String myTrustStorePath;
	private String myTrustStorePass;
	private String mySSLProtocol;
	/**
	 * Both reconnect defaults are read from nConstants when the object is built, not when they are
	 * used.
	 */
	private long myReconnectInterval = nConstants.getReconnectInterval();
	private boolean myReconnectImmediately = nConstants.getReconnectImmediately();
	/**
	 * Stays 0 unless the two-argument constructor sets it, so by default the initial connect fails
	 * at once.
	 */
	private long myInitialConnectionRetryCount;
	private boolean isFollowTheMaster;
	private boolean isDisconnectOnClusterFailure;
	private boolean isSessionThreadsDaemon;
	private boolean isDisableReconnect;
	private boolean isRequestPriorityConnection;
	private boolean isRequestUnthrottledConnection;
	private boolean isAdviseAsynchronousEventListenersOfStoreDelete;

	/**
	 * Creates the attributes from a URL string: "nsp://h:9000,nsp://h2:9000" is a failover list,
	 * "(nsp://a:9000;nsp://b:9000)(nsp://c:9000)" gives horizontal-scalability groups.
	 * @param url the realm URL string
	 * @throws nIllegalArgumentException if the string is null or not a valid URL list
	 */
	public nSessionAttributes(String url) throws nIllegalArgumentException
	{
		// A null or malformed string is refused by the URL processor before any field is set.
		this(UrlProcessor.processURL(url));
	}

	/**
	 * Creates the attributes from a URL string, with the number of retries of the first connect.
	 * @param url the realm URL string
	 * @param initialConnectionRetryCount retries of the initial connect, -1 to retry forever
	 * @throws nIllegalArgumentException if the string is null or not a valid URL list
	 */
	public nSessionAttributes(String url, long initialConnectionRetryCount) throws nIllegalArgumentException
	{
		// Parsing runs first, so an invalid URL throws before the retry count is stored.
		this(url);
		myInitialConnectionRetryCount = initialConnectionRetryCount;
	}

	/**
	 * Creates the attributes from an array of URLs, tried in order on failover. An entry in
	 * parentheses makes every entry a horizontal-scalability group.
	 * @param urls the realm URLs
	 * @throws nIllegalArgumentException if the array is null, empty or holds an invalid URL
	 */
	public nSessionAttributes(String[] urls) throws nIllegalArgumentException
	{
		// The array goes through the same group building as a string, so "(a)" entries give
		// horizontal-scalability groups.
		this(UrlProcessor.preprocessURL(urls));
	}

	/**
	 * Every constructor ends here. The first group that fails throws, so no instance is returned
	 * with only some groups built.
	 */
	private nSessionAttributes(List<List<String>> urls) throws nIllegalArgumentException
	{
		myUrls = urls;
		for (List<String> group : urls)
		{
			try
			{
				myConnections.add(UrlProcessor.createConnectionList(group));
			}
			catch (IOException e)
			{
				// Callers see only nIllegalArgumentException. The message names the whole group,
				// not the single URL that failed.
				throw new nIllegalArgumentException("Invalid URL specified: " + group, e);
			}
		}
	}

	/**
	 * @return the connection groups; a single group is a failover list
	 */
	public List<List<fConnectionDetails>> getConnections()
	{
		// Returns the list itself, not a copy, so a caller's changes show in these attributes.
		return myConnections;
	}

	/**
	 * @return the number of URLs over all groups
	 */
	public int getNumberOfConnections()
	{
		// Counts URLs, not groups. For "(a;b)(c)" the groups are [a,b] and [c], which gives 3.
		int count = 0;
		for (List<String> group : myUrls)
		{
			count += group.size();
		}
		return count;
	}

	/**
	 * Returns a URL by its index over all groups, in group order.
	 * @param index index from 0 to getNumberOfConnections()-1
	 * @return the URL as given
	 */
	public String getConnectionDetail(int index)
	{
		// Walks the groups in order and subtracts each size. With [a,b],[c], index 2 skips the
		// first group, i becomes 0, and the result is c.
		int i = index;
		for (List<String> group : myUrls)
		{
			if (i < group.size())
			{
				return group.get(i);
			}
			i -= group.size();
		}
		// Reached when the index is at or past the total. A negative index goes to the first
		// group's get instead.
		throw new IndexOutOfBoundsException("No connection at index " + index);
	}

	/**
	 * @return true when the URLs form more than one horizontal-scalability group
	 */
	public boolean isHorizontalScalabilityEnabled()
	{
		// A single group means failover, even when it holds several URLs. Only two or more groups
		// count as horizontal scalability.
		return myConnections.size() > 1;
	}

	/** @return the session name given to the realm, or null for the default */
	public String getName()
	{
		return myName;
	}

	/** @param name the session name given to the realm */
	public void setName(String name)
	{
		myName = name;
	}

	/**
	 * Sets the key store used for TLS client authentication.
	 * @param path key store file
	 * @param password key store password
	 * @param certificateAlias alias of the certificate to present
	 */
	public void setKeystore(String path, String password, String certificateAlias)
	{
		myKeyStorePath = path;
		myKeyStorePass = password;
		myKeyStoreCert = certificateAlias;
	}

	/**
	 * Sets the trust store used to check the realm's certificate.
	 * @param path trust store file
	 * @param password trust store password
	 */
	public void setTruststore(String path, String password)
	{
		myTrustStorePath = path;
		myTrustStorePass = password;
	}

	/** @param ciphers the TLS cipher suites to enable, null for the defaults */
	public void setEnabledCiphers(String[] ciphers)
	{
		myEnabledCiphers = ciphers;
	}

	/** @param protocol the TLS protocol, null for the default */
	public void setSSLProtocol(String protocol)
	{
		mySSLProtocol = protocol;
	}

	/** @return the enabled cipher suites */
	public String[] getEnabledCiphers()
	{
		return myEnabledCiphers;
	}

	/** @return the key store path */
	public String getKeyStorePath()
	{
		return myKeyStorePath;
	}

	/** @return the key store password */
	public String getKeyStorePass()
	{
		return myKeyStorePass;
	}

	/** @return the certificate alias */
	public String getKeyStoreCert()
	{
		return myKeyStoreCert;
	}

	/** @return the trust store path */
	public String getTrustStorePath()
	{
		return myTrustStorePath;
	}

	/** @return the trust store password */
	public String getTrustStorePass()
	{
		return myTrustStorePass;
	}

	/** @return the TLS protocol */
	public String getSSLProtocol()
	{
		return mySSLProtocol;
	}

	/** @return milliseconds between reconnect attempts */
	public long getReconnectInterval()
	{
		return myReconnectInterval;
	}

	/** @param interval milliseconds between reconnect attempts */
	public void setReconnectInterval(long interval)
	{
		myReconnectInterval = interval;
	}

	/** @return whether the first reconnect attempt is made without waiting */
	public boolean getReconnectImmediately()
	{
		return myReconnectImmediately;
	}

	/** @param immediately whether the first reconnect attempt is made without waiting */
	public void setReconnectImmediately(boolean immediately)
	{
		myReconnectImmediately = immediately;
	}

	/** @return retries of the initial connect (0 fails at once, -1 retries forever) */
	public long getInitialConnectionRetryCount()
	{
		return myInitialConnectionRetryCount;
	}

	/** @return whether the session follows the cluster master */
	public boolean isFollowTheMaster()
	{
		return isFollowTheMaster;
	}

	/** @param follow whether the session follows the cluster master */
	public void setFollowTheMaster(boolean follow)
	{
		isFollowTheMaster = follow;
	}

	/** @return whether the session disconnects when the cluster loses quorum */
	public boolean isDisconnectOnClusterFailure()
	{
		return isDisconnectOnClusterFailure;
	}

	/** @param disconnect whether the session disconnects when the cluster loses quorum */
	public void setDisconnectOnClusterFailure(boolean disconnect)
	{
		isDisconnectOnClusterFailure = disconnect;
	}

	/** @return whether the session threads are daemon threads */
	public boolean isSessionThreadsDaemon()
	{
		return isSessionThreadsDaemon;
	}

	/** @param daemon whether the session threads are daemon threads */
	public void setSessionThreadsAsDaemon(boolean daemon)
	{
		isSessionThreadsDaemon = daemon;
	}

	/** @return whether reconnection is switched off */
	public boolean isDisableReconnect()
	{
		return isDisableReconnect;
	}

	/** @param disable whether reconnection is switched off */
	public void setDisableReconnect(boolean disable)
	{
		isDisableReconnect = disable;
	}

	/** @return whether a priority connection is asked of the realm */
	@Deprecated
	public boolean isRequestPriorityConnection()
	{
		return isRequestPriorityConnection;
	}

	/** @param priority whether a priority connection is asked of the realm */
	@Deprecated
	public void setRequestPriorityConnection(boolean priority)
	{
		isRequestPriorityConnection = priority;
	}

	/** @return whether an unthrottled connection is asked of the realm */
	public boolean isRequestUnthrottledConnection()
	{
		return isRequestUnthrottledConnection;
	}

	/** @param unthrottled whether an unthrottled connection is asked of the realm */
	public void setRequestUnthrottledConnection(boolean unthrottled)
	{
		isRequestUnthrottledConnection = unthrottled;
	}

	/** @return whether asynchronous listeners get an event when their store is deleted */
	public boolean isAdviseAsynchronousEventListenersOfStoreDelete()
	{
		return isAdviseAsynchronousEventListenersOfStoreDelete;
	}

	/** @param advise whether asynchronous listeners get an event when their store is deleted */
	public void setAdviseAsynchronousEventListenersOfStoreDelete(boolean advise)
	{
		isAdviseAsynchronousEventListenersOfStoreDelete = advise;
	}

	@Override
	public String toString()
	{
		// Prints the group count and the URL groups. Key store, trust store and password fields
		// are not included.
		return "nSessionAttributes:conns=" + myConnections.size() + "/" + myUrls;
	}
}
