package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.fDefaultSecureObject;
import com.zalvavio.foundation.security.fSecurityGroupManager;
import com.zalvavio.foundation.security.fSubject;

import java.io.IOException;

/**
 * Class that represents a Nirvana Realm
 */
public class nSecureRealm extends fDefaultSecureObject implements fExternalable, SortedObject
{
	/** The ACL for use of the Admin API */
	public static final long REALM_ADMIN = 1 << 4;
	
	/** The ACL for control of remote realms */
	public static final long REALM_MANAGE_REALMS = 1<<5;
	
	/** The ACL for control of joins */
	public static final long REALM_MANAGE_JOINS = 1<<6;
	
	/** The ACL for control of channels */
	public static final long REALM_MANAGE_CHANNELS = 1<<7;

	/** The ACL for controlling if people can access this realm */
	public static final long REALM_ALLOW_ACCESS = 1 << 8;
	
	/** The ACL for controlling if people can access this realm over the configured connection count */
	public static final long REALM_OVERRIDE_CONNECTION_COUNT = 1 << 9;
	
	/** The ACL for control of the server configuration */
	public static final long REALM_CONFIGURATION = 1<<10;	
	
	/** The ACL for control of data groups */
	public static final long REALM_MANAGE_DATA_GROUPS = 1 << 12;
	
	/** The ACL for controlling if people can write to the global data group */
	public static final long REALM_PUBLISH_GLOBAL_DATA_GROUPS = 1 << 13;
	
	/** The ACL for controlling if people can take ownership of data groups */
	public static final long REALM_TAKE_OWNERSHIP_DATA_GROUPS = 1 << 14;
	
	/** The MAX level in this system */
	private static long MAX_LEVEL = 1 << 15;
	/** Flag to define all ACL down to max_level */
	public static final long REALM_ALL = MAX_LEVEL  - 1;

	/** The names of the ACL levels */ 
	protected static String[] ACL_NAMES = new String[] {
		fDefaultSecureObject.ACL_NAMES[0],fDefaultSecureObject.ACL_NAMES[1],fDefaultSecureObject.ACL_NAMES[2],fDefaultSecureObject.ACL_NAMES[3],
		"Use AdminAPI", "Manage Realms", "Manage Joins", "Manage Channels", "Allowed Access to Realm", "Override Connection count", "Manage Server Configuration",
		"Manage Data Groups", "Publish to Global Data Group", "Take ownership of Data Groups" 
	};
	
	/** The descriptions of the ACL levels */
	protected static String[] ACL_DESCRIPTIONS = new String[] {
		fDefaultSecureObject.ACL_DESCRIPTIONS[0],fDefaultSecureObject.ACL_DESCRIPTIONS[1],fDefaultSecureObject.ACL_DESCRIPTIONS[2],fDefaultSecureObject.ACL_DESCRIPTIONS[3],
		"Allowed to use the Admin API functions","Allowed to add or remove remote realms","Allowed to add or remove joins to this realm", "Allowed to add or remove channels from this realm",
		"Allowed to access this realm","Allowed to override connection count","Allowed to change the server configuration", "Allowed to add, delete and modify Data Groups", "Allowed to publish to the global Data Group",
		"Allowed to take ownership of any DataGroup"
	};
	
	/** The list of connections associated with this realm */
	protected Vector<fConnectionDetails> myConnections = new Vector<fConnectionDetails>();
	/** The name of the realm */
	protected String name;
	/**
	 * Stored with a leading "/" added by setMountPoint, and only once it passes validation; null
	 * means no mount point is set.
	 */
	protected String myMountPoint;
	protected String myClusterName;
	
	/**
	 * Used to build an instance that readExternal then fills in, so no name or connections are set
	 * here.
	 */
	public nSecureRealm()
	{
		super(false, false);
	}
	
	/**
	 * Create a Realm object
	 * @param name The name of the realm
	 * @param connectionUrl The list of connection urls
	 */
	public nSecureRealm( String name, String[] connectionUrl)
	{
		// Connection urls that are null or fail to parse are dropped by setConnections, so the
		// realm may end up with fewer connections than urls given.
		super(true);
		setName(name);
		setConnections(connectionUrl);
	}
	
	/**
	 * Create a Realm object
	 * @param name The name of the realm
	 * @param connectionDetails A list of standard connection details objects
	 */
	public nSecureRealm( String name, fConnectionDetails[] connectionDetails)
	{
		super(true);
		setName(name);
		setConnectionsDetails(connectionDetails);
	}

	/**
	 * Create a Realm object using the given security group manager
	 * @param securityManager the security group manager
	 */
	public nSecureRealm(fSecurityGroupManager securityManager)
	{
		super(true);
		// The given manager replaces whatever the superclass constructor set up; name and
		// connections stay unset.
		this.securityManager = securityManager;
	}

	/**
	 * Set the connections for this realm, skipping null or invalid urls
	 * @param connectionUrl The list of connection urls
	 */
	public void setConnections(String[] connectionUrl)
	{
		// The old list is cleared before any url is parsed, so if every url is bad the realm is
		// left with no connections at all.
		myConnections.removeAllElements();
		// A null array throws NullPointerException here, after the list has already been cleared.
		for(String current : connectionUrl)
		{
			if(current != null)
			{
				try
				{
					// Any exception from parsing the url is swallowed and that url is skipped
					// without a report.
					fConnectionDetails details = new fConnectionDetails(current);
					myConnections.addElement(details);
				}
				catch(Exception e){}
			}
		}
	}
	
	/**
	 * Set the connections for this realm
	 * @param connectionDetails the standard connection details objects
	 */
	public void setConnectionsDetails(fConnectionDetails[] connectionDetails)
	{
		// Entries are copied as they are, so null details are kept, and a null array throws after
		// the list has been cleared.
		myConnections.removeAllElements();
		for(fConnectionDetails detail : connectionDetails)
			myConnections.addElement(detail);
	}

	/**
	 * Create a Realm object
	 * @param name The name of the realm
	 * @param myConnections The list of connections for this realm
	 */
	public nSecureRealm( String name, Vector<fConnectionDetails> myConnections)
	{
		super(true);
		// The caller's vector is kept rather than copied, so later changes on either side are seen
		// by both.
		this.myConnections = myConnections;
		setName(name);
	}
	
	public void init()
	{}

	/**
	 * Get the list of connection details
	 * @return the connection details
	 */
	public Vector<fConnectionDetails> getConnections()
	{
		// Returns the live list, so callers that change it change this realm.
		return myConnections;
	}
	
	/**
	 * Get the list of PUBLIC connection details
	 * @return PUBLIC connection details only
	 */
	public Vector<fConnectionDetails> getPublicConnections()
	{
		// A new vector is built each call, so changing it leaves the realm untouched.
		Vector<fConnectionDetails> myPublicConnections = new Vector<fConnectionDetails>();
		for(int i=0;i<myConnections.size();i++)
		{
			fConnectionDetails details = myConnections.elementAt(i);
			// A connection counts as public only if it is both advertised and flagged for client
			// connects; a null entry throws here.
			if(details.getAdvertise() && details.getClientConnectFlag())
				myPublicConnections.add(details);
		}
		return myPublicConnections;
	}

	/**
	 * Get the name of the Realm
	 * @return The realm name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Set the name of the Realm
	 * @param name The name of the realm
	 */
	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * Set the name of the cluster that this realm is part of
	 * @param clusterName
	 */
	public void setRemoteClusterName(String clusterName)
	{
		myClusterName = clusterName;
	}
	
	public String getRemoteClusterName()
	{
		return myClusterName;
	}

	/**
	 * Get the mount point for this realm
	 * @return the mount point
	 */
	public String getMountPoint()
	{
		return myMountPoint;
	}

	/**
	 * Set the mount point for this realm
	 * @param mountPoint the mountPoint
	 */
	public void setMountPoint(String mountPoint)
	{
		// A null mount point leaves the current value in place rather than clearing it.
		if(mountPoint == null)
			return;
		try
		{
			// The "/" is added before validation, so the caller passes the path without it; if
			// validation throws, the old value is kept.
			myMountPoint = com.zalvavio.nirvana.base.nConstants.validateMountPoint("/" + mountPoint);
		}
		catch (Exception e){}
	}

	/**
	 * @see com.zalvavio.foundation.base.fExternalable#readExternal(com.zalvavio.foundation.io.fEventInputStream)
	 */
	public void readExternal(fEventInputStream in) throws IOException
	{
		// Fields must be read in exactly the order writeExternal writes them: the superclass
		// state, the name, the flags byte, the mount point if bit 0x01 is set, the connection
		// count and entries, then the cluster name if bit 0x02 is set.
		super.readExternal(in);
		name = in.readString();
		byte flags = in.readByte();
		if((flags & 0x01) != 0)
			myMountPoint = in.readString();
		
		fConnectionDetails details;
		int s = in.readInt();
		for(int i=0;i<s;i++)
		{
			details = new fConnectionDetails();
			details.readExternal(in);
			// Entries are added to the existing list rather than replacing it, so reading into a
			// realm that already has connections keeps the old ones.
			myConnections.addElement(details);
		}
		// The cluster name comes after the connections, so bit 0x02 is read and used only once the
		// whole connection list has been read.
		if((flags & 0x02) != 0)
			myClusterName = in.readString();
	}
	
	/**
	 * @see com.zalvavio.foundation.base.fExternalable#writeExternal(com.zalvavio.foundation.io.fEventOutputStream)
	 */
	public void writeExternal(fEventOutputStream out) throws IOException
	{
		super.writeExternal(out);
		out.writeString(name);
		// Bit 0x01 marks that a mount point follows and bit 0x02 that a cluster name follows; with
		// both set the flags byte is 3.
		byte flags = 0;
		if(myMountPoint != null) 
			flags += 1;
		if(myClusterName != null)
			flags += 2;
		
		out.writeByte(flags);
		
		if(myMountPoint != null) out.writeString(myMountPoint);
		
		out.writeInt(myConnections.size());
		for(int i=0;i<myConnections.size();i++)
			myConnections.elementAt(i).writeExternal(out);
		// This must stay after the connection list to match the read order in readExternal.
		if(myClusterName != null) out.writeString(myClusterName);
	}

	/**
	 * @see com.zalvavio.foundation.security.fDefaultSecureObject#getACLNames()
	 */
	public String[] getACLNames()
	{
		return ACL_NAMES;
	}

	/**
	 * @see com.zalvavio.foundation.security.fDefaultSecureObject#getACLDescriptions()
	 */
	public String[] getACLDescriptions()
	{
		return ACL_DESCRIPTIONS;
	}
	
	/**
	 * @see com.zalvavio.foundation.security.fDefaultSecureObject#check(com.zalvavio.foundation.security.fSubject, long)
	 */
	public boolean check(fSubject subject, long type)
	{
		return check(subject, type, true);
	}

	/**
	 * @see com.zalvavio.foundation.security.fDefaultSecureObject#check(com.zalvavio.foundation.security.fSubject, long, boolean)
	 */
	public synchronized boolean check(fSubject subject, long type, boolean useSession)
	{
		// Synchronized so that concurrent ACL checks on one realm run one at a time.
		return super.check(subject, type, useSession);
	}

	/**
	 * @see com.zalvavio.foundation.collections.SortedObject#lessThan(java.lang.Object)
	 */
	public boolean lessThan(Object object)
	{
		return compare(object) < 0;
	}

	/**
	 * @see com.zalvavio.foundation.collections.SortedObject#lessThan(long)
	 */
	public boolean lessThan(long object)
	{
		// A realm never sorts before a numeric key.
		return false;
	}

	/**
	 * This is an overload taking a long, not an override of Object.equals; it always reports no
	 * match.
	 */
	public boolean equals(long object)
	{
		return false;
	}

	/**
	 * @see com.zalvavio.foundation.collections.SortedObject#equals(java.lang.Object)
	 */
	public boolean isMatch(Object object)
	{
		return compare(object) == 0;
	}
	
	private int compare(Object object)
	{
		// The other name is compared against this one, so the sign is reversed from natural order:
		// "b".lessThan("a") is true, because "a".compareTo("b") is negative. A null name on either
		// side throws NullPointerException.
		if(object instanceof nSecureRealm)
			return ((nSecureRealm)object).name.compareTo(name);
		else if(object instanceof String)
			return ((String)object).compareTo(name);
		else
			return 1;
	}
	
	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Deprecated
	public boolean equals(Object object)
	{
		return isMatch(object);
	}
	
	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		// Hashes by name only, in line with equals matching on name, so renaming a realm that is
		// held in a hash collection makes it unreachable there.
		return name==null?0:name.hashCode();
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Name: ").append(name).append("\n");
		if(myMountPoint != null)
			sb.append("Mount Point: ").append(myMountPoint).append("\n");
		if(myClusterName != null)
			sb.append("Cluster Name: ").append(myClusterName).append("\n");
		for(int i=0;i<myConnections.size();i++)
			sb.append("Connection : ").append(i).append(") ").append(myConnections.elementAt(i).toString()).append("\n");
		return sb.toString();
	}
}
