package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.nAdmin.nLatticeMember;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A synchronous mesage exchanged between two realms
 */
public final class nClusterEvent extends nSynchronousAdmin
{
    public static nEventFactory myFactory;

    /**
     * Request counter, starting at a random value. The realm unique id is
     * written into the high byte of the uid.
     */
    private static final AtomicLong myClusterRequestId = new AtomicLong(new Random().nextInt(10000));
    /**
     * Picks a random realm id from 1 to 127 and moves it into the high byte, so the value stays
     * positive and its high byte is never zero. For example, 5 becomes 0x05000000 (83886080).
     * setUpId replaces it once the real id is known.
     */
    private static volatile int sMyUID = (int) (Math.max(1,new Random().nextInt(128)) << 24);

    /**
     * Replaces the random startup id with the given realm id. Only the low 7 bits of aRealmId are
     * used, so the result never sets the sign bit.
     */
    public static void setUpId(byte aRealmId)
    {

        // For example, (byte)0x85 & 127 = 5, giving 0x05000000. A realm id of 0 gives 0, which the
        // random startup value never produces.
        int newUid = (int) ((aRealmId & 127) << 24);
        // Logs only when the id actually changes, so repeated calls with the same id stay quiet.
        if (newUid != sMyUID)
        {
            // The field is volatile, so nextId on other threads sees the new high byte at once.
            sMyUID = newUid;
            nConstants.logger.log("nClusterEvent > Setting UniqueRealmID to "
                    + sMyUID);
        }
    }

    /**
     * Returns the realm unique id for this jvm. This has the request counter
     * appended to it to create unique cluster request ids which wont be dropped
     * by other nodes in a cluster.
     */
    public static int getUID()
    {
        return sMyUID;
    }

    /**
     * Sent as part of connection to receive a connection from other realms.
     * Used in all nodes state.
     */
    public static final int sConnect = 0;
    /**
     * Sent as part of the success vote to reset the connection.
     */
    public static final int sReset = 1;
    /**
     * This is sent as part of the cluster protocol as a heart beat to see has a
     * realm disconnected. Used in all nodes state.
     */
    public static final int sAck = 3;
    /**
     * Used to re publish events to a realm from a realm. Used in all nodes
     * state
     */
    public static final int sPublish = 4;

    /**
     * This is used to re publish events to a realm from a realm. Used in all
     * nodes state
     */
    public static final int sData = 5;
    /**
     * This message is sent between realms to publish a status message to
     * interested remote realms.
     */
    public static final int sStatus = 6;
    /**
     * Request member details from remote realm. Used in all nodes state
     */
    public static final int sRequestVote = 7;

    /**
     * Return member details. Used in all nodes State
     */
    public static final int sVote = 8;

    /**
     * Update the caller and all other real with updated member list
     */
    public static final int sLatticeUpdate = 9;

    /**
     * Instruct all members to vote the supplied member master
     */
    public static final int sMaster = 10;

    /**
     * Update a remote realms remote status
     */
    public static final int sStateChange = 12;

    /**
     * HeartBeat Request
     */
    public static final int sHeartBeat = 13;

    /**
     * A ping event to test if connection is up and measure round trip time
     */
    public static final int sPing = 14;

    /**
     * A recovery event to Recover remote realm Recover
     */
    public static final int sRecovery = 15;

    /**
     * A client control event
     */
    public static final int sClientControl = 16;
    /**
     * Sent after the client RBC is in sync.
     */
    public static final int sConnectionInSync = 17;
    /**
     * Sent to moved othe connection from control to multicast
     */
    public static final int sStartMulticast = 18;


    /**
     * Flag bits for the header int written by performWrite. Each is a distinct power of two, so
     * adding them equals OR-ing them. bsDebug, bsState, bsBCast and bsIgnoreAcl carry no payload;
     * the other flags mark an optional field that follows.
     */
    private static final int bsEvent = 1;
    private static final int bsSubject = 2;
    private static final int bsVote = 4;
    private static final int bsUpdate = 8;
    private static final int bsSRealm = 16;
    private static final int bsDebug = 32;
    private static final int bsState = 64;
    private static final int bsBCast = 128;
    private static final int bsSrcCon = 256;
    private static final int bsClusterId = 512;
    private static final int uniqueRealmByteId = 1024;
    private static final int bsIgnoreAcl = 2048;

    /**
     * Kept locally only. performWrite never sends it, so it is always null on a freshly read
     * event.
     */
    private String myRequestingRealm;

    private int myCommand;
    private nEvent myEvent;
    private fSubject mySubject;
    private String myVote;
    private nLatticeMember myUpdate;
    private boolean isBcast = false;
    private String mySourceRealm;
    private String mySourceConId;
    private boolean debug = false;
    private boolean isStateEvent;
    /**
     * -1 means no cluster id. performWrite omits the field in that case.
     */
    private long myClusterId;
    /**
     * 0 means unset. performWrite does not send a realm id of 0.
     */
    private byte myUniqueRealmId;
    /**
     * Only used with sStartMulticast. Its presence on the wire is implied by the command, not by a
     * flag bit.
     */
    private fMulticastConfig myConfig;

    /**
     * Default constructor
     */
    public nClusterEvent()
    {
        super(101);
    }

    /**
     * Copy Constructor
     * 
     * @param aClone The event to clone
     */
    public nClusterEvent(nClusterEvent aClone)
    {
        super(101);
        myCommand = aClone.myCommand;
        myEvent = aClone.myEvent;
        mySubject = aClone.mySubject;
        myVote = aClone.myVote;
        myUpdate = aClone.myUpdate;
        isBcast = aClone.isBcast;
        mySourceRealm = aClone.mySourceRealm;
        mySourceConId = aClone.mySourceConId;
        myConfig = aClone.myConfig;
        if (myEvent != null)
        {
            // The copy is synchronous exactly when the embedded event is.
            isSync = myEvent.isSynchronous();
        }
        // The copy gets a new request id and no cluster id, so it goes out as a new request rather
        // than as a reply.
        setRequestId(nextId());
        this.myClusterId = -1;
    }

    /**
     * Create a new cluster event with the given command and request id This is
     * used to mark responses with the correct request id
     * 
     * @param aCommand The command to set
     * @param aRequest The request to set the id from
     */
    public nClusterEvent(final int aCommand, final nClusterEvent aRequest)
    {
        // A reply reuses the request id and cluster id of the request it answers, so the two can
        // be matched.
        super(101, aRequest.getRequestId());
        myCommand = aCommand;
        myClusterId = aRequest.getClusterRequestId();
    }

    /**
     * Create a new nCluster vent of the specific Command type
     * 
     * @param aCommand The command
     * @param aVote The vote
     */
    public nClusterEvent(final int aCommand, final String aVote)
    {
        super(101);
        myVote = aVote;
        myCommand = aCommand;
        this.myClusterId = -1;
        setRequestId(nextId());
    }   
    
    public nClusterEvent(final fMulticastConfig aConfig)
    {
        super(101);
        // The command is fixed here. performWrite writes myConfig unconditionally for this
        // command, so aConfig must not be null.
        myCommand = sStartMulticast;
        myConfig = aConfig;
        this.myClusterId = -1;
        setRequestId(nextId());
    }    

    /**
     * Create a new nCluster vent of the specific Command type
     * 
     * @param aCommand The command
     * @param aVote The vote
     */
    public nClusterEvent(final int aCommand, final String aVote, final byte aUniqueRealmId)
    {
        super(101);
        myVote = aVote;
        myCommand = aCommand;
        this.myClusterId = -1;
        // An id of 0 here is treated as unset and is not serialized.
        this.myUniqueRealmId = aUniqueRealmId;
        setRequestId(nextId());
    }

    /**
     * Create a new nCluster vent of the specific Command type
     * 
     * @param aCommand The command
     * @param anUpdate The update to send
     */
    public nClusterEvent(final int aCommand, final nLatticeMember anUpdate)
    {
        super(101);
        myUpdate = anUpdate;
        myCommand = aCommand;
        this.myClusterId = -1;
        setRequestId(nextId());
    }

    /**
     * Create a new nCluster vent of the specific Command type and embed the
     * supplied event
     * 
     * @param aCommand The command
     * @param anEvent The event to embed
     */
    public nClusterEvent(final int aCommand, final nEvent anEvent)
    {
        super(101);
        setRequestId(nextId());
        myCommand = aCommand;
        myEvent = anEvent;
        if (myEvent != null)
        {
            // isSync follows the embedded event, as in the copy constructor.
            isSync = myEvent.isSynchronous();
        }
        this.myClusterId = -1;
    }

    /**
     * Set the name of the realm that generated this event. When the event is
     * created on the realm, this is set to the local realm name. When this is
     * received on a realm from a remote realm, this is set to the name of the
     * originating realm.
     * 
     * @param aRealmName The realm name
     */
    public void setSource(String aRealmName)
    {
        mySourceRealm = aRealmName;
    }

    /**
     * Returns the name of the source realm. See
     * {@link #setSource(String) setSource} for more info.
     */
    public String getSource()
    {
        return mySourceRealm;
    }

    /**
     * Sets if this is a synchronous request or not
     * 
     * @param aSync <code>true</code> if it is
     */
    public void setSynchronous(boolean aSync)
    {
        isSync = aSync;
    }

    /**
     * Returns the vote
     */
    public String getName()
    {
        return myVote;
    }

    /**
     * Returns the embedded event
     */
    public nEvent getEvent()
    {
        return myEvent;
    }

    /**
     * Returns the cluster command
     */
    public int getCommand()
    {
        return myCommand;
    }
    
    /**
     * Returns the multicast config
     */
    public fMulticastConfig getConfig()
    {
        return myConfig;
    }    

    /**
     * Returns the subject for this event
     */
    public fSubject getSubject()
    {
        return mySubject;
    }

    /**
     * Set the subject for this event
     */
    public void setSubject(fSubject aSubject)
    {
        mySubject = aSubject;
    }

    /**
     * Returns <code>true</code> is this event was broadcast
     */
    public boolean isBcast()
    {
        return isBcast;
    }

    /**
     * Sets if this was a broadcast event
     * 
     * @param aFlag
     */
    public void setBcast(boolean aFlag)
    {
        isBcast = aFlag;
    }

    /**
     * Returns the handle of the remote connection if this came from one
     */
    public String getRemoteId()
    {
        return mySourceConId;
    }

    public void setRemoteId(String aHandle)
    {
        mySourceConId = aHandle;
    }

    /**
     * Returns <code>true</code> if this event flagged as debug
     */
    public boolean isDebug()
    {
        return debug;
    }

    /**
     * Sets the debug flag
     * 
     * @param aFlag
     */
    public void setDebug(boolean aFlag)
    {
        debug = aFlag;
    }

    /**
     * Returns if this is a state event
     */
    public boolean isStateEvent()
    {
        return isStateEvent;
    }

    public void setStateEvent(boolean isStateEvent)
    {
        this.isStateEvent = isStateEvent;
    }

    public long getClusterRequestId()
    {
        return myClusterId;
    }

    public void setClusterRequestId(long id)
    {
        myClusterId = id;
    }

    /**
     * Set the nEvent to embed in the nClusterEvent
     * 
     * @param myEvent the myEvent to set
     */
    public void setEvent(nEvent myEvent)
    {
        this.myEvent = myEvent;
    }

    /**
     * Return the member details for this request
     */
    public nLatticeMember getUpdate()
    {
        return myUpdate;
    }

    /**
     * Set the vote to send
     * 
     * @param myVote
     */
    public void setName(String myVote)
    {
        this.myVote = myVote;
    }

    public byte getUniqueRealmId()
    {
        return myUniqueRealmId;
    }

    public void setUniqueRealmId(byte anUniqueRealmId)
    {
        this.myUniqueRealmId = anUniqueRealmId;
    }

    protected void performWrite(fEventOutputStream aStream) throws IOException
    {
        super.performWrite(aStream);
        // The header is built first. Then come the command and header ints, then the optional
        // fields in a fixed order. performRead must take them in exactly the same order.
        int myBitswitch = 0;

        if (myEvent != null)
        {
            myBitswitch += bsEvent;
        }
        if (mySubject != null)
        {
            myBitswitch += bsSubject;
        }
        if (myVote != null)
        {
            myBitswitch += bsVote;
        }
        if (myUpdate != null)
        {
            myBitswitch += bsUpdate;
        }
        if (mySourceRealm != null)
        {
            myBitswitch += bsSRealm;
        }
        if (debug)
        {
            myBitswitch += bsDebug;
        }
        if (isStateEvent)
        {
            myBitswitch += bsState;
        }
        if (isBcast)
        {
            myBitswitch += bsBCast;
        }
        if (mySourceConId != null)
        {
            myBitswitch += bsSrcCon;
        }
        // Uses the -1 sentinel; any other value, including 0, is written.
        if (myClusterId != -1)
        {
            myBitswitch += bsClusterId;
        }
        // Sends the realm id only when it is nonzero.
        if (myUniqueRealmId != 0)
        {
            myBitswitch+= uniqueRealmByteId;
        }
        if (getIgnoreACL())
        {
            myBitswitch+= bsIgnoreAcl;
        }

        aStream.writeInt(myCommand);
        aStream.writeInt(myBitswitch);

        if (myEvent != null)
        {
            aStream.writeEvent(myEvent);
        }
        if (mySubject != null)
        {
            mySubject.writeExternal(aStream);
        }
        if (myVote != null)
        {
            aStream.writeString(myVote);
        }
        if (myUpdate != null)
        {
            myUpdate.writeExternal(aStream);
        }
        if (mySourceRealm != null)
        {
            aStream.writeString(mySourceRealm);
        }
        if (mySourceConId != null)
        {
            aStream.writeString(mySourceConId);
        }
        if (myClusterId != -1)
        {
            aStream.writeLong(myClusterId);
        }
        if (myUniqueRealmId != 0)
        {
            aStream.writeByte(myUniqueRealmId);
        }      
        // No flag bit guards this field; the command alone decides it. A null myConfig with
        // sStartMulticast throws NullPointerException.
        if (myCommand == sStartMulticast)
        {
            myConfig.writeExternal(aStream);
        }
    }

    protected void performRead(fEventInputStream aStream) throws IOException
    {
        super.performRead(aStream);
        myCommand = aStream.readInt();
        // Flags without a payload are decoded first. The optional fields below follow the write
        // order.
        int myBitswitch = aStream.readInt();
        isStateEvent = (myBitswitch & bsState) != 0;
        isBcast = (myBitswitch & bsBCast) != 0;
        debug = (myBitswitch & bsDebug) != 0;
        this.setIgnoreACL((myBitswitch & bsIgnoreAcl) != 0);

        if ((myBitswitch & bsEvent) != 0)
        {
            // The embedded event is preceded by an int type id, which the stream's factory turns
            // into an empty instance before it reads its body.
            int myId = aStream.readInt();
            myEvent = (nEvent) aStream.getFactory().getEvent(myId);
            myEvent.readExternal(aStream);
            // An embedded synchronous event takes this event's request id.
            if (myEvent instanceof nSynchronous)
            {
                ((nSynchronous) myEvent).setRequestId(getRequestId());
            }
        }
        else
        {
            // Cleared when absent, so a reused instance keeps no earlier embedded event.
            myEvent = null;
        }
        if ((myBitswitch & bsSubject) != 0)
        {
            mySubject = new fSubject();
            mySubject.readExternal(aStream);
        }

        if ((myBitswitch & bsVote) != 0)
        {
            myVote = aStream.readString();
        }
        if ((myBitswitch & bsUpdate) != 0)
        {
            myUpdate = new nLatticeMember();
            myUpdate.readExternal(aStream);
        }
        if ((myBitswitch & bsSRealm) != 0)
        {
            mySourceRealm = aStream.readString();
        }
        if ((myBitswitch & bsSrcCon) != 0)
        {
            mySourceConId = aStream.readString();
        }
        else
        {
            // An absent connection id reads back as an empty string, not null. If the event is
            // written again, that empty string is sent with bsSrcCon set.
            mySourceConId = "";
        }

        // Without the flag, myClusterId keeps whatever value it already had.
        if ((myBitswitch & bsClusterId) != 0)
        {
            myClusterId = aStream.readLong();
        }
        if ((myBitswitch & uniqueRealmByteId) != 0)
        {
            myUniqueRealmId = aStream.readByte();
        }    
        // Mirrors the write side: the config is present whenever the command is sStartMulticast.
        if (myCommand == sStartMulticast)
        {
            myConfig = new fMulticastConfig();
            myConfig.readExternal(aStream);
        }        

    }

    public String getEventName()
    {
        return "Cluster Event";
    }

    /**
     * Returns a new request id made of the realm unique id in the high byte
     * and the low 24 bits of the static request counter.
     */
    int nextId()
    {
        // The result is the realm high byte OR the low 24 bits of the shared counter. For example,
        // 0x05000000 | (0x01000003 & 0xFFFFFF) gives 0x05000003. Ids repeat after 16,777,216
        // calls. getAndIncrement gives concurrent callers distinct counter values.
        return sMyUID | (int) (myClusterRequestId.getAndIncrement() & 0x0000000000FFFFFF);
    }

    public String toString()
    {
        String result = "\nnClusterEvent " + "\nMy Command = " + myCommand;
        result = result + "\nState Event = " + isStateEvent;
        result = result + "\nBcast Event = " + isBcast;
        result = result + "\nIgnore ACL = " + getIgnoreACL();
        result = result + "\nBS Event = " + bsEvent;
        if (myEvent != null)
        {
            result = result + "\nBS Event = " + myEvent.toString();
        }
        result = result + "\nUnique realm id = " + myUniqueRealmId;
        result = result + "\nRequest ID = " + myUniqueRequestId;

        return result;
    }

    public void setRequestingRealm(String aRealm)
    {
        myRequestingRealm = aRealm;
    }

    public String getRequestingRealm()
    {
        return myRequestingRealm;
    }
}
