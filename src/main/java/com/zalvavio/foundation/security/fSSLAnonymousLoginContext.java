/*
 * Client SSL login context whose single-argument login returns a true response without any
 * exchange and whose logout does nothing; the stream login still comes from fSSLLoginContext.
 */
package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fDriver;

public class fSSLAnonymousLoginContext extends fSSLLoginContext
{

    fSSLAnonymousLoginContext()
    {
        super();
    }

    @Override
    public fLoginResponse login(fDriver aDriver) throws fException
    {
        return new fDefaultResponse(true);
    }

    @Override
    public void logout(fDriver aDriver)
    {
    }
}
