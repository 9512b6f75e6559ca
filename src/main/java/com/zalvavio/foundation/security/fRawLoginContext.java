/*
 * Server login context that accepts every connection without reading or writing anything. Both
 * login overloads return a response built with true, logout and init do nothing, and newInstance
 * returns a fresh instance of this class.
 */
package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class fRawLoginContext extends fServerLoginContext
{

    @Override
    public fServerLoginContext newInstance()
    {
        return new fRawLoginContext();
    }

    @Override
    public fLoginResponse login(fDriver driver) throws fException
    {
        return new fDefaultResponse(true);
    }

    @Override
    public fLoginResponse login(fDriver driver, fEventInputStream atoServerCntxtInput, fEventOutputStream atoServerCntxtOutput) throws IOException, fException
    {
        return new fDefaultResponse(true);
    }

    @Override
    public void logout(fDriver driver) throws fException
    {
    }

    @Override
    protected void init()
    {
    }
}
