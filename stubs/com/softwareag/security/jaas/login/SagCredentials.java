/*
 * Stand-in for com.softwareag.security.jaas.login.SagCredentials, a class of an outside JAAS
 * login library that no package registry serves. Written from its callers in
 * com.zalvavio.foundation.security (sasl, auth, fDefaultServerLoginContext): only the members
 * they call, as a small serialisable holder of the login credentials.
 */
package com.softwareag.security.jaas.login;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

/**
 * Credentials handed through a JAAS login: user name, password, the client's certificate chain
 * and extra named properties. Serialisable so that a client can send them to the server.
 */
public class SagCredentials implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String userName;
	private char[] password;
	private X509Certificate[] certChain;
	private final Map<String, String> extendedProperties = new HashMap<String, String>();

	/**
	 * @return the user name, or null
	 */
	public String getUserName()
	{
		return userName;
	}

	/**
	 * @param userName the user name
	 */
	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	/**
	 * @return the password, or null
	 */
	public char[] getPassword()
	{
		return password;
	}

	/**
	 * @param password the password (kept as given)
	 */
	public void setPassword(char[] password)
	{
		this.password = password;
	}

	/**
	 * @param chain the client's certificate chain from the transport
	 */
	public void setX509CertChain(X509Certificate[] chain)
	{
		this.certChain = chain;
	}

	/**
	 * @param name the property name
	 * @param value the property value
	 */
	public void setExtendedProperty(String name, String value)
	{
		extendedProperties.put(name, value);
	}

	@Override
	public String toString()
	{
		// The password is never printed.
		return getClass().getSimpleName() + "[user=" + userName + ", certs=" + (certChain == null ? 0 : certChain.length) + ", props=" + extendedProperties.keySet() + "]";
	}
}
