/*
 * Describes a named realm by its connection details, an optional mount point and an optional
 * public key, and writes it to or reads it from an event stream. Connection strings are parsed
 * into fConnectionDetails entries held in one vector, and the port getters scan that vector by
 * connection type. writeExternal and readExternal must keep the same field order: the name, a
 * presence flag and the mount point, a count and then each connection, and finally a presence flag
 * and the key bytes. Realms compare and hash by name alone, and a realm can also be compared to a
 * plain String name.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nRealm implements fExternalable, SortedObject
{
    /**
     * Ordered connection entries; the port getters return the first entry that matches, so the
     * order decides which port is reported.
     */
    protected Vector<fConnectionDetails> myConnections;	
	protected String name;
	protected String myMountPoint;
	/**
	 * Set by writeExternal to each connection as it is written, so it ends up holding the last
	 * one; it is transient, so Java serialization leaves it out.
	 */
	protected transient fConnectionDetails myConnectionDetails;
	protected byte[] myPublicKey;

	public nRealm()
	{
		myConnections = new Vector<fConnectionDetails>();
	}
	
	/**
	 * Any exception from name validation, or from a null array, is rethrown as an fException that
	 * carries only the original message.
	 */
	public nRealm(String name, String[] connectionList) throws fException
	{
		myConnections = new Vector<fConnectionDetails>();
		try
		{
			setName(name);
			myMountPoint = null;
			setConnections(connectionList);
		}
		catch (Exception e)
		{
			throw new fException(e.getMessage());
		}
	}
	/**
	 * Replaces all entries. Null strings and strings that fConnectionDetails cannot parse are
	 * skipped without any error, so the list may end up with fewer entries than the array, or
	 * none.
	 */
	public void setConnections(String[] connectionList)
	{
		myConnections.removeAllElements();
		
		for(int i=0;i<connectionList.length;i++)
		{
			String conn = connectionList[i];
			if (conn != null)
			{
				try
				{
					fConnectionDetails det = new fConnectionDetails(conn);
					myConnections.addElement(det);
				}
				catch (Exception e){}
			}
		}
	}
	/**
	 * The given vector itself becomes the connection list, so later changes made through either
	 * reference are seen by both.
	 */
	public nRealm(String name, Vector connectionList) throws fException
	{
		myConnections = connectionList;
		try
		{
			setName(name);
			myMountPoint = null;
		}
		catch (Exception e)
		{
			throw new fException(e.getMessage());
		}
	}
	
	public String getHostVal()
	{
		// Takes the host from the first connection entry only.
		return myConnections.elementAt(0).getHost();
	}
	
	public int getHTTPPortVal()
	{
		for(int i=0;i<myConnections.size();i++)
		{
			fConnectionDetails det = myConnections.elementAt(i);
			// connection types 1 and 3 carry the HTTP port
			if (det.getType()==1 || det.getType()==3)
			{
				return det.getPort();
			}
		}
		
		return 0;
	}
	
	public int getPortVal()
	{
		for(int i=0;i<myConnections.size();i++)
		{
			fConnectionDetails det = myConnections.elementAt(i);
			// connection types 0 and 2 carry the socket port
			if (det.getType()==0 || det.getType()==2)
			{
				return det.getPort();
			}
		}
		
		return 0;		
	}
	
	/**
	 * Returns the live list, not a copy, so a caller that modifies it changes this realm.
	 */
	public Vector<fConnectionDetails> getConnections()
	{
		return myConnections;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String rnameVal) throws Exception
	{		
		name = nConstants.validate(rnameVal);
	}

	public String getMountPoint() {
		return myMountPoint;
	}
	
	public byte[] getPublicKey() {
		return myPublicKey;
	}

	public void setPublicKey(byte[] key) {
		myPublicKey = key;

	}

	/**
	 * An empty string clears the mount point. Any other value gets a leading slash before
	 * validation, and a failure of any kind during validation becomes an nIllegalArgumentException
	 * with the same message.
	 */
	public void setMountPoint(String mountPoint) throws nIllegalArgumentException  {
		if (mountPoint!=null && mountPoint.length()==0)
		{
			myMountPoint=null;
			return;
		}
		try
		{
			myMountPoint = nConstants.validateMountPoint("/"+mountPoint);
		}
		catch(Throwable t)
		{
			throw new nIllegalArgumentException(t.getMessage());
		}
	}

	public void readExternal(fEventInputStream in) throws IOException
	{
		name = in.readString();
		if (in.readBoolean())
		       myMountPoint = in.readString();
		// Entries are appended to whatever the list already holds, so reading into a realm that
		// already has connections keeps the old ones as well.
		int count = in.readInt();
		for(int i=0;i<count;i++)
		{
			fConnectionDetails det = new fConnectionDetails();
			det.readExternal(in);
			myConnections.addElement(det);
		}

		// A false flag clears any key set earlier, so after a read the key always matches the
		// stream.
		if (in.readBoolean()) {
			myPublicKey = in.readByteArray();
		} else {
			myPublicKey = null;
		}

	}

	public void writeExternal(fEventOutputStream out) throws IOException
	{
		out.writeString(name);		
		if (myMountPoint==null)
		{
			out.writeBoolean(false);
		}
		else
		{
			out.writeBoolean(true);
			out.writeString(myMountPoint);
		}
		out.writeInt(myConnections.size());
		for(int i=0;i<myConnections.size();i++)
		{			
			myConnectionDetails = myConnections.elementAt(i);
			myConnectionDetails.writeExternal(out);
		}


		if (myPublicKey != null) {
			out.writeBoolean(true);
			out.writeByteArray(myPublicKey);
		} else {
			out.writeBoolean(false);
		}

	}

	/**
	 * compare returns the other name's compareTo against this name. For this realm "b" and another
	 * realm "a", compare is negative, so lessThan returns true.
	 */
	public boolean lessThan(Object other)
	{
	    return (compare(other) < 0);
	}

	@Deprecated
	public boolean equals(Object other)
	{
	    return compare(other)==0;
	}

	public int hashCode()
	{
	    // Hashes only the name, in line with the name-based equals.
	    return name.hashCode();
	}

	/**
	 * Any argument that is neither a realm nor a String compares as 1, so equals and lessThan both
	 * return false for it.
	 */
	private int compare(Object other)
	{
	    if(other instanceof nRealm)
	    {
	        nRealm otherRealm = (nRealm) other;
	        return otherRealm.name.compareTo(name);
	    }
	    else
	    {
	        if(other instanceof String)
	        {
	            String otherString = (String) other;
	            return otherString.compareTo(name);
	        }
	    }
	    return 1;
	}

	/**
	 * Both long overloads always return false.
	 */
	public boolean equals(long l)
	{
	    return false;
	}

	public boolean lessThan(long l)
	{
	    return false;
	}
}
