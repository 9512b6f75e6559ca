package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.nAdmin.nLatticeMember;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A cluster request is the remote call wrapper for all cluster related calls.
 */
public class nClusterRequest extends nSynchronousAdmin
{
    /**
     * Create a new cluster using the supplied name.
     */
    public static final int sCreate = 1;
    /**
     * This is the creation request call back for a joining realm. It is
     * dispatched by the master.
     */
    public static final int sConverting = 2;

    /**
     * Add the supplied realm in myRealmName to the supplied cluster in
     * myClusterName
     */
    public static final int sAddMember = 10;

    /**
     * An Insert Request Event.
     */
    public static final int sInsertRequest = 15;
    /**
     * Request all members from the supplied cluster. No values need to be
     * filled in
     */
    public static final int sGetMembers = 20;

    /**
     * Remove a node from the cluster.
     */
    public static final int sDelMember = 30;

    /**
     * Destroy the cluster defined by the myClusterName value
     */
    public static final int sDestroy = 40;

    /**
     * Update the members current status
     */
    public static final int sUpdate = 50;
    
    
    public static final int sSessionRequest = 100;

    private int myCommand;

    private String myClusterName;

    private String myRemoteRealmName;

    private String[] myClusterMembers;

    private nLatticeMember myStatus;

    /**
     * One field serves both canBeMaster and getDeleteStore. It defaults to true and travels as bit
     * 1 of the flag byte.
     */
    private boolean masterOrDeleteStoreFlag = true;
    private String mySiteName;

    private boolean isPrimeSite;

    /**
     * Default Constructor
     */
    public nClusterRequest()
    {
        super(102);
    }

    /**
     * Create a new request of the specified command.
     * 
     * @param aCommand - the request command
     */
    public nClusterRequest(int aCommand)
    {
        this();
        myCommand = aCommand;

    }

    /**
     * Create a new request of the specified command using the specified realm
     * as the source of the request.
     * 
     * @param aCommand - the request command
     * @param aRemoteRealm - the realm that initiated the request
     */
    public nClusterRequest(int aCommand, nSecureRealm aRemoteRealm)
    {
        // aRemoteRealm must not be null; only its name is kept.
        this(aCommand);
        myRemoteRealmName = aRemoteRealm.getName();
    }

    /**
     * Create a new request of the specified command with its clusterName.
     * 
     * @param aCommand - the request command
     * @param aClusterName - the clusterName
     */
    public nClusterRequest(int aCommand, String aClusterName)
    {
        this(aCommand);
        this.myClusterName = aClusterName;
    }

    /**
     * Create a new request of the specified command with its clusterName and
     * using the specified realm as the source of the request.
     * 
     * @param aCommand - the request command
     * @param aClusterName - the clusterName
     * @param aRemoteRealm - the realm that initiated the request
     */
    public nClusterRequest(int aCommand, String aClusterName, nSecureRealm aRemoteRealm)
    {
        this(aCommand);
        this.myClusterName = aClusterName;
        myRemoteRealmName = aRemoteRealm.getName();

    }

    /**
     * Returns the list of cluster members
     */
    public String[] getClusterMembers()
    {
        return myClusterMembers;
    }

    /**
     * Sets the list of cluster members
     */
    public void setClusterMembers(String[] someMembers)
    {
        this.myClusterMembers = someMembers;
    }

    /**
     * Returns the clusterName this event was submitted to
     */
    public String getClusterName()
    {
        return myClusterName;
    }

    /**
     * Sets if this is a synchronous request or not
     * 
     * @param aFlag <code>true</code> if it is
     */
    public void setSynchronous(boolean aFlag)
    {
        isSync = aFlag;
    }

    /**
     * Returns the name of the realm this event was submitted from
     */
    public String getRemoteRealmName()
    {
        return myRemoteRealmName;
    }

    /**
     * Set the remote realm name.
     * 
     * @param aName the name of the remote realm.
     */
    public void setRemoteRealmName(String aName)
    {
        this.myRemoteRealmName = aName;
    }

    /**
     * Set the member information for the this request.
     * 
     * @param aStatus the nLatticeMember instance
     */
    public void setStatus(nLatticeMember aStatus)
    {
        this.myStatus = aStatus;
    }

    /**
     * Return the member information for the this request.
     */
    public nLatticeMember getStatus()
    {
        return myStatus;
    }

    /**
     * Return if the realm which received the request is the prime realm.
     */
    public boolean isPrimeSite()
    {
        return isPrimeSite;
    }

    /**
     * Set the prime site flag.
     * 
     * @param aFlag
     */
    public void setPrimeSite(boolean aFlag)
    {
        isPrimeSite = aFlag;
    }

    /**
     * Return the sitename for this row
     */
    public String getSiteName()
    {
        return mySiteName;
    }

    /**
     * Set the sitename for this row
     * 
     * @param aSiteName the name
     */
    public void setSiteName(String aSiteName)
    {
        mySiteName = aSiteName;
    }

    /**
     * Returns the command.
     */
    public int getCommand()
    {
        return myCommand;
    }

    /**
     * Returns if this row is eligible for electing (master site enabled) This
     * does not imply it is the master.
     */
    public boolean canBeMaster()
    {
        return masterOrDeleteStoreFlag;
    }

    /**
     * Returns if the delete store flag is set
     */
    public boolean getDeleteStore()
    {
        return masterOrDeleteStoreFlag;
    }

    public void setDeleteStore(boolean aDelStore)
    {
        this.masterOrDeleteStoreFlag = aDelStore;
    }

    /**
     * Read order is super fields, command, cluster name, flag byte, optional site name, then a
     * tail that depends on the command. It must match writeExternal.
     */
    public void readExternal(fEventInputStream aStream) throws IOException
    {
        super.readExternal(aStream);
        myCommand = aStream.readInt();
        myClusterName = aStream.readString();
        // Bit 1 is master/delete-store, bit 2 is prime site, and bit 4 means a site name follows.
        int myByte = aStream.readByte();

        masterOrDeleteStoreFlag = (myByte & 1) != 0;
        isPrimeSite = (myByte & 2) != 0;

        if ((myByte & 4) != 0)
        {
            mySiteName = aStream.readString();
        }
        // An empty cluster name is stored as null.
        if (myClusterName.length() == 0)
        {
            myClusterName = null;
        }
        // Commands not listed here, such as sCreate and sDestroy, have no tail.
        switch (myCommand)
        {
            case nClusterRequest.sConverting:
            case nClusterRequest.sAddMember:
            case nClusterRequest.sInsertRequest:
            case nClusterRequest.sDelMember:
            case nClusterRequest.sUpdate:
            case nClusterRequest.sSessionRequest:
                myRemoteRealmName = aStream.readString();
                break;
            case nClusterRequest.sGetMembers:
                int myListSize = aStream.readInt();
                // A count of -1 means no member list was sent. Nothing more follows, and the
                // cluster name is also cleared.
                if (myListSize == -1)
                {
                    myClusterName = null;
                }
                else if (myListSize < 0)
                {
                    // Any other negative count is rejected before anything is read.
                    throw new IOException("Invalid cluster member count " + myListSize);
                }
                else
                {
                    // The remote realm name sits between the count and the members, matching the
                    // write order.
                    myRemoteRealmName = aStream.readString();
                    List<String> members = new ArrayList<String>();
                    for (int i = 0; i < myListSize; i++)
                    {
                        members.add(aStream.readString());
                    }
                    myClusterMembers = members.toArray(new String[members.size()]);
                    // A member list is always followed by one serialized nLatticeMember.
                    myStatus = new nLatticeMember();
                    myStatus.readExternal(aStream);
                }
        }
    }

    public void writeExternal(fEventOutputStream aStream) throws IOException
    {
        super.writeExternal(aStream);
        aStream.writeInt(myCommand);
        aStream.writeString(myClusterName);
        // For example, a flag of true, not prime, and a site name present give 1 + 4 = 5.
        byte myByte = 0;
        if (masterOrDeleteStoreFlag)
        {
            myByte = 1;
        }
        if (isPrimeSite)
        {
            myByte += 2;
        }
        if (mySiteName != null)
        {
            myByte += 4;
        }
        aStream.writeByte(myByte);
        if (mySiteName != null)
        {
            aStream.writeString(mySiteName);
        }

        // This covers the same set of commands as readExternal; each tail must be written in the
        // order it is read.
        switch (myCommand)
        {
            case sConverting:
            case sAddMember:
            case sDelMember:
            case sInsertRequest:
            case sUpdate:
            case sSessionRequest:
                aStream.writeString(myRemoteRealmName);
                break;
            case sGetMembers:
                // A null list is sent as -1, and then neither the realm name nor the status is
                // written.
                if (myClusterMembers == null)
                {
                    aStream.writeInt(-1);
                }
                else
                {
                    aStream.writeInt(myClusterMembers.length);
                    aStream.writeString(myRemoteRealmName);
                    for (int i = 0; i < myClusterMembers.length; i++)
                    {
                        aStream.writeString(myClusterMembers[i]);
                    }
                    // myStatus must be non-null whenever myClusterMembers is set, or this throws
                    // NullPointerException.
                    myStatus.writeExternal(aStream);
                }
                break;
        }
    }

    public String getEventName()
    {
        return "Cluster Request";
    }

    public void setClusterName(String aClusterName)
    {
        myClusterName = aClusterName;

    }

    public void setMasterOrDeleteStoreFlag(boolean af)
    {
        masterOrDeleteStoreFlag = af;
    }
}
