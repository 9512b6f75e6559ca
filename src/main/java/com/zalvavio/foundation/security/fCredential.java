/*
 * Pairs a name with raw credential bytes as a transport object that is written as name then bytes.
 * Equality and hashing use only the name, so two credentials with the same name but different
 * bytes compare equal.
 */
package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fBaseTransportObject;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;

public class fCredential extends fBaseTransportObject
{
	private byte[] myCredential = null;
	private String myName = null;

	/**
	 * Package-private default whose credential bytes are the converted form of the name
	 * "Anonymous".
	 */
	fCredential()
	{
		this.myName = "Anonymous";
		myCredential = fStringByteConverter.convert(this.myName);
	}

	public fCredential(String name, byte[] credential)
	{
		this.myName = name;
		this.myCredential = credential;
	}

	public String getName()
	{
		return myName;
	}

	public byte[] getCredential()
	{
		return myCredential;
	}

	public boolean equals(Object o)
	{
		if (o == this)
			return true;
		if (!(o instanceof fCredential))
			return false;
		fCredential other = (fCredential) o;
		if (!other.canEqual(this))
			return false;
		if (this.myName == null)
		{
			return other.myName == null;
		}
		return this.myName.equals(other.myName);
	}

	public int hashCode()
	{
		return myName.hashCode();
	}

	private boolean canEqual(Object other)
	{
		return other instanceof fCredential;
	}

	public void readExternal(fEventInputStream in) throws IOException
	{
		// Reads in the same order writeExternal writes: name first, then bytes.
		myName = in.readString();
		myCredential = in.readByteArray();
	}

	public void writeExternal(fEventOutputStream out) throws IOException
	{
		out.writeString(myName);
		out.writeByteArray(myCredential);
	}

	public int getSize()
	{
		// Counts 4 + name length + 4 + byte count; for example, name "bob" with 16 credential
		// bytes gives 4 + 3 + 4 + 16 = 27.
		return 4 + myName.length() + 4 + myCredential.length;
	}
}
