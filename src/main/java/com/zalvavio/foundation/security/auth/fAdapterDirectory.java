package com.zalvavio.foundation.security.auth;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.util.List;

import javax.naming.NamingException;

/**
 * Manage the loading/verification/lookup of the external directory.
 * The ONLY instance of this class will be configured based on the 
 * Nirvana.directory.provider system property.
 */
public final class fAdapterDirectory 
{	
	public static final String SYSPROP_AUTH_PROVIDER = "Nirvana.directory.provider";
	
	/**
	 * Read once when the class loads. Changing the property afterwards has no effect.
	 */
	private final static String dtory_classname = fSystemConfiguration.getProperty(SYSPROP_AUTH_PROVIDER, "com.zalvavio.foundation.security.auth.fSAGInternalUserRepositoryAdapter");

	/**
	 * Built eagerly. If the constructor throws, class initialisation fails, and every later use of
	 * this class fails with it.
	 */
	private final static fAdapterDirectory sSingleton = new fAdapterDirectory();

    public static fAdapterDirectory getInstance()
	{
		return sSingleton;
	}
    
    public Class<?> getDirectoryType(){
    	return adapter.getClass();
    }
    
	private final fLookupAdapter adapter;
	
	private fAdapterDirectory()
	{
	    // The thread's context loader comes first, so adapter classes visible only to it can be
	    // found.
	    ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null){
            loader = this.getClass().getClassLoader();
        }
		try
		{
			final Class<?> clazz = Class.forName(dtory_classname, true, loader);
			// A class that is not an fLookupAdapter fails the cast. It is reported through the
			// same catch as a missing class.
			adapter = fLookupAdapter.class.cast(clazz.newInstance());
		}
		catch (Exception e)
		{
			String txt = "fAdapterDirectory failed to load Directory type=" + dtory_classname + " - " + e;
			fConstants.logger.log(txt);
			throw new RuntimeException(txt, e);
		}
		fConstants.logger.log("Instantiated Directory=" + adapter.getClass().getName());
		try{
		    // Probe call with fixed dummy credentials so configuration problems show in the log at
		    // startup. Its result is ignored, and a failure does not stop construction.
		    adapter.verifyPassword("dummylookup", "dummypassword");
		}catch (Exception e){
		    fConstants.logger.log("Initial Directory probe failed - " + e);
		    fConstants.logger.log(e);
		}
	}
	
	public List<fAttribute> lookup(String username, List<String> attributes) throws NamingException, IOException
	{
	    return adapter.lookup(username, attributes);
	}
	
	public fAttribute lookup(String username, String attribute) throws NamingException, IOException
	{
	    return adapter.lookup(username, attribute);
	}
	
	/**
	 * 
	 * @param username Use the given username and password to see if it's valid according to the external directory.
	 * @param password
	 * @return TRUE if the GIVEN user/pass combination matches what the external directory knows.
	 * @throws NamingException If we can't talk to the directory for whatever reason - such as bad configuration
	 * @throws IOException
	 */
	boolean verifyPassword(String username, String password) throws NamingException, IOException
	{
		return adapter.verifyPassword(username, password);
	}
	
}
