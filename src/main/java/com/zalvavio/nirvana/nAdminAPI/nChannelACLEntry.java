package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.security.fAclGroup;

import java.util.BitSet;

/**
 * Returns the specific settings for a channel ACL entry.
 * <BR><BR>
 * The following describes the different permissions that an ACL
 * entry holds.
 * <BR><BR>WRITE - Controls whether an object known to the ACL Entry can publish messages to the channel. 
 * <BR><BR>READ -	Controls whether an object known to the ACL Entry can subscribe to this channel.
 * <BR><BR>PURGE -	Controls whether an object known to the ACL Entry can delete elements on this channel.
 * <BR><BR>POP -		Controls whether an object known to the ACL Entry can pop elements from the channel.
 * <BR><BR>LAST_EID -	Controls whether an object known to the ACL Entry can request the current last EID for a channel.
 * <BR><BR>NAMED_SUB -	Controls whether an object known to the ACL Entry can subscribe using named subscriptions.
 */
public class nChannelACLEntry extends nACLEntry
{
  /**
   * Admin and join bits keep their fixed positions in the shared bit set but have no public
   * accessor here.
   */
  private static final int CHANNEL_ADMIN=4;
  /**
   * ACL WRITE permission.
   */
  public static final int CHANNEL_PUB=5;
  /**
   * ACL READ permission.
   */
  public static final int CHANNEL_SUB=6;
  /**
   * ACL PURGE permission.
   */
  public static final int CHANNEL_PURGE=7;
  private static final int CHANNEL_JOIN=8;
  /**
   * ACL LAST_EID permission.
   */
  public static final int CHANNEL_LAST_EID=9;
  /**
   * ACL POP permission.
   */
  public static final int CHANNEL_POP=10;
  /**
   * ACL NAMED_SUB permission.
   */
  public static final int CHANNEL_NAMED=11;
  
  public nChannelACLEntry(String name,String token) throws nAdminIllegalArgumentException
  {
    super(name,token);
  }
  
  public nChannelACLEntry(String subject) throws nAdminIllegalArgumentException
  {
    super(subject);
  }

  public nChannelACLEntry(nSecurityGroup subject) throws nAdminIllegalArgumentException
  {
    super(subject);
  }

  protected nChannelACLEntry(fAclGroup subject, BitSet permissions) throws nAdminIllegalArgumentException
  {
    super(subject,permissions);
  }

  public nChannelACLEntry(String subject, nACLEntry copyPermissions)  throws nAdminIllegalArgumentException
  {
    super(subject);
    // Copies the source entry's bit set rather than sharing it, so later changes through either
    // entry do not show in the other.
    myBitSet = (BitSet)copyPermissions.myBitSet.clone();
  }

  public nChannelACLEntry(nSecurityGroup subject, nACLEntry copyPermissions)  throws nAdminIllegalArgumentException
  {
    super(subject);
    // Copies the bit set from the source entry, as in the string subject constructor.
    myBitSet = (BitSet)copyPermissions.myBitSet.clone();
  }

  protected nChannelACLEntry()
  {
    super();
  }

  protected nChannelACLEntry(String name,String token,BitSet bitset)
  {
    super(name,token,bitset);
  }

  protected nChannelACLEntry(String name, BitSet bitset) throws nAdminIllegalArgumentException
  {
    super(name, bitset);
  }

  protected nChannelACLEntry(nSecurityGroup grp,BitSet bitset) throws nAdminIllegalArgumentException
  {
    super(grp,bitset);
  }

  /**
   * Is publish allowed on this channel.
   */
  public boolean canWrite()
  {
    return myBitSet.get(CHANNEL_PUB);
  }

  /**
   * Set whether publishing is allowed on this channel.
   * @param aIsRemote <code>true</code> if publishing is allowed
   */
  public void setWrite(boolean aIsRemote) {
    set(CHANNEL_PUB,aIsRemote);
		// The changed flag is raised even when the bit already held the requested value.
		hasChanged = true;
  }

  /**
   * Is subcription allowed on this channel.
   */
  public boolean canRead()
  {
    return myBitSet.get(CHANNEL_SUB);
  }

  /**
   * Set whether subscription is allowed on this channel.
   * @param aIsRemote <code>true</code> if subscription is allowed
   */
  public void setRead(boolean aIsRemote) {
	set(CHANNEL_SUB,aIsRemote);  
    hasChanged = true;
  }
  
  /**
   * Is purging allowed on this channel.
   */
  public boolean canPurge()
  {
    return myBitSet.get(CHANNEL_PURGE);
  }

  /**
   * Set whether purging is allowed on this channel.
   * @param aIsRemote <code>true</code> if purging is allowed
   */
  public void setPurge(boolean aIsRemote) {
    set(CHANNEL_PURGE,aIsRemote);
    hasChanged = true;
  }

  /**
   * Is pop allowed on this channel.
   */
  public boolean canPop()
  {
    return myBitSet.get(CHANNEL_POP);
  }

  /**
   * Set whether pop is allowed on this channel.
   * @param aIsRemote <code>true</code> if pop is allowed
   */
  public void setPop(boolean aIsRemote) {
    set(CHANNEL_POP,aIsRemote);
    hasChanged = true;
  }

  /**
   * Is getting last EId allowed on this channel.
   */
  public boolean canGetLastEID()
  {
    return myBitSet.get(CHANNEL_LAST_EID);
  }

  /**
   * Set whether getting last eid is allowed on this channel.
   * @param aIsRemote <code>true</code> if getting last eid is allowed
   */
  public void setGetLastEID(boolean aIsRemote) {
    set(CHANNEL_LAST_EID,aIsRemote);
    hasChanged = true;
  }

  /**
   * Is getting named subscriptions allowed.
   */
  public boolean canUseNamedSubscription()
  {
    return myBitSet.get(CHANNEL_NAMED);
  }

  /**
   * Set whether named subscription is allowed on this channel.
   * @param aIsRemote <code>true</code> if using named subcriptions is allowed
   */
  public void setUseNamedSubscription(boolean aIsRemote) {
    set(CHANNEL_NAMED,aIsRemote);
    hasChanged = true;
  }

  /**
   * Duplicates this entry
   */
  @Override
  public nChannelACLEntry clone()
  {
    nChannelACLEntry entry = null;
    try
    {
      // Group subjects are rebuilt as groups so the copy keeps the group identity.
      if (mySubject.getSubject().isGroup())
        entry = new nChannelACLEntry((nSecurityGroup)mySubject);
      else
        entry = new nChannelACLEntry(getSubject());
    }
    catch (nAdminIllegalArgumentException ex)
    {
      // clone cannot declare the checked admin exception, so it is rethrown unchecked.
      throw new IllegalArgumentException(ex);
    }
    entry.myName = myName;
    entry.myHost = myHost;
    // Like the copying constructors, the clone gets its own bit set, so edits do not reach the
    // original.
    entry.myBitSet = (BitSet)myBitSet.clone();
    entry.hasChanged = hasChanged;
    return entry;
  }
}
