/*
 * ACL entry for realm permissions, each held as one bit in the inherited bit set. Getters read a
 * bit; most setters write through the inherited set and mark the entry changed, and two setters
 * also write a second bit. The data group setters write the bit set directly without marking a
 * change, and the P2P pair neither reads nor writes any bit.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.security.fAclGroup;

import java.util.BitSet;

public class nRealmACLEntry extends nACLEntry
{
    /**
     * Bit indexes into myBitSet; the accessors below use the literal numbers, so changing a
     * constant would not move them.
     */
    public static final int REALM_ADMIN = 4;
    public static final int REALM_MANAGE_REALMS = 5;
    public static final int REALM_MANAGE_JOINS = 6;
    public static final int REALM_MANAGE_CHANNELS = 7;
    public static final int REALM_ALLOW_ACCESS = 8;
    public static final int REALM_OVERRIDE_CONNECTION_COUNT = 9;
    public static final int REALM_CONFIGURATION = 10;
    public static final int REALM_MANAGE_DATA_GROUPS = 12;
    public static final int REALM_PUBLISH_GLOBAL_DATA_GROUPS = 13;
    public static final int REALM_TAKE_OWNERSHIP_DATA_GROUPS = 14;
    /**
     * Index 11 is never read or written here: canManageP2PServices returns false and
     * setManageP2PServices has no effect.
     */
    @Deprecated
    public static final int REALM_MANAGE_P2P_SERVERS = 11;
    
    public nRealmACLEntry(final String name, final String host) throws nAdminIllegalArgumentException {
        super(name, host);
    }
    
    public nRealmACLEntry(final String name) throws nAdminIllegalArgumentException {
        super(name);
    }
    
    public nRealmACLEntry(final nSecurityGroup group) throws nAdminIllegalArgumentException {
        super(group);
    }
    
    /**
     * Copies the source's bit set rather than sharing it, so later changes to either entry do not
     * show in the other.
     */
    public nRealmACLEntry(final String name, final nACLEntry src) throws nAdminIllegalArgumentException {
        super(name);
        this.myBitSet = (BitSet) src.myBitSet.clone();
    }
    
    /**
     * Group form of the copying constructor above: the subject comes from the group, the bits from
     * a copy of src's set.
     */
    public nRealmACLEntry(final nSecurityGroup group, final nACLEntry src) throws nAdminIllegalArgumentException {
        super(group);
        this.myBitSet = (BitSet) src.myBitSet.clone();
    }
    
    protected nRealmACLEntry(final fAclGroup ag, final BitSet entry) throws nAdminIllegalArgumentException {
        super(ag, entry);
    }
    
    public boolean canUseAdminAPI() {
        return this.myBitSet.get(4);
    }
    
    /**
     * Also writes bit 9, so revoking admin API use clears override-connection-count even if it was
     * granted on its own.
     */
    public void setUseAdminAPI(final boolean useAdminAPI) {
        this.set(4, useAdminAPI);
        this.set(9, useAdminAPI);
        this.hasChanged = true;
    }
    
    public boolean canManageRealm() {
        return this.myBitSet.get(5);
    }
    
    public void setManageRealm(final boolean manageRealm) {
        this.set(5, manageRealm);
        this.hasChanged = true;
    }
    
    public boolean canManageJoins() {
        return this.myBitSet.get(6);
    }
    
    public void setManageJoins(final boolean manageJoins) {
        this.set(6, manageJoins);
        this.hasChanged = true;
    }
    
    public boolean canManageP2PServices() {
        return false;
    }
    
    public void setManageP2PServices(final boolean manageP2Pservices) {
    }
    
    public boolean canManageChannels() {
        return this.myBitSet.get(7);
    }
    
    /**
     * Also writes bit 6, so granting channel management grants join management and revoking it
     * revokes both.
     */
    public void setManageChannels(final boolean manageChannels) {
        this.set(7, manageChannels);
        this.set(6, manageChannels);
        this.hasChanged = true;
    }
    
    public boolean canAccessTheRealm() {
        return this.myBitSet.get(8);
    }
    
    public void setAccessTheRealm(final boolean accessTheRealm) {
        this.set(8, accessTheRealm);
        this.hasChanged = true;
    }
    
    public boolean canOverrideConnectionCount() {
        return this.myBitSet.get(9);
    }
    
    public void setOverrideConnectionCount(final boolean overrideConnectionCount) {
        this.set(9, overrideConnectionCount);
        this.hasChanged = true;
    }
    
    public boolean canConfigureRealm() {
        return this.myBitSet.get(10);
    }
    
    public void setConfigureRealm(final boolean configureRealm) {
        this.set(10, configureRealm);
        this.hasChanged = true;
    }
    
    public boolean canManageDataGroups() {
        return this.myBitSet.get(12);
    }
    
    public boolean canPublishToGlobalDataGroup() {
        return this.myBitSet.get(13);
    }
    
    public boolean canTakeOwnershipOfDataGroup() {
        return this.myBitSet.get(14);
    }
    
    /**
     * Writes the bit directly and leaves hasChanged as it was, unlike most setters in this class.
     */
    public void setManageDataGroups(final boolean manageDataGroups) {
        this.myBitSet.set(12, manageDataGroups);
    }
    
    public void setPublishToGlobalDataGroup(final boolean publishToGlobalDataGroup) {
        this.myBitSet.set(13, publishToGlobalDataGroup);
    }
    
    public void setTakeOwnershipOfDataGroup(final boolean takeOwnershipOfDataGroup) {
        this.myBitSet.set(14, takeOwnershipOfDataGroup);
    }
    
    /**
     * Builds a new entry for the same kind of subject, then copies name, host, changed flag and a
     * copy of the bit set, so the clone's bits change independently. The checked argument
     * exception becomes an unchecked IllegalArgumentException.
     */
    @Override
    public nRealmACLEntry clone() {
        nRealmACLEntry ret = null;
        try {
            // Group subjects go through the group constructor; others through the subject name.
            if (this.mySubject.getSubject().isGroup()) {
                ret = new nRealmACLEntry((nSecurityGroup)this.mySubject);
            }
            else {
                ret = new nRealmACLEntry(this.getSubject());
            }
        }
        catch (nAdminIllegalArgumentException e) {
            throw new IllegalArgumentException(e);
        }
        ret.myName = this.myName;
        ret.myHost = this.myHost;
        ret.myBitSet = (BitSet)this.myBitSet.clone();
        ret.hasChanged = this.hasChanged;
        return ret;
    }
    
    protected nRealmACLEntry() {
    }
    
    protected nRealmACLEntry(final String groupName, final String host, final BitSet entry) {
        super(groupName, host, entry);
    }
    
    protected nRealmACLEntry(final String name, final BitSet entry) throws nAdminIllegalArgumentException {
        super(name, entry);
    }
    
    public nRealmACLEntry(final nSecurityGroup name, final BitSet entry) throws nAdminIllegalArgumentException {
        super(name, entry);
    }
}
