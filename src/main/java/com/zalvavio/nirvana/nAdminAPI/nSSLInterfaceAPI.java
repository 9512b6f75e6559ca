/*
 * Declares the read and write accessors for an SSL interface's certificate, keystore, truststore,
 * cipher, random-seed, CRL and PKCS11 settings, which nSSLInterface implements by holding each
 * value in a field.
 */
package com.zalvavio.nirvana.nAdminAPI;

public interface nSSLInterfaceAPI {
	String[] getEnabledCiphers();
	/**
	 * nSSLInterface checks each cipher, ignoring case, against getSupportedCiphers and throws on
	 * the first one not found, leaving the enabled list unchanged.
	 */
	void setEnabledCiphers(String[] ciphers)throws nAdminIllegalArgumentException;
	String getAlias();
	void setPrivateKeyPassword(String password)throws nAdminIllegalArgumentException;
	void setAlias(String alias) throws nAdminIllegalArgumentException;
	boolean getCertRequired();
	void setCertRequired(boolean required);
	String getKeyStore();
	void setKeyStore(String file) throws nAdminIllegalArgumentException;
	String getKeyStoreType();
	/**
	 * nSSLInterface accepts only JKS or PKCS11, ignoring case, and throws for anything else.
	 */
	void setKeyStoreType(String type) throws nAdminIllegalArgumentException;
	void setKeyStorePassword(String password) throws nAdminIllegalArgumentException;
	String getTrustStore();
	void setTrustStore(String file) throws nAdminIllegalArgumentException;
	String[] getSupportedCiphers();
	void setTrustStorePassword(String password) throws nAdminIllegalArgumentException;
	String getRandomAlgorithm();
	String getRandomProvider();
	void setRandomAlgorithm(String alg);
	void setRandomProvider(String prov);
	void setCRLFile(String file);
	String getCRLFile();
	String getCRLValidationClassName();
	void setCRLValidationClassName(String className);
	void setProvider(String provider);
	String getProvider();
	String getPKCS11ConfigFile();
	void setPKCS11ConfigFile(String file);
	String getPKCS11NSSName();
	void setPKCS11NSSName(String name);
}
