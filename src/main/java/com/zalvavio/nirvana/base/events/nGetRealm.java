package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nRealm;

import java.io.IOException;

/**
 * An nGetRealm is sent to the server as a request to return one
 * or more nRealm objects
 *
 */
public class nGetRealm extends nSynchronous
{
	/**
	 * The realm this event relates to
	 */
	private String myRealmName;
	/**
	 * The nRealm returned from the server
	 */
	private nRealm myRealm;

	/**
	 * getAll and getZoneRealms are unset for a request by name and set only through the boolean
	 * constructors.
	 */
	private boolean getAll = false;
	private boolean getZoneRealms = false;
	
	private Vector myRealms = new Vector();
	
	private boolean isAdmin = false;
	
	/** 
	 * Class constructor
	 */
	public nGetRealm()
	{
		super(nEventFactory.GET_REALM);
	}

	/**
	 * Class constructor, represents a choreographed request and returns an
	 * nRealm responce
	 *
	 * @param name the name of the realm to get
	 */
	public nGetRealm(String name)
	{
		this();
		myRealmName = name;
		myRealm = null;
		getAll = false;
	}
	
	/**
	 * Class constructor, represents a choreographed request and returns an
	 * nRealm collection
	 *
	 * @param getAll flag to return multiple realms
	 */
	public nGetRealm(boolean getAll)
	{
		this(getAll,false);
	}
	
	/**
	 * Class constructor, represents a choreographed request and returns an
	 * nRealm collection
	 *
	 * @param getAll flag to return multiple realms
	 * @param getZoneRealms flag to return zone realms
	 */
	public nGetRealm(boolean getAll, boolean getZoneRealms)
	{
		this();
		myRealmName = null;
		myRealm = null;
		this.getAll = getAll;
		this.getZoneRealms = getZoneRealms;
	}

	/**
	 * Gets the realm's name
	 * @return the name of the realm
	 */
	public String getName()
	{
		return (myRealmName);
	}

	/**
	 * get all realms
	 * @return flag to return multiple realms
	 */
	public boolean getAll()
	{
		return (this.getAll);
	}
	
	
	/**
	 * get all zone realms
	 * @return flag to return multiple zone realms
	 */
	public boolean getZoneRealms()
	{
		return (this.getZoneRealms);
	}
	
	/**
	 * Gets the nRealm for this realm name
	 * @return the realm
	 */
	public nRealm getRealm()
	{
		return (myRealm);
	}
	
	/**
	 * Gets the realms returned
	 * @return the realms, or null if there are none
	 */
	public nRealm[] getRealms()
	{
		// An empty list gives null, not an empty array.
		if (myRealms.size() > 0) {
			nRealm[] rval = new nRealm[myRealms.size()];
			for (int i=0;i<myRealms.size();i++) {
				rval[i] = (nRealm) myRealms.elementAt(i);
			}
			return rval;
		}
		return null;
	}

	/**
	 * Sets the nRealm for this look up
	 * @param realm the realm
	 */
	public void setRealm(nRealm realm)
	{
		try
		{
			myRealm = realm;
		}
		catch (Exception e)
		{
		}
	}

	public void setIsAdmin(boolean flag)
	{
		this.isAdmin = flag;
	}
	
	public boolean isAdmin()
	{
		return this.isAdmin;
	}
	
	/**
	 * Entries are appended to any realms already held, not replacing them; an element that fails
	 * to add is skipped.
	 */
	public void setRealms(Vector realms)
	{
		for (int i =0;i<realms.size();i++) {
			try{
				this.myRealms.add(realms.elementAt(i));
			} catch(Exception ex) {}
		}
	}
	
	/**
	 * Gets the name of this event
	 */
	@Override
	public String getEventName() { return "Get Realm"; }

	@Override
	protected void performRead(fEventInputStream in) throws IOException
	{
		super.performRead(in);
		myRealmName = (String) in.readString();
		// One flag byte: bit 0 means a single realm follows, bit 1 is the admin flag and bit 2 the
		// zone realm flag, so 0x05 is a realm with zone realms and no admin.
		byte isRealm = in.readByte();
		if ((isRealm&0x01) != 0)
		{
			myRealm = new nRealm();
			myRealm.readExternal(in);
		}
		else
		{
			myRealm = null;
		}
		this.isAdmin = (isRealm&0x02) != 0;
		this.getZoneRealms = (isRealm&0x04) != 0;
		
		// The realm list is appended after any realms already held.
		int size = in.readInt();
		for (int i =0;i<size;i++) {
			nRealm r = new nRealm();
			r.readExternal(in);
			this.myRealms.add(r);
		}
		
		this.getAll = in.readBoolean();
	}

	@Override
	protected void performWrite(fEventOutputStream out) throws IOException
	{
		super.performWrite(out);
		out.writeString(myRealmName);
		
		// The bits match those checked in performRead; adding 1, 2 and 4 never overflows a byte.
		byte isRealm = 0;
		if (myRealm != null) isRealm += 1;
		if (this.isAdmin) isRealm += 2;
		if (this.getZoneRealms) isRealm += 4;
		out.writeByte(isRealm);
		
		if (myRealm != null)
		{
			myRealm.writeExternal(out);
		}
		
		out.writeInt(this.myRealms.size());
		for (int i =0;i<myRealms.size();i++) {
			((nRealm) myRealms.elementAt(i)).writeExternal(out);
		}
		// getAll goes last, so performRead must read it after the realm list.
		out.writeBoolean(this.getAll);
	}
}
