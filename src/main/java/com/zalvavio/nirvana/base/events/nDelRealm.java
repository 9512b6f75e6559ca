package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Request (id 31) to remove a realm from the connected realm's list; the realm echoes it on
 * success and pushes it to other sessions.
 */
public class nDelRealm extends nSynchronous
{
	private String myRealmName;

	/**
	 * Empty event, filled by reading
	 */
	public nDelRealm()
	{
		super(nEventFactory.DEL_REALM);
	}

	/**
	 * @param realmName the name of the realm to remove
	 */
	public nDelRealm(String realmName)
	{
		// this() supplies the event id and a new request id before the name is set.
		this();
		myRealmName = realmName;
	}

	/**
	 * @return the name of the realm to remove
	 */
	public String getRealmName()
	{
		return myRealmName;
	}

	@Override
	public String getEventName()
	{
		return "Delete Realm";
	}

	@Override
	protected void performRead(fEventInputStream in) throws IOException
	{
		super.performRead(in);
		// The name follows the request id, matching performWrite.
		myRealmName = in.readString();
	}

	@Override
	protected void performWrite(fEventOutputStream out) throws IOException
	{
		super.performWrite(out);
		out.writeString(myRealmName);
	}
}
