/*
 * Stand-in for com.softwareag.security.jaas.principals.SagUserPrincipal, a class of an outside
 * JAAS login library that no package registry serves. Written from its callers (fAuthentication
 * reads it from the JAAS Subject; SagAbstractLoginModule creates it): a named user Principal.
 */
package com.softwareag.security.jaas.principals;

import java.io.Serializable;
import java.security.Principal;

/**
 * The user a JAAS login authenticated.
 */
public class SagUserPrincipal implements Principal, Serializable
{
	private static final long serialVersionUID = 1L;

	private final String name;

	/**
	 * @param name the user name
	 */
	public SagUserPrincipal(String name)
	{
		if (name == null)
		{
			throw new IllegalArgumentException("User principal name must not be null");
		}
		this.name = name;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof SagUserPrincipal && ((SagUserPrincipal) o).name.equals(name);
	}

	@Override
	public int hashCode()
	{
		return name.hashCode();
	}

	@Override
	public String toString()
	{
		return "SagUserPrincipal[" + name + "]";
	}
}
