package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 * The SSLSocketFactory implementation used for the Custom SSL connections
 **/
public class fCustomSSLSocketFactory extends SSLSocketFactory
{
    
    private static final String lineSeparator = fSystemConfiguration.getProperty("line.separator","\n");
    /**
     * Null until init runs; every socket and cipher method delegates to it, so the no-argument
     * constructor must be followed by init.
     */
    private SSLSocketFactory sslFact=null;
    /**
     * Null leaves each socket with the underlying factory's default cipher suites.
     */
    private String[] enabledCiphers=null;
    
    /**
     * Constructor for SSLSocketFactory. The factory must be initialised
     * with init before it is used.
     */
    public fCustomSSLSocketFactory()
    {

    }
    
    /**
     * Constructor for SSLSocketFactory. Null store paths leave the key and
     * trust managers to the SSLContext defaults
     * 
     * @param keyStorePath the keystore file path
     * @param keyStorePassword the keystore password
     * @param keyStoreCertificate the certificate alias
     * @param trustStorePath the truststore file path
     * @param trustStorePassword the truststore password
     * @param protocol the SSL protocol
     * @param enabledCiphers the ciphers suites to enable for the socket
     * @throws CertificateException
     * @throws UnrecoverableKeyException
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws KeyManagementException
     * @throws KeyStoreException
     */
    public fCustomSSLSocketFactory(String keyStorePath, String keyStorePassword,String keyStoreCertificate, String trustStorePath,String trustStorePassword, String protocol, String[] enabledCiphers) 
    throws CertificateException, UnrecoverableKeyException, NoSuchAlgorithmException, IOException, KeyManagementException, KeyStoreException
    {
        init(keyStorePath, keyStorePassword, keyStoreCertificate, trustStorePath, trustStorePassword, protocol, enabledCiphers);
    }
    
    /**
     * Initialise the SSLSocketFactory. Null store paths leave the key and
     * trust managers to the SSLContext defaults
     * 
     * @param keyStorePath the keystore file path
     * @param keyStorePassword the keystore password
     * @param keyStoreCertificate the certificate alias
     * @param trustStorePath the truststore file path
     * @param trustStorePassword the truststore password
     * @param protocol the SSL protocol
     * @param enabledCiphers the ciphers suites to enable for the socket
     * @throws CertificateException
     * @throws UnrecoverableKeyException
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws KeyManagementException
     * @throws KeyStoreException
     */
    public void init(String keyStorePath,String keyStorePassword, String keyStoreCertificate,String trustStorePath, String trustStorePassword, String protocol, String[] enabledCiphers) 
    throws CertificateException, UnrecoverableKeyException, NoSuchAlgorithmException, IOException, KeyManagementException, KeyStoreException
    {
        try 
        {
            // Fields are set only after the factory is built, so a failed init leaves any earlier
            // factory and ciphers in place.
            this.sslFact = createCustomSSLSocketFactory(keyStorePath, keyStorePassword, keyStoreCertificate, trustStorePath, trustStorePassword, protocol);
            this.enabledCiphers = enabledCiphers;
        }
        catch (Exception e)
        {
            // Declared checked types are rethrown unchanged; SSLKeyException and SSLException from
            // the manager builders are IOExceptions and pass through the IOException check.
            // Anything else is wrapped in an IOException with the original as cause.
            if (e instanceof CertificateException)
            {
                throw (CertificateException)e;
            }
            if (e instanceof UnrecoverableKeyException)
            {
                throw (UnrecoverableKeyException)e;
            }
            if (e instanceof NoSuchAlgorithmException)
            {
                throw (NoSuchAlgorithmException)e;
            }
            if (e instanceof KeyManagementException)
            {
                throw (KeyManagementException)e;
            }
            if (e instanceof KeyStoreException)
            {
                throw (KeyStoreException)e;
            }
            if (e instanceof IOException)
            {
                throw (IOException)e;
            }
            IOException ioex = new IOException(e.getMessage());
            ioex.initCause(e);
            throw ioex;
        }
    }
    
    /**
     * Delegates to the underlying SSLSocketFactory
     * 
     * @return the default enabled cipher suites to be activated for an SSL connection.
     */
    @Override
    public String[] getDefaultCipherSuites()
    {
      // Reports the underlying factory's defaults, not the suites set through enabledCiphers.
      return sslFact.getDefaultCipherSuites();
    }
    
    /**
     * Delegates to the underlying SSLSocketFactory
     * 
     * @return the names of all the cipher suites that could be enabled for an SSL
     * connection. Normally, only a subset of these will actually be enabled by default,
     * since this list may include cipher suites which do not support the mutual
     * authentication of servers and clients, or which do not protect data privacy.
     */
    @Override
    public String[] getSupportedCipherSuites()
    {
      return sslFact.getSupportedCipherSuites();
    }
    
    /**
     * Delegates to the underlying SSLSocketFactory
     * 
     * @see javax.net.ssl.SSLSocketFactory#createSocket(java.net.Socket, java.lang.String, int, boolean)
     */
    @Override
    public Socket createSocket(Socket s, String host, int port,
                boolean autoClose) throws IOException
    {
      Socket r = sslFact.createSocket(s, host, port, autoClose);
      // Every overload applies the configured suites, so a new overload must do the same.
      setEnabledCipherSuites(r);
      return r;
    }
    
    /**
     * Delegates to the underlying SSLSocketFactory
     * 
     * @see javax.net.ssl.SSLSocketFactory#createSocket(java.lang.String, int)
     */
    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException
    {
      Socket r = sslFact.createSocket(host, port);
      setEnabledCipherSuites(r);
      return r;
    }
    
    /**
     * Delegates to the underlying SSLSocketFactory
     * 
     * @see javax.net.ssl.SSLSocketFactory#createSocket(java.lang.String, int, java.net.InetAddress, int)
     */
    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException
    {
      Socket r = sslFact.createSocket(host, port, localHost, localPort);
      setEnabledCipherSuites(r);
      return r;
    }
    
    /**
     * Delegates to the underlying SSLSocketFactory
     * 
     * @see javax.net.ssl.SSLSocketFactory#createSocket(java.net.InetAddress, int)
     */
    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException
    {
      Socket r = sslFact.createSocket(address, port);
      setEnabledCipherSuites(r);
      return r;
    }
    
    /**
     * Delegates to the underlying SSLSocketFactory
     * 
     * @see javax.net.ssl.SSLSocketFactory#createSocket(java.net.InetAddress, int, java.net.InetAddress, int)
     */
    @Override
    public Socket createSocket(InetAddress address, int port,InetAddress localAddress, int localPort) throws IOException
    {
      Socket r = sslFact.createSocket(address, port, localAddress, localPort);
      setEnabledCipherSuites(r);
      return r;
    }
    
    /**
     * Delegates to the underlying SSLSocketFactory
     * 
     * @see javax.net.SocketFactory#createSocket()
     */
    @Override
    public Socket createSocket() throws IOException
    {
      Socket r = sslFact.createSocket();
      setEnabledCipherSuites(r);
      return r;
    }
    
    /**
     * Utility method to set the ciphers if available
     * 
     * @param r the Socket to set the ciphers
     * @throws IOException
     */
    private void setEnabledCipherSuites(Socket r) throws IOException
    {
        try
        {
            // A socket that is not an SSLSocket, or a suite name the socket rejects, ends up as an
            // IOException whose cause is an SSLException wrapping the original error.
            if (this.enabledCiphers != null)
            {
                ((SSLSocket)r).setEnabledCipherSuites(this.enabledCiphers);
            }
        }
        catch (Exception e)
        {
            IOException ioEx = new IOException("Error setting cipher suite on socket");
            SSLException sslEx = new SSLException("Could not set cipher suite - check exception cause");
            sslEx.initCause(e);
            ioEx.initCause(sslEx);
            throw ioEx;
        }
    }
    
    /**
     * Get the default protocol
     * 
     * @return TLS
     */
    private String getDefaultProtocol()
    {
        // Used when no protocol is supplied.
        return "TLS";
    }
    
    /**
     * Create and fill a StringBuilder with the parameters set by the user
     * 
     * @param keyStorePath the keystore file path
     * @param keyStoreCertificate the certificate alias
     * @param trustStorePath the truststore file path
     * @param protocol the SSL protocol
     */
    private void logMessage(String keyStorePath, String keyStoreCertificate, String trustStorePath, String protocol)
    {
        // Passwords are not passed to this method, so they never reach the log.
        if(fConstants.logger.canLog(fLogLevel.TRACE))
        {
            StringBuilder logMsg = new StringBuilder();
            logMsg.append("--- Custom SSL Values ---").append(lineSeparator);
            if (keyStorePath != null)
            {
                logMsg.append("KeyStorePath: ").append(keyStorePath).append(lineSeparator);
            }
            if (keyStoreCertificate != null)
            {
                logMsg.append("KeyStoreCertificate: ").append(keyStoreCertificate).append(lineSeparator);
            }
            if (trustStorePath != null)
            {
                logMsg.append("TrustStorePath: ").append(trustStorePath).append(lineSeparator);
            }
            if (protocol != null)
            {
                logMsg.append("Protocol: ").append(protocol).append(lineSeparator);
            }
            fConstants.logger.info(logMsg.toString());
        }
    }
    
    /**
     * Create a Trust Manager based on the truststore file path & password.
     * 
     * @param trustStorePath the truststore file path
     * @param trustStorePassword the truststore password
     * @return TrustManager object, or null if no truststore path is given
     * @throws SSLKeyException
     * @throws Exception
     */
    private TrustManager[] constructTrustManager(String trustStorePath,String trustStorePassword) throws Exception
    {
        TrustManagerFactory tmf = null;
        KeyStore trustStore = null;
        if (trustStorePath != null)
        {
            try
            {
                // A null password is handed to KeyStore.load as null.
                char[] trustPass = trustStorePassword == null ? null : trustStorePassword.toCharArray();

                // Factory algorithm and store type are the JVM defaults, so both store files must
                // be in the default keystore format.
                tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                FileInputStream fis = fFile.openFileInputStream(trustStorePath);
                trustStore.load(fis, trustPass);
                fis.close();
                tmf.init(trustStore);

                return tmf.getTrustManagers();
            }
            catch (FileNotFoundException fnfe)
            {
                // A missing file is reported with the path it was looked for at.
                SSLKeyException sslEx = new SSLKeyException("Invalid TrustStore Path - " + trustStorePath);
                sslEx.initCause(fnfe);
                throw sslEx;
            }
            catch (Exception e)
            {
                // KeyStore.load reports a wrong password as an IOException caused by
                // UnrecoverableKeyException; that case becomes an SSLKeyException, other failures
                // are rethrown as they are.
                if (e.getCause() != null && e.getCause() instanceof UnrecoverableKeyException)
                {
                    SSLKeyException sslEx = new SSLKeyException("Invalid TrustStore Password");
                    sslEx.initCause(e.getCause());
                    throw sslEx;
                }
                throw e;
            }
        }
        // A null result makes SSLContext.init fall back to the default trust managers.
        return null;
    }
    
    /**
     * Create a Key Manager based on the keystore file path, password & the certificate 
     * alias to be used.
     * 
     * @param keyStorePath the keystore file path
     * @param keyStorePassword the keystore password
     * @param keyStoreCertificate the certificate alias 
     * @return KeyManager object, or null if no keystore path is given
     * @throws SSLKeyException
     * @throws SSLException
     * @throws Exception
     */
    private KeyManager[] constructKeyManager(String keyStorePath,String keyStorePassword, String keyStoreCertificate)
    throws Exception
    {
        KeyManager[] kms = null;
        KeyManagerFactory kmf = null;
        KeyStore keyStore = null;
        FileInputStream fis = null;
        if (keyStorePath != null)
        {
            try
            {
                char[] keyPass = keyStorePassword == null ? null : keyStorePassword.toCharArray();

                kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                fis = fFile.openFileInputStream(keyStorePath);
                keyStore.load(fis, keyPass);
                fis.close();
                // Cleared so the finally block does not close the stream a second time.
                fis = null;
                // The store password also unlocks the keys; a key with a different password makes
                // this throw UnrecoverableKeyException directly, which is rethrown unchanged.
                kmf.init(keyStore, keyPass);
                kms = kmf.getKeyManagers();
            }
            catch (FileNotFoundException fnfe)
            {
                SSLKeyException sslEx = new SSLKeyException("Invalid KeyStore Path - " + keyStorePath);
                sslEx.initCause(fnfe);
                throw sslEx;
            }
            catch (Exception e)
            {
                if (e.getCause() != null && e.getCause() instanceof UnrecoverableKeyException)
                {
                    SSLKeyException sslEx = new SSLKeyException("Invalid KeyStore Password");
                    sslEx.initCause(e.getCause());
                    throw sslEx;
                }
                throw e;
            }
            finally
            {
                // Closes the stream when load fails part way.
                if (fis != null)
                {
                    fis.close();
                }
            }
            // Without an alias the factory's key managers are used as they come.
            if (keyStoreCertificate != null)
            {
                // The alias must have a certificate chain in the store, or an SSLException is
                // thrown; the first key manager is then wrapped in fCustomKeyManager with that
                // alias.
                X509KeyManager x509mgr = (X509KeyManager)kms[0];
                if (x509mgr.getCertificateChain(keyStoreCertificate) == null)
                {
                    throw new SSLException("No certificate chain exists for alias - " + keyStoreCertificate); 
                }
                kms = new KeyManager[]{new fCustomKeyManager(x509mgr, keyStoreCertificate)};
            }
        }
        // Null when no keystore path is given, so SSLContext.init uses its default key managers.
        return kms;
    }
    
    /** 
     * Create a Custom SSLSocketFactory. Null store paths leave the key and
     * trust managers to the SSLContext defaults.
     * 
     * @param keyStorePath the keystore file path
     * @param keyStorePassword the keystore password
     * @param keyStoreCertificate the certificate alias
     * @param trustStorePath the truststore file path
     * @param trustStorePassword the truststore password
     * @param protocol the SSL protocol
     * @return SSLSocketFactory object
     */
    private SSLSocketFactory createCustomSSLSocketFactory(String keyStorePath,String keyStorePassword, String keyStoreCertificate, String trustStorePath, String trustStorePassword, String protocol)
    throws Exception
    {
        try
        {
            fConstants.logger.info("Constructing Custom SSL SocketFactory");
            if (protocol == null)
            {
                protocol = getDefaultProtocol();
            }
            logMessage(keyStorePath, keyStoreCertificate, trustStorePath, protocol);
            // An unknown protocol name throws NoSuchAlgorithmException.
            SSLContext sslContext = SSLContext.getInstance(protocol);
            // Key managers are built before trust managers, so a keystore error is reported first;
            // a null SecureRandom leaves the context its default source.
            sslContext.init(constructKeyManager(keyStorePath, keyStorePassword, keyStoreCertificate), constructTrustManager(trustStorePath, trustStorePassword),null);
            return sslContext.getSocketFactory();
        }
        catch (Exception e)
        {
            // The exception is rethrown unchanged so init can sort it by type.
            fConstants.logger.error("Failed to construct SSL SocketFactory - "+e.getMessage());
            throw e;
        }
    }
}
