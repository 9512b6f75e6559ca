/*
 * Picks JVM-specific helper implementations by reflection and exposes them through static methods
 * used by the drivers. Each loader builds a class name from this package, the version token from
 * getVersion (such as v1_8 or ibm) and a fixed class name. It then creates an instance and, when
 * that succeeds, replaces a shared static default. Socket, URL handler, SSL context and
 * thread-wait helpers are first chosen when the class is initialised. Buffer management, file
 * support and the HTTP settings factory are loaded lazily on first use. Callers go through
 * delegating methods such as setupSocket, createSocket and getServerDriver, so they never see
 * which implementation was chosen.
 */
package com.zalvavio.foundation.drivers.jdk;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.fDriverConstants;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.jdk.URLHandler.fDefaultHandlerFactory;
import com.zalvavio.foundation.drivers.jdk.URLHandler.fURL;
import com.zalvavio.foundation.drivers.jdk.URLHandler.fURLHandler;
import com.zalvavio.foundation.drivers.jdk.URLHandler.fURLHandlerFactory;
import com.zalvavio.foundation.drivers.proxy.fProxyConnectFactory;
import com.zalvavio.foundation.fConstants;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

import javax.net.ssl.SSLSocketFactory;

/**
 * This utility class is designed to encapsulate JVM
 * specific functionality in one place.
 * 
 *
 */
public class fJDKHelper extends fJDKHelperBase
{

	public static long sNanoMultiplier = 1000000;

	/**
	 * Returns the shared waiter: the versioned fThreadWaitImpl when it loaded at class
	 * initialisation, otherwise fDefaultThreadWait.
	 */
	public static fThreadWait getThreadWaiter()
	{
		return myThreadWait;
	}

	/**
	 * Delegates to the shared waiter, passing the argument through unchanged as nanoseconds.
	 */
	public static void park(long aNanoSeconds)
	{
		myThreadWait.park(aNanoSeconds);
	}

	/**
	 * Defaults for the helpers that setupEnvironmentInternal replaces; any loader that fails
	 * leaves its default in place.
	 */
	private static fURLHandlerFactory myURLHandlerFactory = new fDefaultHandlerFactory();
	private static fSocketHelperInt mySocketHelper = new fDefaultSocketHelper();
	/**
	 * Stays null until loadFactory finds a versioned fURLHelper that also implements
	 * fHTTPSettingsFactory.
	 */
	private static fHTTPSettingsFactory myFactory;
	private static fSSLContextFactory mySSLFactory = new fDefaultSSLContextFactory();
	
    
	/**
	 * Set at the start of loadFactory, so a failed lookup is attempted only once rather than on
	 * every URL setup.
	 */
	private static boolean hasDoneInit = false;
	/**
	 * Not replaced at class initialisation; getBufferManagement and getFileSupport load the
	 * versioned classes lazily.
	 */
	private static fBufferManagement myBufferManagement = new fDefaultBufferManager();
	private static fThreadWait myThreadWait = new fDefaultThreadWait();
	private static fFileSupport myFileSupport = new fDefaultFileSupport();
	/**
	 * Must stay below the field initialisers above. Static initialisers run in textual order, so
	 * placing this block earlier would let those initialisers overwrite the helpers it loads with
	 * the defaults.
	 */
	static
	{
		setupEnvironmentInternal();
	}
	
	/**
	 * Does no work and always returns true; the environment is set up by the static block when the
	 * class is first used.
	 */
	public static boolean setupEnvironment()
	{
		return true;
	}
	
	public static fURLHandler getURLHandler(URL u,SSLSocketFactory sslFactory) throws IOException
	{
		fURLHandler ret = null;
		try
		{
			// Wraps the URL so the factory receives an fURL; the SSL factory is passed through for
			// handlers that open secure connections.
			ret = myURLHandlerFactory.getHandler(new fURL(u),sslFactory);
			return ret;
		} catch (Throwable e)
		{
			if (e instanceof IOException)
			{
				throw (IOException)e;
			}
			// A non-IOException from a versioned factory makes the generic default factory replace
			// it for all later calls, and the request is retried once with it; exceptions from
			// that retry propagate. If the default factory itself fails, the error is logged as
			// fatal and reported as an IOException.
			if (!(myURLHandlerFactory instanceof fDefaultHandlerFactory))
			{
				// Fall back to the generic default handler factory
				myURLHandlerFactory = new fDefaultHandlerFactory();
				ret = myURLHandlerFactory.getHandler(new fURL(u),sslFactory);
			} else
			{
				fConstants.logger.fatal(e);
				throw new IOException("Unable to create URL handler classes");
			}
		}
		return ret;
	}

	public static fCertGenerator getCertGenerator()
	{
    	fCertGenerator ret = null;

		// Loads the version's fCertGeneratorImpl, using the v1_5 package when no version string is
		// available. Returns null when the class cannot be loaded or created, or does not
		// implement fCertGenerator.
		String version = getVersion();
		if (version == null)
		{
			version = "v1_5";
		}
		String myMapping = "com.zalvavio.foundation.drivers.jdk." + version + ".fCertGeneratorImpl";
		try
		{
			Class clazz = Class.forName(myMapping);
			if (clazz == null)
			{
				fConstants.logger.log("Unable to locate Environment Helper for JDK version " + version);
			} else
			{
				Object o = clazz.newInstance();
				if (o instanceof fCertGenerator)
				{
					fCertGenerator item = (fCertGenerator)o;
					try
					{
						fConstants.logger.info("Loading certificate generator helper for " + version);
						ret = item;
					}
					catch (Throwable e)
					{
						fConstants.logger.info("Unable to load certificate helper for JDK " + version +", Exception follows ");
						fConstants.logger.info(e);
						return null;
					}
				}
			}
		} catch (Exception e)
		{
			fConstants.logger.error("Error while loading and instantiating class " + myMapping);
			fConstants.logger.error(e);
		}
		return ret;		
	}

	/**
	 * Runs each loader in its own try block, so one missing class only logs a message and keeps
	 * that helper's default while the others still load. loadURLHelper runs first, so any
	 * JVM-specific setup it performs happens before the factories and helpers are created. Always
	 * returns true.
	 */
	public static boolean setupEnvironmentInternal()
	{
		boolean ret = true;
		String version = getVersion();

		try
		{
			loadURLHelper(version);

		} catch (Throwable e)
		{
			fConstants.logger.info("Unable to locate Environment Helper for JDK version " + version + " exception follows");
			fConstants.logger.info(e);
		}


		try
		{
			loadURLFactory(version);
		} catch (Throwable e)
		{
			fConstants.logger.info("Unable to locate URL Handler for JDK version " + version + " exception follows");
			fConstants.logger.info(e);
		}

		try
		{
			loadSSLContextFactory(version);
		} catch (Throwable e)
		{
			fConstants.logger.info("Unable to locate SSL Context Handler for JDK version " + version + " exception follows");
			fConstants.logger.info(e);
		}

		try
		{
			loadSocketHelper(version);
		} catch (Throwable e)
		{
			fConstants.logger.info("Unable to locate Socket Helper for JDK version " + version + " exception follows");
			fConstants.logger.info(e);
		}

		try
		{
			loadDelayObject(version);
		} catch (Throwable e)
		{
			fConstants.logger.info("Unable to locate Buffer Management Helper for JDK version " + version + " exception follows");
			fConstants.logger.info(e);
		}

		return ret;
	}

	/**
	 * Creates the version's fURLHelper and, when it implements fInitialSetup, runs its
	 * setupEnvironment. Errors from that call are logged and swallowed, while a missing class
	 * propagates to setupEnvironmentInternal.
	 */
	private static void loadURLHelper(String aVersion) throws Exception
	{
		if (aVersion == null)
		{
			return;
		}
		String myMapping = "com.zalvavio.foundation.drivers.jdk." + aVersion + ".fURLHelper";
		Class clazz = Class.forName(myMapping);

		if (clazz == null)
		{
			fConstants.logger.log("Unable to locate Environment Helper for JDK version " + aVersion);
		} else
		{
			Object o = clazz.newInstance();
			if (o instanceof fInitialSetup)
			{
				fInitialSetup item = (fInitialSetup)o;
				try
				{

					fConstants.logger.info("Loading and executing JVM specific initialisation code for " + aVersion);
					item.setupEnvironment();
					fConstants.logger.info("Completed JVM specific initialisation code for " + aVersion);
				}
				catch (Throwable e)
				{
					fConstants.logger.info("Unable to set JDK Environment parameters for JDK " + aVersion +", Exception follows ");
					fConstants.logger.info(e);
				}
			}

		}
	}

	private static void loadSSLContextFactory(String aVersion) throws Exception
	{
		if (aVersion == null)
		{
			mySSLFactory = new fDefaultSSLContextFactory();
		}
		// With both flags set, the sUseNSSCrypto check runs last, so fNSSSSLContext wins; with
		// neither flag set, the plain fSSLContext class is used.
		String myMapping = "com.zalvavio.foundation.drivers.jdk." + aVersion + ".fSSLContext";

		// Preference for FIPS and Crypto support
		if ( fDriverConstants.sUseNSSFIPS )
		{
			myMapping = "com.zalvavio.foundation.drivers.jdk." + aVersion + ".fNSSContext";
		}

		if ( fDriverConstants.sUseNSSCrypto )
		{
			myMapping = "com.zalvavio.foundation.drivers.jdk." + aVersion + ".fNSSSSLContext";
		}

		Class clazz = Class.forName(myMapping);

		if (clazz != null)
		{
			// The field is assigned only after the cast succeeds, so a class that is not an
			// fSSLContextFactory throws ClassCastException to the caller and leaves the previous
			// factory in place.
			mySSLFactory = (fSSLContextFactory)clazz.newInstance();

		} else
		{
			mySSLFactory = new fDefaultSSLContextFactory();
		}
	}

	private static void loadDelayObject(String pVersion) throws Exception
	{
		// Only an instance that implements fThreadWait replaces the default waiter; any other
		// object is discarded without a message.
		String myMapping = "com.zalvavio.foundation.drivers.jdk." + pVersion + ".fThreadWaitImpl";
		Class clazz = Class.forName(myMapping);

		if (clazz != null)
		{
			Object o = clazz.newInstance();
			if (o instanceof fThreadWait)
			{
				myThreadWait = (fThreadWait)o;
			}
		} 
	}

	/**
	 * Replaces the shared buffer manager, unlike loadNewBufferManager, which returns a separate
	 * instance and leaves the shared field untouched.
	 */
	private static void loadBufferManager(String pVersion) throws Exception
	{
		String myMapping = "com.zalvavio.foundation.drivers.jdk." + pVersion + ".fBufferManager";
		Class clazz = Class.forName(myMapping);

		if (clazz != null)
		{
			myBufferManagement = (fBufferManagement)clazz.newInstance();
		} 
	}
	
	private static fBufferManagement loadNewBufferManager(String aVersion) throws Exception
	{
		String myMapping = "com.zalvavio.foundation.drivers.jdk." + aVersion + ".fBufferManager";
		Class clazz = Class.forName(myMapping);

		if (clazz != null)
		{
			Object o = clazz.newInstance();
			return (fBufferManagement)o;
		} 
		return null;
	}

	
	/**
	 * Replaces the helper used by setupSocket, createSocket and the server driver methods; a class
	 * that does not implement fSocketHelperInt fails the cast and the previous helper stays.
	 */
	private static void loadSocketHelper(String pVersion) throws Exception
	{
		if (pVersion == null)
		{
			return;
		}
		
			String myMapping = "com.zalvavio.foundation.drivers.jdk." + pVersion + ".fSocketHelper";
			Class clazz = Class.forName(myMapping);

			if (clazz != null)
			{
				Object o = clazz.newInstance();
				mySocketHelper = (fSocketHelperInt)o;
			}

	}

	
	/**
	 * Creates the version's fURLHandlerFactory and keeps it only if it implements
	 * fURLHandlerFactory; getURLHandler may later swap it back for the default.
	 */
	private static void loadURLFactory(String aVersion) throws Exception
	{
		if (aVersion == null)
		{
			return;
		}
		String myFactoryClass = "com.zalvavio.foundation.drivers.jdk." + aVersion + ".fURLHandlerFactory";
		Class clazz = Class.forName(myFactoryClass);
		if (clazz != null)
		{
			Object o = clazz.newInstance();
			if (o instanceof fURLHandlerFactory)
			{
				myURLHandlerFactory = (fURLHandlerFactory)o;
			}
		} else
		{
			fConstants.logger.info("Unable to locate URL Handler code for JDK version " + aVersion + " Using generic default");
		}

	}

    /**
     * Throws on a missing class or one that is not an fFileSupport; getFileSupport catches and
     * logs this.
     */
    private static void loadFileSupport(String aVersion) throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        String myFileClass = "com.zalvavio.foundation.drivers.jdk." + aVersion + ".fFileSupportImpl";
        Class clazz = Class.forName(myFileClass);
        if (clazz != null)
        {
        	myFileSupport = (fFileSupport)clazz.newInstance();
        } 
        
    }
    
	/**
	 * Retries the versioned load on each call while the shared manager is still an
	 * fDefaultBufferManager, so when the versioned class is missing every call repeats the lookup
	 * and logs the failure again. Once it has been replaced, the same instance is returned to
	 * every caller.
	 */
	public static fBufferManagement getBufferManagement()
	{
		if (myBufferManagement instanceof fDefaultBufferManager)
		{
			String version = getVersion();
			try
			{
				loadBufferManager(version);

			} catch (Throwable e)
			{
				fConstants.logger.info("Unable to locate Buffer Management Helper for JDK version " + version + " exception follows");
				fConstants.logger.info(e);
			}
		}
		return myBufferManagement;
	}

    /**
     * Follows the same lazy pattern as getBufferManagement: the versioned fFileSupportImpl is
     * looked up on each call until one replaces the default.
     */
    public static fFileSupport getFileSupport()
    {
        if (myFileSupport instanceof fDefaultFileSupport)
        {
            String version = getVersion();
            try
            {
                loadFileSupport(version);
            } catch (Throwable e)
            {
                fConstants.logger.info("Unable to locate File Support Helper for JDK version " + version + " exception follows");
                fConstants.logger.info(e);
            }
        }
        return myFileSupport;
    }
    
    /**
     * Gives each caller its own buffer manager when the versioned class loads. Otherwise it falls
     * back to the shared one from getBufferManagement, so the result may be shared with other
     * callers.
     */
    public static fBufferManagement getNewBufferManagement()
    {
        fBufferManagement bm = null;
        String version = getVersion();
        try
        {
            bm = loadNewBufferManager(version);
            if (bm != null) return bm;

        } catch (Throwable e)
        {
            fConstants.logger.info("Unable to locate Buffer Management Helper for JDK version " + version + " exception follows");
            fConstants.logger.info(e);
        }
        return getBufferManagement();
    }

	/**
	 * Delegates to the helper chosen at initialisation; with fDefaultSocketHelper this enables
	 * TCP_NODELAY, disables linger and applies its default buffer sizes.
	 */
	public static void setupSocket(Socket aSocket) throws IOException
	{
		mySocketHelper.setupSocket(aSocket);
	}

    /**
     * Used by the drivers to setup sockets
     * @param socket Socket to set up
     * @param anRxBufferSize Receive Buffer Size
     * @param anTxBufferSize Send Buffer Size
     * @throws IOException Thrown on any socket setup errors
     */
	public static void setupSocket(Socket socket,int anRxBufferSize,int anTxBufferSize) throws IOException{
		// With fDefaultSocketHelper the default settings are applied first and then overwritten by
		// the given sizes.
		mySocketHelper.setupSocket(socket,anRxBufferSize,anTxBufferSize);
	}

	/**
	 * Builds a plain server driver through the current socket helper, which decides the
	 * implementation class.
	 */
	public static fServerDriver getServerDriver(fBaseDriverConfig aConfig, fAcceptHandler anAcceptHandler, String aSelectedRNAddress) throws IOException
	{
		return mySocketHelper.getServerDriver(aConfig,anAcceptHandler,aSelectedRNAddress);
	}

	public static fServerDriver getSSLServerDriver(fBaseDriverConfig aConfig, fAcceptHandler anAcceptHandler, String aSelectedRNAddress) throws IOException
	{
		return mySocketHelper.getSSLServerDriver(aConfig,anAcceptHandler,aSelectedRNAddress);
	}

	/**
	 * Loads the HTTP settings factory on first use. When none is found the connection is left
	 * unchanged, and errors while applying the timeout are logged rather than thrown.
	 */
	public static void setupURLTimeouts(HttpURLConnection u, int aTimeoutMillis)
	{
		if ((myFactory == null) && (!hasDoneInit))
		{
			loadFactory();
		}
		if (myFactory != null)
		{
			try
			{
				myFactory.setParameters(u, aTimeoutMillis);
			} catch (Throwable e)
			{
				fConstants.logger.info("Unable to set URL Parameters, Exception follows ");
				fConstants.logger.info(e);
			}
		}
	}

	public static fHTTPSettingsFactory getHTTPFactory()
	{
		if ((myFactory == null) && (!hasDoneInit))
		{
			loadFactory();
		}
		return myFactory;
	}

	protected static void loadFactory()
	{
		// Set before anything else, so even when loading throws, later callers do not repeat the
		// lookup.
		hasDoneInit = true;
		String version = getVersion();
		try
		{
			if (version != null)
			{
				// The same fURLHelper class that loadURLHelper runs for setup is created again
				// here; this new instance is kept only if it implements fHTTPSettingsFactory.
				String myMapping = "com.zalvavio.foundation.drivers.jdk." + version + ".fURLHelper";
				Class clazz = Class.forName(myMapping);

				if (clazz != null)
				{
					Object o = clazz.newInstance();
					if (o instanceof fHTTPSettingsFactory)
					{
						fConstants.logger.info("Loaded JVM specific network helper code for " + version);
						myFactory = (fHTTPSettingsFactory)o;
					}
				} else
				{
					fConstants.logger.info("Unable to locate URL Helper for JDK version " + version);
				}
			}
		} catch (Throwable e)
		{
			fConstants.logger.info("Unable to locate URL Helper for JDK version " + version + " using generic default");
		}

	}

	/**
	 * Hands the proxy connection entirely to fProxyConnectFactory; no socket helper settings are
	 * applied here.
	 */
	public static Socket getProxySocket(fProxyInfo pProxyInfo, URL aHost) throws IOException
	{
		return fProxyConnectFactory.getProxySocket(pProxyInfo, aHost);
	}

	/**
	 * Returns the SSL context factory selected at class initialisation, or
	 * fDefaultSSLContextFactory when the versioned class could not be loaded.
	 */
	public static fSSLContextFactory getSSLContextFactory()
	{
		return mySSLFactory;
	}

	/**
	 * With fDefaultSocketHelper the returned socket is configured and bound to the given local
	 * address and port, but not connected.
	 */
	public static Socket createSocket(String aString, int aPort) throws IOException
	{
		return mySocketHelper.createSocket(aString,aPort);
	}

}
