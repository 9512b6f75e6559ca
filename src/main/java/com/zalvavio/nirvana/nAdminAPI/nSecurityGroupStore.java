/*
 * Holds fAclGroup objects in a map keyed by lower-cased group name, so every lookup, insert and
 * delete ignores case. All mutators and readers are synchronized on the store. Each stored group
 * is observed. When a group announces its deregistration, update drops it from the map, and every
 * update notifies the store's own observers with null.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.fast.String2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.security.fAclGroup;
import com.zalvavio.foundation.security.fDeregisterGroupUpdate;
import com.zalvavio.foundation.security.fSubject;

import java.util.Collection;
import java.util.Observable;
import java.util.Observer;

public class nSecurityGroupStore extends Observable implements Observer
{
    private final String2ObjectOpenAddressingHashMap<fAclGroup> groups = new String2ObjectOpenAddressingHashMap<fAclGroup>();

    public nSecurityGroupStore(Collection<fAclGroup> someGroups)
    {
        // An exception while loading stops at that group and is printed, leaving the groups loaded
        // so far in place.
        try {
            for (fAclGroup f : someGroups) {
                addGroup(f);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void addGroup(fAclGroup aGroup)
    {
        // A group with the same lower-cased name replaces the earlier entry, and the earlier group
        // stays observed.
        groups.put(aGroup.getName().toLowerCase(), aGroup);
        aGroup.addObserver(this);
    }

    public synchronized void addGroupMembers(String[] aGroup, Collection<fSubject> someMembers)
    {
        for (String group : aGroup) {
            fAclGroup theGroup = groups.get(group.toLowerCase());
            if (theGroup != null) {
                for (fSubject c : someMembers) {
                    // A group member is swapped for the stored instance with the same name, so
                    // nested groups share one object. For example, adding a subject group named
                    // "Admins" to "ops" links the map's "admins" entry. Names the store does not
                    // hold are added as given.
                    if (c.isGroup()) {
                        if (groups.containsKey(c.getName().toLowerCase())) {
                            c = groups.get(c.getName().toLowerCase());
                        }
                    }
                    theGroup.add(c);
                }
            }
        }
    }

    public synchronized void addGroups(Collection<fAclGroup> someGroups)
    {
        for (fAclGroup group : someGroups) {
            groups.put(group.getName().toLowerCase(), group);
            group.addObserver(this);
        }
    }

    public synchronized void deleteGroup(fAclGroup aGroup)
    {
        fAclGroup theGroup = groups.get(aGroup.getName().toLowerCase());
        // The stored instance, not the argument, is deregistered and then removed under its own
        // lower-cased name.
        theGroup.deregister();
        groups.remove(theGroup.getName().toLowerCase());
    }

    public synchronized void deleteGroups(String[] someGroups)
    {
        for (String group : someGroups) {
            fAclGroup theGroup = groups.get(group.toLowerCase());
            if (theGroup != null) {
                theGroup.deregister();
                groups.remove(group.toLowerCase());
            }
        }
    }

    public synchronized void deleteGroupMembers(String[] aGroup, String[] someMembers)
    {
        for (String group : aGroup) {
            fAclGroup theGroup = groups.get(group.toLowerCase());
            if (theGroup != null) {
                for (String s : someMembers) {
                    theGroup.remove(s);
                }
            }
        }
    }

    public synchronized fAclGroup getGroup(String aName)
    {
        return groups.get(aName.toLowerCase());
    }

    public synchronized Collection<fAclGroup> getGroups()
    {
        return groups.values();
    }

    public synchronized void update(Observable o, Object arg)
    {
        // Only an fDeregisterGroupUpdate removes a group; a failure to detach the observer is
        // ignored, so the map entry is still removed.
        if (arg instanceof fDeregisterGroupUpdate) {
            fDeregisterGroupUpdate theEvent = (fDeregisterGroupUpdate) arg;
            try {
                theEvent.getfAclGroup().deleteObserver(this);
            } catch (Exception ewwwww) {
            }
            groups.remove(theEvent.getfAclGroup().getName().toLowerCase());
        }
        this.setChanged();
        this.notifyObservers(null);
    }
}
