package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Carries user data (id 88) to an extension on the realm: a user type, a key and optional
 * properties.
 */
public class nServerExtensionEvent extends nSynchronous
{
	private long myUserType;

	private byte[] myKey;

	/**
	 * Empty event, filled by reading
	 */
	public nServerExtensionEvent()
	{
		super(nEventFactory.SERVER_EXTENSION);
	}

	/**
	 * @param userType the user defined type of the data
	 * @param key the key of the data
	 * @param dictionary the properties, or null
	 */
	public nServerExtensionEvent(long userType, byte[] key, fEventDictionary dictionary)
	{
		this();
		myUserType = userType;
		myKey = key;
		// myDictionary is inherited; null means no properties and is sent as a false flag.
		myDictionary = dictionary;
	}

	/**
	 * @return the user defined type of the data
	 */
	public long getUserType()
	{
		return myUserType;
	}

	/**
	 * @return the key of the data
	 */
	public byte[] getExtensionKey()
	{
		return myKey;
	}

	@Override
	public String getEventName()
	{
		return "Server Extension";
	}

	@Override
	protected void performRead(fEventInputStream in) throws IOException
	{
		super.performRead(in);
		myUserType = in.readLong();
		myKey = in.readByteArray();
		// Cleared first so an event that is read again keeps no properties from an earlier read
		// when the flag is false.
		myDictionary = null;
		if (in.readBoolean())
		{
			myDictionary = new fEventDictionary();
			myDictionary.readExternal(in);
		}
	}

	@Override
	protected void performWrite(fEventOutputStream out) throws IOException
	{
		super.performWrite(out);
		out.writeLong(myUserType);
		out.writeByteArray(myKey);
		// The presence flag goes before the dictionary, and performRead reads them in that order.
		out.writeBoolean(myDictionary != null);
		if (myDictionary != null)
		{
			myDictionary.writeExternal(out);
		}
	}
}
