package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fBaseTransportObject;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
* fAclEntry represents the fAcl Entry.
* fAclEntry is the key record for a particular fSubject. 
* It contains the fSubject and the privileges set for that subject.
*
*/
public class fAclEntry extends fBaseTransportObject
{
	private fSubject mySubject;
	private long myPriv;
	private int myUsageCount;

	/**
	* Creates a new entry with the specified fSubject and privileges.
	* Defaults the usage count to one.
	* @param theSubject
	* @param thePriv The privileges as a long value
	*/
	public fAclEntry(fSubject theSubject, long thePriv)
	{
		mySubject = theSubject;
		myPriv = thePriv;
		myUsageCount = 1;
	}

	
	/**
	 * Used before readExternal fills the fields; all privilege bits are set until the stream
	 * overwrites them.
	 */
	public fAclEntry()
	{
		myPriv = 0xFFFFFFFFFFFFFFFFL;
		myUsageCount = 1;		
	}
	
	/**
	 * The usage count is not serialised by readExternal or writeExternal, so it stays local to
	 * this instance.
	 */
	public int getUsageCount()
	{
		return myUsageCount;
	}
	

	public void setUsageCount(int usageCount)
	{
		myUsageCount = usageCount;
	}

	public int incrementUsageCount()
	{
		return ++myUsageCount;
	}
	
	public int decrementUsageCount()
	{
		return --myUsageCount;
	}

	@Override
	public void readExternal(fEventInputStream mySocket) throws IOException
	{
		// Must read in the same order the write methods write: subject first, then the 8-byte
		// privilege long.
		mySubject = fSubject.parseFromExternal(mySocket);
		myPriv = mySocket.readLong();		
	}

	public void writeExternalCompatible(fEventOutputStream mySocket) throws IOException
	{
		mySubject.writeExternalCompatible(mySocket);
		mySocket.writeLong(myPriv);
	}
	
	
	@Override
	public void writeExternal(fEventOutputStream mySocket) throws IOException
	{
		mySubject.writeExternal(mySocket);		
		mySocket.writeLong(myPriv);
	}	
			
	public int getSize()
	{
		// Subject size plus 8 bytes for the privilege long.
		return mySubject.getSize() + 8;
	}
	
	/**
	 * Returns the fSubject
	 *
	 * @return Returns the mySubject.
	 */
	public fSubject getSubject()
	{
		return mySubject;
	}
	/**
	* Gets the privileges for this entry
	*
	* @return Returns the myPriv.
	*/
	public long getPriv()
	{
		return myPriv;
	}
	/**
	* Sets the privileges for this entry
	*
	* @param thePriv The privileges as a long value
	*/
	public void setPriv(long thePriv)
	{
		myPriv = thePriv;
	}

	
	@Override
	public String toString()
	{
		return mySubject.toString() + " Priv:"+ myPriv +" Usage Count:"+myUsageCount;
		
	}
	
}
