package com.zalvavio.foundation.security;

import com.zalvavio.foundation.collections.fast.String2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

/**
* fAclList contains the complete list of entities with access to the server.
*/
public class fAclList extends Observable implements Observer
{
	/**
	 * Non-group entries stored in myACL come from this factory, and every removal of one calls
	 * delEntry so the factory's counts stay balanced; group entries keep their own group.
	 */
	private static final fAclEntryFactory sMyFactory = fAclEntryFactory.getInstance();
	
	/**
	 * myACL holds every entry by subject name; the host, name and wildcard lookups are secondary
	 * indexes over non-group entries only.
	 */
	private final String2ObjectOpenAddressingHashMap<fAclEntry> myACL = new String2ObjectOpenAddressingHashMap<fAclEntry>();
	private final String2ObjectOpenAddressingHashMap<fAclEntry> myHostLookup = new String2ObjectOpenAddressingHashMap<fAclEntry>();
	private final String2ObjectOpenAddressingHashMap<fAclEntry> myNameLookup = new String2ObjectOpenAddressingHashMap<fAclEntry>();
	private final String2ObjectOpenAddressingHashMap<fAclGroup> myGroups = new String2ObjectOpenAddressingHashMap<fAclGroup>();
    private fAclEntry myWildcardEntry = null;

    /**
     * Returns a clone of this acl list. This list should not be used as it does not check for updates and/or removal of the groups
     * and will break the reference counting. The only thing this list can do is iterator through and compare the number of IAclEntrys
     * */
    public synchronized fAclList getClone()
    {
        fAclList myClone = new fAclList();
        Iterator<fAclEntry> it = getIterator();
        while(it.hasNext())
        {
            fAclEntry ae = it.next();
            myClone.myACL.put(ae.getSubject().getName(), ae);
        }
        return myClone;
    }
    
    public synchronized void clear()
    {
    	// Stops group change notifications before the entries are dropped; failures while
    	// unregistering are ignored.
    	for (fAclGroup aclGroup : myGroups.values())
    	{
    		try
			{
				aclGroup.deleteObserver(this);
			} catch (Exception e)
			{
			}
    	}
    	myHostLookup.clear();
    	myNameLookup.clear();
    	for (Iterator<fAclEntry> itr = myACL.values().iterator();itr.hasNext();)
    	{
    		fAclEntry anAclEntry = itr.next();
    		// Releases each entry's factory reference before the map is emptied.
    		if(!(anAclEntry.getSubject() instanceof fAclGroup))
    			fAclEntryFactory.getInstance().delEntry(anAclEntry.getSubject(), anAclEntry.getPriv());    		
    	}
    	myACL.clear();
    	myWildcardEntry = null;
    }
    
	/**
	 * Adds an fAclEntry
	 *  
	 * @param theSubject The fSubject to add
	 * @param thePriv The privileges
	 */
	public synchronized void add(fSubject theSubject, long thePriv)
	{
		add(new fAclEntry(theSubject, thePriv));
	}

	/**
	* Add an fAclEntry.
	* This will add and update the entry if the fAclEntries fSubject already exists in the fAclList. 
	* 
	* @param theEntry The fAclEntry to add
	*/
	public synchronized void add(fAclEntry theEntry)
	{
		add(theEntry,true);
	}
	
	public synchronized void add(fAclEntry theEntry, boolean observe)
	{
		// An existing entry for the same subject name is replaced, releasing its factory reference
		// first.
		fAclEntry currEntry = myACL.get(theEntry.getSubject().getName());
		
		if (currEntry != null) {
            if(!(currEntry.getSubject() instanceof fAclGroup))
                fAclEntryFactory.getInstance().delEntry(theEntry.getSubject(), currEntry.getPriv());
			myACL.remove(theEntry.getSubject().getName());
			if(currEntry.getSubject().isGroup())
			{
				myGroups.remove(currEntry.getSubject().getName());
			}
		}
		
		if(!(theEntry.getSubject() instanceof fAclGroup))
		{
			// Subjects named "*@*" become the global wildcard, user "*" entries are indexed by
			// host and host "*" entries by user; the stored map entry is a factory copy while the
			// indexes keep the given entry.
			myACL.put(theEntry.getSubject().getName(), sMyFactory.createEntry(theEntry.getSubject(), theEntry.getPriv()));
			if (theEntry.getSubject().getName().equals("*@*")) {
                myWildcardEntry = theEntry;
            } else if (theEntry.getSubject().getUser().equals("*")) {
                myHostLookup.put(theEntry.getSubject().getHost(), theEntry);
            } else if (theEntry.getSubject().getHost().equals("*")) {
                myNameLookup.put(theEntry.getSubject().getUser(), theEntry);
            }
		}
		else
		{
			myACL.put(theEntry.getSubject().getName(), new fAclEntry(theEntry.getSubject(), theEntry.getPriv()));
			if(theEntry.getSubject().isGroup())
			{
				fAclGroup grp = (fAclGroup)theEntry.getSubject();
				// The everyone group is never observed, so its changes are not relayed by update.
				if(observe && shouldRegisterForUpdate(grp))
				{
					grp.addObserver(this);
				}
				myGroups.put(grp.getName(), grp);
			}
		}
	}
	
	private boolean shouldRegisterForUpdate(fAclGroup grp)
	{
		return !grp.getName().equalsIgnoreCase(fSecurityManager.getInstance().getEveryoneGroup().getName());
	}
	
	
	
	/**
	* Get the fAclEntry for the fSubject specifed
	*  
	* @param theSubject The fSubject you want the ACL for
	* @return the fAclEntry for the fSubject specified or null if not found.
	*/
	public fAclEntry get(fSubject theSubject)
	{
		return find(theSubject);
	}
	
	/**
	 * Removes the specified fSubject based on the fSubjectName.
	 * 
	 * @param theSubject
	 * @return the removed fAclEntry or null if not found.
	 */
	public fAclEntry remove(fSubject theSubject)
	{
		return remove(theSubject.getName());
	}
	/**
	* Removes the fSubject represented by the fAclEntry.
	* 
	* @param theAce The fAclEntry to remove
	* @return the removed fAclEntry or null if not found.
	*/
	public fAclEntry remove(fAclEntry theAce)
	{
		return remove(theAce.getSubject());
	}
	
	/**
	* Removes the fSubject  based on the fSubjectName.
	*  
	* @param theSubject The fSubject to remove
	* @return the removed fAclEntry or null if not found.
	*/
	public synchronized fAclEntry remove(String theSubject)
	{
		fAclEntry myAce = myACL.remove(theSubject);
		if(myAce != null)
		{
			if(!(myAce.getSubject() instanceof fAclGroup))
				sMyFactory.delEntry(myAce.getSubject(), myAce.getPriv());
			// Undoes the index placement made by add, checked in the same order as add.
			if (theSubject.equals("*@*")) {
                this.myWildcardEntry = null;
            } else if (myAce.getSubject().getUser().equals("*")) {
                this.myHostLookup.remove(myAce.getSubject().getHost());
            } else if (myAce.getSubject().getHost().equals("*")) {
                this.myNameLookup.remove(myAce.getSubject().getUser());
            } else if (myGroups.containsKey(theSubject))
			{
				myGroups.remove(theSubject);
			}
		}
		return myAce;
	}
	
	
	/**
	* Find the fSubject in the fAclList. The fAclEntrys fSubjectName is used to search the Acl.
	*
	* @param theEntry The fAclEntry you want to lookup.
	* @return the fAclEntry for the fSubject or null if not found.
	*/
	public fAclEntry find(fAclEntry theEntry)
	{
		return find(theEntry.getSubject());
	}

	/**
	* Find the fSubject in the fAclList.
	* 
	* @param theSubject The fSubject you want to lookup.
	* @return the fAclEntry for the fSubject or null if not found.
	*/
	public fAclEntry find(fSubject theSubject)
	{
		return(myACL.get(theSubject.getName()));
	}
	
	/** 
	 * Returns the fAclEntry from the fAclList based upon the fSubjectName.
	 * 
	 * @param theName
	 * @return the fAclEntry for the fSubject or null if not found.
	 */
	public synchronized fAclEntry lookup(fSubject theName)
	{
		return lookup(theName,false);
	}
	
	/** 
	 * Returns the fAclEntry from the fAclList based upon the fSubjectName.
	 * 
	 * @param theName
	 * @return the fAclEntry for the fSubject or null if not found.
	 */
	public synchronized fAclEntry lookup(fSubject theName, boolean excludeWildcard)
	{
		// Resolution order: exact name, then first group containing the subject, then
		// user-wildcard, then host-wildcard and finally the global wildcard unless excluded.
		fAclEntry ret = myACL.get(theName.getName());
		Iterator<fAclGroup> it = myGroups.values().iterator();
		while(it.hasNext() && ret == null)
		{
			fAclGroup gp = it.next();
			if(gp.get(theName)!= null)
			{
				ret = myACL.get(gp.getName());
			}
		}

		if (ret == null) {
			ret = myNameLookup.get(theName.getUser());
			if (ret == null) {
				ret = myHostLookup.get(theName.getHost());
			}
			if (!excludeWildcard) {
				if (ret == null) {
					ret = myWildcardEntry;
				}
			}
		}
		
		return ret;
	}

	/**
	* Find a fAclEntry using the unique subject name as the key
	* @param theName
         * @return the fAclEntry for the fSubject or null if not found.
	*/
	public fAclEntry find(String theName)
	{
		return(myACL.get(theName));
	}
	
	/**
	 * Returns the number of users in the fAclList
	 * 
	 * @return the size of the list.
	 */
	public int size()
	{
		return myACL.size();
	}

	/**
	* Returns a formatted String containing all fAclEntries in the fAclList.
	*
	* @return A formatted String containing all fAclEntries in the fAclList.
	*/
	public synchronized String toString()
	{
		StringBuilder myOut = new StringBuilder();
		Iterator<fAclEntry> it = myACL.values().iterator();
		int i = 0;
	    while(it.hasNext())
	    {
	    	fAclEntry tmp = it.next();
	    	if(tmp.getSubject() instanceof fAclGroup)
	    	{
	    		fAclGroup gp = (fAclGroup)tmp.getSubject();
	    		myOut.append("Group: ").append(gp.toString()).append("\n");
	    	}
	    	myOut.append(i).append(") ").append(tmp.getSubject().toString()).append(" - ").append(tmp.getPriv()).append(",\n");
	    	i++;
	    }    
		
		return myOut.toString();
	}

	public synchronized void writeExternalCompatible(fEventOutputStream dos) throws IOException 
	{
		dos.writeInt(myACL.size());
		Iterator<fAclEntry> it = myACL.values().iterator();
	    while(it.hasNext())
	    {
	    	fAclEntry tmp = it.next();
	    	tmp.writeExternalCompatible(dos);
	    }
	}

	public synchronized void writeExternal(fEventOutputStream dos) throws IOException 
	{
		dos.writeInt(myACL.size());
		Iterator<fAclEntry> it = myACL.values().iterator();
	    while(it.hasNext())
	    {
	    	fAclEntry tmp = it.next();
	    	tmp.writeExternal(dos);
	    }
	}

	/**
	 * Not synchronized itself; each add call takes the lock separately, so entries become visible
	 * one by one.
	 */
	public void readExternal(fEventInputStream dis) throws IOException
	{
		int size = dis.readInt();
		for(int i = 0; i < size; i++)
		{
			fAclEntry ent = new fAclEntry();
			ent.readExternal(dis);
			add(ent);
		}
	}

	/* (non-Javadoc)
	 * Get the entries in the calling acl list that are not found in the passed acl list.
	 * The subject does not exist in the method param.
	 * So (this - param aclList) = result 
	 */
	public synchronized Iterator<fAclEntry> excludes(fAclList oldACL)
	{
		ArrayList<fAclEntry> ar = new ArrayList<fAclEntry>();
		Iterator<fAclEntry> it = getIterator();
		while(it.hasNext())
		{
			fAclEntry cur = it.next();
			if(!oldACL.myACL.containsKey(cur.getSubject().getName()))
			{
				ar.add(cur);
			}
		}
		return ar.iterator();
	}
	
	/* (non-Javadoc)
	 * Gets the entries in this that have updated permissions in the passed acl list.
	 */
	public synchronized Iterator<fAclEntry> modified(fAclList oldACL)
	{
		ArrayList<fAclEntry> ar = new ArrayList<fAclEntry>();
		Iterator<fAclEntry> it = getIterator();
		while(it.hasNext())
		{
			fAclEntry cur = it.next();
			// Uses the exact-name find, so group or wildcard matches in oldACL are not considered.
			fAclEntry other = oldACL.get(cur.getSubject());
			if(other != null)
			{
				if(other.getPriv() != cur.getPriv())
				{
					ar.add(cur);
				}
			}
		}
		return ar.iterator();
	}
	

	/**
	 * Get an iterator.
	 * Careful coding to avoid deadlock if you use this for some processing!
	 */
	public Iterator<fAclEntry> getIterator()
	{
		return myACL.values().iterator();
	}

	private boolean checkPermission(fAclEntry anAclEntry, long thePermissions)
	{
		if(anAclEntry != null && performSecurityCheck(anAclEntry, thePermissions))
		{
			return true;                           
		}
		return false;
	}
	
	/**
	 * Method checkPerms.
	 * @param theSubject
	 * @param thePerms
	 * @return boolean
	 * 
	 */
	public boolean checkPerms(fSubject theSubject, long thePerms)
	{		
		return checkPerms(theSubject,thePerms,false);
	}
	
	public boolean checkPerms(fSubject theSubject, final long thePerms, final boolean excludeWildcard)
	{
		// With the wildcard excluded, a subject that no entry resolves to is checked as the "*@*"
		// subject itself, with all wildcard fallbacks disabled.
		if(excludeWildcard) {
            fAclEntry f = this.lookup(theSubject,true);
            if(f != null) {
                return doPermCheck(theSubject,thePerms,excludeWildcard);
            }
            else {
                return doPermCheck(new fSubject("*@*"), thePerms,true);
            }
            
        }
        else {
            boolean check = doPermCheck(theSubject,thePerms,excludeWildcard);
            if(!check) {
                // On failure, retries as the literal "*@*" subject, which matches the "*@*" entry
                // or any user or host wildcard for "*".
                check = doPermCheck(new fSubject("*@*"), thePerms,false);
            }
            return check;
        }
	}

	/**
     * Method doPermCheck.
     * @param theSubject
     * @param thePerms
     * @return boolean
     * 
     */
    private synchronized boolean doPermCheck(fSubject theSubject, long thePerms, final boolean excludeWildcard)
    {
        // Fast path for matches on individual acl entries
        
        if (checkPermission(myACL.get(theSubject.getName()), thePerms)) {
            return true;
        }
        
        // Handle group case first
        for (fAclGroup group : myGroups.values()) {
            
            if (group.lookup(theSubject) != null) {             
                if ((myACL.get(group.getName()) != null) && (performSecurityCheck(myACL.get(group.getName()), thePerms))) {
                    return true;
                }
            }
        }

        // We allow wildcard in user or host and check those
        
        if (checkPermission(myNameLookup.get(theSubject.getUser()), thePerms)) {
            return true;
        }
        
        if (checkPermission(myHostLookup.get(theSubject.getHost()), thePerms)) {
            return true;
        }

        //We hit the wildcard lastly
        if (!excludeWildcard) {
            return checkPermission(myWildcardEntry, thePerms);
        }
        return false;
    }
	
	/**
	 * Method performSecurityCheck.
	 * @param theAclEntry
	 * @param thePerms
	 * @return boolean
	 * 
	 */
	private boolean performSecurityCheck(fAclEntry theAclEntry, long thePerms)
	{
		long entryPerm = theAclEntry.getPriv();
		// Bit 8 grants every permission
		if((entryPerm & 8L) == 8L)
		{
			return true;
		}
		else
		{
			return ((entryPerm & thePerms) == thePerms);
		} 
	}

	
	public void update(Observable o, Object arg)
	{
		// A deregistered group is removed from this list and no longer observed; observers then
		// get a null argument, while other updates are relayed unchanged.
		if(arg instanceof fDeregisterGroupUpdate)
		{
			fDeregisterGroupUpdate gu = (fDeregisterGroupUpdate)arg;
			this.remove(gu.getfAclGroup());
			try
			{
				gu.getfAclGroup().deleteObserver(this);
			} catch (Exception e)
			{
			}
			setChanged();
			notifyObservers(null);
		}
		else
		{
			setChanged();
			notifyObservers(arg);
		}
	}
}
