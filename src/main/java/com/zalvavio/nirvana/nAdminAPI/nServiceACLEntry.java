package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.security.fAclGroup;

import java.util.BitSet;

/**
 * Defines the service access control list entry
 * 
 * @deprecated This class is no longer supported
 */
@Deprecated
public class nServiceACLEntry extends nACLEntry implements Cloneable
{
    /**
     * Read (Publish) access for normal channels
     */
    public static final int CHANNEL_PUB = 5;
    /**
     * Subscribe access for normal channels
     */
    public static final int CHANNEL_SUB = 6;
    /**
     * Channel purge access for normal channels
     */
    public static final int CHANNEL_PURGE = 7;
    /**
     * Channel join access for normal channels
     */
    public static final int CHANNEL_JOIN = 8;
    /**
     * Shares bit indexes with the other channel permissions in myBitSet; 9 lies between JOIN and
     * POP.
     */
    public static final int CHANNEL_LAST_EID = 9;
    /**
     * Channel pop access for normal channels
     */
    public static final int CHANNEL_POP = 10;

    /**
     * Constructor, no longer supported
     * 
     * @param aName The channel name
     * @param aHost The hostname to bind to
     * @deprecated This method is no longer supported and will throw a nAdminIllegalArgumentException
     */
    public nServiceACLEntry(String aName, String aHost) throws nAdminIllegalArgumentException
    {
        // Every constructor here throws, so no instance can be created through this class.
        throw new nAdminIllegalArgumentException("No Longer supported");
    }

    /**
     * Constructor, no longer supported
     * 
     * @param aHost The hostname to bind to
     * @deprecated This method is no longer supported and will throw a nAdminIllegalArgumentException
     */
    public nServiceACLEntry(String aHost) throws nAdminIllegalArgumentException
    {
        throw new nAdminIllegalArgumentException("No Longer supported");
    }

    /**
     * Constructor, no longer supported
     * 
     * @param anEnv The env to bind to
     * @deprecated This method is no longer supported and will throw a nAdminIllegalArgumentException
     */
    public nServiceACLEntry(nSecurityGroup anEnv) throws nAdminIllegalArgumentException
    {
        throw new nAdminIllegalArgumentException("No Longer supported");
    }

    /**
     * Constructor, no longer supported
     * 
     * @param anEnv The securityGroup to bind to
     * @param someMappings The acl mappings
     * @deprecated This method is no longer supported and will throw a nAdminIllegalArgumentException
     */
    protected nServiceACLEntry(fAclGroup anEnv, BitSet someMappings) throws nAdminIllegalArgumentException
    {
        throw new nAdminIllegalArgumentException("No Longer supported");
    }

    /**
     * Constructor, no longer supported
     * 
     * @param aName The channel name
     * @param anEntry The entry to copy
     * @deprecated This method is no longer supported and will throw a nAdminIllegalArgumentException
     */
    public nServiceACLEntry(String aName, nACLEntry anEntry) throws nAdminIllegalArgumentException
    {
        throw new nAdminIllegalArgumentException("No Longer supported");
    }

    public nServiceACLEntry(nSecurityGroup anEnv, nACLEntry anEntry) throws nAdminIllegalArgumentException
    {
        throw new nAdminIllegalArgumentException("No Longer supported");
    }

    /**
     * Return true if this has permission to connect
     * 
     * @return true if this has permission to connect
     */
    public boolean canConnect()
    {
        // Requires the SUB, PUB and PURGE bits to be set; POP is not checked.
        return myBitSet.get(CHANNEL_SUB) && myBitSet.get(CHANNEL_PUB) && myBitSet.get(CHANNEL_PUB) && myBitSet.get(CHANNEL_PURGE);
    }

    /**
     * Set the connect mapping
     * 
     * @param aValue set the value
     */
    public void setConnect(boolean aValue)
    {
        set(CHANNEL_SUB, aValue);
        set(CHANNEL_PUB, aValue);
        set(CHANNEL_PURGE, aValue);
        set(CHANNEL_POP, aValue);
        // Marks the entry as modified so that the change is noticed later.
        hasChanged = true;
    }

    /**
     * Clones the ACL entry
     * 
     * @return a clone of the ACL entry
     */
    public nServiceACLEntry clone()
    {
        nServiceACLEntry retval = null;
        try {
            // Both constructors used here throw. The exception is swallowed, so clone() returns
            // null.
            if (mySubject.getSubject().isGroup()) {
                retval = new nServiceACLEntry((nSecurityGroup) mySubject);
            } else {
                retval = new nServiceACLEntry(getSubject());
            }
        } catch (nAdminIllegalArgumentException e) {
        }
        if (retval != null) {
            retval.myName = myName;
            retval.myHost = myHost;
            retval.myBitSet = (BitSet) myBitSet.clone();
            retval.hasChanged = hasChanged;
        }
        return retval;
    }
}
