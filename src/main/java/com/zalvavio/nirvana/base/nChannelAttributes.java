package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.base.fBaseTransportObject;
import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.io.fByteArrayInputStream;
import com.zalvavio.foundation.io.fByteArrayOutputStream;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fGenerateUniqueId;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 *  A class for holding channel attribute information.
 *
 *<b>Description</b><br>A class which holds channel attribute information such as channel name, channel duration, channel capacity and so on.
 * Attributes are normally specified when a channel is being created and this object is used to return channel attribute information to the caller when a user queries 
 * the channel to request its attributes.
 *
 * @see <a href="nChannel.html">nChannel</a>
 */
public class nChannelAttributes extends fBaseTransportObject implements SortedObject
{
    public final static String sMergeClassname      = "MergeClassName";
    public final static String sSyncOnWrite         = "SyncOnWrite";
    public final static String sSyncBatchSize       = "SyncBatchSize";
    public final static String sSyncTime            = "SyncTime";
    public final static String sHonorCapacity			= "HonourCapacity";
    public final static String sPerformMaint = "PerformMaint"; //flag read by isAutoMaintain()
    public final static String sStampDictionary			= "StampDictionary";
    public final static String sEnableCaching				= "EnableCaching";
    @Deprecated
    public final static String sEnableStoreBuffering		= "EnableStoreBuffering";
    @Deprecated
    public final static String sStoreBufferSize				= "StoreBufferSize";

    public final static String sCacheOnReload				= "CacheOnReload";
    public final static String sFanoutArchiveTarget = "FanoutArchiveTarget";
    public final static String sResourcePriority	="Priority";

    public final static String sEnableMulticast = "EnableMulticast";


    /**
     * Key to set an array of protobuf descriptors
     */
    public final static String sProtobufDescriptors = "protobufDescriptors";


    /**
     * Key to set a protobuf descriptors (deprecated - use {@link #sProtobufDescriptors}
     */
    public final static String sProtobufDescriptor = "protobufDescriptor";

    /**
     * Key to set a list of names for each descriptor in protobufDescriptors
     */
    public final static String sProtobufDescriptorNames = "protobufDescriptorNames";

    /**
     * Key to set a descriptor name for the descriptor in protobufDescriptor
     */
    public final static String sProtobufDescriptorName = "protobufDescriptorName";

    public final static String sProtobufType = "protobufType";

    public final static String sMultiFileEventsPerSpindle = "multiFileEventsPerSpindle";

    private final static String sIgnoreClusterFlagIssues = "sIgnoreClusterFlagIssues";



    protected int MAXEVENTS = 0;
    protected long TTL = 0;
    protected int type = 1;
    protected String name;
    protected byte[] nameBytes;
    protected nRealm realm;
    protected Vector realmPath;
    protected long uniqueId = -1;
    protected int myChannelMode = 100; // 100 = channel, 101 = queue
    protected nChannelPublishKey[] myKeys = null;
    protected boolean isClusterWide = false;
    protected long myDeadEventStoreId = -1;
    protected boolean useJMSEngine = false;
    protected boolean eventUpdateEngine = false;
    protected fEventDictionary myMetaDictionary;
    protected boolean isDurable=true;
    protected boolean isAutoDelete=false;


    /**
     * Create a new channel attribute object with default values
     * name:empty string(null)
     * realm: null (using namespace via PrivateSpace interface)
     * type: NORMAL
     * ttl: the default store TTL
     * max_events: the default store capacity
     */
    public nChannelAttributes()
    {
	MAXEVENTS = nConstants.DEFAULT_STORE_CAPACITY;
	TTL = nConstants.DEFAULT_STORE_TTL;
    }
    /**
     * Shallow copy: the realm, realmPath, publish key array and metadata dictionary are shared
     * with the source, so changing one object's metadata changes the other's.
     */
    public nChannelAttributes( nChannelAttributes copyFrom )
    {
	MAXEVENTS = copyFrom.MAXEVENTS;
	TTL = copyFrom.TTL;
	type = copyFrom.type;
	name = copyFrom.name;
	nameBytes = copyFrom.nameBytes;
	realm = copyFrom.realm;
	realmPath = copyFrom.realmPath;
	uniqueId = copyFrom.getUniqueId();
	myChannelMode = copyFrom.myChannelMode;
	myKeys = copyFrom.myKeys;
	isClusterWide = copyFrom.isClusterWide;
	myDeadEventStoreId = copyFrom.myDeadEventStoreId;
	useJMSEngine = copyFrom.useJMSEngine;
	eventUpdateEngine = copyFrom.eventUpdateEngine;
	myMetaDictionary = copyFrom.myMetaDictionary;
	isAutoDelete = copyFrom.isAutoDelete;
	isDurable = copyFrom.isDurable;
    }
    /**
     * Create a new channel attribute object with the specified values
     * (Realm is set to null so that this channel attributes object is
     * valid for the PrivateSpace)
     * @param name the name of the channel (full path under the namespace)
     * @param max_events the maximum number of events before the eventstore is full for normal and persistent channels or a value in bytes for mixed channels
     * @param ttl the maximum age in milliseconds of an event before it is eligible for deletion
     * @param type one of NORMAL, PERSISTENT, MIXED, TRANSIENT or Off-Heap
     * @exception nIllegalArgumentException is thrown if an invalid parameter is supplied e.g.
     * null name, channel_type=0 and so on
     */
    public nChannelAttributes(String name,int max_events, long ttl, int type ) throws nIllegalArgumentException
    {
	// A null or otherwise invalid name fails here, before any other field is set.
	setName(name);
	setTTL(ttl);
	setMaxEvents( max_events);
	setType( type);
	// TTL and capacity are applied before the type, so the transient guard in their setters is not
	// yet active and both values are stored whatever the type.
	if (this.type==5) // transient
	{
	    TTL = 0;
	    MAXEVENTS = 0;
	}
    }
    /**
     * Create a new channel attribute object with the specified values
     * @param name the name of the channel
     * @param max_events the maximum number of events before the eventstore is full for normal and persistent channels or a value in bytes for mixed channels
     * @param ttl the maximum age in milliseconds of an event before it is eligible for deletion
     * @param type one of NORMAL, PERSISTENT, MIXED or TRANSIENT
     * @param realm the realm where the channel lives
     * @exception nIllegalArgumentException is thrown if an invalid parameter is supplied e.g.
     * null name, negative ttl and so on
     */
    public nChannelAttributes(String name,int max_events, long ttl, int type,nRealm realm ) throws nIllegalArgumentException
    {
	setName(name);
	setTTL(ttl);
	setMaxEvents( max_events);
	setType( type);
	setRealm(realm);
	if (this.type==5) // transient
	{
	    TTL = 0;
	    MAXEVENTS = 0;
	}
    }
    /**
     * Get the descriptor from the meta data
     * @return descriptor
     */
    public byte[][] getProtobufDescriptors() throws nIllegalArgumentException
    {
	try
	{
	    // Stored format is an int count followed by that many byte arrays, as written by
	    // setProtobufDescriptors.
	    byte[] descBytes =	getMetaData().getByteArray(sProtobufDescriptors);
	    if (descBytes == null || descBytes.length == 0)
	    {
		return (byte[][]) null;
	    }
	    else
	    {
		fByteArrayInputStream bais = new fByteArrayInputStream(descBytes);
		fEventInputStream eio = new fEventInputStream(bais, descBytes.length);
		int count = eio.readInt();
		// Every entry takes at least one byte of the buffer, so a count larger than the buffer
		// length can only come from corrupt data. Rejecting it avoids allocating a huge array.
		if (count < 0 || count > descBytes.length)
		{
		    throw new IOException("Illegal descriptor count " + count);
		}
		byte[][] descriptors = new byte[count][0];
		for(int x=0;x<count; x++)
		{
		    descriptors[x]=eio.readByteArray();
		}
		return	descriptors;
	    }
	}
	catch(Exception e)
	{
	    nConstants.logger.error("Exception in nChannelAttributes.getProtobufDescriptors() ", e);
	    // Every failure, including the bad count above, reaches callers as
	    // nIllegalArgumentException.
	    throw new nIllegalArgumentException("Descriptor could not be read." + e);

	}
    }
    /**
     * add the descriptor to the metadata
     *
     * @param descriptor to be added
     */
    public void setProtobufDescriptors(byte[][] descriptors) throws nIllegalArgumentException
    {
	// Null is stored as a zero count, not removed. The stored buffer then holds only the count, so
	// the getter returns an empty array rather than null.
	if (descriptors==null)descriptors = new byte[0][0];
	fByteArrayOutputStream baos = new fByteArrayOutputStream();
	try {
	    fEventOutputStream eio = new fEventOutputStream(baos);
	    eio.writeInt(descriptors.length);
	    for (int x=0;x<descriptors.length; x++)
	    {
		eio.writeByteArray(descriptors[x]);
	    }
	    getMetaData().put(sProtobufDescriptors,baos.toByteArray());
	} catch (IOException ex) {
	    throw	new nIllegalArgumentException("Descriptor could not be written.");
	}
    }
    /**
     * add the descriptor to the metadata
     * @deprecated use setProtobufDescriptors(descriptors)
     * @param descriptor to be added
     */
    @Deprecated
    public void setProtobufDescriptor(byte[] descriptor)
    {
	if(descriptor == null)
	{
	    getMetaData().remove(sProtobufDescriptor);
	}
	else
	{
	    getMetaData().put(sProtobufDescriptor, descriptor);
	}

    }

    /**
     * get the descriptor from the meta data
     * @return descriptor
     */
    public byte[] getProtobufDescriptor()
    {
	return (byte[])getMetaData().get(sProtobufDescriptor);
    }

    /**
     * add the names of the descriptors to the metadata
     * @param descriptorNames to be added
     */
    public void setProtobufDescriptorNames(String[] descriptorNames)
    {
	getMetaData().put(sProtobufDescriptorNames, descriptorNames);
    }

    /**
     * add the name of the descriptor to the metadata
     * @param descriptorName to be added
     */
    public void setProtobufDescriptorName(String descriptorName)
    {
	getMetaData().put(sProtobufDescriptorName, descriptorName);
    }



    /**
     * get the descriptor names from the meta data
     * @return descriptor names
     */
    public String[] getProtobufDescriptorNames()
    {
	return getMetaData().getStringArray(sProtobufDescriptorNames);
    }

    /**
     * get the descriptor name from the meta data
     *
     * @return descriptor name
     */
    public String getProtobufDescriptorName()
    {
	return getMetaData().getString(sProtobufDescriptorName);
    }

    public void setProtobufType(String typeName)
    {
	getMetaData().put(sProtobufType, typeName);
    }

    public String getProtobufType()
    {
	return(String) getMetaData().get(sProtobufType);
    }


    /**
     * Sets the dead event handler/store for this channel.
     * If this channel fails to write events to disk due to a write failure or a resource full etc then those events are
     * sent to this store to be persisted.
     * @param storeId - the DES id of an existing event store
     */
    public void setDeadEventHandler(long storeId)
    {
	myDeadEventStoreId = storeId;
    }
    /**
     * Gets the dead event store ID from this channel
     * @return - the id of the dead events
     */
    public long getDeadEventHandler()
    {
	return myDeadEventStoreId;
    }

    /**
     * If a channel is clustered then it's events are processed by all servers within the cluster rather than just the server where the channel resides
     * @param b
     */
    public void setClusterWide(boolean b)
    {
	isClusterWide = b;
    }

    /**
     *
     * @return true if the channel is clusterwide (i.e it's events will be
     * shared between all servers within the cluster or false if the channel
     * it's events are seen only by it's master within the cluster.
     */
    public boolean isClusterWide ()
    {
	return isClusterWide;
    }
    /**
     * Set a channel as clustered and define it's publish keys
     * @param keys PublshKey array containing the top level keys in each event. Any events published which do not contain a PublishKey array key which is in the list of key names
     * will be rejected.  If the array is 0 length, all keys are accepted
     *
     */
    public void setPublishKeys(nChannelPublishKey[] keys)
    {
	// Ignored while the type is transient (5), so call setType before setting keys.
	if(type!=5) // transient channels keep no publish keys
	{
	    myKeys = keys;
	}
    }
    /**
     *
     * @return the PublshKey array containing the top level keys in each event. Any events published which do not contain a PublishKey array key which is in the list of key names
     * will be rejected.    If the array is 0 length, all keys are accepted
     */
    public nChannelPublishKey[] getPublishKeys()
    {
	return myKeys;
    }
    /**
     * Set the maximum number of events allowed in the channel's event store
     * The value is ignored for Transient channels
     * 0 = unlimited capacity
     * @param max_events - the maximum number of events in the channel
     * @throws nIllegalArgumentException - if a negative value is supplied
     */
    public void setMaxEvents(int max_events) throws nIllegalArgumentException
    {
	// Zero is accepted and means unlimited capacity. Negative values throw even for transient
	// channels.
	if (max_events<0)
	{
	    throw new nIllegalArgumentException("nChannelAttributes: Illegal MaxEvents Value"+max_events);
	}
	// Once the type is 5, the previously stored value is kept, not cleared.
	if(this.type!=5) // transient
	{
	    MAXEVENTS=max_events;
	}
    }

    /**
     * Return the maximum number of events allowed in the channel
     * @return the maximum number of events allowed in the channel
     */
    public int getMaxEvents()
    {
	return MAXEVENTS;
    }

    /**
     * Determine if a channel has a realm defined
     * @return true if this channel is associated with a realm
     */
    public boolean isExternal()
    {
	return realm!=null;
    }

    /**
     * Set a channel's time to live value in milliseconds.
     * The value is ignored for Transient channels
     * @param myduration - the maximum permissible age, in milliseconds, of an event within the channel
     * @throws nIllegalArgumentException - if a negative value is supplied
     */
    public void setTTL(long myduration) throws nIllegalArgumentException
    {
	// Negative values throw even for transient channels. Zero is accepted.
	if(myduration<0)
	{
	    throw new nIllegalArgumentException("nChannelAttributes: Illegal TTL Value");
	}
	if(this.type!=5) // transient
	{
	    TTL = myduration;
	}
    }

    /**
     * Return the time to live for this channel
     * @return the maximum permissible age, in milliseconds, of any event within the channel
     */
    public long getTTL()
    {
	return TTL;
    }
    /**
     * Set the unique id for this channel, this is a long to identify this channel on the server
     * This value is updated on successful creation by the server
     *
     */
    public void setUniqueId(long uiniqueId)
    {
	this.uniqueId=uiniqueId;
    }

    /**
     * @return the unique id for this channel on this server
     */
    public long getUniqueId()
    {
	return uniqueId;
    }

    /**
     * Sets the realm used by this channel attributes object, if this is not set then the default namespace is used via the PrivateSpace nInterface
     * @param realm the nRealm to associate with this channel object and therefore channel
     */
    public void setRealm(nRealm realm)
    {
	this.realm = realm;
    }

    /**
     * Gets the nRealm associated with this channel attributes object
     * @return the realm associated with this channel attributes object
     */
    public nRealm getRealm()
    {
	return realm;
    }


    /**
     * Sets the name of the channel without realm, CRs etc i.e the path under the namespace
     * @param name - the name of the channel e.g. mychannel or mychannel/second/third
     * @throws nIllegalArgumentException - if name is null, length 0, contains illegal characters
     */
    public void setName(String name) throws nIllegalArgumentException
    {
	try
	{
	    // A failure in either validation or byte conversion is reported as an invalid name.
	    this.name = nConstants.validate(name);
	    this.nameBytes = fStringByteConverter.convert(this.name);
	}
	catch (Exception e)
	{
	    throw new nIllegalArgumentException("nChannelAttributes: Invalid name specified");
	}
    }

    /**
     * Returns the name of the channel.
     * Throws IllegalStateException if name is not set
     * @return the channel's name
     * @throws IllegalStateException if name not set
     */
    @Deprecated
    public String getFullName() throws IllegalStateException
    {
	if (name==null)
	{
	    throw new IllegalStateException("nChannelAttributes: name not set");
	}
	return name;
    }

    /**
     * Returns the channel name (excluding realm and CR paths) of the channel
     * @return the channel name without realm and CR paths
     */
    public String getName()
    {
	return name;
    }

    /**
     * Sets the type of this channel.
     * Throws a nIllegalArgumentException if valid NORMAL, PERSISTENT, MIXED and TRANSIENT are not supplied
     * @param type one of the static fields describing channel type e.g. NORMAL_CHANNEL_TYPE
     * @throws nIllegalArgumentException if supplied type is not valid
     */
    public void setType(int type) throws nIllegalArgumentException
    {
	// 1 normal, 2 persistent, 3 mixed, 5 transient, 8 paged, 7 off heap, 4 simple
	if(type==1||type==2||type==3||type==5||type==8||type==7||type==4)
	{
	    this.type=type;
	}
	else
	{
	    throw new nIllegalArgumentException("nChannelAttributes: Illegal Channel Type !"+type);
	}
    }

    /**
     * Sets the channel/ queue mode
     * @param channelMode CHANNEL or QUEUE
     */
    public void setChannelMode(int channelMode) throws nIllegalArgumentException
    {
	// Only 100 (channel) and 101 (queue) are accepted.
	if ((channelMode == 101) || (channelMode == 100)) // queue or channel
	{
	    myChannelMode = channelMode;
	}
	else
	{
	    throw new nIllegalArgumentException("nChannelAttributes: Illegal Channel Mode!"+channelMode);
	}
    }
    /**
     * Gets channel/queue mode
     * @return CHANNEL or QUEUE
     */
    public int getChannelMode()
    {
	return myChannelMode;
    }

    /**
     * Returns the channel type, one of the statically defined field values
     * e.g. NORMAL_CHANNEL_TYPE
     * @return channel type
     */
    public int getType()
    {
	return type;
    }

    /**
     * @return true if an EventUpdate engine is to be deployed against this channel
     */
    public boolean isEventUpdateEngine()
    {
	return eventUpdateEngine;
    }

    public void setEventUpdateEngine(boolean eventUpdateEngine)
    {
	this.eventUpdateEngine = eventUpdateEngine;
    }

    /**
     * Determine if a JMS engine should be added to this channel  on creation,
     * This engine act's as a marker so that JMS tools can tell if
     * an engine is a JMS component.
     * @return true if the JMS engine is to be deployed against a channel when it is created
     */

    public boolean isUseJMSEngine()
    {
	return useJMSEngine;
    }
    public void setUseJMSEngine(boolean useJMSEngine)
    {
	this.useJMSEngine = useJMSEngine;
    }

    /**
     * @return the meta data for this channel
     */
    public fEventDictionary getMetaData()
    {
	// Created lazily, so this never returns null. Read-only getters such as
	// isIgnoreClusterFlagProblems create an empty dictionary as a side effect.
	if(myMetaDictionary==null)myMetaDictionary = new fEventDictionary();
	return myMetaDictionary;
    }

    /**
     * Set the meta data object
     * @param metaData
     */
    public void setMetaData(fEventDictionary metaData)
    {
	this.myMetaDictionary=metaData;
    }


    /**
     * @return true if the channel is to maintain a durable connection to
     * a clustered channel.
     */
    public boolean isDurable()
    {
	return isDurable;
    }

    /**
     * Set whether a channel is clustered to be durable or not
     * @param isDurable
     */
    public void setDurable(boolean isDurable)
    {
	this.isDurable = isDurable;
    }

    /**
     * @return the isAutoDelete flag for this channel
     */
    public boolean isAutoDelete()
    {
	return isAutoDelete;
    }

    /**
     * Set whether this channel is auto deleted when it has no subscribers
     * & publishers.
     */
    public void setAutoDelete(boolean isAutoDelete)
    {
	this.isAutoDelete = isAutoDelete;
    }


    public void setIgnoreClusterFlagProblems()
    {
        // Stored in the metadata, so the flag travels with the serialized attributes. This class
        // offers no call that sets it back to false.
        getMetaData().put(sIgnoreClusterFlagIssues, true);
    }

    /**
     * @return if cluster flags issues should be ignored
     */
    public boolean isIgnoreClusterFlagProblems()
    {
        return getMetaData().getBoolean(sIgnoreClusterFlagIssues);
    }


    /**
     * Initialises the object from a channel attribute definition on it's input stream. This method provides serializable functionality
     * and SHOULD NOT BE USED BY USER CODE
     * @param stream the Event input stream
     * @throws IOException - if an IO error occurred reading the stream
     */
    @Override
    public void readExternal(fEventInputStream stream) throws java.io.IOException
    {
	// Reads fields in the order writeExternal writes them. A field that is absent from the stream
	// (no realm, zero keys) keeps its current value, so read into a freshly constructed instance.
	myChannelMode=stream.readInt();
	MAXEVENTS=stream.readInt();
	type=stream.readInt();
	uniqueId=stream.readLong();
	TTL=stream.readLong();
	nameBytes=stream.readByteArray();
	name = fStringByteConverter.convert(nameBytes);

	boolean hasRealm=stream.readBoolean();
	if(hasRealm)
	{
	    realm=new nRealm();
	    realm.readExternal(stream);
	}

	// A negative count is rejected before anything is allocated.
	int count = stream.readInt();
	if (count<0)
	{
	    throw new IOException("nChannelAttributes: Illegal publish key count "+count);
	}
	if (count!=0)
	{
	    Vector keys = new Vector();
	    for(int x=0;x<count;x++)
	    {
		String keyName = stream.readString();
		int keyDepth = stream.readInt();
		nChannelPublishKey key = null;
		try{key = new nChannelPublishKey(keyName,keyDepth);}catch(Exception e){}
		keys.addElement(key);

	    }
	    myKeys = new nChannelPublishKey[keys.size()];
	    keys.copyInto(myKeys);
	}
	//clustered
	byte status = stream.readByte();

	isClusterWide = ((status&1)!=0);
	useJMSEngine = ((status&2)!=0);
	eventUpdateEngine = ((status&8)!=0);
	// Inverted: a clear bit 16 means durable.
	isDurable = ((status&16)==0);
	isAutoDelete = ((status&32)!=0);

	myDeadEventStoreId = stream.readLong();

	// The metadata array follows only when bit 4 is set. Reading it unconditionally would consume
	// bytes that belong to whatever comes next in the stream.
	if ((status&4)!=0)
	{
	    byte[] meta = stream.readByteArray();
	    unpack(meta);
	}
    }

    /**
     * Serializes this object onto it's output stream. This method provides serializable functionality
     * and SHOULD NOT BE USED BY USER CODE. Users should use getConfiguration() and setConfiguration() on the channel they are interested
     * in their configuration information
     * @param stream the Event output stream
     * @throws IOException - if an IO error occurred writing the stream
     */
    @Override
    public void writeExternal(fEventOutputStream stream) throws java.io.IOException
    {
	// Field order is the wire format and must match readExternal exactly. realmPath is never
	// written, so it does not survive serialization.
	stream.writeInt(myChannelMode);
	stream.writeInt(MAXEVENTS);
	stream.writeInt(type);
	stream.writeLong(uniqueId);
	stream.writeLong(TTL);
	// Only the encoded name bytes travel. readExternal rebuilds the name from them, so nameBytes
	// must always be kept in step with name.
	stream.writeByteArray(nameBytes);
	boolean hasRealm=realm!=null;
	stream.writeBoolean(hasRealm);
	if(hasRealm)
	{
	    realm.writeExternal(stream);
	}

	// A null key array is written as count 0, the same as an empty array, so after a round trip
	// the two cannot be told apart.
	if (myKeys!=null)
	{
	    stream.writeInt(myKeys.length);
	    for(int x=0;x<myKeys.length;x++)
	    {
		stream.writeString(myKeys[x].getName());
		stream.writeInt(myKeys[x].getDepth());
	    }
	}
	else
	{
	    stream.writeInt(0);
	}

	// pack returns null for an empty dictionary, so a dictionary created only by a getMetaData
	// call is not sent and bit 4 stays clear.
	byte[] meta = pack();

	// Flag bits: 1 cluster wide, 2 JMS engine, 4 metadata follows, 8 event update engine, 16 not
	// durable, 32 auto delete. The flags are distinct powers of two, so adding them never carries;
	// the maximum is 63, which fits in a byte.
	byte status=0;

	if(isClusterWide)
	{
	    status++;
	}
	if(useJMSEngine)
	{
	    status +=2;
	}
	if(eventUpdateEngine)
	    status+=8;

	if(meta != null)
	    status +=4;
	// Durability is stored inverted, so the default (durable) sets no bit. A stream without bit 16
	// reads back as durable.
	if (!isDurable)
	    status+=16;

	if(isAutoDelete)
	    status+=32;

	stream.writeByte(status);

	// The dead event store id is always written before the optional metadata block, and
	// readExternal reads it in that order.
	stream.writeLong(myDeadEventStoreId);

	if (meta!=null)
	{
	    stream.writeByteArray(meta);
	}
    }

    /**
     * Return the memory footprint of this object in bytes
     * @return the memory footprint of this object in bytes
     */
    public int getSize()
    {
	// Fixed part is 4+4+4+8+8+1+1 = 30 bytes, plus 4 for the name length and the name bytes. A
	// 3-byte name gives 37. Publish keys, the dead event store id and metadata are not counted.
	int size = 4;//myChannelMode
	size+=4; //maxEvents
	size+=4;//type
	size+=8;// unique id
	size+=8;//ttl
	size +=1;// clustered etc
	size+=4+nameBytes.length;
	size++;//realm tag
	if (realm!=null)
	{
	}
	return size;
    }


    /**
     * Return a String representation of the channel attributes
     * @return the String representation of the channel attributes
     */
    @Override
    public String toString()
    {
	if(name==null)
	    return "";
	String value = "Channel Name = "+name+"\n";
	value+=" realm = "+realm+"\n";
	value+=" ttl = "+TTL+"\n";
	value+=" max events "+MAXEVENTS+"\n";
	value+=" type = ";
	if(type==1)
	{
	    value+="NORMAL\n";
	}
	else if(type==2)
	{
	    value+="PERSISTENT\n";
	}
	else if(type==3)
	{
	    value+="MIXED\n";
	}
	else if(type==4)
	{
	    value+="SIMPLE\n";
	}
	else if(type==5)
	{
	    value+="SIMPLE\n";
	}
	else if(type==7)
	{
	    value+="Off Heap\n";
	}
	else if(type==8)
	{
	    value+="PAGED\n";
	}
	else
	    value+="UNKNOWN\n";

	// getMetaData never returns null, so only the spindle value decides whether this line is
	// printed. A missing key must read as zero or less for the line to be skipped.
	if (getMetaData()!=null && getMetaData().getInt(sMultiFileEventsPerSpindle)>0)
	{
	    value+="Spindle Size : "+getMetaData().getInt(sMultiFileEventsPerSpindle)+"\n";
	}

	if (getChannelMode()==101) // queue
	{
	    value+="is a Queue \n";
	}
	else
	{
	    value+="is a Channel \n";
	}

	if(this.isExternal())
	{
	    value+="Is External";
	}
	else
	{
	    value+="Is Not External";
	}
	value+="Unique Id = "+this.getUniqueId();

	return value;
    }

    /**
     * Compare two channel attribute objects for equality by unique id
     * @param o - the object to compare to for equality
     * @return true if the two objects are equal
     * @see Object#equals
     */
    public boolean isMatch( Object o )
    {
	return compare( o ) == 0;
    }

    /**
     * Equality is by unique id only. Objects that have not been created on the server all have id
     * -1, so they compare equal to each other.
     */
    @Override
    @Deprecated
    public boolean equals( Object o )
    {
	return isMatch( o );
    }

    @Override
    public int hashCode()
    {
	// Truncating the long id to int keeps this consistent with equals: equal ids always give equal
	// hashes.
	return (int)uniqueId;
    }

    /**
     * Compare two channel attribute objects.
     * @param o - the object to compare to for equality
     * @return true if the unique id of this channel is less than the unique id specified for the channel to compare to
     * @see Object#equals
     */
    @Override
    public boolean lessThan(Object o)
    {
	return compare(o)<0;
    }

    public boolean isAutoMaintain()
    {
	boolean ret = false;
	// Only mixed (3) and persistent (2) consult the maintenance flag. Every other type returns
	// false even when the flag is set.
	if (type==3 || type == 2) // mixed or persistent
	    ret=getMetaData().getBoolean(sPerformMaint);
	return ret;
    }

    /**
     * Only the unique id is compared. A Long with the same id also matches, and any other type
     * always compares as greater, so it is never equal and never less.
     */
    private long compare(Object o)
    {
	if (o instanceof Long)
	{
	    Long l = (Long) o;
	    return uniqueId-l.longValue();
	}
	if ( o instanceof nChannelAttributes )
	{
	    nChannelAttributes comp = (nChannelAttributes) o;
	    return uniqueId - comp.uniqueId;
	}
	else
	{
	    return 1;
	}
    }

    /**
     * Compare the unique id of this channel with the given id for equality.
     * @param other - the unique id to compare to
     * @return true if the unique ids are equal
     */
    @Override
    public boolean equals(long other)
    {
	return uniqueId == other;
    }

    /**
     * Compare the unique id of this channel with the given id.
     * @param other - the unique id to compare to
     * @return true if the unique id of this channel is less than the unique id specified
     */
    @Override
    public boolean lessThan(long other)
    {
	return uniqueId < other;
    }

    protected byte[] pack()
    {
	if(myMetaDictionary != null && myMetaDictionary.getSize()>0)
	{
	    ByteArrayOutputStream bao = new ByteArrayOutputStream();
	    try {
		// The constructor flag passed here must match the one unpack passes to fEventInputStream,
		// or the dictionary cannot be read back.
		fEventOutputStream eo = new fEventOutputStream(bao,true);
		myMetaDictionary.writeExternal(eo);
		eo.flush();
		return bao.toByteArray();
	    } catch (IOException ex) {
	    }

	}
	return null;
    }

    protected void unpack(byte[] data)
    {
	// Any existing dictionary is replaced rather than merged.
	myMetaDictionary = new fEventDictionary();
	ByteArrayInputStream bao = new ByteArrayInputStream(data);
	try
	{
	    fEventInputStream eo = new fEventInputStream(bao,100000000,true);
	    myMetaDictionary.readExternal(eo);
	    eo.close();
	}
	catch (Exception ex) {
	}
    }

    /**
     * Works on a copy so this object's engine flags and metadata are left untouched. Because the
     * copy shares the dictionary reference, setMetaData(null) only clears the copy's field.
     */
    public void regenerateUniqueId(){
	// copy with the unique id, engine flags and meta data cleared
	nChannelAttributes tmp = new nChannelAttributes(this);
	// The id is derived with unique id -1, both engine flags off and no metadata. Changing those
	// fields therefore never changes the generated id; changing any other field can.
	tmp.setUniqueId(-1);
	tmp.setUseJMSEngine(false);
	tmp.setEventUpdateEngine(false);
	tmp.setMetaData(null);
	// regenerate unique id
	setUniqueId(fGenerateUniqueId.generate(tmp));
    }
}
