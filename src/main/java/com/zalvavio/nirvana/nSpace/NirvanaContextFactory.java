package com.zalvavio.nirvana.nSpace;

import com.zalvavio.foundation.utils.fSystemConfiguration;
import com.zalvavio.nirvana.client.nIllegalArgumentException;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * A factory that creates instances of context implementation Creates a unique
 * context object for each connection url that is used and stores this object.
 * If the initial context is closed as many times as it has been used the actual
 * connection is closed
 */
public class NirvanaContextFactory implements InitialContextFactory {
	/**
	 * Whether system properties for named realms should
	 * override those passed in the environment.
	 * Set {@link fSystemConfiguration} property 
	 * 'nirvana.provider.urlpref.sysprops' to 
	 * 'Y' (the default) or 'N' to change this.
	 * <br>
	 * This should only be changed on a reboot
     */
	public static final boolean SYSPROPS_BEFORE_CONTEXT =
		"Y".equalsIgnoreCase(
		    fSystemConfiguration.getProperty(
		      "nirvana.provider.urlpref.sysprops", "Y"));
	
	/**
	 * The primary property name used in the environment and/or
	 * {@link fSystemConfiguration} to lookup the URL
	 */
	public static final String RNAME_PROPERTY_PRIMARY = 
	    "java.naming.provider.url";
	
	/**
	 * The append (overflow) property name used in the environment and/or
	 * {@link fSystemConfiguration} to lookup the URL
	 * if the primary fails.
	 */
	public static final String RNAME_PROPERTY_SECONDARY = 
	    "nirvana.provider.url";

	
	/**
	 * A default name if none found elsewhere.
	 */
	public static final String RNAME_DEFAULT =
	    "nsp://localhost:9000/";


	
	/**
	 * The context objects
	 */
	private static final Hashtable<NirvanaContext.NirvanaContextCacheKey,NirvanaContext> contexts=new Hashtable<NirvanaContext.NirvanaContextCacheKey,NirvanaContext>();

	@Override
	public Context getInitialContext(Hashtable hashtable)
			throws NamingException {
		// Work out the URL, max precedence first
		String url = RNAME_DEFAULT;
		// Candidates in precedence order. Within each source the secondary name
		// "nirvana.provider.url" is checked before the primary one. SYSPROPS_BEFORE_CONTEXT
		// decides whether system configuration beats the environment.
		String[] urls =
			SYSPROPS_BEFORE_CONTEXT ?
				new String[] {
				   fSystemConfiguration.getProperty(
				       RNAME_PROPERTY_SECONDARY),
				   fSystemConfiguration.getProperty(
				       RNAME_PROPERTY_PRIMARY),
				   getenv(RNAME_PROPERTY_SECONDARY, 
					   hashtable),
				   getenv(RNAME_PROPERTY_PRIMARY, 
					   hashtable) } :
				new String[] {
				   getenv(RNAME_PROPERTY_SECONDARY, 
					   hashtable),
				   getenv(RNAME_PROPERTY_PRIMARY, 
					   hashtable),
				   fSystemConfiguration.getProperty(
						   RNAME_PROPERTY_SECONDARY),
					   fSystemConfiguration.getProperty(
						   RNAME_PROPERTY_PRIMARY) };
		// The first non-null candidate wins, so an empty string still counts as set. RNAME_DEFAULT
		// applies only when all four are null.
		for (int i=0; i!=urls.length; i++)
		{
			if (urls[i]!=null)
			{
				url = urls[i];
				break;  // 1st non-null is best.
			}
		}
		return getContext(hashtable, url);
	}

	/**
	 * This will close the specified context to the realm server.
	 * This should use a usage count and only fully
	 * shutdown the connection when the usage count is decremented to zero.
	 * 
	 * @param context
	 *            - The context to close
	 * @throws nIllegalArgumentException
	 *             If there is a problem closing the connection
	 */
	static void closeContext(NirvanaContext context)
			throws nIllegalArgumentException {
		// Decrement, test and removal share the lock with getContext. Otherwise a lookup could be
		// handed a context that is in the middle of closing.
		synchronized (contexts) {
			context.decrementUsage();
			if (context.getUsage() == 0) {
				context.actualClose();
				// After removal, the next request for the same key builds a fresh context.
				contexts.remove(context.getKey());
			}
		}
	}

	/**
	 * Obtain the context for the specified values
	 * 
	 * @param properties
	 *            The properties passed in to the initial context method
	 * @param connectionURL
	 *            the connection url
	 * @return the context to use for this url and properties
	 * @throws NamingException
	 *             problem creating the context
	 */
	private static NirvanaContext getContext(Hashtable properties,
			String connectionURL) throws NamingException {
		NirvanaContext nc;
		// The cache key covers both the properties and the URL. The same URL with different
		// properties gives separate contexts.
		synchronized (contexts) {
			NirvanaContext.NirvanaContextCacheKey key = new NirvanaContext.NirvanaContextCacheKey(
					properties, connectionURL);
			nc = contexts.get(key);
			if (nc == null) {
				// A newly built context is not incremented here; only a cache hit adds a use.
				nc = new NirvanaContext(properties, connectionURL);
				contexts.put(key, nc);
			} else {
				nc.incrementUsage();
			}
		}
		return nc;
	}

	// Get environment/connection parameter
	private static String getenv(String name, Hashtable hashtable) {
		// A null environment leaves only system configuration or the default to supply the URL.
		if (hashtable == null)
			return null;
		return (String) hashtable.get(name);
	}

}
