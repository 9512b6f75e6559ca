package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.security.fSubject;

import javax.net.ssl.SSLSession;

/**
 * A driver whose connection is secured by SSL.
 */
public interface fSSLDriver
{
	/**
	 * @return the SSL session of the connection
	 */
	public SSLSession getSSLSession();

	/**
	 * Sets the subject the connection runs as.
	 * @param aSubject the subject
	 */
	public void setSubject(fSubject aSubject);
}
