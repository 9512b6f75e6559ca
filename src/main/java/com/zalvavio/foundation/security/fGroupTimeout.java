package com.zalvavio.foundation.security;

/**
 * Told by fGroupTTLManager when a timed group membership expires.
 */
public interface fGroupTimeout
{
	/**
	 * @param group the group the member belonged to
	 * @param member the member whose time ran out
	 */
	void timeoutGroup(fAclGroup group, fSubject member);
}
