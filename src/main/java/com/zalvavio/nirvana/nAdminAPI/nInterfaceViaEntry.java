package com.zalvavio.nirvana.nAdminAPI;

import java.util.BitSet;

/**
 * Object class containing an Access list entry to a listening interface from a client
 *
 */
public  class nInterfaceViaEntry extends nACLEntry 
{
	/**
	 * Bit index in the inherited BitSet that holds the connect right.
	 */
	private static final int INTERFACE_CONNECT = 5;

	/**
	 * Create a new {@link nInterfaceViaEntry} using a IP + Subnet to define the subject, and a colon separated string to set the access
	 * @param aSubject the subject of this ACL entry
	 * @param aValue the access rights for this ACL entry
	 * @throws nAdminIllegalArgumentException if one or more of the arguments are wrong
	 */
	public nInterfaceViaEntry(String aSubject, String aValue) throws nAdminIllegalArgumentException 
	{
		super(aSubject, aValue);
		// Connect is always granted, even if aValue set that bit to false.
		setConnect(true);
	}
	
	/**
	 * Create a new {@link nInterfaceViaEntry} using a IP + Subnet to define the subject. 
	 * The connect right is set to true
	 * @param aSubject the subject of this ACL entry
	 * @throws nAdminIllegalArgumentException if one or more of the arguments are wrong
	 */
	public nInterfaceViaEntry(String aSubject) throws nAdminIllegalArgumentException
	{
		super(aSubject);
		setConnect(true);
	}

	/**
	 * Create a new {@link nInterfaceViaEntry} using a {@link nSecurityGroup} to define the subject. 
	 * The connect right is set to true
	 * @param aGroup the subject of this ACL entry
	 * @throws nAdminIllegalArgumentException if one or more of the arguments are wrong
	 */
	public nInterfaceViaEntry(nSecurityGroup aGroup) throws nAdminIllegalArgumentException
	{
		super(aGroup);
		setConnect(true);
	}
	

	private void setConnect(boolean aReadPermission)
	{
		set(INTERFACE_CONNECT,aReadPermission);
		// Marks the entry as modified after its rights change.
		hasChanged = true;
	}
	
	protected nInterfaceViaEntry()
	{
		
	}
	
	/**
	 * The protected constructors keep the BitSet as given and do not force the connect right.
	 */
	protected nInterfaceViaEntry(String userName, String aHost, BitSet aBitSet)
	{
		super(userName, aHost, aBitSet);
	}

	protected nInterfaceViaEntry(String userName, BitSet aBitSet)  throws nAdminIllegalArgumentException
	{
		super(userName, aBitSet);
	}

	protected nInterfaceViaEntry(nSecurityGroup aGroup, BitSet aBitSet) throws nAdminIllegalArgumentException
	{
		super(aGroup, aBitSet);
	}

	/**
	 * Create a copy of this {@link nInterfaceViaEntry}
	 */
	public nInterfaceViaEntry clone()
	{
		// Builds the copy through a public constructor, then overwrites name, host, rights and
		// change flag. The copy then matches this entry rather than the constructor defaults, such
		// as forced connect.
		nInterfaceViaEntry result=null;
		try
		{
		if (mySubject.getSubject().isGroup()) 
			result = new nInterfaceViaEntry((nSecurityGroup)mySubject);
		else
			result = new nInterfaceViaEntry(getSubject());
		}
		catch (nAdminIllegalArgumentException e)
		{
			// clone declares no checked exception, so the failure is rethrown unchecked.
			throw new IllegalArgumentException(e);
		}
		result.myName = myName;
		result.myHost = myHost;
		// The rights BitSet is cloned so that changing the copy's rights does not alter this
		// entry.
		result.myBitSet = (BitSet)myBitSet.clone();
		result.hasChanged = hasChanged;
		
		return result;
	}

}
