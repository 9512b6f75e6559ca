/*
 * Maps integer event ids to event objects and back for the wire protocol. write sends an event's
 * id for the output stream's protocol version, then the event body. The two read methods take the
 * int id, build an empty event through getEvent and getObject, and fill it with readExternal. A
 * static table keeps one factory per supported protocol version; class loading fills only the slot
 * for MainVersion, and setInstance lets a subclass take the slot its getVersion reports. Ids that
 * yield no event are passed to out-of-band handlers, or read handles them on the connection
 * itself: 120 concerns multiplexing and 8 is followed by four skipped bytes.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fOutOfBandEventHandler;
import com.zalvavio.nirvana.base.nConstants;

import java.io.IOException;

/**
 * nEventFactory reads the event indicator from the connection
 * and constructs the respective event class from that indicator
 */
public class nEventFactory extends nBaseEventFactory
{
    /**
     * These are the wire ids for event types: write sends evt.getId(version) ahead of the body,
     * and read switches on the int it reads. The values are not contiguous: 8, 24, 45, 46, 48, 70,
     * 71, 73 and 74 are unassigned, and read handles 8 itself before any lookup.
     */
    public static final int ADD_CHANNEL = 1;
    public static final int DEL_CHANNEL = 2;
    public static final int GET_LAST_EID = 3;
    public static final int PURGE = 4;
    public static final int USER_FIND = 5;
    public static final int MOD_CHANNEL = 6;
    public static final int GET_LAST_STORED_EID = 7;
    public static final int PUBLISH_REQUEST = 9;
    public static final int PUBLISHED = 10;
    public static final int PUBLISHED_JOIN = 11;
    public static final int USER_SUBSCRIBE = 12;
    public static final int USER_TX_PUBLISH_REQUEST = 13;
    public static final int USER_TX_COMMIT = 14;
    public static final int USER_TX_ABORT = 15;
    public static final int USER_TX_ACK = 16;
    public static final int USER_UNSUBSCRIBE = 17;
    public static final int USER_DISCONNECT = 18;
    public static final int USER_TX_ISCOMMITTED = 19;
    public static final int USER_TX_PUBLISH_COMMIT = 20;
    public static final int USER_CONNECTION_REQUEST = 21;
    public static final int USER_FLOW_CONTROL = 22;
    public static final int USER_GET_CHANNEL_LIST = 23;
    public static final int ADD_JOIN = 25;
    public static final int DEL_JOIN = 26;
    public static final int JOIN_FIND = 27;
    public static final int GET_JOIN = 28;
    public static final int USER_GET_JOIN = 29;
    public static final int ADD_REALM = 30;
    public static final int DEL_REALM = 31;
    public static final int GET_REALM = 32;
    public static final int QUEUE_POP = 33;
    public static final int QUEUE_DETAILS = 34;
    public static final int QUEUE_PEEK = 35;
    public static final int CLIENT_CANCEL_REQUESTS = 36;
    public static final int ADD_CHANNELS = 37;
    public static final int DEL_CHANNELS = 38;
    public static final int PING = 39;
    public static final int SECURITY_EXCEPTION = 40;
    public static final int SERVER_DISCONNECT = 41;
    public static final int REDIRECTION = 42;
    public static final int DISCONNECT_USER = 43;
    public static final int MAINTAIN_CHANNEL = 44;
    public static final int SERVER_REDIRECT = 47;
    public static final int SECURITY_REQUEST = 49;
    public static final int SECURITY_CHANNEL_ACL = 50;
    public static final int SECURITY_REALM_ACL = 51;
    public static final int REQUEST_CONFIG = 52;
    public static final int SET_CONFIG = 53;
    public static final int UPDATE_CONFIG = 54;
    public static final int SERVER_MAP = 55;
    public static final int REALM_MAP = 56;
    public static final int CHANNEL_MAP = 57;
    public static final int TIMEOUT_VALUES = 58;
    public static final int STATUS_UPDATE = 59;
    public static final int SERVER_JOIN = 60;
    public static final int JOIN_RESTART = 61;
    public static final int SECURITY_INTERFACE_ACL = 62;
    public static final int SECURITY_CONTAINER_ACL = 63;
    public static final int SECURITY_GROUP = 64;
    public static final int HEARTBEAT = 65;
    public static final int SERVER_HANDSHAKE = 66;
    public static final int CLIENTHEARTBEAT = 67;
    public static final int HASQUORUM = 68;
    public static final int REMOTE_CLIENT_STATE = 69;
    public static final int FIND_SUBSCRIBE = 72;
 	public static final int EXCEPTION = 75;
    public static final int CHANNEL_CONNECTION_UPDATE = 76;
	public static final int LOG_MESSAGE = 77;
    public static final int AUDIT_EVENT = 78;
    public static final int INDEXED_DURABLE_PURGE = 79;
    public static final int MANAGE_ADAPTER = 80;
    public static final int CONTROL_ADAPTER = 81;
    public static final int GET_ADAPTER = 82;
    public static final int GET_PLUGIN = 83;
    public static final int CLUSTER_INDEX_MANAGEMENT = 84;
    public static final int MGR_NAMEDSUB = 85;
    public static final int ACK_NAMEDSUB = 86;
    public static final int SHARED_DURABLE_ITERATE = 87;

    public static final int SERVER_EXTENSION = 88;

    public static final int CHANNEL_ITERATE = 89;
    public static final int QUEUE_TRANSACTION = 90;
    public static final int DATA_STREAM_PUBLISH = 91;
    public static final int DATA_GROUP_ADMIN = 92;
    public static final int DATA_GROUP_UPDATE = 93;
    public static final int SECURITY_GROUP_UPDATE = 94;
    public static final int PURGE_REQUEST = 95;

    public static final int INTER_REALM_PING = 96;
    public static final int SHARED_DURABLE_RECOVERY    = 97;
    public static final int MULTICAST_CONNECTION_DETAILS = 98;
    public static final int BATCH_PUBLISH                = 99;
    public static final int ADMIN_CONTAINER              = 100;
    public static final int CLUSTER_EVENT                = 101;
    public static final int CLUSTER_REQUEST              = 102;
    public static final int SCHEDULER_REQUEST            = 103;
    public static final int DATA_GROUP_CLUSTER_RECOVERY  = 104;
    public static final int DIAG_COMMAND                 = 105;
    public static final int DELAY_TRIGGER                = 106;
    public static final int SERVER_EVENT                 = 107;
    public static final int CLUSTER_QUEUE                = 108;
    public static final int CLUSTER_STORE_STATE          = 109;
    public static final int CL_STORE_RECOVERY            = 110;
    public static final int MANAGE_REMOTE_INTEREST       = 111;

    public static final int ZONE_EVENT                           = 112;
    public static final int TEMP_CHANNELS_INFO                   = 113;
    public static final int CHANNEL_NOT_FOUND_EXCEPTION_EVENT    = 114;
    public static final int PLACE_HOLDER                         = 115;

    /**
     * This is the exclusive upper bound used by getEvent: with PLACE_HOLDER at 115 it is 116, so
     * any id from 116 up, including 120 and 121, yields null there. A new id added above
     * PLACE_HOLDER is unreachable through getEvent unless this bound moves with it.
     */
    public static final int MAX_EVENT_ID = PLACE_HOLDER + 1;

    public static final int OOB_PLACEHOLDER = 150;

    /**
     * MainVersion is what getVersion reports, and LowestSupportedVersion maps to slot 0 of the
     * factory table, so the table covers versions 9 to 15 inclusive; event classes compare against
     * these values in isSupported.
     */
    public static final int Version_8 = 8;
    public static final int Version_9 = 9;
    public static final int Version_10 = 10;
    public static final int Version_11 = 11;
    public static final int Version_12 = 12;
    public static final int Version_13 = 13;
    public static final int Version_14 = 14;
    public static final int Version_15 = 15;
    public static final int MainVersion = Version_15;
    public static final int LowestSupportedVersion = Version_9;

    /**
     * Holds one factory per supported version, indexed by version minus LowestSupportedVersion,
     * and is built during class initialisation.
     */
    private static final nEventFactory[] myFactories = setupFactory();

    private static nEventFactory[] setupFactory()
    {
        // Allocates seven slots for versions 9 to 15; only slot 6 (version 15) gets a factory
        // here, and the rest stay null until setInstance fills them.
        nEventFactory[] factories = new nEventFactory[getSupportedVersionCount()];

        factories[MainVersion - LowestSupportedVersion] = new nEventFactory();

        return factories;
    }

    public static int getSupportedVersionCount()
    {
        // 15 - 9 + 1 = 7.
        return MainVersion - LowestSupportedVersion + 1;
    }

    public static int getVersionPosition(int version)
    {
        // There is no range check: version 8 gives -1 and version 16 gives 7, and either makes the
        // array access in getInstance or setInstance throw ArrayIndexOutOfBoundsException.
        int pos = version - nEventFactory.LowestSupportedVersion;
        return pos;
    }

    public static nEventFactory getInstance(int version)
    {
        // Returns null for a supported version whose slot was never filled; for example,
        // getInstance(9) is null unless a factory reporting version 9 has been registered.
        return myFactories[getVersionPosition(version)];
    }


    public static nEventFactory getDefault()
    {
        return getInstance(MainVersion);
    }

    public static void setInstance(nEventFactory factory)
    {
        // Locks the shared table while a slot is replaced. The slot comes from the factory's own
        // getVersion, so a subclass reporting 12 lands in slot 3, while one keeping this
        // getVersion replaces the default version 15 factory.
        synchronized(myFactories)
        {
            myFactories[getVersionPosition(factory.getVersion())] = factory;
        }
    }

    /**
     * Class constructor
     */
    protected nEventFactory()
    {
        super();
    }

    @Override
	public int getVersion()
    {
        // This value is fixed at MainVersion; write checks support against the version of the
        // factory attached to the output stream, not against this value.
        return MainVersion;
    }


	/**
	 * Flag to state protocol needs to know for publishes if multicast is supported
	 * @return true for yes
	 */
    @Override
    public boolean isMulticastEnabled()
    {
        return true;
    }

    @Override
    public boolean enableCompression()
    {
        return true;
    }
    /**
     * Method to get data dictionary data converter
     * @param myEvent the event the converter is for
     * @return the converter, none by default
     */
    protected nDataConverter getDictionaryConverter(nPublished myEvent)
    {
        // getObject calls this right after building a published event, so the hook can inspect the
        // new instance; returning null leaves the event without a converter, and a subclass can
        // override it to attach one.
        return null;
    }

    /**
     * Creates an event based on the Event ID passed to it
     * @param eventId the ID of the event to create
     * @return the event, or null if the ID is out of range
     */
    @Override
	public nEvent getEvent(int eventId)
    {
        // Rejects zero, negatives and anything at or above 116, so getObject only ever sees 1 to
        // 115; an id inside that range with no case still produces an nEmptyEvent, not null.
        if (eventId <= 0 || eventId >= MAX_EVENT_ID)
        {
            return null;
        }
        return getObject(eventId);
    }

    protected nEvent getObject(int eventId)
    {
        nEvent result;

        switch(eventId)
        {
            case PURGE: result = new nPurge(); break;
            case DEL_CHANNEL: result = new nDeleteChannel(); break;
            case DEL_CHANNELS: result = new nDeleteChannels(); break;
            case USER_SUBSCRIBE: result = new nUserSubscribe(); break;
            case ADD_JOIN: result = new nAddJoin(); break;
            case DEL_JOIN: result = new nDelJoin(); break;
            case ADD_CHANNEL: result = new nMakeChannel(); break;
            case ADD_CHANNELS: result = new nMakeChannels(); break;
            case PUBLISHED_JOIN:
                // nPublishedJoin is passed where nPublished is expected, so it is a subtype and
                // shares the same converter hook.
                result = new nPublishedJoin();
                ((nPublishedJoin)result).setDictionaryConverter(getDictionaryConverter((nPublishedJoin)result));
                break;
            case PUBLISHED:
            case PUBLISH_REQUEST:
                // Both published ids share the nPublished class, and each instance is given the id
                // it was created for.
                result = new nPublished(eventId);
                ((nPublished)result).setDictionaryConverter(getDictionaryConverter((nPublished)result));
                break;
            case GET_LAST_EID: result = new nGetLastEID(); break;
            case GET_LAST_STORED_EID: result = new nGetLastStoredEID(); break;
            case PING: result = new nPing(); break;
            case SERVER_DISCONNECT: result = new nServerDisconnect(); break;
            case USER_FIND: result = new nUserFind(); break;
            case USER_GET_JOIN: result = new nGetJoin(); break;
            case USER_TX_PUBLISH_REQUEST: result = new nTXPublishRequest(); break;
            case USER_UNSUBSCRIBE: result = new nRemoveSub(); break;
            case USER_GET_CHANNEL_LIST: result = new nGetChannelList(); break;
            case USER_TX_COMMIT: result = new nTXCommit(); break;
            case USER_TX_ABORT: result = new nTXAbort(); break;
            case USER_TX_PUBLISH_COMMIT: result = new nTXPublishCommit(); break;
            case GET_REALM: result = new nGetRealm(); break;
            case USER_TX_ISCOMMITTED: result = new nTXIsCommitted(); break;
            case MOD_CHANNEL: result = new nChangeAttributes(); break;
            case USER_CONNECTION_REQUEST: result = new nConnectionSubscribe(); break;
            case ADD_REALM: result = new nAddRealm(); break;
            case DEL_REALM: result = new nDelRealm(); break;
            case SERVER_HANDSHAKE: result = new nServerHandshake(); break;
            case USER_FLOW_CONTROL: result = new nFlowControl(); break;
            case REDIRECTION: result = new nRedirection(); break;
            case QUEUE_POP: result = new nPopQueue(); break;
            case QUEUE_DETAILS: result = new nGetDetails(); break;
            case QUEUE_PEEK: result = new nPeekQueue(); break;
            case CLIENT_CANCEL_REQUESTS: result = new nCancelRequests(); break;
            case SERVER_REDIRECT: result = new nServerRedirect(); break;
            case TIMEOUT_VALUES: result = new nTimeOutUpdate(); break;
            case SECURITY_EXCEPTION: result = new nSecurity(); break;
            case HEARTBEAT: result = new nHeartBeat(); break;
            case CLIENTHEARTBEAT: result = new nClientHeartBeat(); break;
            case HASQUORUM: result = new nHasQuorum(); break;
            case FIND_SUBSCRIBE: result = new nFindAndSubscribe(); break;
            case EXCEPTION: result = new nExceptionEvent(); break;
            case CHANNEL_CONNECTION_UPDATE: result = new nConnectionUpdate(); break;
            case CHANNEL_NOT_FOUND_EXCEPTION_EVENT: result = new nChannelNotFoundExceptionEvent(); break;
            case INDEXED_DURABLE_PURGE: result = new nIndexedDurablePurgeEvent(); break;
            case MGR_NAMEDSUB: result = new nManageNamedSub(); break;
            case ACK_NAMEDSUB: result = new nAckEvent(); break;
            case SHARED_DURABLE_ITERATE: result = new nIndexedDurableViewerEvent(); break;
            case SERVER_EXTENSION: result = new nServerExtensionEvent(); break;
            case CHANNEL_ITERATE: result = new nChannelIterate(); break;
            case QUEUE_TRANSACTION: result = new nQueueTransactionStatus(); break;
            case DATA_STREAM_PUBLISH: result = new nDataStreamPublish(); break;
            case DATA_GROUP_ADMIN: result = new nDataGroupAdmin(); break;
            case DATA_GROUP_UPDATE: result = new nStreamStatusUpdate(); break;
            case PURGE_REQUEST: result = new nPurgeRequest(); break;
            case MULTICAST_CONNECTION_DETAILS: result = new nMulticastDetails(); break;

            case BATCH_PUBLISH: result = new nBatchPublish(); break;


            case PLACE_HOLDER:
                result = new nPlaceHolder();
                break;

            // getEvent never passes 120 or 121 here because they are at or above MAX_EVENT_ID;
            // read deals with 120 through its own branch.
            case 120: result = null; break;
            case 121: result = null; break;
            default:
                // Ids in 1 to 115 without a case, such as SERVER_JOIN (60), end up here. They
                // produce a fatal log line and an nEmptyEvent carrying the id, and read still
                // calls readExternal on that event.
                nConstants.logger.fatal("Unknown event requested, see stack trace, requesting Event ID > " + eventId + " result in a null");
                result = new nEmptyEvent(eventId);
         }
        return result;
    }

     /**
     * Gets the pre-compiled keep alive message that is returned when the socket
     * is idle
     *
     * @return the keep alive message
     */
    @Override
	public nEvent getKeepAlive()
    {
        // Builds a fresh nHeartBeat through the HEARTBEAT case on each call.
        return getObject(HEARTBEAT);
    }

    /**
     * Gets an instance of a keepalive event
     * @param conn the connection this event is for
     */
    @Override
	public nEvent getKeepAlive(fConnection conn)
    {
        // Copies the connection's current, minimum and maximum response times into the heartbeat.
        return new nHeartBeat(conn.getCurrentResponseTime(),conn.getMinResponseTime(),conn.getMaxResponseTime());
    }

    /**
     * Serializes an event to the transport connection
     * @param evt the event to write
     * @param out the stream to write the event to
     * @throws IOException if the stream's protocol version does not support the event, or writing fails
     */
    @Override
	public void write(nEvent evt, fEventOutputStream out) throws IOException
    {
        // Both the support check and the id use the output stream's factory version, so the id
        // sent for an event can depend on the protocol version of each connection.
        if ( evt.isSupported(out.getFactory().getVersion()) )
        {
            // The id has to come first because read consumes this int before it knows which class
            // to build.
            out.writeInt(evt.getId(out.getFactory().getVersion()));
            evt.writeExternal(out);
        }
        else
        {
        	// The support check runs before anything is written, so a refused event leaves nothing
        	// of itself on the stream.
        	String error = "Attempted to write event \"" + evt.getClass().getName() + "\" to connection with protocol version " + out.getFactory().getVersion() + " which does not support event type.";
        	nConstants.logger.fatal(error);
            throw new IOException("Illegal event serialization attempt: " + error);
        }
    }

    /**
     * Reads an event, this method checks the indicator and constructs
     * a new event based on the indicator, the new event is the returned
     * @param conn the connection to read the event from
     * @param handlerTable the out of band handlers, indexed by event indicator
     */
    @Override
	public nEvent read(fConnection conn, fOutOfBandEventHandler handlerTable[]) throws IOException
    {
        // The checks run in this order: a buildable event, then an out-of-band handler, then 120,
        // then 8; the first match decides the result.
        int eventType = conn.eventIn.readInt();
        // 8 is kept away from getEvent because it lies in range and would come back as an
        // nEmptyEvent with its body parsed, instead of reaching the four-byte skip below.
        nEvent event = (eventType == 8) ? null : getEvent(eventType);
        if (event != null)
        {
            event.readExternal(conn.eventIn);
            return event;
        }
        else if (handlerTable != null && eventType >= 0 && eventType < handlerTable.length && handlerTable[eventType] != null)
        {
            // This is reached only when no event was built, so handlers apply to ids outside 1 to
            // 115 and to 8. The bounds test stops negative or too-large ids from indexing the
            // table. The handler receives the whole connection, and the caller gets an
            // nOOBPlaceHolder.
            handlerTable[eventType].handleRequest(conn);
            return new nOOBPlaceHolder();
        }
        else if (eventType == 120)
        {
            // wait and notify need conn.eventOut's monitor. wait(1000) releases the monitor while
            // waiting and returns after about a second at most, and an interrupt just ends the
            // wait.
            synchronized(conn.eventOut)
            {
                if (conn.isChangingToMultiplexing() == true)
                {
                    conn.eventOut.notify();
                    try
                    {
                        conn.eventOut.wait(1000);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
                else
                {
                    // When no change to multiplexing is in progress, the multiplexed driver is
                    // initialised from this reader while eventOut is still held.
                    conn.initialiseMultipexedDriver(true, null);
                }
            }
            return new nOOBPlaceHolder();
        }
        else if (eventType == 8)
        {
            // indicator 8 is followed by four bytes that are skipped
            byte junk[] = new byte[4];
            // A single read may return fewer than four bytes, so the loop reads the rest, and a -1
            // inside the loop becomes an IOException. The caller gets null for this indicator.
            int total =  conn.eventIn.read(junk);
            while (total != 4)
            {
                int read = conn.eventIn.read(junk, total, 4-total);
                if (read < 0)
                {
                    throw new IOException("Stream closed");
                }
                total += read;
            }
            return null;
        }
        return null;
    }

	/**
	 * Returns an event based on the data read from the stream
	 */
	@Override
	public nEvent read(fEventInputStream in) throws IOException
	{
        // Unlike the connection-based read, this path skips indicator 8 and then calls itself
        // recursively, so the caller receives the following event rather than null. This path has
        // no handler table and no handling for 120.
        int eventType = in.readInt();
        if ( eventType == 8 )
        {
            byte junk[] = new byte[4];
            int len = in.read(junk);

            // A -1 here means the stream ended before the skipped bytes.
            if ( len == -1 )
            {
            	throw new IOException("End of file reached");
            }

			return read(in);
        }

        // Ids outside 1 to 115, including 120, return null without consuming any body bytes.
        nEvent event = getEvent(eventType);
        if (event != null)
        {
            event.readExternal(in);
            return event;
        }
        return null;
	}

    /**
     * Nothing is released here because the factory keeps no instance fields.
     */
    @Override
	public void close()
    {
    }
}
