package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fHTTPSConfig;

/**
 * Contains the configuration details used for secure (SSL) HTTP connections to a 
 * realm server.
 * 
 * HTTPS connections are the same as HTTP connections but with the addition
 * of SSL (Secure Socket Layer) encryption. There are a variety of SSL properties that
 * can be set to control at least the following:
 * 
 * <ul>
 * <li>The enabled ciphers.
 * See {@link #setEnabledCiphers(String[])}
 * 
 * <li>Whether or not the server will force clients to provide a certificate before 
 * they are allowed to communicate.
 * See {@link #setCertRequired(boolean)}
 * 
 * <li>The alias, keystore and truststore to use for the SSL transactions. 
 * See {@link #setAlias(String)}, {@link #setKeyStore(String)}, {@link #setTrustStore(String)}
 * </ul>
 * 
 */
public class nHTTPSInterface extends nHTTPInterface implements nSSLInterfaceAPI
{
	/**
	 * Client certificates are required by default.
	 */
	protected boolean myClientCertRequired = true;
	protected String myKeyStore;
	protected String myKeyStorePassword;
	protected String myAlias;
	protected String myTruststore;
	protected String myTruststorePassword;
	protected String myPrivatePassword;
	protected String[] myCiphers;
	protected String[] mySupportedCiphers;
	protected String myRndAlg;
	protected String myRndProv;
	protected String myCRL;
	protected String myCRLClassName;
	protected String myProvider;
	/**
	 * The PKCS#11 settings default to empty strings, not null.
	 */
	protected String myPKCS11Location = "";
	protected String myPKCS11NSSName = "";


	public nHTTPSInterface(final String host, final int port) throws nAdminIllegalArgumentException
	{
		this(host, port, true);
	}

	public nHTTPSInterface(final String host, final int port, boolean allowNIO) throws nAdminIllegalArgumentException
	{
		super("unassigned", "nhps", host, port, allowNIO);
		// The HTTP 1.1 flag is also set by the parent constructor; this turns it on again for the
		// secure adapter.
		this.enabled_HTTP_1_1(true);
	}

	
	public String[] getEnabledCiphers()
	{
		return myCiphers;
	}

	/**
	 * Every requested cipher must match a supported one, compared without case, or the whole call
	 * fails and the previous list is kept. With no supported list, any non-empty request fails,
	 * while an empty array is accepted.
	 */
	public void setEnabledCiphers(final String[] ciphers) throws nAdminIllegalArgumentException
	{
		int idx;
		int idx2;
		int found;

		for (idx = 0; idx < ciphers.length; idx++) {
			found = 0;
			idx2 = 0;
			if (mySupportedCiphers == null) {
				throw new nAdminIllegalArgumentException("Cipher not found in supported cipher list :" + ciphers[idx]);
			}
			while ((idx2 < mySupportedCiphers.length) && (found == 0)) {
				if (ciphers[idx].equalsIgnoreCase(mySupportedCiphers[idx2])) {
					found = 1;
				}
				else {
					idx2++;
				}
			}

			if (found == 0) {
				throw new nAdminIllegalArgumentException("Cipher not found in supported cipher list :" + ciphers[idx]);
			}
		}

		myCiphers = ciphers;
	}

	/**
	 * With validate false the list is stored unchecked; with validate true a failure throws before
	 * myCiphers is set.
	 */
	public void setEnabledCiphers(final String[] ciphers, boolean validate) throws nAdminIllegalArgumentException
	{
		if (validate) {
			setEnabledCiphers(ciphers);
		}
		myCiphers = ciphers;
	}

	public String getAlias()
	{
		return myAlias;
	}

	public void setPrivateKeyPassword(String myPrivatePassword) throws nAdminIllegalArgumentException
	{
		this.validatePassword(myPrivatePassword);
		this.myPrivatePassword = myPrivatePassword;
	}

	/**
	 * Rejects a space alone, the empty string and the escaped literal in the list; null is
	 * accepted and clears the alias.
	 */
	public void setAlias(final String alias) throws nAdminIllegalArgumentException
	{
		String[] toRemove = new String[] { "\0000", " ", "" };
		int idx;

		for (idx = 0; idx < toRemove.length; idx++) {
			if (alias != null) {
				if (alias.equals(toRemove[idx])) {
					throw new nAdminIllegalArgumentException("Certificate alias can not be " + alias);
				}
			}
		}
		myAlias = alias;
	}

	/**
	 * Gets the ClientCertRequired
	 * @return true is a certificate is needed
	 */
	public boolean getCertRequired()
	{
		return myClientCertRequired;
	}

	/**
	 * Obtains the SSL provider for the interface
	 * @return the SSL provider name
	 */
	public String getProvider()
	{
		return myProvider;
	}

	/**
	 * Sets the SSL provider to use with the interface
	 * @param provider the SSL provider to use
	 */
	public void setProvider(String provider)
	{
		myProvider = provider;
	}

	/**
	 * Same rejection rules as the alias, used for both key and trust store names; null passes.
	 */
	private void validateKeystore(final String keystore) throws nAdminIllegalArgumentException
	{
		String[] toRemove = new String[] { "\0000", " ", "" };
		int idx;

		for (idx = 0; idx < toRemove.length; idx++) {
			if (keystore != null) {
				if (keystore.equals(toRemove[idx])) {
					throw new nAdminIllegalArgumentException("Keystore supplied is invalid");
				}
			}
		}

	}

	
	/**
	 * Null passes this check and clears the stored password.
	 */
	private void validatePassword(final String password) throws nAdminIllegalArgumentException
	{
		String[] toRemove = new String[] { "\0000", " ", "" };
		int idx;

		for (idx = 0; idx < toRemove.length; idx++) {
			if (password != null) {
				if (password.equals(toRemove[idx])) {
					throw new nAdminIllegalArgumentException("Password supplied is invalid");
				}
			}
		}
	}

	/**
	 * Sets the CertRequired flag
	 * @param flag boolean to set the flag
	 */
	public void setCertRequired(boolean flag)
	{
		myClientCertRequired = flag;
	}

	/**
	 * Gets the KeyStore
	 * @return the key store name
	 */
	public String getKeyStore()
	{
		return myKeyStore;
	}

	/**
	 * Sets the KeyStore
	 * @param key the KeyStore name
	 */
	public void setKeyStore(final String key) throws nAdminIllegalArgumentException
	{
		this.validateKeystore(key);
		myKeyStore = key;
	}

	/**
	 * The type of the configured key store
	 * @return the type of the keystore
	 */
	public String getKeyStoreType()
	{
		// The type is neither stored nor returned; the setter ignores its value.
		return null;
	}

	/**
	 * Sets the type of the configured key store
	 * @param keyStoreType the type of the keystore
	 */
	public void setKeyStoreType(final String keyStoreType)
	{
	}

	/**
	 * Sets the KeyStore password
	 * @param key the KeyStore password
	 */
	public void setKeyStorePassword(final String key) throws nAdminIllegalArgumentException
	{
		this.validatePassword(key);
		myKeyStorePassword = key;
	}

	/**
	 * Gets the TrustStore
	 * @return the trust store name
	 */
	public String getTrustStore()
	{
		return myTruststore;
	}

	/**
	 * Sets the TrustStore
	 * @param store the TrustStore name
	 */
	public void setTrustStore(final String store) throws nAdminIllegalArgumentException
	{
		this.validateKeystore(store);
		myTruststore = store;
	}

	public String[] getSupportedCiphers()
	{
		return mySupportedCiphers;
	}

	/**
	 * Sets the TrustStore password
	 * @param pass the TrustStore password
	 */
	public void setTrustStorePassword(final String pass) throws nAdminIllegalArgumentException
	{
		this.validatePassword(pass);
		myTruststorePassword = pass;
	}

	/**
	 * Gets the SSL randomization algorithm
	 * @return the SSL randomization algorithm
	 */
	public String getRandomAlgorithm()
	{
		return myRndAlg;
	}

	/**
	 * Gets the SSL randomization provider
	 * @return the SSL randomization provider
	 */
	public String getRandomProvider()
	{
		return myRndProv;
	}
	
	/**
	 * Sets the SSL randomization algorithm
	 * @param rand the randomization algorithm
	 */
	public void setRandomAlgorithm(String rand)
	{
		myRndAlg = rand;
	}
	
	/**
	 * Sets the SSL randomization provider
	 * @param rand the randomization provider
	 */
	public void setRandomProvider(String rand)
	{
		myRndProv = rand;
	}

	/**
	 * Set the CRL file for the interface
	 * @param crlFile The file path and name for the certificate revocation list
	 */
	public void setCRLFile(String crlFile)
	{
		myCRL = crlFile;
	}
	
	/**
	 * The CRL file for the interface
	 * @return certificate revocation list
	 */
	public String getCRLFile()
	{
		return myCRL;
	}
	
	/**
	 * Gets the class name to use for updating and checking the loaded
	 * CRL files, if supplied.
	 * @return The class name used for certificate revocation checks
	 */
	public String getCRLValidationClassName()
	{
		return myCRLClassName;
	}
	
	/**
	 * Sets the class name to use for updating and checking the loaded
	 * CRL files.
	 * @param crlClassName The class name to used for certificate revocation checks
	 */
	public void setCRLValidationClassName(String crlClassName)
	{
		myCRLClassName = crlClassName;
	}
	
	/**
	 * Gets the PKCS#11 configuration file location
	 * @return the files location
	 */
	public String getPKCS11ConfigFile()
	{
	  return myPKCS11Location;
	}
	
	/**
	 * Sets the PKCS#11 configuration file location
	 * @param fileLoc the files location
	 */
	public void setPKCS11ConfigFile(String fileLoc)
	{
	  myPKCS11Location = fileLoc;
	}
	
	/**
	 * Gets the PKCS11 NSS Configuration name
	 * @return The NSS configuration name
	 */
	public String getPKCS11NSSName()
	{
		return myPKCS11NSSName;
	}

	/**
	 * Sets the PKCS11 NSS Configuration name
	 * @param nssConfigName The name of the NSS Configuration
	 */
	public void setPKCS11NSSName(String nssConfigName)
	{
		myPKCS11NSSName = nssConfigName;
	}
	
	protected nHTTPSInterface()
	{
	}

	protected nHTTPSInterface(final fHTTPSConfig fi, final nInterfaceManager nm) throws nAdminIllegalArgumentException
	{
		super(fi, nm);
		myClientCertRequired = fi.getCertRequired();
		myKeyStore = fi.getKeyStore();
		myKeyStorePassword = fi.getKeyStorePassword();
		myAlias = fi.getAlias();
		myTruststore = fi.getTrustStore();
		myTruststorePassword = fi.getTrustStorePassword();
		myPrivatePassword = fi.getPrivateKeyPassword();
		myCiphers = fi.getEnabledCiphers();
		// The supported cipher list only comes from the loaded config; instances built otherwise
		// have none, so validated cipher setting fails.
		mySupportedCiphers = fi.getConfiguredCiphers();
		myRndProv = fi.getRandomProvider();
		myRndAlg = fi.getRandomAlgorithm();
		myCRL = fi.getCRL();
		myCRLClassName = fi.getCRLClassName();
		myProvider = fi.getProvider();
		myPKCS11Location = fi.getPKCS11NSSConfigFile();
		myPKCS11NSSName = fi.getPKCS11NSSName();
	}


	protected fDriverConfig convert()
	{
		fHTTPSConfig cf = new fHTTPSConfig(getName(), getAdapter(), getPort());
		convert(cf);
		return cf;
	}

	
	/**
	 * The parent writes the HTTP settings first; SSL settings are added after. Supported ciphers
	 * are not written back.
	 */
	protected void convert(final fHTTPSConfig f)
	{
		super.convert(f);
		f.setCertRequired(myClientCertRequired);
		f.setAlias(myAlias);
		f.setKeyStore(myKeyStore);
		f.setKeyStorePassword(myKeyStorePassword);
		f.setPrivateKeyPassword(myPrivatePassword);
		f.setTrustStore(myTruststore);
		f.setTrustStorePassword(myTruststorePassword);
		f.setEnabledCiphers(myCiphers);
		f.setRandomAlgorithm(myRndAlg);
		f.setRandomProvider(myRndProv);
		f.setCRL(myCRL);
		f.setCRLClassName(myCRLClassName);
		f.setProvider(myProvider);
		f.setPKCS11NSSConfigFile(myPKCS11Location);
		f.setPKCS11NSSName(myPKCS11NSSName);
	}

	
}
