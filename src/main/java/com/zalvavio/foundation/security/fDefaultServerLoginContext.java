/*
 * Server side of the default login handshake. It reads a subject from the peer and rewrites the
 * host of each non-forwarded principal to the reverse-resolved remote address. It then decides
 * whether the subject is valid and writes a one-byte response. If no subject is loaded, it returns
 * a failed response marked as a policy request instead of checking. The checked subject is
 * attached to the driver and then copied into this context; for SSL drivers, the peer's X509 chain
 * can be copied into the credentials.
 */
package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fMultiplexDriver;
import com.zalvavio.foundation.drivers.fSSLDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.auth.fAuthConstants;
import com.zalvavio.foundation.security.auth.fAuthentication;
import com.zalvavio.foundation.utils.fReverseDNSUtility;
import com.softwareag.security.jaas.login.SagCredentials;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;

public class fDefaultServerLoginContext extends fServerLoginContext
{

    @Override
    public fServerLoginContext newInstance()
    {
        // Returns a fresh context that shares no instance state with this one.
        return (new fDefaultServerLoginContext());
    }


    public fLoginResponse login(fDriver aDriver)  throws fException
    {
        try
        {
            fEventInputStream in = new fEventInputStream(aDriver.getInputStream());
            fEventOutputStream out = new fEventOutputStream(aDriver.getOutputStream());
            fLoginResponse response = login(aDriver, in, out);
            // The driver timeout is set to 0 only after login returns; on a failure the exception
            // is thrown before this line.
            aDriver.setTimeout(0);
            return(response);
        }
        catch(Exception e)
        {
            // An fException is rethrown unchanged; any other failure is wrapped with the driver's
            // class name.
            if(e instanceof fException)
            {
                throw (fException)e;
            }
            else
            {
                throw new fException("Authentication failed with driver=" + aDriver.getClass().getName(), e);
            }
        }
    }

    public fLoginResponse login(fDriver aDriver, fEventInputStream inputStream, fEventOutputStream outputStream) throws IOException, fException
    {
        fSubject newSub = loadSubject(aDriver, inputStream, outputStream);
        if (newSub == null)
        {
            fDefaultResponse drd = new fDefaultResponse(false);
            drd.enablePolicyRequest();
            return (drd);
        }
        /* Getting the remote address of the peer from the driver */

        String addr = getRemoteAddress(aDriver);
        /* Get the list of principal associated with the newSub */

        Vector pr = newSub.getPrincipals();

        Vector npr = new Vector();
        for (int i = 0; i < pr.size(); i++)
        {
            fPrincipal p = (fPrincipal) pr.elementAt(i);
            /* The name field is of the form username@host */

            String prname = p.getName();
            /* Split the name into username and host */

            int at = prname.indexOf("@");
            // Resolved once for each principal. For a non-forwarded name, the text before '@' is
            // kept and the resolved host is appended; a name with no '@' makes substring throw.
            String rhost = fReverseDNSUtility.resolveAddress(addr);
            // Forwarded principals keep their original host.
            if(p.isForwarded() )
            {
                // Forwarded principals are kept unchanged
                npr.add(p) ;
            }
            else
            {
                // Replace the host with the resolved remote address
            	npr.add(new fPrincipal(prname.substring(0,at) + "@" + rhost)) ;
            }

        }

        // The checked subject carries the original public credentials and no private credentials.
        fDefaultResponse drd = checkSubject(aDriver, new fSubject(npr, newSub.getPublicCredentials(),null), inputStream, outputStream);
        // checkSubject has just put the checked subject on the driver, so this context mirrors it
        // even when validation failed.
        setSubject(aDriver.getSubject());
        return(drd);
    }

    fDefaultResponse checkSubject(fDriver driver, fSubject newSub, fEventInputStream inputStream, fEventOutputStream outputStream) throws IOException
    {
        boolean validSubject = true;
        // An unauthenticated subject is judged by the exemption rule only when authentication is
        // mandatory and the driver is not multiplexed; in every other case it is valid.
        if ( fAuthentication.authenticationMandatory && !newSub.isAuthenticated() && !(driver instanceof fMultiplexDriver)) {
            validSubject = fAuthentication.isExempt(newSub);
        }
        fDefaultResponse drd = new fDefaultResponse(validSubject);
        // The response is sent and flushed before the subject is attached to the driver.
        outputStream.writeExternalable(drd);
        outputStream.flush();
        driver.setSubject(newSub);
        return drd;
    }

    public void logout(fDriver aDriver)
    {
    }

    @Override
    protected void init()
    {

    }

    protected void extractTransportCredentials(SagCredentials saginfo,fDriver ignoredDriver)
    {
    	// For non-SSL drivers, saginfo is left untouched.
    	if(ignoredDriver instanceof fSSLDriver)
    	{
    		fSSLDriver driver = (fSSLDriver)ignoredDriver;
    		try
    		{
			// Throws SSLPeerUnverifiedException when the peer presented no verified chain, for
			// example with one-way SSL; that case is logged only when the auth debug flag is set.
			Certificate[] clientChain = driver.getSSLSession().getPeerCertificates();
			// Only an X509 chain can be passed on to the credentials
			if(clientChain instanceof X509Certificate[])		
			{	
				saginfo.setX509CertChain((X509Certificate[])clientChain);
			}
    		} 
    		catch (SSLPeerUnverifiedException e)
    		{
    			if (fAuthConstants.sDebug)
    			{
    				fConstants.logger.log("Cannot retrieve client certificate chain - we are potentially using one-way SSL - " + e.getMessage());
    			}
    		}
    	}
                    
    }
}
