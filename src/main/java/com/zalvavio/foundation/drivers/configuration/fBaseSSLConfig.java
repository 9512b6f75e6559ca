package com.zalvavio.foundation.drivers.configuration;

/**
 * SSL settings of a server interface (nsps, nhps): key store, trust store, certificate alias,
 * ciphers, CRL, JSSE provider and random source.
 */
public interface fBaseSSLConfig
{
	/** @return the alias of the server certificate, empty for any */
	public String getAlias();
	/** @param anAlias the alias of the server certificate */
	public void setAlias(String anAlias);
	/** @return the private key password, null for the key store password */
	public String getPrivateKeyPassword();
	/** @param aPassword the private key password */
	public void setPrivateKeyPassword(String aPassword);
	/** @return true if clients must present a certificate */
	public boolean getCertRequired();
	/** @param aRequired true if clients must present a certificate */
	public void setCertRequired(boolean aRequired);
	/** @return the JSSE provider name, null for the default */
	public String getProvider();
	/** @param aProvider the JSSE provider name */
	public void setProvider(String aProvider);
	/** @return the key store file path */
	public String getKeyStore();
	/** @param aKeyStore the key store file path */
	public void setKeyStore(String aKeyStore);
	/** @return the key store password */
	public String getKeyStorePassword();
	/** @param aPassword the key store password */
	public void setKeyStorePassword(String aPassword);
	/** @return the trust store file path */
	public String getTrustStore();
	/** @param aTrustStore the trust store file path */
	public void setTrustStore(String aTrustStore);
	/** @return the trust store password */
	public String getTrustStorePassword();
	/** @param aPassword the trust store password */
	public void setTrustStorePassword(String aPassword);
	/** @return the enabled cipher suites, null for the defaults */
	public String[] getEnabledCiphers();
	/** @param aCiphers the enabled cipher suites */
	public void setEnabledCiphers(String[] aCiphers);
	/** @return the cipher suites the server supports */
	public String[] getConfiguredCiphers();
	/** @param aCiphers the cipher suites the server supports */
	public void setConfigredCiphers(String[] aCiphers);
	/** @return the SecureRandom algorithm, null for the default */
	public String getRandomAlgorithm();
	/** @param anAlgorithm the SecureRandom algorithm */
	public void setRandomAlgorithm(String anAlgorithm);
	/** @return the SecureRandom provider */
	public String getRandomProvider();
	/** @param aProvider the SecureRandom provider */
	public void setRandomProvider(String aProvider);
	/** @return the certificate revocation list location */
	public String getCRL();
	/** @param aCRL the certificate revocation list location */
	public void setCRL(String aCRL);
	/** @return the class that checks revocation */
	public String getCRLClassName();
	/** @param aClassName the class that checks revocation */
	public void setCRLClassName(String aClassName);
	/** @return the PKCS#11 NSS configuration file */
	public String getPKCS11NSSConfigFile();
	/** @param aFile the PKCS#11 NSS configuration file */
	public void setPKCS11NSSConfigFile(String aFile);
	/** @return the PKCS#11 NSS provider name */
	public String getPKCS11NSSName();
	/** @param aName the PKCS#11 NSS provider name */
	public void setPKCS11NSSName(String aName);
}
