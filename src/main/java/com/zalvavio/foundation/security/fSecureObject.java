package com.zalvavio.foundation.security;

/**
 * An object guarded by an ACL list (see fDefaultSecureObject).
 */
public interface fSecureObject
{
	/**
	 * Sets up the object after its ACL is built.
	 */
	void init();

	/**
	 * @return the ACL list
	 */
	fAclList getACL();

	/**
	 * Removes every ACL entry.
	 */
	void clear();

	/**
	 * @return the names of the permission bits
	 */
	String[] getACLNames();

	/**
	 * @return the descriptions of the permission bits
	 */
	String[] getACLDescriptions();

	/**
	 * @return the highest permission bit
	 */
	long getMaxLevel();
}
