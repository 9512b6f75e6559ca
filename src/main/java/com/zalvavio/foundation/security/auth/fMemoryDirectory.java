package com.zalvavio.foundation.security.auth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An in-memory user directory: user names (case-insensitive) mapped to named attributes
 * (attribute names case-insensitive too). fFileDirectory fills one from a file.
 */
public class fMemoryDirectory
{
	/** Attribute holding the user name itself */
	public static final String ATTR_USERNAME = "USERNAME";
	/** Attribute holding the password */
	public static final String ATTR_PASSWORD = "PASSWORD";

	/**
	 * Keys are lower-cased user names. Each user's attribute map is synchronized and is iterated
	 * under its own lock.
	 */
	private final Map<String, Map<String, fAttribute>> myUsers = new ConcurrentHashMap<String, Map<String, fAttribute>>();

	/**
	 * Sets an attribute of a user, creating the user if needed.
	 *
	 * @param username the user
	 * @param attrname the attribute name
	 * @param value the value
	 */
	public void setAttribute(String username, String attrname, Object value)
	{
		Map<String, fAttribute> attrs = myUsers.get(username.toLowerCase());
		if (attrs == null)
		{
			// Insertion order is kept, so a lookup of all attributes returns them in the order
			// they were first set.
			attrs = Collections.synchronizedMap(new LinkedHashMap<String, fAttribute>());
			myUsers.put(username.toLowerCase(), attrs);
		}
		// Key and stored name are both upper-cased. Setting the same name again replaces the
		// value.
		attrs.put(attrname.toUpperCase(), new fAttribute(attrname.toUpperCase(), value));
	}

	/**
	 * Gives every user a USERNAME attribute holding its name, unless it has one already.
	 */
	public void ensureUsernameAttributes()
	{
		for (Map.Entry<String, Map<String, fAttribute>> e : myUsers.entrySet())
		{
			if (!e.getValue().containsKey(ATTR_USERNAME))
			{
				// The value is the lower-cased key, not the spelling first given.
				e.getValue().put(ATTR_USERNAME, new fAttribute(ATTR_USERNAME, e.getKey()));
			}
		}
	}

	/**
	 * @param username the user
	 * @param attrnames names wanted, or null for all
	 * @return the attributes found (in the order asked), or null if the user is unknown
	 */
	public List<fAttribute> lookup(String username, List<String> attrnames)
	{
		// A null user answers as an unknown one.
		if (username == null)
		{
			return null;
		}
		Map<String, fAttribute> attrs = myUsers.get(username.toLowerCase());
		if (attrs == null)
		{
			return null;
		}
		// Iterating a synchronized map's values needs its lock held.
		synchronized (attrs)
		{
			if (attrnames == null)
			{
				return new ArrayList<fAttribute>(attrs.values());
			}
			List<fAttribute> ret = new ArrayList<fAttribute>();
			for (String name : attrnames)
			{
				// Unknown names are skipped, so the result can be shorter than the names asked
				// for.
				fAttribute a = attrs.get(name.toUpperCase());
				if (a != null)
				{
					ret.add(a);
				}
			}
			return ret;
		}
	}

	/**
	 * @return the number of users
	 */
	public int size()
	{
		return myUsers.size();
	}

	/**
	 * @param username the user
	 * @return true if the user is known
	 */
	public boolean exists(String username)
	{
		return username != null && myUsers.containsKey(username.toLowerCase());
	}

	/**
	 * @return a copy of the (lower-cased) user names
	 */
	public Set<String> getUsernames()
	{
		return new HashSet<String>(myUsers.keySet());
	}
}
