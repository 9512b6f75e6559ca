package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.fAclGroup;
import com.zalvavio.foundation.security.fSubject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * This administration event enables security group management (create, remove and manage membership).
 */
public class nGroupEvent extends nSynchronousAdmin
{
    /** Action to do on the groups status */
    public static final int GROUPS_STATUS = 6;
    /** Action to do on the remove group members */
    public static final int REMOVE_GROUP_MEMBER = 5;
    /** Action to do on the add group members */
    public static final int ADD_GROUP_MEMBER = 4;
    /** Action to do on the remove group */
    public static final int REMOVE_GROUP = 2;
    /** Action to do on the add group */
    public static final int ADD_GROUP = 1;
    /** Action to do on the get group */
    public static final int GET_GROUPS = 3;
    /** Stores the Groups */
    private Collection<fAclGroup> myGroups = new Vector<fAclGroup>();
    /** Stores a List of Subjects (add members) */
    private Collection<fSubject> myMembers = new Vector<fSubject>();
    /** Stores a List of member names (del members) */
    private String[] memberNames;
    /** Internal representation of the group command - String representation of the fAclGroup(s). */
    private String[] groupNames;

    /** Holds the command type */
    private int type = 0;

    /**
     * Constructor
     */
    public nGroupEvent()
    {
        // Both constructors use event id 64. The no-argument form leaves type 0, which matches no
        // action, so only the type int is written.
        super(64);
    }

    /**
     * Constructor
     * @param type which group operation to carry out
     */
    public nGroupEvent(int type)
    {
        super(64);
        this.type = type;
    }

    /**
     * Get the group operations command
     * @return which operation to carry out (1) Add Group (2) Del Group. (3) Get Group 
     *         (4) Add Members (5) Del Members (6) Status
     */
    public int getType()
    {
        return type;
    }

    /**
     * Set the group operations command
     * @param type which operation to carry out
     */
    public void setType(int type)
    {
        this.type = type;
    }

    /**
     *  Get the group(s)
     * @return the group(s)
     */
    public Collection<fAclGroup> getGroups()
    {
        return myGroups;
    }

    /**
     * Set the groups to operate on
     * @param groups the groups to operate on
     */
    public void setGroups(Collection<fAclGroup> groups)
    {
        // Rejects null so the size() checks in writeExternal never fail. The caller's collection
        // is stored as given, not copied.
        if(groups == null) {
            throw new IllegalArgumentException("Cannot set list of groups to null.");
        }
        myGroups = groups;
    }

    /**
     * Add a group
     * @param group the group to add
     */
    public void addGroup(fAclGroup group)
    {
        // Null entries are refused because writeExternal calls writeExternal on every group.
        if(group == null) {
            throw new IllegalArgumentException("Cannot add null group.");
        }
        myGroups.add(group);
    }

    /**
     * Get all the members
     * @return all the member subjects
     */
    public Collection<fSubject> getMembers()
    {
        return myMembers;
    }

    /**
     * Set the group members
     * @param input the member subjects
     */
    public void setMembers(Collection<fSubject> input)
    {
        // Every entry is checked before the field is assigned, so a rejected call leaves the
        // previous members in place.
        if(input == null) {
            throw new IllegalArgumentException("Cannot set list of members to null.");
        }
        for(fSubject s : input) {
            if(s == null) {
                throw new IllegalArgumentException("Member cannot be null.");
            }
            // Group subjects skip the user and host checks. Only individual subjects must have a
            // non-blank user and host.
            if(!s.isGroup()) {
                if(s.getUser() == null || s.getUser().trim().length() == 0) {
                    throw new IllegalArgumentException("Member subject cannot have null user.");
                }
                if(s.getHost() == null || s.getHost().trim().length() == 0) {
                    throw new IllegalArgumentException("Member subject cannot have null host.");
                }
            }
        }
        myMembers = input;
    }

    /**
     * @see com.zalvavio.nirvana.nAdmin.events.nSynchronousAdmin#readExternal(fEventInputStream)
     * @exclude
     */
    public void readExternal(fEventInputStream input) throws IOException
    {
        super.readExternal(input);
        // The type decides which payload follows. An unknown type reads nothing more and leaves
        // all collections unchanged.
        type = input.readInt();
        switch (type)
        {
            // ADD_GROUP and GROUPS_STATUS share one layout: a presence flag, then a count of
            // fAclGroup records. Groups are appended to myGroups.
            case ADD_GROUP:
            case GROUPS_STATUS:
                boolean hasGroups = input.readBoolean();
                if (hasGroups)
                {
                    int count = input.readInt();
                    for (int i = 0; i < count; i++)
                    {
                        fAclGroup gv = new fAclGroup();
                        gv.readExternal(input);
                        myGroups.add(gv);
                    }
                }
                break;
            case REMOVE_GROUP:
                // When the flag is false, groupNames keeps its current value, which is null on a
                // freshly created event.
                boolean hasGNames = input.readBoolean();
                if (hasGNames)
                {
                    groupNames = readStringArray(input);
                }
                break;
            // GET_GROUPS uses the same group-list layout as ADD_GROUP.
            case GET_GROUPS:
                boolean hasAddedGroups = input.readBoolean();
                if (hasAddedGroups)
                {
                    int count = input.readInt();
                    for (int i = 0; i < count; i++)
                    {
                        fAclGroup  aclgroup = new fAclGroup();
                        aclgroup.readExternal(input);
                        myGroups.add(aclgroup);
                    }
                }
                break;
            case ADD_GROUP_MEMBER:
                // The member flag is only present when the group-name flag is true. Reading it in
                // any other case would misalign the stream.
                boolean hasAddGNames = input.readBoolean();
                if (hasAddGNames)
                {
                    groupNames = readStringArray(input);
                    boolean hasMNames = input.readBoolean();
                    if (hasMNames)
                    {
                        int mcount = input.readInt();
                        
                        for (int i = 0; i < mcount; i++)
                        {
                            // Members are rebuilt with parseFromExternal, which must accept
                            // whatever fSubject.writeExternal produced.
                            fSubject s = fSubject.parseFromExternal(input);
                            myMembers.add(s);
                        }
                    }
                }
                break;
            case REMOVE_GROUP_MEMBER:

                // Same nesting as ADD_GROUP_MEMBER, except members travel as a length-prefixed
                // string array.
                boolean hasDelGNames = input.readBoolean();
                if (hasDelGNames)
                {
                    groupNames = readStringArray(input);
                    boolean hasDelMNames = input.readBoolean();
                    if (hasDelMNames)
                    {
                        memberNames = readStringArray(input);
                    }
                }
                break;
        }
    }

    /**
     * Reads a length-prefixed sequence of strings, growing the result only as entries arrive.
     */
    private static String[] readStringArray(fEventInputStream input) throws IOException
    {
        int count = input.readInt();
        // A negative count is reported as IOException instead of surfacing as a runtime exception
        // from array sizing.
        if (count < 0)
        {
            throw new IOException("Invalid string array length: " + count);
        }
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < count; i++)
        {
            values.add(input.readString());
        }
        return values.toArray(new String[values.size()]);
    }

    /**
     * @see com.zalvavio.nirvana.nAdmin.events.nSynchronousAdmin#writeExternal(fEventOutputStream)
     * @exclude
     */
    public void writeExternal(fEventOutputStream output) throws IOException
    {
        super.writeExternal(output);
        // Type is written first so readExternal can select the matching case. Each case below must
        // mirror its read counterpart field for field.
        output.writeInt(type);
        switch (type)
        {
            case ADD_GROUP:
            case GROUPS_STATUS:
                // An empty collection is sent as a false flag with no count, so the receiver
                // cannot tell empty from absent.
                if (myGroups.size() > 0)
                {
                    output.writeBoolean(true);
                    output.writeInt(myGroups.size());
                    for (fAclGroup gv : myGroups)
                    {
                        gv.writeExternal(output);
                    }
                }
                else
                {
                    output.writeBoolean(false);
                }
                break;
            case REMOVE_GROUP:
                // Null and zero-length arrays are both encoded as a false flag.
                if (groupNames != null && groupNames.length > 0)
                {
                    output.writeBoolean(true);
                    output.writeInt(groupNames.length);
                    for (String uniqueName : groupNames)
                    {
                        output.writeString(uniqueName);
                    }
                }
                else
                {
                    output.writeBoolean(false);
                }
                break;
            case GET_GROUPS:
                if (myGroups.size() > 0)
                {
                    output.writeBoolean(true);
                    output.writeInt(myGroups.size());
                    for (fAclGroup gv : myGroups)
                    {
                        gv.writeExternal(output);
                    }
                }
                else
                {
                    output.writeBoolean(false);
                }
                break;
            case ADD_GROUP_MEMBER:
                if (groupNames != null && groupNames.length > 0)
                {
                    output.writeBoolean(true);
                    output.writeInt(groupNames.length);
                    for (String uniqueName : groupNames)
                    {
                        output.writeString(uniqueName);
                    }
                    // The member section is written only inside the group-name branch. Without
                    // group names, any members set here are silently not sent.
                    if (myMembers.size() > 0)
                    {
                        output.writeBoolean(true);
                        output.writeInt(myMembers.size());
                        for (fSubject member : myMembers)
                        {
                            member.writeExternal(output);
                        }
                    }
                    else
                    {
                        output.writeBoolean(false);
                    }
                }
                else
                {
                    output.writeBoolean(false);
                }

                break;
            case REMOVE_GROUP_MEMBER:
                if (groupNames != null && groupNames.length > 0)
                {
                    output.writeBoolean(true);
                    output.writeInt(groupNames.length);
                    for (String uniqueName : groupNames)
                    {
                        output.writeString(uniqueName);
                    }
                    // Like the add case, member names are dropped when there are no group names.
                    if (memberNames != null && memberNames.length > 0)
                    {
                        output.writeBoolean(true);
                        output.writeInt(memberNames.length);
                        for (String name : memberNames)
                        {
                            output.writeString(name);
                        }
                    }
                    else
                    {
                        output.writeBoolean(false);
                    }
                }
                else
                {
                    output.writeBoolean(false);
                }

                break;

        }
    }

    /**
     * Get event name.
     * @return the name of the event
     * @exclude
     */
    public String getEventName()
    {
        return "Security Group";
    }

    /**
     * Returns the group names
     * @return  the group names
     */
    public String[] getGroupNames()
    {
        return groupNames;
    }

    /**
     * Set the group names
     * @param groupNames the group names
     */
    public void setGroupNames(String[] groupNames)
    {
        // Whitespace-only names are rejected along with nulls. The array is stored without
        // copying.
        if(groupNames == null) {
            throw new IllegalArgumentException("Group names cannot be null.");
        }
        for(String s : groupNames) {
            if(s == null || s.trim().length() == 0)
                throw new IllegalArgumentException("Group names cannot be null.");
        }
        this.groupNames = groupNames;
    }

    /**
     * Set the groups member
     * @param memberNames the member names
     */
    public void setMemberNames(String[] memberNames)
    {
        // Each name must be non-null and non-blank. The caller's array is kept by reference.
        if(memberNames == null) {
            throw new IllegalArgumentException("Members cannot be null.");
        }
        
        for(String m : memberNames) {
            if(m == null || m.trim().length() == 0) {
                throw new IllegalArgumentException("Members cannot be null.");
            }
        }
        this.memberNames = memberNames;
    }

    /**
     * Get the member names
     * @return the member names
     */
    public String[] getMemberNames()
    {
        return memberNames;
    }
}
