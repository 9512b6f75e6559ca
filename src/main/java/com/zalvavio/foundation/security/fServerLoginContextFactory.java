/*
 * Lazily creates a single factory that maps protocol type numbers to prototype login contexts;
 * getContext turns a driver type into a number and returns a fresh copy from that slot via
 * newInstance. A proxy factory subclass is used instead when the "CloudServer" property is set.
 * reset replaces every prototype with a raw login context.
 */
package com.zalvavio.foundation.security;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;

public class fServerLoginContextFactory
{
    /**
     * Indexed by protocol type; slots not filled by the constructor stay null, so getContext for
     * those types throws NullPointerException until reset has filled them.
     */
    private fServerLoginContext[] myLoginContexts = new fServerLoginContext[17];
    protected static fServerLoginContextFactory myInstance;
    public static fServerLoginContextFactory getInstance()
    {
        // Lazy creation without locking; the property is read only on the first call.
        if ( myInstance == null )
        {
            if ( fSystemConfiguration.getProperty("CloudServer", null) != null )
            {
                myInstance = new fProxyLoginContextFactory();
            }
            else
            {
                myInstance = new fServerLoginContextFactory();
            }
        }
        return myInstance;
    }
    
    public void reset()
    {
        for(int x = 0; x < myLoginContexts.length; x++)
        {
            // Every slot, including those left empty by the constructor, gets its own
            // fRawLoginContext.
            myLoginContexts[x] = new fRawLoginContext();
        }
    }
    
    fServerLoginContextFactory()
    {
        myLoginContexts[0] = new fCompositeServerLoginContext(0);
        myLoginContexts[1] = new fCompositeServerLoginContext(1);
        myLoginContexts[2] = new fCompositeServerLoginContext(2);
        myLoginContexts[3] = new fCompositeServerLoginContext(3);
        myLoginContexts[4] = new fSSLAnonymousServerLoginContext();
        myLoginContexts[5] = new fSSLAnonymousServerLoginContext();
        myLoginContexts[8] = new fRawLoginContext();
        myLoginContexts[12] = new fDefaultServerLoginContext();
        myLoginContexts[13] = new fDefaultServerLoginContext();
    }
    
    /**
     * Returns a new login context for the protocol of the given driver type,
     * falling back to protocol type 0 if the type cannot be determined.
     */
    public fServerLoginContext getContext(String driverType)
    {
        int type = 0;
        try
        {
            type = fConnectionDetails.getProtocolType(driverType);
        }
        catch(IOException e)
        {
        }
        // Each call returns a new instance, so per-connection settings such as setConfig never
        // affect the stored prototype.
        return myLoginContexts[type].newInstance();
    }
}
