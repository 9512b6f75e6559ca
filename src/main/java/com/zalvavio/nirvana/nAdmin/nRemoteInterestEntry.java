/*
 * Describes interest in a remote channel: the channel name plus send, receive, dynamic and
 * has-interest flags. Identity rests on the channel name alone; equals and hashCode ignore the
 * flags, so two entries for one channel with different rights are equal. On the wire, the name is
 * followed by a long holding the four flags as bits 0 to 3. readEntry builds an instance from a
 * stream through the protected no-arg constructor.
 */
package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nRemoteInterestEntry implements fExternalable {

	private String					channelName;
	private boolean				canSend;
	private boolean				canReceive;
	private boolean				isDynamic;
	/**
	 * No setter exists; it is set by readExternal, by subclasses, or copied by the copy
	 * constructor.
	 */
	protected boolean 			hasInterest = false;
	
	protected nRemoteInterestEntry()
	{
	}

	public nRemoteInterestEntry(String aChannel, boolean aCanSend, boolean aCanRec)
	{
		this(aChannel, aCanSend, aCanRec, false);
	}

	/**
	 * A null channel throws NullPointerException here. The no-arg constructor and readExternal do
	 * not pass through this check.
	 */
	public nRemoteInterestEntry(String aChannel, boolean aCanSend, boolean aCanRec, boolean aDynamic)
	{
		if( aChannel == null )
		{
			throw new NullPointerException("Remote Interest Entries cannot have a null channel name");
		}
		channelName = aChannel;
		canSend = aCanSend;
		canReceive = aCanRec;
		isDynamic = aDynamic;
	}
	
	protected nRemoteInterestEntry(nRemoteInterestEntry anEntry)
	{
		this(anEntry.channelName, anEntry.canSend(), anEntry.canReceive(), anEntry.isDynamic());
		hasInterest = anEntry.hasInterest;
	}

	public String getChannelName()
	{
		return channelName;
	}

	public boolean canSend()
	{
		return canSend;
	}

	public boolean canReceive()
	{
		return canReceive;
	}

	public boolean isDynamic()
	{
		return isDynamic;
	}

	/**
	 * Throws on an instance made by the no-arg constructor before readExternal has set the name.
	 */
	public int hashCode()
	{
		return channelName.hashCode();
	}
	
	public boolean equals(Object anObject)
	{
		if( anObject == null || !(anObject instanceof nRemoteInterestEntry))
		{
			return false;
		}
		return channelName.equals(((nRemoteInterestEntry)anObject).getChannelName());
	}
	
	public void setCanSend(boolean canSend)
	{
		this.canSend = canSend;
	}

	public void setCanReceive(boolean aCanReceive)
	{
		canReceive = aCanReceive;
	}
	
	public void writeExternal(fEventOutputStream aDataOutput) throws IOException
	{
		aDataOutput.writeString(getChannelName());
		aDataOutput.writeLong(packState());
	}

	public void readExternal(fEventInputStream aDataInput) throws IOException
	{
		channelName = aDataInput.readString();
		readState(aDataInput.readLong());
	}

	/**
	 * For example, state 11 (binary 1011) gives canSend true, canReceive true, isDynamic false and
	 * hasInterest true. Bits above 3 are ignored.
	 */
	private void readState(long aState)
	{
		canSend = ((aState & 1L) != 0);
		canReceive = (((aState & (1L << 1)) >> 1) != 0);
		isDynamic = (((aState & (1L << 2)) >> 2) != 0);
		hasInterest = (((aState & (1L << 3)) >> 3) != 0);
	}

	/**
	 * Each flag adds its own power of two, so the sum equals a bitwise OR; canSend plus canReceive
	 * gives 3.
	 */
	private long packState()
	{
		long result = 0;
		if( canSend() )
		{
			result += (1L);
		}
		if( canReceive() )
		{
			result += (2L);
		}
		if( isDynamic() )
		{
			result += (4L);
		}
		if( hasInterest )
		{
			result += (8L);
		}
		return result;
	}

	public static nRemoteInterestEntry readEntry(fEventInputStream anInput) throws IOException
	{
		nRemoteInterestEntry result = new nRemoteInterestEntry();
		result.readExternal(anInput);
		
		return result;		
	}
}
