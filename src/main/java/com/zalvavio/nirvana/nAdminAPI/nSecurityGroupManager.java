/*
 * Gives admin clients one place to create, delete and change security groups for a realm node.
 * Changes go to the server through the node's nAdminSession, mostly as group events. The local
 * nSecurityGroupStore changes only when process applies an incoming nGroupEvent, except in
 * registerSecurityGroup(String), which also adds to the store at once. The manager observes the
 * store and re-notifies its own observers, so its listeners see both store updates and processed
 * events.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.security.fAclGroup;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nSubject;
import com.zalvavio.nirvana.nAdmin.events.nGroupEvent;
import com.zalvavio.nirvana.nAdmin.nAdminSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

public class nSecurityGroupManager extends Observable implements Observer
{

    private nAdminSession mySession;
    private nSecurityGroupStore store;
    private nRealmNode myNode;

    public nSecurityGroupManager(nRealmNode aNode)
    {
        // Any exception is printed rather than thrown, so construction always completes; fields
        // after the failing step keep null.
        try {
            myNode = aNode;
            mySession = (nAdminSession) aNode.getSession();
            store = new nSecurityGroupStore(aNode.mySession.getSecurityGroups());
            // Observing the store is what lets update relay store changes to this manager's
            // observers.
            store.addObserver(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void registerSecurityGroup(String aGroupName) throws nBaseClientException
    {
        // Two separate nSecurityGroup wrappers are built from the same name, so the store and the
        // session each get their own fAclGroup instance.
        store.addGroup(new nSecurityGroup(aGroupName).getSubject());
        mySession.addSecurityGroup(new nSecurityGroup(aGroupName).getSubject());
    }

    public void removeSecurityGroupMember(String aGroupName, String aSubject) throws nBaseClientException
    {
        mySession.removeAclGroupMember(aGroupName, aSubject);
    }

    public void removeSecurityGroupMember(nSecurityGroup aGroup, nSubject aSubject) throws nBaseClientException
    {
        mySession.removeAclGroupMember(aGroup.getName(), aSubject.getName());
    }

    public void removeSecurityGroupMembers(nSecurityGroup aGroup, Collection<nSubject> aSubject) throws nBaseClientException
    {
        // Names are filled in the collection's iteration order into an array sized from size().
        String[] names = new String[aSubject.size()];
        int count = 0;
        for (nSubject s : aSubject) {
            names[count] = s.getName();
            count++;
        }
        removeSecurityGroupMembers(aGroup, names);
    }

    public void removeSecurityGroupMembers(nSecurityGroup aGroup, String[] aSubject) throws nBaseClientException
    {
        mySession.removeAclGroupMembers(aGroup.getName(), aSubject);
    }

    public void removeSecurityGroupMembers(nSecurityGroup[] aGroups, String[] aMembers) throws nBaseClientException
    {
        // Only the group names are sent; the groups' own member lists are not consulted.
        String[] names = new String[aGroups.length];
        for (int i = 0; i < aGroups.length; i++) {
            names[i] = aGroups[i].getName();
        }
        mySession.removeAclGroupMembers(names, aMembers);
    }

    public void deregisterSecurityGroup(String aGroup) throws nBaseClientException
    {
        mySession.removeSecurityGroup(aGroup);
    }

    public void deregisterSecurityGroup(nSecurityGroup aGroup) throws nBaseClientException
    {
        mySession.removeSecurityGroup(aGroup.getName());
    }

    public void registerGroupMembers(nSecurityGroup aGroup, Collection<nSubject> aMembers) throws nBaseClientException
    {
        // Each admin-API subject is unwrapped to its fSubject, since the group event carries
        // foundation subjects.
        Collection<fSubject> members = new ArrayList<fSubject>();
        for (nSubject s : aMembers) {
            members.add(s.getSubject());
        }
        registerGroupMembers(aGroup.getName(), members);
    }

    /**
     * Builds one add-members event for a single group and sends it through the session; every
     * registerGroupMember(s) overload ends in this same event type.
     */
    protected void registerGroupMembers(String aGroup, Collection<fSubject> aMembers) throws nBaseClientException
    {
        // 4 = add group members
        nGroupEvent evt = new nGroupEvent(4);
        evt.setGroupNames(new String[] { aGroup });
        evt.setMembers(aMembers);
        mySession.AddAclGroupMember(evt);
    }

    public void registerGroupMember(nSecurityGroup aGroup, nSubject aSub) throws nBaseClientException
    {
        registerGroupMember(aGroup.getName(), aSub);
    }

    public void registerGroupMember(String aGroup, nSubject aSub) throws nBaseClientException
    {
        nGroupEvent evt = new nGroupEvent(4);
        evt.setGroupNames(new String[] { aGroup });
        // A one-element Vector carries the single member, matching the collection form setMembers
        // takes in the other overloads.
        Vector<fSubject> members = new Vector<fSubject>();
        members.add(aSub.getSubject());
        evt.setMembers(members);
        mySession.AddAclGroupMember(evt);
    }

    public void registerGroupMembers(Collection<nSecurityGroup> aGroupNames, Collection<nSubject> aMembers) throws nBaseClientException
    {
        nGroupEvent evt = new nGroupEvent(4);
        // One event carries all group names and all members; when such an event reaches process,
        // the store adds every member to every named group it holds.
        String[] names = new String[aGroupNames.size()];
        int count = 0;
        for (nSecurityGroup nam : aGroupNames) {
            names[count] = nam.getName();
            count++;
        }
        evt.setGroupNames(names);
        Collection<fSubject> members = new ArrayList<fSubject>();
        for (nSubject sub : aMembers) {
            members.add(sub.getSubject());
        }
        evt.setMembers(members);
        mySession.AddAclGroupMember(evt);
    }

    public Collection<nSecurityGroup> getGroups()
    {
        return convertToAdminAPI(store.getGroups());
    }

    private Collection<nSecurityGroup> convertToAdminAPI(Collection<fAclGroup> theGroups)
    {
        Collection<nSecurityGroup> convertedGroups = new ArrayList<nSecurityGroup>();
        for (fAclGroup g : theGroups) {
            convertedGroups.add(new nSecurityGroup(g));
        }
        return convertedGroups;
    }

    protected nSecurityGroupStore getStore()
    {
        return store;
    }

    protected void process(nGroupEvent anEvent)
    {
        // Event types map to store operations: 1 adds whole groups, 4 adds members to named
        // groups, 5 removes members by name, and 2 deletes groups and also clears the node's local
        // references to them; any other type changes nothing.
        switch (anEvent.getType()) {
            case 1:
                store.addGroups(anEvent.getGroups());
                break;
            case 4:
                store.addGroupMembers(anEvent.getGroupNames(), anEvent.getMembers());
                break;
            case 5:
                store.deleteGroupMembers(anEvent.getGroupNames(), anEvent.getMemberNames());
                break;
            case 2:
                store.deleteGroups(anEvent.getGroupNames());
                myNode.removeLocalGroupReferences(anEvent.getGroupNames());
                break;
            default:
                break;
        }
        // Observers are notified after every event, including unknown types, and receive no
        // argument.
        this.setChanged();
        this.notifyObservers();
    }

    public void update(Observable o, Object arg)
    {
        this.setChanged();
        // Store changes arrive here and are passed on with the store's argument, which the store's
        // update sends as null.
        this.notifyObservers(arg);
    }

    public void registerSecurityGroup(nSecurityGroup nSecurityGroup) throws nBaseClientException
    {
        // Unlike the String overload, this only sends the group to the session and leaves the
        // store untouched.
        mySession.addSecurityGroup(nSecurityGroup.getSubject());
    }

    public void registerSecurityGroups(Collection<nSecurityGroup> nSecurityGroups) throws nBaseClientException
    {
        Collection<fAclGroup> groups = new ArrayList<fAclGroup>();
        for (nSecurityGroup group : nSecurityGroups) {
            groups.add(group.getSubject());
        }
        mySession.addSecurityGroups(groups);
    }

    public nSecurityGroup getGroup(String aName)
    {
        // The store looks names up case-insensitively, so "Admins" and "admins" find the same
        // group; null means no such group is held.
        fAclGroup found = store.getGroup(aName);
        if (found != null) {
            return new nSecurityGroup(found);
        }
        return null;
    }
}
