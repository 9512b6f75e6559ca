package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fDriver;

/**
 * Default Realm Login Context for anonymous users
 */
public class fAnonymousLoginContext extends fDefaultLoginContext 
{
	
	/**
	 * Package-private; instances come from the fClientLoginContext factory methods.
	 */
	fAnonymousLoginContext()
	{
	}
	
	/**
	 * Get subject - always <code>null</code>
	 */
	public fSubject getSubject(Object[] subject)
	{
		// Anonymous logins carry no subject, whatever is passed in.
		return null;
		
	}
	
	/**
	 * Attempt to login a user.
	 * 
	 * @param theDriver
	 * @return the login Response
	 */
	public fLoginResponse login(fDriver theDriver) throws fException
	{
		// Every login succeeds without reading anything from the driver.
		return new fDefaultResponse(true);
	}
	
	
	/**
	 * @see com.zalvavio.foundation.security.fDefaultLoginContext#logout(com.zalvavio.foundation.drivers.fDriver)
	 */
	public void logout(fDriver theDriver)
	{
		
		
	}
	
	/**
	 * Delegates to the parent implementation
	 */
	public void setResource(String theResource, Object[] theArguments)
			throws fException
	{
		super.setResource(theResource, theArguments);
	}

}
