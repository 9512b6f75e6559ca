/*
 * Client login context for SSL channels that identifies the local user to the server. Construction
 * builds a subject with one principal of the form user@host in init2. login calls the inherited
 * createSubject with the stored IP address and user name, writes the subject to the output stream,
 * flushes it, and reads an fDefaultResponse back. setResource with SERVERIP rebuilds the
 * principals once as user@ip. The SSL attribute methods only store and return values.
 */
package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class fSSLLoginContext extends fClientLoginContext implements fLoginContextSSLAttributes
{
    /**
     * myFactory - a socket connection factory
     */
    public static fSocketConnectionFactory myFactory;
    /**
     * A null name is replaced in init2 by the user.name property, or anonymous if that is missing.
     */
    private String myUsername = null;
    /**
     * Counts SERVERIP updates; setResource refuses another one once this is above zero.
     */
    private int IPUpdateCount = 0;
    /**
     * Null until setResource handles SERVERIP; passed to createSubject on every login.
     */
    private String myIPAddress = null;
    private String keyStorePath;
    private String keyStorePass;
    private String keyStoreCert;
    private String trustStorePath;
    private String trustStorePass;
    private String sslProtocol;
    /**
     * The caller's array is stored as given, so later changes to it show through
     * getEnabledCiphers.
     */
    private String[] enabledCiphers; 
    private String pkcs11NSSConfigFile;
    private String pkcs11NSSName;

    /**
     * Make the package constructor
     */
    fSSLLoginContext()
    {
        super();
        // init2 is called here rather than from init. The fLoginContext constructor calls init
        // before this class's field initializers run, and those initializers would then reset
        // myUsername to null.
        init2();
    }

    /**
     * Constructor for constructing with a specified username.
     * 
     * @param aUsername a <code>String</code> object
     */
    fSSLLoginContext(String aUsername)
    {
        super();
        // A null name is ignored, leaving init2 to fill in the system user name.
        if (aUsername != null)
            myUsername = aUsername;
        init2();
    }

    @Override
    public void logout(fDriver aDriver)
    {

    }

    /**
     * Performs an authentication against the URL that the driver is connected
     * to.
     * 
     */
    @Override
    public fLoginResponse login(fDriver aDriver) throws fException
    {
        try
        {
            // Wraps the driver's raw streams and hands them to the stream overload. Any exception,
            // IOException and fException from that overload included, is rethrown as an fException
            // carrying only the cause's text.
            fEventOutputStream writer = new fEventOutputStream(aDriver.getOutputStream());
            fEventInputStream reader = new fEventInputStream(aDriver.getInputStream());
            return login(aDriver, reader, writer);

        }
        catch (Exception e)
        {
            throw new fException("Exception occurred while trying to authenticate with the channel server: " + e.toString());
        }
    }

    /**
     * Performs an authentication using the <code>fEventInputStream</code> and
     * <code>fEventOutputStream</code> when authenticating against the channel
     * server.
     * 
     */
    @Override
    public fLoginResponse login(fDriver aDriver, fEventInputStream aInput, fEventOutputStream aOutput) throws IOException, fException
    {
        // getSubject below is read after this inherited call; myIPAddress is null here unless
        // SERVERIP was set.
        createSubject(myIPAddress, myUsername);
        if (fConstants.logger.isDebugEnabled())
        {
            fConstants.logger.debug("Security: " + this.getClass().getSimpleName() + " Sending subject request to the server - " + getSubject());
        }
        getSubject().writeExternal(aOutput);
        // Flushing before the read keeps the request from sitting in the output buffer while the
        // read waits for the server's reply.
        aOutput.flush();

        fDefaultResponse lResponse = new fDefaultResponse();
        // The reply is decoded by fDefaultResponse.readExternal and returned as read; its
        // authenticated() gives the outcome.
        lResponse.readExternal(aInput);

        return lResponse;
    }

    /**
     * Sets a named resource. "SERVERIP" replaces the subject's principals with
     * ones using the given IP address and user; this is allowed only once.
     * 
     * @param aResourceName
     * @param aResourceData
     * @throws fException
     */
    public void setResource(String aResourceName, Object[] aResourceData) throws fException
    {
        // The name is matched case-insensitively; any other resource name is ignored without
        // error.
        if (aResourceName.equalsIgnoreCase("SERVERIP"))
        {
            if (IPUpdateCount > 0)
            {
                throw new fException("IP address already changed!");
            }
            Vector subjectPrincipals = getSubject().getPrincipals();
            Vector tmpVec = new Vector();
            // Builds one new principal per existing principal, each from aResourceData[0] as the
            // address and aResourceData[1] as the user, so two old principals with data
            // {"h1","u1"} yield two copies of u1@h1. aResourceData therefore needs at least two
            // strings.
            for (int tmpCnt = 0; tmpCnt < subjectPrincipals.size(); tmpCnt++)
            {
                String lIp = (String) aResourceData[0];
                String lUser = (String) aResourceData[1];
                myIPAddress = lIp;
                tmpVec.add(new fPrincipal(lUser + "@" + lIp));
            }
            // Public and private credentials carry over from the current subject; only the
            // principals change.
            fSubject lNews = new fSubject(tmpVec, getSubject().getPublicCredentials(), getSubject().getPrivateCredentials());
            setSubject(lNews);
            // Incremented even when the subject had no principals, in which case myIPAddress was
            // left unchanged and the update is still used up.
            IPUpdateCount++;
        }
    }
    
	@Override
    public void setKeyStore(String keyStorePath, String keyStorePass, String keyStoreCert)
    {
        this.keyStorePath = keyStorePath;
        this.keyStorePass = keyStorePass;
        this.keyStoreCert = keyStoreCert;
    }
	
	@Override
    public void setTrustStore(String trustStorePath, String trustStorePass)
    {
        this.trustStorePath = trustStorePath;
        this.trustStorePass = trustStorePass;
    }
	
	@Override
    public void setSSLProtocol(String protocol)
    {
        this.sslProtocol = protocol;
    }
	
	@Override
    public void setEnabledCiphers(String[] enabledCiphers)
    {
        this.enabledCiphers = enabledCiphers;
    }
	@Override
    public void setPKCS11NSSConfigFile(String pkcs11NSSConfigFile)
    {
        this.pkcs11NSSConfigFile = pkcs11NSSConfigFile;
    }
	@Override
    public void setPKCS11NSSName(String pkcs11NSSName)
    {
        this.pkcs11NSSName = pkcs11NSSName;
    }
	
	@Override
    public String getKeyStorePath()
    {
        return this.keyStorePath;
    }
	
	@Override
    public String getKeyStorePass()
    {
        return this.keyStorePass;
    }
	
	@Override
    public String getKeyStoreCert()
    {
        return this.keyStoreCert;
    }
	
	@Override
    public String getTrustStorePath()
    {
        return this.trustStorePath;
    }
	
	@Override
    public String getTrustStorePass()
    {
        return this.trustStorePass;
    }
	
	@Override
	 public String getProtocol()
    {
        return this.sslProtocol;
    }
	
    @Override
	public String[] getEnabledCiphers()
	{
		return this.enabledCiphers;
	}    
    
    @Override
    public String getPKCS11NSSConfigFile()
    {
        return this.pkcs11NSSConfigFile;
    }
    
    @Override
    public String getPKCS11NSSName()
    {
        return this.pkcs11NSSName;
    }
    

    /**
     * (protected) This is an initialisation call where custom classes could
     * setup resources if needed
     */
    @Override
    protected void init()
    {
    }

    /**
     * Builds the initial subject from the user name and the local host name,
     * or a placeholder address when running as an applet.
     */
    private void init2()
    {
        if (myUsername == null)
        {
            // Falls back to anonymous when user.name is not set.
            myUsername = fSystemConfiguration.getProperty("user.name", "anonymous");
        }

        String lHostname = null;
        // An applet sends the UnknownAddress text in place of a local host name.
        if (fSystemConfiguration.isAnApplet())
        {
            lHostname = "UnknownAddress";
            // We're running as an Applet, don't send IP address
        }
        else
        {
            try
            {
                // Looks up the host name of the local address. If that fails it uses the bare
                // local address, and if that fails too, the UnknownAddress text.
                lHostname = InetAddress.getByName(InetAddress.getLocalHost().getHostAddress()).getHostName();
            }
            catch (UnknownHostException unknownHostException)
            {
                try
                {
                    lHostname = InetAddress.getLocalHost().getHostAddress();
                }
                catch (UnknownHostException unknownHostException2)
                {
                    lHostname = "UnknownAddress";
                }
            }
        }
        // fPrincipal lowercases this user@host text; the subject starts with null public and
        // private credentials.
        fPrincipal p = new fPrincipal(myUsername + "@" + lHostname);
        Vector lPrincipals = new Vector();
        lPrincipals.add(p);
        fSubject subject = new fSubject(lPrincipals, null, null);
        this.setSubject(subject);
    }

}
