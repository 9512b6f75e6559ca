/*
 * Holds an access-control list for a protected object and answers whether a subject holds given
 * permission bits. Constructors seed the list from the security manager singleton with superusers,
 * the everyone group and administrators. add and remove first check that the caller has the ADD or
 * REMOVE right, unless the add is forced. A check tries the subject's own entry, then the everyone
 * group's entry, then a user/host match against the administrator list with '*' wildcards.
 * Serialization writes an optional default caller followed by the list; reading remaps group
 * entries through the attached group manager.
 */
package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fBaseTransportObject;
import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class fDefaultSecureObject extends fBaseTransportObject implements fSecureObject, Observer {

	/**
	 * All permissions
	 */
	public static final long ACL_ALL_PERMISSIONS = -1;

	/**
	 * Default ACL entry permission
	 */
	public static final long ACL_DEFAULT_ENTRY = 0;
	/**
	 * Single-bit flags that can be combined, so ACL_ADMIN | ACL_ADD is 9; MAX_LEVEL equals the
	 * highest flag.
	 */
	public static final int ACL_ADD = 1;
	public static final int ACL_REMOVE = 2;
	public static final int ACL_LIST = 4;
	public static final int ACL_ADMIN = 8;
	public static final long MAX_LEVEL=8;
	
	/**
	 * Each index matches a bit position (bit 0 is ADD, bit 3 is ADMIN), which getACLName and
	 * getACLDescription rely on.
	 */
	protected static final String[] ACL_NAMES = {
	                                                "Add Permission", 
	                                                "Remove Permission", 
	                                                "List Permissions",
	                                                "Full Privileges"
	                                                };
	
	protected static final String[] ACL_DESCRIPTIONS = {
	                                                        "Add permissions to subjects", 
	                                                        "Remove permissions from subjects", 
	                                                        "List a subject permissions",
	                                                        "Set all privileges"
	                                                        };
	/**
	 * Optional; without it updateGroupReferences leaves the list unchanged.
	 */
	protected fSecurityGroupManager securityManager; 
	public void setSecurityManager(fSecurityGroupManager securityManager)
	{
		this.securityManager = securityManager;
	}
	
	// Caller used by add/remove when no caller is passed in
	private fSubject myDefaultCaller = null;

	/**
	 * @return the default superuser
	 */
	public static fSubject getDefaultSuperUser()
	{
		return fSecurityManager.getInstance().getDefaultSuperUser();
	}

	public static List<fSubject> getSuperUsers()
	{
		return fSecurityManager.getInstance().getSuperUsers();
	}

	/**
	 * @return The everyone user
	 */
	public static fSubject getEveryoneUser()
	{
		return fSecurityManager.getInstance().getEveryoneUser();
	}

	public static fSubject getEveryoneGroup()
	{
		return fSecurityManager.getInstance().getEveryoneGroup();
	}

	/**
	 * @return The administrators list
	 */
	public static Vector<fSubject> getAdmins()
	{
		return fSecurityManager.getInstance().getAdmins();
	}
	
	/**
	 * The ACL
	 */
	private fAclList myACL = null;

	/**
	 * When true, check skips the fallback to the everyone group's entry.
	 */
	transient protected boolean ignoreEveryonePermission = false;

	public fDefaultSecureObject()
	{
		this(false, true);
	}
		
	public fDefaultSecureObject(boolean setupAdministrators)
	{
		this(setupAdministrators, true);
	}
	/**
	*Constructor
	*@param addDefaultAdmins If true the superusers and administrators are added
	*@param addEveryoneGrp If true the everyone group is added with the default entry
	*/
	public fDefaultSecureObject(boolean addDefaultAdmins, boolean addEveryoneGrp)
	{
		// Seeding order: superusers get ADMIN|ADD, the everyone group gets 0 if it is not yet
		// present, and admins get ADMIN. An admin already present is replaced, so a superuser who
		// is also an admin ends with 8, not 9.
		myACL = new fAclList();
		try
		{
			if (addDefaultAdmins)
			{
				// Append the default superusers
		         
			    java.util.List<fSubject> list = getSuperUsers();
				for (fSubject defaultSuperUser : list)
				{
					myACL.add(defaultSuperUser, ACL_ADMIN | ACL_ADD);
				}
			}
            
            if (addEveryoneGrp && (myACL.get(getEveryoneGroup()) == null))
            {
                myACL.add(getEveryoneGroup(), ACL_DEFAULT_ENTRY);
            }
            
			// Initialize the ACL with Admin permissions for the core Admins
			if(addDefaultAdmins == true)
			{
			    Enumeration<fSubject> e = getAdmins().elements();

				while(e.hasMoreElements())
				{
					fSubject admin = e.nextElement();
					// Replace if the admin is already in list
					if (myACL.find(admin) != null)
					{
						myACL.remove(admin);
					}
					myACL.add(admin, ACL_ADMIN);
				}
			}
            // Registered only after seeding. Any exception during seeding is logged, and init
            // still runs with whatever entries were added.
            myACL.addObserver(this);
		}
		catch (Exception e1)
		{
			fConstants.logger.error(e1);
		}
		init();
	}

	public fDefaultSecureObject(fSubject defaultCaller)
	{
		this();
		// Set after this() runs, so the constructor's seeding never uses the default caller.
		myDefaultCaller = defaultCaller;
	}
	
	/**
	 * Refills the existing list in place instead of swapping the reference, so holders of getACL
	 * see the new entries. The atomic flag is passed on to each add.
	 */
	public void setACL (fAclList incomingACL, boolean atomic)
	{
		synchronized( myACL)
		{
			synchronized ( incomingACL )
			{
				myACL.clear();
				Iterator it = incomingACL.getIterator();
				while( it.hasNext()) 
				{
					fAclEntry item = (fAclEntry) it.next();
					myACL.add(item, atomic);
				}
			}
		}
	}
	
	public void setACL (fAclList incomingACL)
	{
		
	    setACL(incomingACL,true);
	}
	
	/**
	 * The method iterates the ACL entries, removes the ones that contain groups then adds the relevant group entries
	 * @return the updated list
	 */
	public fAclList updateGroupReferences()
	{
		// Without a group manager, the current list is returned as is.
		if (securityManager != null)
		{
			fAclList newAclList = new fAclList();
			Iterator it = this.myACL.getIterator();
			while (it.hasNext())
			{
				fAclEntry tmpAclEntry = (fAclEntry) it.next();
				// Each group entry is rebuilt from the manager's current group of the same name
				// with the same privileges. A group the manager no longer knows is dropped;
				// non-group entries are copied unchanged.
				if (tmpAclEntry.getSubject().isGroup())
				{
					fAclGroup tmpFoundGroup = securityManager.getGroup(tmpAclEntry.getSubject().getName());
					if (tmpFoundGroup != null )
					{
						newAclList.add(new fAclEntry(tmpFoundGroup, tmpAclEntry.getPriv()));
					}
					
				}
				else
				{
					newAclList.add(tmpAclEntry);
				}
			}
			// A new list object is created, so the observer has to be registered again.
			myACL = newAclList;
			this.myACL.addObserver(this);
		}
		return this.myACL;
	}
	
	public void destroy()
	{
		this.myACL.clear();
	}
	public Iterator<fAclEntry> getIterator()
	{
		return myACL.getIterator();
	}
	/*
	 * (non-Javadoc)
	 * @see com.zalvavio.foundation.security.fSecureObject#init()
	 */
	public void init()
	{

	}

	/*
	 * (non-Javadoc)
	 * @see com.zalvavio.foundation.security.fSecureObject#getACL()
	 */
	public fAclList getACL()
	{
		return myACL;
	}

	/**
	 * Shares the given list instead of copying it, so later edits through either holder affect
	 * both.
	 */
	public synchronized void setACLReference(fAclList aclList)
	{
		myACL = aclList;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalvavio.foundation.security.fSecureObject#clear()
	 */
	public void clear()
	{
		myACL.clear();
	}

	public void add(fAclEntry entry) throws fException
	{
		myACL.add(entry);
	}

	public boolean add(fSubject subj, long perm) throws fException
	{
		// Without a default caller, nothing changes and false is returned.
		if (myDefaultCaller != null)
		{
			return (add(myDefaultCaller, subj, perm));
		}
		else
		{
			return false;
		}

	}

	public boolean add(fSubject callerSub, fSubject subj, long perm) throws fException
	{
		return add(callerSub, subj, perm, false);
	}

	public boolean add(fSubject callerSub, fSubject subj, long perm, boolean force) throws fException
	{
		// force skips the caller's ACL_ADD check.
		if (force == true)
		{
			return createEntry(callerSub, subj, perm);
		}

		if(check(callerSub, ACL_ADD, true))
		{
			return createEntry(callerSub, subj, perm);
		}
		return false;
	}
	
	public boolean createEntry(fSubject callerSub, fSubject subj, long perm)
	{
		// Merges bits into an existing entry. If it already has every requested bit, the method
		// returns true at once; otherwise the entry is re-added with both sets, so an entry of 1
		// (ADD) plus perm 4 becomes 5.
		fAclEntry entry = myACL.find(subj);
		if (entry != null)
		{
			// The entry already exists with the same perms
			if((entry.getPriv() & perm)==perm) 
			{
				return true;
			}

			//Accounting for perm update
			synchronized(myACL)
			{
				myACL.remove(entry);
				try{
					this.myACL.add(subj,(entry.getPriv() | perm));
				}catch(Exception e)
				{
					fConstants.logger.error(e);
				}	
			}
			return true;
		}
		
		try{
			synchronized(myACL)
			{		
				// ACL_DEFAULT_ENTRY is 0, so the stored value is just perm. Any failure here is
				// only logged, and the method still returns true.
				this.myACL.add(subj,(ACL_DEFAULT_ENTRY | perm));
			}
		}catch(Exception e)
		{
			fConstants.logger.error(e);
		}		



		return true;
	}

	public boolean contains(fSubject subj)
	{
		boolean bFound;

		synchronized(myACL)
		{
		    // The entry already exists
			bFound = (myACL.find(subj) != null);
		}

		return bFound;
	}

	public fAclEntry get(fSubject subj)
	{
		fAclEntry entry;

		synchronized (myACL) 
		{
			entry = myACL.find(subj);
		}

		return entry;
	}

	public void remove(String subjName)
	{
		myACL.remove(subjName);
	}

	public void remove(fSubject subj)
	{
		// Removes by the subject's string form, unlike remove(fAclEntry), which passes the entry
		// itself.
		myACL.remove(subj.toString());
	}
	
	public boolean remove(fAclEntry entry)
	{
		// true only when the list's remove returned a non-null value.
		return (myACL.remove(entry) == null ? false:true);
	}
		
	public boolean remove(fSubject subj, long perm) throws fException
	{
		if(myDefaultCaller != null)
		{
			return(remove(myDefaultCaller, subj, perm));
		}
		else
		{
			return false;
		}
	}

	public boolean remove(fSubject callerSub, fSubject subj, long perm) throws fException
	{
		boolean bRet = true;

		// Fails with false when the caller lacks ACL_REMOVE; a match in the admin list also
		// counts.
		if(check(callerSub, fDefaultSecureObject.ACL_REMOVE, true) == true)
		{
			synchronized(myACL) 
			{
			    // The entry exists
				fAclEntry entry = myACL.find(subj);

				if(entry == null)
				{
					bRet = false;
				}
				else
				{
					// -1 has every bit set, so removing it deletes the whole entry.
					if(perm == ACL_ALL_PERMISSIONS)
					{
					    // Removing all permissions deletes the entry
						myACL.remove(subj);
					}
					else
					{
						long oldPerm = entry.getPriv();
						// All requested bits must be present. An entry of 5 with perm 4 becomes 1,
						// while an entry of 1 with perm 5 is left as is and still returns true.
						if((oldPerm & perm) != perm)
						{
							return true;
						}
						entry.setPriv((oldPerm & (~perm)));
					}
				}
			}
			return bRet;
		}
		else
		{
			return false;
		}
	}

	public boolean check(fSubject subj, long perm, boolean checkAdmins)
	{
		// This overload always reports failures.
		return check(subj, perm, true, checkAdmins);
	}

	public boolean check(fSubject subj, long perm, boolean report, boolean checkAdmins)
	{
		boolean bRet = false;

		bRet = doCheck(subj, perm);
		if (!bRet && !ignoreEveryonePermission) {
			bRet = doCheck(getEveryone(), perm);
		}
		if (!bRet && checkAdmins) {
			// The admin match ignores perm, so a listed admin passes any permission check.
			bRet = doCheckOld(getAdmins(), subj);
		}
		// When debug logging is on, a failure also dumps the whole ACL.
		if(report && !bRet && fConstants.logger.isDebugEnabled()) {
			fConstants.logger.debug("Subject : " + subj.toString() + " failed " + getACLName(perm) + " Perm : " + perm);
			String aclContent = "Beginning dump for ACL \n\n" + myACL.toString();
			fConstants.logger.debug(aclContent);			
		}
		
		return bRet;
	}


	public String getACLName(long val)
	{
	    int i = 0;
	    long newVal = val;
	    // Counts trailing zero bits to find an index, so 4 gives index 2 ("List Permissions") and
	    // 9 gives index 0 from its lowest bit. For 0, the loop runs to 64, and the method falls
	    // through to the unknown message.
	    for(; (newVal&1) == 0 && i<64; i++)
	    {
	        newVal = newVal >> 1;
	    }
	    
	    if(i < getACLNames().length)
	    {
	        return(getACLNames()[i]);
	    }
	    
	    return("Unknown Permission : Value = " + val);
	}

	public String getACLDescription(long val)
	{
	    int i = 0;
	    long newVal = val;
	    // Same lowest-bit mapping as getACLName, applied to the descriptions.
	    for(; (newVal&1) == 0 && i<64; i++)
	    {
	        newVal = newVal >> 1;
	    }
	    
	    if(i < getACLDescriptions().length)
	    {
	        return(getACLDescriptions()[i]);
	    }
	    
	    return("Unknown Permission Description : Value = " + val);
	}
	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.security.fSecureObject#getACLNames()
	 */
	public String[] getACLNames()
	{
	    return(ACL_NAMES);
	}
	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.security.fSecureObject#getACLDescriptions()
	 */
	public String[] getACLDescriptions()
	{
	    return(ACL_DESCRIPTIONS);
	}
	
	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.security.fSecureObject#getMaxLevel()
	 */
	public long getMaxLevel()
	{
	    return(MAX_LEVEL);
	}
	
	public fSubject getEveryone()
	{
		return(getEveryoneGroup());
	}
	
	
	private boolean doCheck(fSubject subj, long perm) {
		return myACL.checkPerms(subj,perm);
	}

	private boolean doCheckOld(Vector<fSubject> admins, fSubject subj)
	{
		// An exact user and host match ignores case. An admin host of "*" matches the user
		// case-sensitively, and an admin user of "*" matches the host ignoring case. Because of
		// the else-if, an admin with both set to "*" matches only on the user, so "*@*" matches
		// only a subject whose user is "*".
		String user = subj.getUser(), host = subj.getHost(), tuser, thost;
		fSubject tsub;
		for(int i=0;i<admins.size();i++)
		{
			tsub = admins.elementAt(i);
			tuser = tsub.getUser();
			thost = tsub.getHost();

			if (user.equalsIgnoreCase(tuser) && host.equalsIgnoreCase(thost)) {
				return true;
			}
			if (thost.compareTo("*") == 0)
			{
				if (tuser.compareTo(user) == 0)
				{
					return(true);
				}
			}
			else if (tuser.compareTo("*") == 0)
			{
				if (thost.equalsIgnoreCase(host))
				{
					return(true);
				}
			}
		}
		return(false);
	}

	/**
	 * @see com.zalvavio.foundation.base.fBaseTransportObject#readExternal(com.zalvavio.foundation
	 *      .io.fEventInputStream)
	 */
	public void readExternal(fEventInputStream in) throws IOException
	{
		// The flag byte says whether a default caller follows, mirroring writeExternal.
		if (in.readBoolean())
		{
			myDefaultCaller = new fSubject();
			myDefaultCaller.readExternal(in);
		}
		else
		{
			myDefaultCaller = null;
		}
		myACL = new fAclList();
		myACL.readExternal(in);
		// The freshly read list gets an observer only when a group manager is set, since only that
		// branch of updateGroupReferences registers one.
		myACL = updateGroupReferences();
	}

	/**
	 * @see com.zalvavio.foundation.base.fBaseTransportObject#writeExternal(com.zalvavio.foundation
	 *      .io.fEventOutputStream)
	 */
	public void writeExternal(fEventOutputStream out) throws IOException
	{
		if (myDefaultCaller != null)
		{
			out.writeBoolean(true);
			myDefaultCaller.writeExternal(out);
		}
		else
		{
			out.writeBoolean(false);
		}
		myACL.writeExternal(out);
	}
	@Override
    public void update(Observable o, Object arg)
    {

    }

}
