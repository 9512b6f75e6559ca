/*
 * Wraps an fAclGroup as an admin-API subject. The constructors put the group into the inherited
 * myMapper field, and every other method casts myMapper back to fAclGroup and delegates to it.
 * Members go in and out as nSubject values. getMembers and lookup rewrap the group's fSubject
 * results, turning nested groups into nSecurityGroup and other subjects into plain nSubject.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.security.fAclGroup;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.client.nSubject;

import java.util.ArrayList;
import java.util.Collection;

public class nSecurityGroup extends nSubject
{
    public nSecurityGroup(String aGroupName)
    {
        super();
        myMapper = new fAclGroup(aGroupName);
    }

    public nSecurityGroup(String aGroupName, nSubject[] someMembers)
    {
        super();
        myMapper = new fAclGroup(aGroupName);
        // Each member's underlying subject is added directly, so this constructor skips the cycle
        // check that add performs.
        for (int i = 0; i < someMembers.length; i++) {
            ((fAclGroup) myMapper).add(someMembers[i].getSubject());
        }
    }

    public nSecurityGroup(fAclGroup aGroup)
    {
        super();
        myMapper = aGroup;
    }

    public void add(nSubject aSubject) throws nBaseAdminException
    {
        // The check rejects adding this group to itself, or adding a group whose contains already
        // reports this one. Deeper chains of nesting are not searched.
        if ((aSubject instanceof nSecurityGroup) && ((this.equals(aSubject)) || (((nSecurityGroup) aSubject).contains(this)))) {
            throw new nBaseAdminException("Cyclic Group Membership not allowed");
        }
        ((fAclGroup) myMapper).add(aSubject.getSubject());
    }

    public void remove(nSubject aSubject) throws nBaseAdminException
    {
        ((fAclGroup) myMapper).remove(aSubject.getSubject());
    }

    public boolean contains(nSubject aSubject)
    {
        // Membership is tested on the subject's string form, the same form the String overload
        // takes.
        return ((fAclGroup) myMapper).contains(aSubject.getSubject().toString());
    }

    public boolean contains(String aSubject)
    {
        return ((fAclGroup) myMapper).contains(aSubject);
    }

    public nSubject lookup(nSubject aSubject)
    {
        fSubject theResult = ((fAclGroup) myMapper).lookup(aSubject.getSubject());
        if (theResult != null) {
            if (theResult instanceof fAclGroup) {
                return new nSecurityGroup((fAclGroup) theResult);
            }
            return new nSubject(theResult.toString());
        }
        return null;
    }

    public fAclGroup getSubject()
    {
        return (fAclGroup) myMapper;
    }

    public Collection<nSubject> getMembers()
    {
        return convertToAdminAPI(((fAclGroup) myMapper).getMembers());
    }

    private Collection<nSubject> convertToAdminAPI(Collection<fSubject> someSubjects)
    {
        Collection<nSubject> convertedSubjects = new ArrayList<nSubject>();
        for (fSubject s : someSubjects) {
            // isGroup decides the wrapper, so group members come back with their group methods.
            if (s.isGroup()) {
                convertedSubjects.add(new nSecurityGroup((fAclGroup) s));
            } else {
                convertedSubjects.add(new nSubject(s));
            }
        }
        return convertedSubjects;
    }
}
