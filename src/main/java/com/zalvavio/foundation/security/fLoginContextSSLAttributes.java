/*
 * Setters and getters for a login context's SSL settings: key store path, password and
 * certificate, trust store path and password, protocol, enabled ciphers, and a PKCS11 NSS
 * configuration file and name. fSSLLoginContext implements them by storing each value in a field.
 */
package com.zalvavio.foundation.security;

public interface fLoginContextSSLAttributes {

	public void setKeyStore(String keyStorePath, String keyStorePass, String keyStoreCert);
	
	public void setTrustStore(String trustStorePath, String trustStorePass);
	
	public void setSSLProtocol(String protocol);
	
	public void setEnabledCiphers(String[] enabledCiphers);
	
	public void setPKCS11NSSConfigFile(String pkcs11NSSConfigFile);
	
	public void setPKCS11NSSName(String pkcs11NSSName);	
	
	public String getKeyStorePath();
	
	public String getKeyStorePass();
	
	public String getKeyStoreCert();
	
	public String getTrustStorePath();
	
	public String getTrustStorePass();
	
	public String getProtocol();
	
	public String[] getEnabledCiphers();
	
	public String getPKCS11NSSConfigFile();
	
	public String getPKCS11NSSName();	
}
