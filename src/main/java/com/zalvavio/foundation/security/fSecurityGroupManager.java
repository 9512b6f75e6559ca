package com.zalvavio.foundation.security;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the security groups by name (case-insensitive) so that ACLs holding a copy of a group
 * can be pointed at the live one (fDefaultSecureObject.updateGroupReferences). A group that
 * deregisters is dropped.
 */
public class fSecurityGroupManager implements Observer
{
	private final Map<String, fAclGroup> myGroups = new ConcurrentHashMap<String, fAclGroup>();

	/**
	 * Adds or replaces a group.
	 *
	 * @param group the group
	 */
	public void addGroup(fAclGroup group)
	{
		// Keys are lower-cased so lookups ignore case. A replaced group still has this manager as
		// its observer.
		myGroups.put(group.getName().toLowerCase(), group);
		group.addObserver(this);
	}

	/**
	 * @param name the group name
	 * @return the group of that name, or null
	 */
	public fAclGroup getGroup(String name)
	{
		return name == null ? null : myGroups.get(name.toLowerCase());
	}

	@Override
	public void update(Observable o, Object arg)
	{
		if (arg instanceof fDeregisterGroupUpdate)
		{
			fAclGroup g = ((fDeregisterGroupUpdate) arg).getfAclGroup();
			// Removes only if the name still maps to this group, so deregistering a replaced group
			// leaves its successor in place.
			myGroups.remove(g.getName().toLowerCase(), g);
		}
	}
}
