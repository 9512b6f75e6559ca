/*
 * Builds a TLS SSLContext from an fBaseSSLConfig and hands out an engine or a server socket
 * factory from it. getContext checks that both store paths and passwords are set and obtains the
 * context through instantiateSSLContext. It then loads the JKS keystore, trims it to the
 * configured alias with pruneKeyStore, loads the JKS trust store, picks a SecureRandom through
 * loadSecureRandom, and initialises the context. Each call to getSSLEngine or getSSLSocketFactory
 * runs getContext again, so the stores are re-read and a new context is built every time. Checked
 * failures are logged as fatal and surface as IOException, with getMessage supplying the text.
 */
package com.zalvavio.foundation.drivers.jdk.v1_5;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig;
import com.zalvavio.foundation.drivers.jdk.fSSLContextFactory;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.logger.fLogLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Enumeration;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * <p>Title: fSSLContext.java</p>
 * <p>Description: A factory to generate an SSLContext object from a set of SSL configurations</p>
 */
public class fSSLContext implements fSSLContextFactory
{

    /**
     * Default constructor
     */
    public fSSLContext(){}

    /**
     * Get an SSLEngine object 
     * @param sslConfig the SSL configuration 
     * @return SSLEngine object
     * @throws IOException 
     */
    public Object getSSLEngine(fBaseSSLConfig sslConfig) throws IOException
    {
        // A fresh context is built for this engine. Because createSSLEngine is called without
        // arguments, the engine gets no peer host or port hints.
        return ((SSLContext)getContext(sslConfig)).createSSLEngine();
    }

    /**
     * Get an SSL Socket factory object based on a set of SSL configurations
     * 
     * @param sslConfig the SSL configuration
     * 
     * @return the Object implementation of the factory instance
     * 
     * @throws IOException if there is an issue generating the socket factory
     */
    public Object getSSLSocketFactory(fBaseSSLConfig sslConfig)
    throws IOException
    {
    	// The factory returned is the server-side one, used for accepting connections.
    	SSLContext ctx = ((SSLContext)getContext(sslConfig));
    	if (ctx != null)
    	{
	       return ctx.getServerSocketFactory();
    	}
    	return null;
    }


    /**
     * Get an SSLContext object based on a set of SSL configurations
     * 
     * @param sslConfig the SSL configuration
     * 
     * @return the Object implementation of the SSLContext instance
     * 
     * @throws IOException if there is an issue generating the Context
     */
    public Object getContext(fBaseSSLConfig sslConfig) 
    throws IOException
    {
        // Checks run in this order: keystore path, truststore path, truststore password, keystore
        // password. The first missing value throws before any file is opened.
        if (sslConfig.getKeyStore() == null)
        {
            throw (new IOException("No Keystore file supplied, unable to support SSL"));
        }
        if (sslConfig.getTrustStore() == null)
        {
            throw (new IOException("No Truststore file supplied, unable to support SSL"));
        }
        if (sslConfig.getTrustStorePassword() == null)
        {
            throw (new IOException("No Truststore password supplied, unable to support SSL"));
        }
        if (sslConfig.getKeyStorePassword() == null)
        {
            throw (new IOException("No Keystore password supplied, unable to support SSL"));
        }
        // The context is obtained before the stores are read, so missing TLS support fails without
        // touching the key files.
        SSLContext context = instantiateSSLContext(sslConfig);
        KeyManagerFactory kmf;
        KeyStore ks;

        try
        {
            // The key manager algorithm SunX509 and the JKS store type are fixed here rather than
            // taken from the configuration.
            kmf = KeyManagerFactory.getInstance("SunX509");
            ks = KeyStore.getInstance("JKS");
            File file = new File(sslConfig.getKeyStore());
            // A missing keystore file becomes a FileNotFoundException, which the IOException
            // handler below logs and rethrows.
            if (file.exists())
            {
                FileInputStream fis = fFile.openFileInputStream(sslConfig.getKeyStore());
                ks.load(fis, sslConfig.getKeyStorePassword().toCharArray());
                fis.close();

                // Pruning runs before the key manager is initialised, so the key managers see only
                // the entry kept for the configured alias.
                pruneKeyStore(sslConfig, ks);

                // The private key password is used when set; otherwise the keystore password also
                // unlocks the key.
                if (sslConfig.getPrivateKeyPassword() != null) 
                {
                    kmf.init(ks, sslConfig.getPrivateKeyPassword().toCharArray());
                } 
                else 
                {
                    kmf.init(ks, sslConfig.getKeyStorePassword().toCharArray());
                }
            } 
            else 
            {
                throw new FileNotFoundException("Keystore file: " + sslConfig.getKeyStore() + " does not exist");
            }
            
        } 
        catch (IOException e) 
        {
            // Any IOException is rethrown unchanged after logging. This includes
            // FileNotFoundException and the empty-keystore error from pruneKeyStore.
            fConstants.logger.fatal("IOException raised while loading private keystore <" + sslConfig.getKeyStore() + "> : " + getMessage(e));
            fConstants.logger.fatal(e);
            throw e;
        } 
        catch (NoSuchAlgorithmException e) 
        {
            fConstants.logger.fatal("Algorithm not raised during private keystore load <" + sslConfig.getKeyStore() + ">");
            fConstants.logger.fatal(e);
            // The remaining checked exceptions become an IOException whose message names the
            // failure kind and appends the getMessage text.
            throw new IOException("No such algorithm found : " + getMessage(e));
        } 
        catch (CertificateException e) 
        {
            fConstants.logger.fatal("Certificate error raised during private keystore load <" + sslConfig.getKeyStore() + ">");
            fConstants.logger.fatal(e);
            throw new IOException("Certificate Exception : " + getMessage(e));
        }
        catch (UnrecoverableKeyException e) 
        {
        	fConstants.logger.fatal("Unrecoverable Key Exception raised during private keystore load <" + sslConfig.getKeyStore() + ">");
        	fConstants.logger.fatal(e);
        	throw new IOException("Unrecoverable Key Exception : " + getMessage(e));
        }
        catch (KeyStoreException e) 
        {
        	fConstants.logger.fatal("KeyStore Exception raised during private keystore load <" + sslConfig.getKeyStore() + ">");
        	fConstants.logger.fatal(e);
        	throw new IOException("Keystore Exception : " + getMessage(e));
        }
        try 
        {
            // Trust managers use the platform default algorithm, unlike the key manager, which is
            // fixed to SunX509.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            KeyStore trustedCAKS = KeyStore.getInstance("JKS");

            File trFile = new File(sslConfig.getTrustStore());
            if (trFile.exists()) 
            {
                FileInputStream fis = fFile.openFileInputStream(trFile);

                //use either the trust store password or if that is not present, the keystore password.
                if (sslConfig.getTrustStorePassword() != null)
                {
                	trustedCAKS.load(fis, sslConfig.getTrustStorePassword().toCharArray());
                }
                else
                {
                	trustedCAKS.load(fis, sslConfig.getKeyStorePassword().toCharArray());
                }
                fis.close();
                
                // The certificates in the trust store decide which peers the context accepts.
                tmf.init(trustedCAKS);

                Enumeration<?> enumr = trustedCAKS.aliases();
                int k = 0;

                // The loop re-checks debug logging on every pass, so with debug off the aliases
                // are not walked at all. k numbers the trusted entries from 0.
                while (enumr.hasMoreElements() && fConstants.logger.isDebugEnabled()) 
                {
                    String akey = (String) enumr.nextElement();
                    fConstants.logger.debug("Loaded Trusted CA Certificate " + k++ + " " + akey);
                }
                // The keystore listing shows the aliases that remain after pruning.
                enumr = ks.aliases();
                while (enumr.hasMoreElements() && fConstants.logger.isDebugEnabled()) 
                {
                    String akey = (String) enumr.nextElement();
                    fConstants.logger.debug("Loaded Certificate " + akey);
                }
            } 
            else 
            {
                throw new FileNotFoundException("Truststore file: " + sslConfig.getTrustStore() + " does not exist");
            }
            
            // sc may be null, in which case SSLContext.init falls back to the default
            // SecureRandom.
            SecureRandom sc = loadSecureRandom(sslConfig.getRandomAlgorithm(), sslConfig.getRandomProvider());
            
            // The key managers from the pruned keystore and the trust managers from the trust
            // store are bound into the one context returned below.
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), sc);
            
            sslConfig.getCertRequired();
            return context;
        } 
        catch (IOException e) 
        {
            // Only the message line is logged here, without the stack, before the original
            // exception is rethrown.
            fConstants.logger.fatal("IOException raised loading truststore keystore <" + sslConfig.getTrustStore() + ">");
            throw e;
        } 
        catch (NoSuchAlgorithmException e) 
        {
        	fConstants.logger.fatal("Algorithm not raised during truststore keystore load <" + sslConfig.getTrustStore() + ">");
            fConstants.logger.fatal(e);
            throw new IOException("No such algorithm found : " + getMessage(e));
        } 
        catch (CertificateException e) 
        {
        	fConstants.logger.fatal("Certificate error raised during truststore keystore load <" + sslConfig.getTrustStore() +  ">");
            fConstants.logger.fatal(e);
            throw new IOException("Certificate Exception : " + getMessage(e));
        } 
        catch (KeyStoreException e) 
        {
        	fConstants.logger.fatal("KeyStore Exception raised during truststore keystore load <" + sslConfig.getTrustStore() + ">");
            fConstants.logger.fatal(e);
            throw new IOException("Keystore Exception : " + getMessage(e));
        } 
        catch (KeyManagementException e) 
        {
        	// KeyManagementException comes from context.init at the end of the block above.
        	fConstants.logger.fatal("KeyManagement Exception raised during truststore keystore load <" + sslConfig.getTrustStore() +  ">");
            fConstants.logger.fatal(e);
            throw new IOException("KeyManagement Exception : " + getMessage(e));
        }
    }

    /**
     * Remove all aliases from the keystore that do not match the alias in the config. 
     * @param sslConfig (fBaseSSLConfig) - sslConfig from server config
     * @param ks (KeyStore) - key store
     * @throws KeyStoreException 
     * @throws IOException if no certificates remain in the keystore
     */
    public static void pruneKeyStore(fBaseSSLConfig sslConfig, KeyStore ks) 
    throws KeyStoreException, IOException 
    {
        // Pruning happens only when the store holds more than one entry. For example, with aliases
        // server, old and ca and a configured alias of Server, the case-insensitive compare
        // deletes old and ca and keeps one entry. A null or empty alias deletes nothing, and an
        // alias that matches no entry deletes them all.
        if (ks.size() > 1) 
        {
            // -- more than one certificate in keystore - keep only
            // -- the certificate selected by the configured alias
            Enumeration<?> enumr = ks.aliases();
            if (sslConfig.getAlias() != null && sslConfig.getAlias().length() > 0) 
            {
                while (enumr.hasMoreElements()) 
                {
                    String akey = (String) enumr.nextElement();
                    if ( !akey.equalsIgnoreCase(sslConfig.getAlias()) ) 
                    {
                        ks.deleteEntry(akey);
                    }
                }
            }
        } 
        else 
        {
            // -- only one certificate exists, always use this cert.
            Enumeration<?> enumr = ks.aliases();
            // A single entry is kept as is; this loop only logs its alias at TRACE level.
            while (enumr.hasMoreElements() && fConstants.logger.canLog(fLogLevel.TRACE)) 
            {
                fConstants.logger.trace("KeyStore has only one certificate :" + enumr.nextElement().toString());
            }
        }
        // An empty store is fatal, whether it was loaded empty or emptied by an unmatched alias.
        // getContext's IOException handler logs it again and rethrows.
        if (ks.size() == 0) 
        {
            fConstants.logger.fatal("No certificates found in keystore : " + sslConfig.getKeyStore() +", Alias : "+sslConfig.getAlias());
            throw new IOException("No certificates found in keystore : " + sslConfig.getKeyStore() +", Alias : "+sslConfig.getAlias());
        }
    }

    /**
     * Instantiate and SSL context object.
     * 
     * @param sslConfig - The SSL configuration
     * 
     * @return SSLContext - SSl Context Instance
     * 
     * @throws IOException 
     */
    public static SSLContext instantiateSSLContext(fBaseSSLConfig sslConfig) throws IOException 
    {
        // The TLS protocol is always requested; only the provider varies with the configuration.
        SSLContext ctx = null;

        //		 -- look for 'provider
        String provider = sslConfig.getProvider();


        try 
        {
            //			 -- try to load the specified provider
            if (provider != null) 
            {
                try 
                {
                    // An unregistered provider name falls back to the JVM default provider after a
                    // fatal log entry, so SSL still starts.
                    ctx = SSLContext.getInstance("TLS", provider);
                } 
                catch (NoSuchProviderException e) 
                {
                    //				 -- use the JRE default provider
                    fConstants.logger.fatal("No such provider found " + provider + " using JVM default");
                    fConstants.logger.fatal(e);
                    ctx = SSLContext.getInstance("TLS");
                }
            } 
            else 
            {
                //			 -- use the JRE default provider
                ctx = SSLContext.getInstance("TLS");
            }
            if (fConstants.logger.canLog(fLogLevel.TRACE))
            {
                fConstants.logger.trace("JSSE provider " + ctx.getProvider().toString() + " used");
            }
        } 
        catch (RuntimeException ex) 
        {
            // SSLContext.getInstance throws IllegalArgumentException for an empty provider name.
            // That lands here and fails with an IOException instead of falling back to the default
            // provider.
            fConstants.logger.fatal("No support for TLS found during initial SSL Context load. Unable to support SSL");
            fConstants.logger.fatal(getMessage(ex));
            throw new IOException("No support for TLS found during initial SSL Context load: " + getMessage(ex));
        } 
        catch (NoSuchAlgorithmException e3) 
        {
            // This means the chosen provider, or the default one, offers no TLS implementation.
            fConstants.logger.fatal("Algorithm not found during initial SSL Context load. Unable to support SSL");
            fConstants.logger.fatal(e3);
            throw new IOException("No such algorithm found during initial SSL Context load : " + getMessage(e3));
        }
        
        return ctx;
    }

    /**
     * Load SecureRandom algorithm and provider
     * 
     * @param randomAlg - secure random algorithm to be loaded
     * @param randomProv - secure random provider 
     * 
     * @return SecureRandom - Load a secure random instance
     */
    public SecureRandom loadSecureRandom(String randomAlg, String randomProv)
    {
        // Returns null unless a named algorithm loads; getContext passes that null on to
        // SSLContext.init.
        SecureRandom sc = null;
        
	    // A null name, or one of a single character or less, counts as unset.
	    if (randomAlg != null && randomAlg.length() > 1)
	    {
	        try
	        {
	            // The provider name is consulted only when an algorithm is named.
	            if (randomProv != null)
	            {
	                sc = SecureRandom.getInstance(randomAlg, randomProv);                    
                    if (fConstants.logger.isDebugEnabled())
                    {
                        fConstants.logger.debug("Using secure random generator algoritm : " + randomAlg + " provided by " + randomProv);
                    }                    
	            }
	            else
	            {
	                sc = SecureRandom.getInstance(randomAlg);
                    if (fConstants.logger.isDebugEnabled())
                    {
                        fConstants.logger.debug("Using secure random generator algoritm : " + randomAlg);
                    }                                        
	            }
	        }
	        catch (Exception e)
	        {
	            // Any failure, such as an unknown algorithm or provider, is logged and leaves sc
	            // null, so the default generator is used.
	            fConstants.logger.log("Unable to load secure random generator algoritm : " + randomAlg + " using default");
	        }
	    }
	    else
	    {
            if (fConstants.logger.isDebugEnabled())
            {
                fConstants.logger.debug("Using default SecureRandom generator");
            }
	    }
        return sc;           
    }

    /**
     * Retrieve an exceptions message, or class type if not found.
     * 
     * @param e - Exception to get message from
     * 
     * @return String - Exception message, or class type if not found.
     */
    public static String getMessage(Exception e)
    {
        // A null exception yields a fixed text.
        if (e == null)
        {
            return "Unknown exception raised, is Null";
        }
        if (e.getMessage() != null && e.getMessage().length() > 0)
        {
            return e.getMessage();
        }
        // An empty or null message falls back to the class, for example "class
        // java.security.KeyStoreException".
        return e.getClass().toString();
    }
}
