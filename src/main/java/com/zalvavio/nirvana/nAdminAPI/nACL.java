package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.MergeManager;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.SortedVector;

import java.util.Enumeration;
import java.util.Observable;

/**
 * A nirvana ACL is a collection of zero or more nACLEntry objects, kept sorted
 * by subject, each of which grants privileges to a subject over the ACL's
 * 'parent' object. Since this class extends Observable, any Observer derived
 * object can monitor changes to the ACL's entries.
 *
 *
 * @see nACLEntry
 * @see nBaseAdminException
 * @see nAdminIllegalArgumentException
 */
public class nACL extends Observable
{
	/*
	 * vector to keep acl entries
	 */
	protected SortedVector myACL;

	/*
	 * manager for merging vectors
	 */
	protected Merge myManager;
	/*
	 * has this acl changed since last time we published it
	 */
	protected boolean hasChanged = false;

	/**
	 * constructor that creates an empty ACL
	 */
	protected nACL()
	{
		myACL = new SortedVector();
		myManager = new Merge();
	}

	/**
	 * Shared null check, so every subject lookup rejects null with the same message.
	 */
	private void checkNullSubject(String aSubject) throws nAdminIllegalArgumentException
	{
		if(aSubject == null)
		{
			throw new nAdminIllegalArgumentException("subject is null");
		}
	}

	/**
	 * Returns the index of the first '@'; a subject with no '@' is rejected.
	 */
	private int checkMalformedSubject(String aSubject) throws nAdminIllegalArgumentException
	{
		int marker = aSubject.indexOf("@");
		if( marker == -1)
		{
			throw new nAdminIllegalArgumentException("malformed subject. Must be user@host");
		}
		return marker;
	}

	/**
	 * Method to obtain a nACLEntry for the string subject supplied.
	 *
	 * @param aSubject in the format of user@host
	 * @return nACLEntry
	 * @throws nACLEntryNotFoundException if no ACL entry exists for the subject
	 * @throws nAdminIllegalArgumentException if the subject is null
	 */
	public nACLEntry find(String aSubject) throws nACLEntryNotFoundException, nAdminIllegalArgumentException
	{
		//check if we  are dealing with a null string
		checkNullSubject(aSubject);

		// The lookup uses the string exactly as given. Unlike remove(String), it does not
		// lower-case the subject first.
		nACLEntry entry = (nACLEntry) myACL.find(aSubject);
		if( entry != null)
		{
			//if we found an object well and good
			return entry;
		}
		else
		{
			//otherwise throw a nACLEntryNotFoundException
			throw new nACLEntryNotFoundException(aSubject);
		}
	}

	/**
	 * Checks whether the ACL holds an entry for the given subject.
	 *
	 * @param aSubject
	 * @return boolean
	 */
	public boolean contains(String aSubject) throws nAdminIllegalArgumentException
	{
		checkNullSubject(aSubject);
		nACLEntry entry = (nACLEntry) myACL.find(aSubject);
		if( entry != null)
		{
			//if we found an object well and good
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Method to obtain a nACLEntry for the nACLEntry object supplied.
	 *
	 * @param aEntry	the entry to compare against
	 * @return the found nACLEntry
	 * @throws nACLEntryNotFoundException if no ACL entry exists for the subject
	 * @throws nAdminIllegalArgumentException if the entry is null
	 */
	public nACLEntry find(nACLEntry aEntry) throws nACLEntryNotFoundException, nAdminIllegalArgumentException
    {
		if (aEntry == null)
		{
			throw new nAdminIllegalArgumentException("acl entry is null");
		}//if

		// The match is by subject name through nACLEntry.isMatch, not by object identity.
		nACLEntry entry = (nACLEntry) myACL.find(aEntry);
		if( entry != null)
		{
			//if we found an object well and good
			return entry;
		}
		else
		{
			//otherwise throw a nACLEntryNotFoundException
			throw new nACLEntryNotFoundException(aEntry.getSubject());
		}
	}

	/**
	 * Method to obtain an enumeration of all entries in the ACL.
	 *
	 * @return an enumeration of the nACLEntries that make up the ACL
	 */
	public Enumeration getEntries()
	{
		return myACL.elements();
	}

	/**
	 * Returns the acl entries, taken from a new vector if copyData is true
	 *
	 * @param copyData
	 * @return Enumeration
	 */
	public Enumeration getCopyEntries(boolean copyData)
	{
		// With copyData false, the caller walks the live vector, so later changes to the ACL show
		// up in it.
		if(!copyData)
		{
			return myACL.elements();
		}
		// The copy is a new vector, but it holds the same entry objects, so a change to an entry
		// still affects this ACL.
		SortedVector vAcl = new SortedVector();
		for (int i = 0; i < myACL.size(); i ++)
		{
			try
			{
				vAcl.add(myACL.elementAt(i));
			}
			catch (Exception ignore)
			{
			}
		}
		return vAcl.elements();
	}

	/**
	 * Method to return a nACLEntry from the ACL at the given index.
	 *
	 * @param aIndex the index of the required nACLEntry. must not be negative
	 * @return the nACLEntry at the given index
	 * @throws nAdminIllegalArgumentException if the index is &lt 0 or &gt the size of the ACL.
	 */
	public nACLEntry get( int aIndex) throws nAdminIllegalArgumentException
	{
		// The upper check uses '>' rather than '>=', so an index equal to size() passes this check
		// and goes on to elementAt.
		if(aIndex < 0)
		{
			throw new nAdminIllegalArgumentException("Negative index value");
		}
		else if(aIndex > myACL.size())
		{
			throw new nAdminIllegalArgumentException("Index value > ACL size");
		}
		else
		{
			return (nACLEntry) myACL.elementAt(aIndex);
		}
	}

	/**
	 * This method will return the number of entries in the ACL.
	 *
	 * @return int
	 */
	public int size()
	{
		return myACL.size();
	}

	/**
	 * Method to remove a given nACLEntry identified by the given subject (user@host).
	 *
	 * @param aSubject
	 * @throws nACLEntryNotFoundException if no nACLEntry matches the given subject
	 * @throws nAdminIllegalArgumentException if the given subject is null or malformed
	 */
	public synchronized void remove(String aSubject) throws nACLEntryNotFoundException, nAdminIllegalArgumentException
	{
		checkNullSubject(aSubject);
		checkMalformedSubject(aSubject);

		// The subject is lower-cased before the lookup, so a subject given in mixed case can still
		// match.
		nACLEntry entry = (nACLEntry) myACL.find(aSubject.toLowerCase());
		if( entry != null)
		{
			myACL.remove(entry);
			//notify any observers
			hasChanged = true;
			// setChanged marks the Observable only. Observers are not told until notifyObservers
			// is called, for example through sendToObservers.
			setChanged();
		}
		else
		{
			throw new nACLEntryNotFoundException(aSubject);
		}
	}

		/**
		 * Method to remove the nACLEntry matching the given entry.
		 *
		 * @param aEntry
		 * @throws nACLEntryNotFoundException if no nACLEntry matches the given entry
		 * @throws nAdminIllegalArgumentException if the given entry is null
		 */
		public synchronized void remove(nACLEntry aEntry) throws nACLEntryNotFoundException, nAdminIllegalArgumentException
		{

			if (aEntry == null)
			{
				throw new nAdminIllegalArgumentException("acl entry is null");
			}//if

			// The entry is found by subject, then the caller's object is passed to myACL.remove.
			nACLEntry entry = (nACLEntry) myACL.find(aEntry);
			if( entry != null)
			{
				myACL.remove(aEntry);
				//notify any observers
				hasChanged = true;
				setChanged();
			}
			else
			{
				throw new nACLEntryNotFoundException(aEntry.getSubject());
			}
		}

	/**
	 * Replace all entries of this ACL with the entries of the given ACL
	 */
	protected synchronized void copy(nACL aAcl)
	{
		// Entries are shared with aAcl, not cloned. Any entry that fails to add is skipped without
		// notice, and hasChanged is not set.
		myACL.removeAllElements();
		for(int i = 0; i < aAcl.size(); i++)
		{
			try
		{
			myACL.add((nACLEntry)aAcl.myACL.elementAt(i));
		}
		catch (Exception ignore)
		{
		}
		}
	}

	/**
	 * Remove all entries from the ACL
	 */
	public synchronized void removeAll()
	{
		// Observable.setChanged is not called here, unlike in remove and add.
		hasChanged = true;
		myACL.removeAllElements();
	}

	/**
	 * Method to replace an existing nACLEntry object
	 *
	 * @param aEntry the nACLEntry to replace
	 * @throws nACLEntryNotFoundException if no entry with matching subject is found
	 * @throws nAdminIllegalArgumentException if aEntry is null
	 */
	public synchronized void replace(nACLEntry aEntry) throws nACLEntryNotFoundException, nAdminIllegalArgumentException
	{
		if (aEntry == null)
		{
			throw new nAdminIllegalArgumentException("acl entry is null");
		}//if

		nACLEntry entry = (nACLEntry) myACL.find(aEntry);
		if( entry != null)
		{
			//given object must be the same as the one found... now we must replace
			//the bits

			entry.myBitSet = aEntry.myBitSet;
			//now make sure we notify everything that would be interested
			hasChanged = true;
			setChanged();
		}
		else
		{
			throw new nACLEntryNotFoundException(aEntry.getSubject());
		}
	}


	/**
	 * Method to add an nACLEntry to the ACL.
	 *
	 * @param aEntry the nACLEntry to add
	 * @throws nBaseAdminException if adding the entry fails for any other reason
	 * @throws nDuplicateACLEntryException if the ACL already contains an entry for this subject
	 * @throws nAdminIllegalArgumentException if aEntry is null
	 */
	public synchronized void add( nACLEntry aEntry) throws nBaseAdminException,nDuplicateACLEntryException, nAdminIllegalArgumentException
	{
		if(aEntry == null)
		{
			throw new nAdminIllegalArgumentException("ACL Entry is null");
		}
		try
		{
			myACL.add(aEntry);
			//Inform the observers that we have changed all on our own
			hasChanged = true;
			setChanged();
		}

		catch (Exception e)
		{
			// SortedVector reports a duplicate subject through the message text, so these two
			// messages are mapped to nDuplicateACLEntryException. A null message would throw a
			// NullPointerException here.
			if(e.getMessage().equalsIgnoreCase("Elements not in order") || e.getMessage().equalsIgnoreCase("Duplicates not allowed"))
			{
				throw new nDuplicateACLEntryException(aEntry.getSubject());
			}
			else
			{
				throw new nBaseAdminException("Unknown exception thrown adding acl entry:" +
				aEntry.getSubject() + ":" + e.getMessage());
			}

		}

	}

	/**
	 * we need to be able to check if any changes has been made to this
	 * so we can sure the acl has the relavant changes
	 * */
	protected synchronized boolean changedShape()
	{
	   // Collects the per-entry change flags into the ACL flag and clears them on the entries.
	   // hasChanged itself is cleared only by resetChange.
	   for(int i = 0; i < myACL.size(); i++)
	   {
		 	nACLEntry entry = (nACLEntry) myACL.elementAt( i);
		 	if(entry.hasChanged)
		 	{
				entry.hasChanged = false;
				hasChanged = true;
		 	}
	   }
	   return hasChanged;
	}

	protected synchronized void resetChange()
	{
		hasChanged = false;
	}
	/**
	 * Method used internally by the API to merge ACLs.
	 *
	 * @param aAcl the new ACL to merge with the existing ACL
	 */
	protected synchronized void merge( nACL aAcl)
	{
		// Merge sends a notification to observers for each added, deleted or changed entry.
		myACL.merge(aAcl.myACL, myManager);
		// Object.notify needs the monitor of this object, which the synchronized method holds.
		notify();
	}


	protected void sendToObservers(Object aEntry)
	{
		setChanged();
		notifyObservers(aEntry);
	}

   /**
    * Keeps the given vector as is, so the caller and this ACL share the same storage.
    */
   protected nACL(SortedVector aAcl)
   {
   	myACL = aAcl;
	myManager = new Merge();
   }


   class Merge implements MergeManager
   {
   	public Merge()
   	{
	}
	public void deleted(SortedObject aItem)
	{
		sendToObservers(aItem);
	}
	public void added(SortedObject aItem)
	{
		sendToObservers(aItem);
	}
	// Takes over the new privileges only when they differ from the old ones.
	public void merge(SortedObject aOld, SortedObject aNew)
	{
		// An old and a new entry are paired by subject. Only differing privilege bits count as a
		// change, and the old object is kept and updated.
		nACLEntry oldEntry = (nACLEntry)aOld;
		nACLEntry newEntry = (nACLEntry)aNew;
		boolean changed = false;
		if(!oldEntry.getBitSet().equals(newEntry.getBitSet()))
		{
			changed = true;
		}
		if(changed)
		{
			oldEntry.myBitSet = newEntry.myBitSet;
			sendToObservers(oldEntry);
		}

	}
   }
}
