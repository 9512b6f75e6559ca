/*
 * Provides a server login that, when its driver config is an fBaseSSLConfig requiring a
 * certificate, reads a subject sent by the client and adds that subject's first principal to the
 * driver's own subject before running checkSubject on the result. Without that requirement it
 * defers entirely to the parent's login. setConfig must be called on each instance before login,
 * since newInstance starts with the requirement off. Failures on the certificate path send a
 * failed response and close the driver instead of throwing.
 */
package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class fSSLServerLoginContext extends fDefaultServerLoginContext
{    
    /**
     * Stays false until setConfig receives an fBaseSSLConfig, so by default login takes the parent
     * path.
     */
    private boolean requireClientAuth=false;
    
    fSSLServerLoginContext()
    {
    }

    @Override
    public fServerLoginContext newInstance()
    {
        // requireClientAuth is not copied, so the caller has to apply setConfig to the new
        // instance.
        return new fSSLServerLoginContext();
    }

    @Override
    public void setConfig(fDriverConfig config)
    {
        // A null or non-SSL config leaves the current flag unchanged rather than resetting it to
        // false.
        if ( config != null && config instanceof fBaseSSLConfig )
        {
            requireClientAuth = ((fBaseSSLConfig)config).getCertRequired();
        }
    }

    @Override
    public fLoginResponse login(fDriver driver) throws fException
    {
        try
        {
            fEventInputStream rawIn = new fEventInputStream(driver.getInputStream());
            fEventOutputStream rawOut = new fEventOutputStream(driver.getOutputStream());
            // Any exception from the three-argument login is logged and rethrown as an fException
            // built from e.toString(), so the original exception is not chained as its cause.
            fLoginResponse ret = login(driver, rawIn, rawOut);
            driver.setTimeout(0);
            return ret;
        }
        catch(Exception e)
        {
            fConstants.logger.log("Authentication: Failed to authenticate "+e.toString());
            fConstants.logger.log(e);
            throw new fException(e.toString());
        }
    }

    @Override
    public fLoginResponse login(fDriver driver, fEventInputStream rawIn, fEventOutputStream rawOut)
            throws IOException, fException
    {
        if ( requireClientAuth )
        {
            try
            {
                fSubject subject = loadSubject(driver, rawIn, rawOut);
                // loadSubject returns null when a policy request or an interceptor has already
                // taken the connection, and this path answers with a failed response that has the
                // policy request enabled.
                if ( subject == null )
                {
                    fDefaultResponse response = new fDefaultResponse(false);
                    response.enablePolicyRequest();
                    return response;
                }
                
                fSubject currentKey = driver.getSubject();
                Object[] array = currentKey.getPrincipals().toArray();
                
                // Requires at least one principal in both subjects; an empty array on either side
                // throws here, which the catch below turns into a failed response.
                fPrincipal newPrincipal = (fPrincipal)subject.getPrincipals().toArray()[0];
                // The added principal's hash code is set one below that of the last existing
                // principal, e.g. a last hash of 500 gives 499.
                newPrincipal.setHashCode(array[array.length-1].hashCode()-1);
                currentKey.getPrincipals().add(newPrincipal);
                
                driver.setTimeout(0);
                return checkSubject(driver, currentKey, rawIn, rawOut);
            }
            catch(Exception e)
            {
                // Any failure on this path is logged, a failed response is written and flushed,
                // and the driver is closed; errors while doing this are ignored, and the same
                // failed response is returned instead of being thrown.
                fConstants.logger.fatal(e);
                fConstants.logger.fatal(e.getMessage());
                fDefaultResponse response = new fDefaultResponse(false);
                try
                {
                    rawOut.writeExternalable(response);
                    rawOut.flush();
                    driver.close();
                }
                catch(Exception e1)
                {
                }
                return response;
            }
        }
        else
        {
            return super.login(driver, rawIn, rawOut);            
        }
    }

}
