/*
 * Tracks send and receive remote interest for each channel of one realm. The constructor registers
 * for the realm's close event and loads the session's current entries into a map keyed by channel
 * name. The public add and remove methods check that each name is a channel node and pass the
 * change to the session without touching the map. The map changes only through the protected
 * update and del methods and is cleared on close; queries read it under its lock.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.nAdmin.nRemoteInterestEntry;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class nRemoteInterestManager implements nPkgCloseListener
{
    private final nRealmNode myRealm;
    /**
     * Keyed by channel name; all access holds its lock except the constructor fill and the clear
     * in closed.
     */
    private final Map<String, nRemoteInterestEntry> channelEntries;
    
    protected nRemoteInterestManager(final nRealmNode realm) {
        this.channelEntries = new HashMap<String, nRemoteInterestEntry>();
        this.myRealm = realm;
        this.myRealm.addCloseListener((nPkgCloseListener)this);
        try {
            // A failed load is printed and leaves the map empty.
            final Iterator it = this.myRealm.mySession.getRemoteInterestEntries();
            while (it.hasNext()) {
                final nRemoteInterestEntry entry = (nRemoteInterestEntry)it.next();
                this.channelEntries.put(entry.getChannelName(), entry);
            }
        }
        catch (nBaseClientException e) {
            e.printStackTrace();
        }
    }
    
    public void add(final String channel, final boolean canSend, final boolean canReceive) throws nBaseClientException, nAdminIllegalArgumentException {
        this.add(new nRemoteInterestEntry(channel, canSend, canReceive));
    }
    
    public void add(final nRemoteInterestEntry entry) throws nAdminIllegalArgumentException, nBaseClientException {
        // A missing or non-channel node throws an unchecked IllegalArgumentException before
        // anything reaches the session.
        final nLeafNode leaf = (nLeafNode)this.myRealm.findNode(entry.getChannelName(), true);
        if (leaf == null) {
            throw new IllegalArgumentException("channel node not found : " + entry.getChannelName());
        }
        if (!leaf.isChannel()) {
            throw new IllegalArgumentException("cannot add remote interest to a resource which is not a channel");
        }
        this.myRealm.mySession.addRemoteInterestEntry(entry);
    }
    
    /**
     * Every entry is checked before any is sent, so one bad name rejects the whole batch with
     * nothing sent.
     */
    public void add(final Collection<nRemoteInterestEntry> entries) throws nAdminIllegalArgumentException, nBaseClientException {
        for (final nRemoteInterestEntry entry : entries) {
            final nLeafNode leaf = (nLeafNode)this.myRealm.findNode(entry.getChannelName(), true);
            if (leaf == null) {
                throw new IllegalArgumentException("channel node not found : " + entry.getChannelName());
            }
            if (!leaf.isChannel()) {
                throw new IllegalArgumentException("cannot add remote interest to a resource which is not a channel");
            }
        }
        this.myRealm.mySession.addRemoteInterestEntries(entries);
    }
    
    public void remove(final String channel) throws nAdminIllegalArgumentException, nBaseClientException {
        // Only the channel name comes from the caller; both flags are passed as false.
        this.remove(new nRemoteInterestEntry(channel, false, false));
    }
    
    public void remove(final nRemoteInterestEntry entry) throws nAdminIllegalArgumentException, nBaseClientException {
        final nLeafNode leaf = (nLeafNode)this.myRealm.findNode(entry.getChannelName(), true);
        if (leaf == null) {
            throw new IllegalArgumentException("channel node not found : " + entry.getChannelName());
        }
        if (!leaf.isChannel()) {
            throw new IllegalArgumentException("cannot remove remote interest to a resource which is not a channel");
        }
        this.myRealm.mySession.removeRemoteInterestEntry(entry);
    }
    
    /**
     * Same all-or-nothing check as the batch add: nothing is removed unless every entry names a
     * channel node.
     */
    public void remove(final Collection<nRemoteInterestEntry> entries) throws nAdminIllegalArgumentException, nBaseClientException {
        for (final nRemoteInterestEntry entry : entries) {
            final nLeafNode leaf = (nLeafNode)this.myRealm.findNode(entry.getChannelName(), true);
            if (leaf == null) {
                throw new IllegalArgumentException("channel node not found : " + entry.getChannelName());
            }
            if (!leaf.isChannel()) {
                throw new IllegalArgumentException("cannot remove remote interest to a resource which is not a channel");
            }
        }
        this.myRealm.mySession.removeRemoteInterestEntries(entries);
    }
    
    /**
     * A channel with no entry answers false; the same holds for canReceive and isDynamic.
     */
    public boolean canSend(final nLeafNode leaf) {
        final String name = leaf.getName();
        synchronized (this.channelEntries) {
            return this.channelEntries.containsKey(name) && this.channelEntries.get(name).canSend();
        }
    }
    
    public boolean canReceive(final nLeafNode leaf) {
        final String name = leaf.getName();
        synchronized (this.channelEntries) {
            return this.channelEntries.containsKey(name) && this.channelEntries.get(name).canReceive();
        }
    }
    
    public boolean isDynamic(final nLeafNode leaf) {
        final String name = leaf.getName();
        synchronized (this.channelEntries) {
            return this.channelEntries.containsKey(name) && this.channelEntries.get(name).isDynamic();
        }
    }
    
    /**
     * Names that no longer resolve to a node are skipped by the single-entry update.
     */
    protected void update(final Iterator<nRemoteInterestEntry> it) {
        while (it.hasNext()) {
            final nRemoteInterestEntry entry = it.next();
            this.update(entry.getChannelName(), entry.canSend(), entry.canReceive());
        }
    }
    
    protected void del(final Iterator<nRemoteInterestEntry> it) {
        while (it.hasNext()) {
            final nRemoteInterestEntry entry = it.next();
            this.del(entry.getChannelName());
        }
    }
    
    /**
     * Like the queries and update, this one locks channelEntries.
     */
    protected void del(final String channelName) {
        synchronized (this.channelEntries) {
            this.channelEntries.remove(channelName);
        }
    }
    
    /**
     * An existing entry is changed in place; otherwise a new one is stored under the node's name
     * with chn as given. A name with no node, or a lookup failure, records nothing.
     */
    protected void update(final String chn, final boolean canSend, final boolean canReceive) {
        try {
            final nLeafNode n = (nLeafNode)this.myRealm.findNode(chn, true);
            if (n == null) {
                return;
            }
            synchronized (this.channelEntries) {
                if (this.channelEntries.containsKey(n.getName())) {
                    final nRemoteInterestEntry entry = this.channelEntries.get(n.getName());
                    entry.setCanSend(canSend);
                    entry.setCanReceive(canReceive);
                }
                else {
                    final nRemoteInterestEntry entry = new nRemoteInterestEntry(chn, canSend, canReceive);
                    this.channelEntries.put(n.getName(), entry);
                }
            }
        }
        catch (nAdminIllegalArgumentException ex) {}
    }
    
    /**
     * Close events for other realms are ignored; only this manager's realm clears the map.
     */
    @Override
    public void closed(final nRealmNode realm) {
        if (realm.equals(this.myRealm)) {
            this.channelEntries.clear();
        }
    }
}
