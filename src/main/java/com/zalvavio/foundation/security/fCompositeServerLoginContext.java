/*
 * Server-side login context that reads a one-byte authentication marker from the connection and
 * hands the exchange to a matching delegate context. login(fDriver) wraps the driver streams and
 * runs the stream-based login, which picks an external-auth, SASL, SSL or default delegate and
 * then checks the result against any subject the transport already certified. Logout, init,
 * getSubject and setSubject forward to the delegate chosen by the last login, and before one
 * exists they do nothing or return null. Configuration given through setConfig is kept so it can
 * be applied to each new delegate.
 */
package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fHTTPDSession;
import com.zalvavio.foundation.drivers.nio.fSSLChannelDriver;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.auth.fAuthentication;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.sasl.fExtAuthServerLoginContext;
import com.zalvavio.foundation.security.sasl.fSaslServerLoginContext;

import java.io.IOException;

/**
 * A context that automatically works out which class it needs to instantiate to perform the actual authentication
 */
public class fCompositeServerLoginContext extends fServerLoginContext
{

    /**
     * Types 2 and 3 select the SSL delegate for unmarked logins; the no-argument constructor uses
     * 0.
     */
    private final int anonType;
    private fServerLoginContext myContextDelegate;
    private fDriverConfig drvconfig;
    
    public boolean isSSL()
    {
        return anonType == 2 || anonType == 3;
    }
    
    public fCompositeServerLoginContext() {
        this(0);
    }
    
    public fCompositeServerLoginContext(int type)
    {
        super();
        anonType = type;
    }
    
    public fServerLoginContext newInstance()
    {
        // Copies carry the same type so they choose delegates the same way; the delegate and the
        // stored config are not copied.
        return new fCompositeServerLoginContext(anonType);
    }
    
    
	public fLoginResponse login(fDriver theDriver) throws fException
	{
        try
        {
            fLoginResponse result = login(theDriver, new fEventInputStream(theDriver.getInputStream()), 
                    new fEventOutputStream(theDriver.getOutputStream()));
            // Reached only after a successful login, so the timeout is cleared only then.
            theDriver.setTimeout(0);
            return result;
        }
        catch (Exception ex)
        {
            // Unchecked exceptions and fException pass through unchanged; anything else, such as
            // an IOException, is wrapped in fException.
            if (ex instanceof RuntimeException)
            {
                throw (RuntimeException)ex;
            }
            if (ex instanceof fException)
            {
                throw (fException)ex;
            }
            throw new fException(ex);
        }
	}
   
    public fLoginResponse login(fDriver driver, fEventInputStream dis, fEventOutputStream dos) throws IOException, fException
    {
        // Subject certified by the driver, if it is an SSL or HTTPD driver
        fSubject SSLasserted = (driver instanceof fSSLChannelDriver || driver instanceof fHTTPDSession) ? driver.getSubject() : null;
        
        byte authType = dis.readByte();
        
        switch(authType) {
            case -3:
                myContextDelegate = new fExtAuthServerLoginContext();
                break;
            case -2:
                myContextDelegate = new fSaslServerLoginContext();
                break;
            default:
                // Any other byte belongs to the delegate's own exchange, so it is pushed back for
                // the SSL or default context to read again.
                dis.rollback(authType);
                if(isSSL())
                {
                    myContextDelegate = new fSSLServerLoginContext();
                }
                else 
                {
                    myContextDelegate = new fDefaultServerLoginContext();
                }
                break;
        }
        
        // The config is applied on every login because each login creates a fresh delegate.
        if(drvconfig != null) {
            myContextDelegate.setConfig(drvconfig);
        }
        
        fLoginResponse ret =  myContextDelegate.login(driver, dis, dos);
        
        if(SSLasserted != null)
        {
            // With JAAS enabled, an authenticated result skips this check; otherwise a login user
            // whose name differs, ignoring case, from the certified user fails, so certified alice
            // with login bob throws.
            if (!fAuthentication.isJAASEnabled() || !ret.authenticated())
            {
                // The login subject must match the certified subject
                fSubject login_subject = myContextDelegate.getSubject();
                if (login_subject != null)
                {
                    if (!SSLasserted.getUser().equalsIgnoreCase(login_subject.getUser()))
                    {
                        throw new fAuthenticationException("Login subject="+login_subject+" conflicts with certified subject="+SSLasserted);
                    }
                }
            }
        }
        
        return ret;
    }


	public void logout(fDriver theDriver) throws fException
	{
		if(myContextDelegate != null)
		{
			myContextDelegate.logout(theDriver);
		}
	}

	
	protected void init()
	{
		if(myContextDelegate != null)
		{
			myContextDelegate.init();
		}		
	}


	public fSubject getSubject()
	{
		return myContextDelegate == null ? null : myContextDelegate.getSubject();
	}

	protected void setSubject(fSubject theSubject)
	{
		if(myContextDelegate != null)
		{
			myContextDelegate.setSubject(theSubject);
		}
		
	}
	
	@Override
    public void setConfig(fDriverConfig driverConfig) 
    {
	    drvconfig = driverConfig;
	    super.setConfig(driverConfig);
	}

}
