package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.nAdmin.nBaseZone;

/**
 * Limited functionality class for client use
 */
public class nZone extends nBaseZone
{
	public nZone(String name)
	{
		// A zone created with only a name has a null description.
		this(name, null);
	}

	public nZone(String name, String description)
	{
		super(name, description);
	}

	/**
	 * Constructor to upcast an nBaseZone to an nZone
	 * @param z the base zone to copy
	 */
	nZone(nBaseZone z)
	{
		super(z);
	}
}
