package com.zalvavio.foundation.security.auth;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.naming.NamingException;

/**
 * A user directory that fAdapterDirectory loads by class name: it looks up user attributes
 * and checks passwords.
 */
public abstract class fLookupAdapter
{
	/**
	 * Looks up attributes of a user.
	 *
	 * @param username the user
	 * @param attrnames the attribute names wanted, or null for all
	 * @return the attributes found, or null if the user is unknown
	 */
	public abstract List<fAttribute> lookup(String username, List<String> attrnames) throws NamingException, IOException;

	/**
	 * Checks a password of a user.
	 *
	 * @param username the user
	 * @param password the password given
	 * @return true if it is the user's password
	 */
	public abstract boolean verifyPassword(String username, String password) throws NamingException, IOException;

	/**
	 * Looks up one attribute of a user.
	 *
	 * @param username the user
	 * @param attrname the attribute name
	 * @return the attribute, or null if the user or the attribute is unknown
	 */
	public fAttribute lookup(String username, String attrname) throws NamingException, IOException
	{
		// Asks for one name and takes the first entry. A null or empty result means not found.
		List<fAttribute> found = lookup(username, Collections.singletonList(attrname));
		return (found == null || found.isEmpty()) ? null : found.get(0);
	}
}
