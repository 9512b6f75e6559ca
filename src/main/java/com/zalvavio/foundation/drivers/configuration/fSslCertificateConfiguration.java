package com.zalvavio.foundation.drivers.configuration;

/**
 * The client-side SSL settings of a session: key store, trust store, alias, ciphers and protocol.
 * A null value means the JVM default is used.
 */
public interface fSslCertificateConfiguration
{
	/** @return true if any of the SSL settings is given */
	public boolean isSSLConfigured();

	/** @return the trust store file path */
	public String getTrustStorePath();

	/** @return the trust store password */
	public String getTrustStorePassword();

	/** @return the key store file path */
	public String getKeyStorePath();

	/** @return the key store password */
	public String getKeyStorePassword();

	/** @return the alias of the client certificate in the key store */
	public String getCertificateAlias();

	/** @return the cipher suites to enable */
	public String[] getEnabledCiphers();

	/** @return the SSL protocol, e.g. TLSv1.2 */
	public String getSslProtocol();
}
