/*
 * Server-side SSL login context whose login returns a true response without any exchange. logout
 * and init do nothing, newInstance returns a new instance of this class, and the constructor is
 * package-private.
 */
package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fDriver;

public class fSSLAnonymousServerLoginContext extends fSSLServerLoginContext
{

    fSSLAnonymousServerLoginContext()
    {
        super();
    }

    @Override
    public fLoginResponse login(fDriver driver) throws fException
    {
        return new fDefaultResponse(true);
    }

    @Override
    public void logout(fDriver driver)
    {
    }

    @Override
    protected void init()
    {
    }

    @Override
    public fServerLoginContext newInstance()
    {
        return new fSSLAnonymousServerLoginContext();
    }
}
