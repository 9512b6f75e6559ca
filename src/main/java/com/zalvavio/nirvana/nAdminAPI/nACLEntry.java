package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.security.fAclGroup;
import com.zalvavio.nirvana.client.nSubject;

import java.util.BitSet;

/**
 * <p>An nACLEntry defines the privileges a given subject (user@host or a
 * security group) has over the object its ACL belongs to. The privileges are
 * held in a bit set. nACLEntry implements SortedObject so that entries can be
 * kept in a SortedVector, ordered by subject name.</p>
 */

public class nACLEntry implements SortedObject {

/**
 * Constant defining the ADD right.
 */
    private static final int ACL_ADD = 0;

/**
 * Constant defining the REMOVE right.
 */
    private static final int ACL_REMOVE = 1;

/**
 * Constant defining the LIST right.
 */
    private static final int ACL_LIST = 2;

/**
 * Constant defining the ADMIN right.
 */
    private static final int ACL_ADMIN = 3;

/**
 * The name field of this ACL. This field should contain only the <b>user</b> name of a given nirvana client.
 */
    protected String myName;

/**
 * The host field of this ACL. This field should contain only the <b>host</b> name associated with a given nirvana client.
 */
     protected String myHost;

/**
 * Bit set to hold privileges.
 */
    protected BitSet myBitSet;

/**
 * Subject to hold the subject directing this entry
 */
    protected nSubject mySubject;

/**
 * Used internally by the API to detect a modify, most certainly not
 * intended to be used by users!
 */
    protected boolean hasChanged = false;


    /**
     * Constructor for the nACLEntry object. The entry starts with no privileges set.
     *
     * @param aName
     * @param aHost
     * @throws nAdminIllegalArgumentException
     */
    public nACLEntry(String aName, String aHost) throws nAdminIllegalArgumentException {
    	if (aName == null)
    		throw new nAdminIllegalArgumentException("name is null");
    	else if (aHost == null)
    		throw new nAdminIllegalArgumentException("host is null");
    	else {
    		// Name and host are lower-cased, but the subject is built from the original case.
    		// Lookups compare the subject, so case still matters there.
    		myName = aName.toLowerCase();
    		myHost = aHost.toLowerCase();
    		mySubject =new nSubject(aName+"@"+aHost);
    		myBitSet = new BitSet();
    	}
    }


   /**
    * Constructor for the nACLEntry object that takes a single subject in the form user@host
    * @param aSubject
    */
    public nACLEntry(String aSubject) throws nAdminIllegalArgumentException {
    	this(aSubject, new BitSet());
    }


    /**
     * Constructor for an nACLEntry of a security group, with no privileges set.
     *
     * @param aSubject
     */
    public nACLEntry(nSecurityGroup aSubject) {
    	myName = aSubject.getName();
    	mySubject = aSubject;
    	myBitSet = new BitSet();
    }

    /**
     * The bit set is stored without a copy, so changes by the caller show through.
     */
    public nACLEntry(fAclGroup aGroup, BitSet aBitSet ) {
    	myName = aGroup.getName();
    	mySubject = new nSecurityGroup(aGroup);
    	myBitSet = aBitSet;

    }

    public nACLEntry(nSecurityGroup aSubject, BitSet aBitSet ) {
    	myName = aSubject.getName();
    	mySubject = aSubject;
    	myBitSet = aBitSet;

    }
    /**
     * Subject field. This is the name field + "@" + the host name.
     *
     * @return The subject associated with this object
     * @see nSubject
     */
    public String getSubject() {
    	return mySubject.getSubject().getName();
    }

    /**
     * Gets the name associated with this nirvana client.
     *
     * @return The name
     */
    public String getName() {
        return myName;
    }

	 /**
	  * Gets the host associated with this nirvana client.
	  * @return The host
	  * */
    public String getHost() {
        return myHost;
    }


    /**
     * Method to test whether this privilege has modify rights.
     * @return boolean - true if modify rights are set, otherwise false.
     */
    public boolean canModify()
    {
        // Modify means both ADD and REMOVE are set; having only one of them reads as false.
        return myBitSet.get(ACL_ADD) && myBitSet.get(ACL_REMOVE);
    }

    /**
     * Method to set the modify rights.
     * @param aModify boolean - true to enable the access rights, false to disable the rights
     */
    public void setModify(boolean aModify)
    {
        set(ACL_ADD, aModify);
        set(ACL_REMOVE, aModify);
        // Flags the change so that nACL.changedShape can pick it up.
        hasChanged = true;
    }

    /**
     * Method to test whether this privilege has list rights.
     * @return boolean - true if list rights are set, otherwise false.
     */
    public boolean canList()
    {
        return myBitSet.get(ACL_LIST);
    }

    /**
     * Method to set the list rights.
     * @param aList boolean - true to enable the list rights, false to disable the rights
     */
    public void setList(boolean aList)
    {
        set(ACL_LIST, aList);
        hasChanged = true;
    }

    /**
     * Method to test whether this privilege has Full Privileges rights.
     * @return boolean - true if Full Privileges rights are set, otherwise false.
     */
    public boolean hasFullPrivileges()
    {
		return myBitSet.get(ACL_ADMIN);
    }

    /**
     * Method to set the Full Privileges rights.
     * @param aCreateStore
     */
    public void setFullPrivileges(boolean aCreateStore)
    {
        set(ACL_ADMIN, aCreateStore);
        hasChanged = true;
    }

    /**
     * Method for comparison in a sorted vector. Entries are not ordered by number.
     * @return boolean - always false
     * @param aSubject ignored
     */
    public boolean lessThan(long aSubject)
	{
		return false;
	}

    /**
     * Method for comparison in a sorted vector.
     * @return boolean - true if this object is less than the given object
     * @param aSubject A subject string or an nACLEntry.
     */
    public boolean lessThan(Object aSubject)
    {
    	// Ordering is by the subject name only; privileges take no part in it.
    	return ((int) compare(aSubject) < 0) ? true : false;
    }

    /**
     * Method for comparison in a sorted vector.
     * @param aSubject A subject string or an nACLEntry.
     * @return boolean - true if this object matches the given object
     */
    public boolean isMatch(Object aSubject)
    {
		return (int) compare(aSubject) == 0;
    }

    /**
     * Method for comparison in a sorted vector. Always false.
     */
    public boolean equals(long aSubject)
    {
		return false;
    }
    /**
     * Method for comparison in a sorted vector.
     * @deprecated
     */
    @Deprecated
    public boolean equals(Object aSubject)
    {
		// Equality by subject name agrees with hashCode, which also hashes the subject name.
		return isMatch(aSubject);
    }

    /**
     * We will hash based on name
     *
     * @return int
     */
    public int hashCode()
    {
    	return ((mySubject == null)||(mySubject.getName() == null)) ?
    					0 : mySubject.getName().hashCode();
    }


    protected BitSet getBitSet()
    {
    	return myBitSet;
    }


    protected nACLEntry(String aName,String aHost, BitSet aSet )
    {
        myName = aName;
        myHost = aHost;
        mySubject = new nSubject(myName+"@"+myHost );
        myBitSet = aSet;

    }

    /**
	 * Check for null subjects
	 *
	 * @param aSubject
	 * @throws nAdminIllegalArgumentException
	 */
	protected void checkNullSubject(String aSubject) throws nAdminIllegalArgumentException {
		if (aSubject == null)
			throw new nAdminIllegalArgumentException("subject is null");
	}

	/**
	 * Get the marker for the '@' in the username
	 *
	 * @param aSubject
	 * @return int
	 * @throws nAdminIllegalArgumentException
	 */
	protected int checkMalformedSubject(String aSubject) throws nAdminIllegalArgumentException {
		int marker = aSubject.indexOf("@");
		if (marker == -1)
			throw new nAdminIllegalArgumentException("malformed subject. Must be user@host");
		else
			return marker;
	}

	/** Ensure that the user and host names are valid */
	protected void checkInvalidUserAndHost() throws nAdminIllegalArgumentException
	{
        if ((myName == null) || (myName.equalsIgnoreCase("")))
		{
			throw new nAdminIllegalArgumentException("invalid user name given in subject");
		}
		else if ( (myHost == null) || (myHost.equalsIgnoreCase("")))
		{
			throw new nAdminIllegalArgumentException("invalid host name given in subject");
		}
	}


     /**
     * Constructor for the nACLEntry object that takes a single subject in the form user@host and a bitset of permissions
     * @param aSubject
     * @throws nAdminIllegalArgumentException
     */
    protected nACLEntry(String aSubject, BitSet aSet) throws nAdminIllegalArgumentException {
    	//Check for null and for a missing '@'
        checkNullSubject(aSubject);
        int marker = checkMalformedSubject( aSubject);

         mySubject = new nSubject( aSubject);
      		try
      		{
      		   // marker was taken from aSubject, so the split assumes nSubject.toString() keeps
      		   // the same text. For "bob@host1" the result is name "bob" and host "host1".
      		   myName = mySubject.toString().substring(0, marker);
      		}
      		catch (Exception e)
      		{
      		   throw new nAdminIllegalArgumentException("invalid user name given in subject");
      		}
      		try
      		{
        		myHost = mySubject.toString().substring(marker + 1);
      		}
      		catch (Exception e)
      		{
        		throw new nAdminIllegalArgumentException("invalid host name given in subject");
      		}

      		//Check user and host names are valid
      		checkInvalidUserAndHost();
            myBitSet = aSet;

    }

	/**
     * Set the bit values for a given position to a passed value
     * @param aPos The position at which a bit in the underlying bit set should be set
     * @param aMode Whether to set this bit to on (true) or off (false)
     */
    protected void set(int aPos, boolean aMode) {
        if (aMode) {
            myBitSet.set(aPos);
        }
        else {
            myBitSet.clear(aPos);

        }//if
    }

	/**
	 * Default subject anonymous@localhost with no privileges.
	 */
	protected nACLEntry() {
		myName = "anonymous";
		myHost = "localhost";
		mySubject = new nSubject(myName+"@"+myHost);
		myBitSet = new BitSet();
	}


    /**
	 * Method to compare this object to either a string or an nACLEntry.
	 * @param aSubject - The object to compare this to
     * @return a number &lt 0,== 0,&gt 0 depending on how this object compares to
	 * the given object
     */
    private int compare(Object aSubject)
    {
    	if (aSubject instanceof String)
    	{
    		return mySubject.getName().compareTo((String)aSubject);
    	}
    	else if (aSubject instanceof nACLEntry)
    	{
    		return mySubject.getName().compareTo(((nACLEntry)aSubject).mySubject.getName());
    	}
    	else
    	{
    		// Any other type sorts as less and never matches.
    		return -1;
    	}
    }


	/**
	 * Only sets bits, never clears them, so privileges already held stay in place. mask is an int,
	 * so it wraps after 32 shifts.
	 */
	protected void setPermissions(long aPermissions) {
			int mask = 1;
			for (int i=0; i< 63; i++)
			{
				long x = aPermissions & mask;
				if (x != 0 )
					myBitSet.set(i);
				mask = mask << 1;
			}
		}

	protected static long getPermission(nACLEntry aACLEntry) {
		return aACLEntry.convertBitMap();

	}

	protected long convertBitMap()
	{
		// mask is an int, so it overflows after 31 doublings. size() is the bit set's capacity,
		// not the highest bit that is set.
		int mask = 1;
		long aPermissions = 0;
		for (int i=0; i< myBitSet.size(); i++){
			if (myBitSet.get(i)) aPermissions = aPermissions | mask;
				mask*=2;
		}
		return aPermissions;
	}

	public BitSet getBitset()
	{
		return myBitSet;
	}

    public nACLEntry clone()
    {
        nACLEntry clone = null;
        try{
        	// Group entries are rebuilt from the group, others from the subject string. The bit
        	// set is cloned, so the copy's privileges are independent of this entry.
        	if (this.mySubject instanceof nSecurityGroup){
	            clone = new nACLEntry((nSecurityGroup)mySubject);
        	}
        	else{
	        	clone = new nACLEntry(this.getSubject());
        	}
        }
        catch (nAdminIllegalArgumentException e)
        {
        	// Wraps the checked exception, because the subject came from an existing entry.
        	throw new IllegalArgumentException(e);
        }
        clone.myName=myName;
        clone.myHost=myHost;
        clone.myBitSet=(BitSet)myBitSet.clone();
        clone.hasChanged = this.hasChanged;
        return clone;

    }

    public boolean isGroup(){
    	return mySubject.getSubject().isGroup();
    }

}
