/*
 * Builds and opens a driver for the first reachable entry in an ordered list of connection
 * details, using the username, password, principals and SSL settings held on the factory.
 * connect() repeats rounds of doConnect(), with a doubling sleep between rounds, until a driver
 * opens or the retry count is used up. doConnect() walks the list in order, first trying a tunnel
 * through an HTTP proxy for eligible type 3 entries, then a normal attempt. attemptConnection()
 * creates a login context, picks the driver class from the entry's type, opens it, and sorts
 * failures into thrown errors or a null result that moves on to the next entry.
 * incrementConnectionList() rotates the list so a different entry comes first.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fBaseObject;
import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.configuration.fSslCertificateConfiguration;
import com.zalvavio.foundation.drivers.jdk.fHTTPSettingsFactory;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.drivers.jdk.fProxyInfo;
import com.zalvavio.foundation.drivers.rdma.fRDMADriver;
import com.zalvavio.foundation.drivers.shm.fSHMDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fConnectionSettings;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fClientLoginContext;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fLoginContextSSLAttributes;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

public class fDriverFactory extends fBaseObject
{
    /**
     * Initial pause in milliseconds between connect rounds, read once from a system property and
     * defaulting to 1000; connect() doubles it after each failed round.
     */
    private static final long SLEEP_CONNRETRY = Long.parseLong(fSystemConfiguration.getProperty("Nirvana.drivers.connretry.sleep", "1000")); // 1
                                                                                                     // second
    protected final Vector<fConnectionDetails> myConnectionList;
    protected final String myUsername;
    protected final String myPassword;
    /**
     * Per-factory guard so the process-wide default HTTPS socket factory is installed at most once
     * by this instance.
     */
    private boolean customSocketFactorySet = false;
    private String[] myPrincipals = null;

    private String keyStorePath = null;
    private String keyStorePass = null;
    private String keyStoreCert = null;
    private String trustStorePath = null;
    private String trustStorePass = null;
    private String sslProtocol = null;
    private String[] enabledCiphers = null;
    private String pkcs11NSSConfigFile = null;
    private String pkcs11NSSName = null;

    public fDriverFactory(String usernameIn, String passwordIn)
    {
        myConnectionList = new Vector<fConnectionDetails>();
        myUsername = usernameIn;
        // An empty password is normalised to null. attemptConnection() then uses the username-only
        // login context instead of the username-and-password one.
        if (passwordIn == null || passwordIn.length() == 0)
        {
            myPassword = null;
        }
        else
        {
            myPassword = passwordIn;
        }

    }

    public fDriverFactory()
    {
        this(null, null);
    }

    public fDriverFactory(String usernameIn)
    {
        this(usernameIn, null);
    }

    public void configureSSL(fSslCertificateConfiguration sslCertConfig)
    {
        // When the configuration reports no SSL, every SSL field keeps its previous value.
        if (sslCertConfig.isSSLConfigured())
        {
            setTrustStore(sslCertConfig.getTrustStorePath(), sslCertConfig.getTrustStorePassword());
            setKeyStore(sslCertConfig.getKeyStorePath(), sslCertConfig.getKeyStorePassword(), sslCertConfig.getCertificateAlias());
            setEnabledCiphers(sslCertConfig.getEnabledCiphers());
            setSSLProtocol(sslCertConfig.getSslProtocol());
        }
    }

    private void setTrustStore(String trustPath, String trustPass)
    {
        // Fallback applies only when no path is given: the path comes from the standard trust
        // store system property, and the password from its property only if it is also null. A
        // given path with a null password keeps the null.
        if (trustPath == null)
        {
            trustPath = fSystemConfiguration.getProperty("javax.net.ssl.trustStore");
            if (trustPass == null)
            {
                trustPass = fSystemConfiguration.getProperty("javax.net.ssl.trustStorePassword");
            }
        }
        this.trustStorePath = trustPath;
        this.trustStorePass = trustPass;
    }

    private void setKeyStore(String keyPath, String keyPass, String keyCert)
    {
        // Same fallback rule as setTrustStore(), using the key store system properties.
        if (keyPath == null)
        {
            keyPath = fSystemConfiguration.getProperty("javax.net.ssl.keyStore");
            if (keyPass == null)
            {
                keyPass = fSystemConfiguration.getProperty("javax.net.ssl.keyStorePassword");
            }

        }
        // The alias falls back independently of the path, to the global certificate alias in the
        // connection settings.
        if (keyCert == null)
        {
            keyCert = fConnectionSettings.sCertificateAlias;
        }
        this.keyStorePath = keyPath;
        this.keyStorePass = keyPass;
        this.keyStoreCert = keyCert;
    }

    private void setSSLProtocol(String sslProtocol)
    {
        this.sslProtocol = sslProtocol;
    }

    private void setEnabledCiphers(String[] enabledCiphers)
    {
        this.enabledCiphers = enabledCiphers;
    }

    public void setPKCS11NSSName(String pkcs11NSSName)
    {
        this.pkcs11NSSName = pkcs11NSSName;
    }

    /**
     * This adds a connection to the connection Vector.
     * 
     * @param connect -
     *            A string containing the connection details.
     * 
     */
    public void addConnection(String connect) throws fException
    {
        try
        {
            // Parsing errors from the string form are rethrown as fException carrying only the
            // original message.
            myConnectionList.add(new fConnectionDetails(connect));
        }
        catch (Exception e)
        {
            throw (new fException(e.getMessage()));
        }
    }

    /**
     * This adds a connection to the connection Vector.
     * 
     * @param details -
     *            fConnectionDetails
     * 
     */
    public void addConnection(final fConnectionDetails details)
    {
        myConnectionList.add(details);
    }

    /**
     * This adds a connection to the connection Vector, built from the given
     * protocol type, host, port and file.
     */
    public void addConnection(int type, String host, int port, String file) throws fException
    {
        try
        {
            myConnectionList.add(new fConnectionDetails(type, host, port, file));
        }
        catch (Exception e)
        {
            throw (new fException(e.getMessage()));
        }
    }

    /**
     * Moves the head entry to the tail, e.g. [A, B, C] becomes [B, C, A]. With zero or one entry
     * there is nothing to rotate, so the list is unchanged and false is returned. It locks the
     * list itself so the remove and add happen as one step.
     */
    public boolean incrementConnectionList()
    {
        synchronized (myConnectionList)
        {
            if (myConnectionList.size() > 1)
            {
                myConnectionList.add(myConnectionList.remove(0));
                return true;
            }
            return false;
        }
    }

    public List<fConnectionDetails> getConnectionList()
    {
        // Read-only view: callers see later changes made through the factory but cannot change the
        // list through it.
        return Collections.unmodifiableList(myConnectionList);
    }

    public void clearAndSetConnectionList(List<fConnectionDetails> connectionList)
    {
        myConnectionList.clear();
        myConnectionList.addAll(connectionList);
    }

    public fDriver connect(int aRetryCount) throws fException
    {
        return connect(aRetryCount, false);
    }

    /**
     * Each round tries every entry once. With the default 1000 ms and aRetryCount 3: round 1
     * fails, sleep 1000; round 2 fails, sleep 2000; round 3 fails and iCount reaches 3, so it
     * throws after three rounds and 3000 ms of sleep. A count of 0 or 1 gives a single round with
     * no sleep. Exceptions thrown out of doConnect() end the loop at once without a retry.
     */
    public fDriver connect(int aRetryCount, boolean aDisplayWarnings) throws fException
    {
        fDriver rtn = null;
        int iCount = 0;
        long sleepTime = SLEEP_CONNRETRY;
        while (rtn == null)
        {
            rtn = doConnect(myConnectionList, myUsername, myPassword, myPrincipals, aDisplayWarnings);
            if (rtn == null)
            {
                iCount++;
                if (iCount >= aRetryCount)
                {
                    throw (new fException("Retry count=" + aRetryCount + " exceeded attempting to connect to host - " + myConnectionList));
                }
                
                if (fConstants.logger.isDebugEnabled())
                {
                    fConstants.logger.debug("Failed to connect to remote host - retrying " + myConnectionList);
                }
                try
                {
                	Thread.sleep(sleepTime);
                    // double the sleep after each failed round
                    sleepTime = sleepTime * 2;
                }
                catch (InterruptedException e)
                {
                    // An interrupted sleep ends the retry loop and is reported as fException with
                    // the interruption as its cause.
                    throw new fException("Interrupt Exception raised releasing attempts", e);
                }
            }
        }
        if (fConstants.logger.isDebugEnabled())
        {
            fConstants.logger.debug("Connected to remote server, we have a driver...");
        }
        return rtn;
    }

    private fDriver doConnect(Vector<fConnectionDetails> aConnectionList, String aUsername, String aPassword, String[] mPrincipals, boolean aDisplayWarnings)
            throws fException
    {
        fDriver rtn = null;
        fConnectionDetails connDet = null;
        // Returns the driver from the first entry that opens, or null when every entry has yielded
        // null.
        for (int i = 0; i < aConnectionList.size(); i++)
        {
            connDet = aConnectionList.elementAt(i);
            try
            {
                // Proxy tunnelling is tried only for type 3 entries that ask for a direct connect
                // and only when an HTTP settings factory is installed. The tunnel is attempted as
                // a type 2 connection to the same host and port over the socket returned for the
                // proxy.
                if (connDet.getType() == 3 && connDet.useConnect() && fJDKHelper.getHTTPFactory() != null)
                {
                    // we have an HTTP proxy factory installed that we may need
                    // to use to direct connect to the server via a proxy.
                    // First we check if there is an available proxy server,
                    // then we try to get through to the remote host using
                    // sockets over the proxy connection.
                    fHTTPSettingsFactory factory = fJDKHelper.getHTTPFactory();
                    URL url = new URL("https://" + connDet.getHost() + ":" + connDet.getPort());
                    fProxyInfo proxyInfo = factory.getProxyInfo(url);
                    if (proxyInfo != null)
                    {
                        // Get a socket connection to the proxy server
                        Socket proxySocket = fJDKHelper.getProxySocket(proxyInfo, url);
                        // A null proxy socket is still handed on; attemptConnection() then treats
                        // it as no existing socket.
                        if (proxySocket != null)
                        {
                            // Set the timeout to zero so that we don't timeout
                            // whilst waiting for a connection via the proxy
                            proxySocket.setSoTimeout(0);
                        }
                        // Try and connect using the new proxy socket connection
                        rtn = attemptConnection(new fConnectionDetails(2, connDet.getHost(), connDet.getPort(), ""), aUsername, aPassword,
                                mPrincipals, proxySocket, aDisplayWarnings);
                        if (rtn != null)
                        {
                            // We now have a socket connection specifically to
                            // the proxy - use it...
                            fConstants.logger.log("Connection: Direct connect to server via proxy successful");
                            return rtn;
                        }
                        else
                        {
                            // Close down the socket connection as it was not
                            // successful so we don't leak anything
                            if (proxySocket != null)
                            {
                                // A tunnel that yields no driver has its socket closed before the
                                // normal attempt is made for the same entry.
                                proxySocket.close();
                            }
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                // If this didn't work we just try to connect in the normal way
            }
            // Runs after any failed or skipped proxy path. Exceptions thrown here are not caught
            // in this method, so they end the whole list walk.
            rtn = attemptConnection(connDet, aUsername, aPassword, mPrincipals, null, aDisplayWarnings);
            if (rtn != null)
            {
                return rtn;
            }
        }
        return null;
    }

    /**
     * Returns an opened driver, or null when this entry should be skipped. Authentication and SSL
     * failures are thrown instead, so the caller stops rather than trying other entries.
     */
    private fDriver attemptConnection(final fConnectionDetails connDet, final String aUsername, final String aPassword, final String[] mPrincipals,
            final Socket aExistingSocket, boolean aDisplayWarnings) throws fException
    {
        fDriver rtn = null;
        String msg = null;
        fConstants.logger.info("Attempting connection to " + connDet.toString());
        try
        {
            fLoginContext aContext = null;
            if (aPassword != null)
            {
                aContext = fClientLoginContext.getInstance(fConnectionDetails.getProtocolString(connDet.getType()), aUsername, aPassword);
            }
            else
            {
                aContext = fClientLoginContext.getInstance(fConnectionDetails.getProtocolString(connDet.getType()), aUsername);
            }
            // SSL settings reach the driver only through the login context, and only when the
            // context supports them; the current factory fields, including nulls, are copied on
            // every attempt.
            if (aContext instanceof fLoginContextSSLAttributes)
            {
                ((fLoginContextSSLAttributes) aContext).setKeyStore(keyStorePath, keyStorePass, keyStoreCert);
                ((fLoginContextSSLAttributes) aContext).setTrustStore(trustStorePath, trustStorePass);
                ((fLoginContextSSLAttributes) aContext).setEnabledCiphers(enabledCiphers);
                ((fLoginContextSSLAttributes) aContext).setSSLProtocol(sslProtocol);
                ((fLoginContextSSLAttributes) aContext).setPKCS11NSSConfigFile(pkcs11NSSConfigFile);
                ((fLoginContextSSLAttributes) aContext).setPKCS11NSSName(pkcs11NSSName);
            }
            if (connDet.getVirtualName() != null)
            {
                if (aContext instanceof fClientLoginContext)
                {
                    ((fClientLoginContext) aContext).setVirtualHostName(connDet.getVirtualName());
                }
            }
            if (aContext instanceof fClientLoginContext && mPrincipals != null)
            {
                ((fClientLoginContext) aContext).setPrincipals(mPrincipals);
            }
            // The entry's type selects the driver class. A type not listed here leaves rtn null,
            // so the method returns null without opening anything.
            switch (connDet.getType())
            {
            case 0:
                rtn = new fSocketDriver(connDet.getHost(), connDet.getPort(), aContext);
                break;
            case 1:
                rtn = new fURLDriver(connDet.getHost(), connDet.getPort(), connDet.getFile(), aContext, false);
                break;
            case 12:
                rtn = new fSHMDriver(connDet.getFile(), aContext);
                break;
            case 13:
                rtn = new fRDMADriver(connDet.getHost(), connDet.getPort(), aContext);
                break;
            case 2:
                if (aExistingSocket == null)
                {
                    rtn = new fSSLSocketDriver(connDet.getHost(), connDet.getPort(), aContext);
                }
                else
                {
                    rtn = new fSSLSocketDriver(connDet.getHost(), connDet.getPort(), aContext, aExistingSocket);
                }

                break;
            case 3:
                // Installs fSSLSocketFactory as the JDK-wide default for HttpsURLConnection when a
                // non-empty certificate alias is configured. This affects every HTTPS connection
                // in the process, not only this driver.
                if (fConnectionSettings.sCertificateAlias != null && fConnectionSettings.sCertificateAlias.length() != 0 && !customSocketFactorySet)
                {
                    customSocketFactorySet = true;

                    HttpsURLConnection.setDefaultSSLSocketFactory(new fSSLSocketFactory());
                }
                rtn = new fURLDriver(connDet.getHost(), connDet.getPort(), connDet.getFile(), aContext, true);

                break;
            }
            // The connect timeout applies only while open() runs; afterwards the timeout is set to
            // 0, which stands for no timeout.
            if (rtn != null)
            {
                // Set a connection timeout for the connect method....
                rtn.setTimeout(fConnectionSettings.getSocketConnectTimeout());
                rtn.open();
                // Ensure the connection timeout is set back to no timeout
                rtn.setTimeout(0);
            }
        }
        catch (Exception ex)
        {
            // A driver built before the failure is closed so it logs out and deregisters; errors
            // from that close are ignored.
            if (rtn != null)
            {
                try
                {
                    rtn.close();
                }
                catch (Exception e)
                {
                }
            }
            // For an authentication failure with reason 1, the same entry is retried once with a
            // null password, which selects the username-only login context.
            if (fAuthenticationException.isReason(ex, 1))
            {
                return attemptConnection(connDet, aUsername, null, mPrincipals, aExistingSocket, aDisplayWarnings);
            }
            if(ex instanceof fAuthenticationException)
            {
                throw (fAuthenticationException)ex;   
            }
            // Walks the cause chain so an authentication failure wrapped in another exception
            // still reaches the caller as fAuthenticationException rather than being logged and
            // skipped.
            Throwable tempEx = ex;
            while (tempEx != null)
            {
                if (tempEx instanceof fAuthenticationException)
                {
                    throw new fAuthenticationException(ex);
                }
                tempEx = tempEx.getCause();
            }
            // SSL failures, direct or as the immediate cause, are thrown with the whole connection
            // list in the message.
            if (ex instanceof SSLException || (ex.getCause()!=null && ex.getCause() instanceof SSLException))
            {
                throw (new fException("SSL exception received when connecting to - " + myConnectionList + " (check cause for underlying exception)", ex));
            }
            // I/O failures are logged as errors and other exceptions as warnings. Both then fall
            // through to a null result, so the caller moves on to the next entry.
            if (ex instanceof IOException || (ex instanceof fException && ex.getCause() instanceof IOException))
            {
                msg = "";
                if (connDet.getType() == 12)
                {
                    msg = ":shm=" + connDet.getFile();
                }
                fConstants.logger.error(ex);
            }
            else
            {
                fConstants.logger.warn(ex);
            }
            rtn = null;
        }
        return rtn;
    }

    public String getUserName()
    {
        return myUsername;
    }

    /**
     * Principals stored here are passed to every later attempt, but only to contexts of type
     * fClientLoginContext.
     */
    public void setPrincipals(String[] principals)
    {
        myPrincipals = principals;

    }

    @Override
    public String toString()
    {
        return myConnectionList.toString();
    }
}
