package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.nirvana.base.nChannelPublishKey;
import com.zalvavio.nirvana.base.nClientDefaultStoreValues;

/**
 * This is a client-side wrapper around the base nChannelAttributes. Setters delegate to the base
 * object and rethrow its nIllegalArgumentException as the client nIllegalArgumentException with
 * the same message.
 */
public class nChannelAttributes
{
  /** Reliable store type */
  public static final int RELIABLE_TYPE = 1;
  /** Persistent store type */
  public static final int PERSISTENT_TYPE = 2;
  /** Hybrid store type */
  public static final int MIXED_TYPE = 3;
  /** OffHeap store type */
  @Deprecated
  public static final int OFF_HEAP_TYPE = 7;
  /** Paged store type */
  @Deprecated
  public static final int PAGED_TYPE = 8;
  /** Simple store type */
  @Deprecated
  public static final int SIMPLE_TYPE = 4;
  /** Transient store type */
  public static final int TRANSIENT_TYPE = 5;
  /** Channel mode (default)*/
  public static final int CHANNEL_MODE = 100;
  /** Queue mode (like Reliable but events will be deleted upon delivery)*/
  public static final int QUEUE_MODE = 101;
  /** Dictionary Stamping Enabled */
  public static final int DICTIONARY_STAMPING_ENABLED = 1;
  /** Dictionary Stamping Disabled */
  public static final int DICTIONARY_STAMPING_DISABLED = -1;
  /** No explicit dictionary stamping set so will be inherited (default) */
  public static final int DICTIONARY_STAMPING_DEFAULT = 0;
  /**
  * Allow named management.
  */
  public final static long sAllowNamedAccess = 2048;
  /**
  * Allow access to the queue pop functionality.
  */
  public final static long sAllowQueuePopAccess = 1024;
  /**
  * Allow access the lastEID method for a channel.
  */
  public final static long sAllowLastEIDAccess = 512;
  /**
  * Allow purge access.
  */
  public final static long sAllowPurgeAccess = 128;
  /**
  * Allow subscribe access.
  */
  public final static long sAllowSubscribeAccess = 64;
  /**
  * Allow publish access.
  */
  public final static long sAllowPublishAccess = 32;
  /**
  * Allow full access.
  */
  public final static long sAllowFullAccess = 8;
  /**
  * Allow ACL read access.
  */
  public final static long sAllowReadACLAccess = 4;
  /**
  * Allow ACL management.
  */
  public final static long sAllowManageACLAccess = 3;
  
  /**
   * This is created on the first getProperties() call and reused after that.
   */
  private nStoreProperties myProperties;
  /**
   * This holds the base object itself. The wrapping constructor stores the passed instance, so
   * changes made through either reference are seen by both.
   */
  private final com.zalvavio.nirvana.base.nChannelAttributes myAttributes;
  
  /**
  * Set protobuf descriptor sets
  * @param protobufDescriptors Array of byte arrays that represent serialized proto descriptors
  * @throws nIllegalArgumentException Supplied descriptors are invalid
  */
  public void setProtobufDescriptorSets(byte[][] protobufDescriptors) throws nIllegalArgumentException
  {
    try
    {
      myAttributes.setProtobufDescriptors(protobufDescriptors);
    }
    catch(com.zalvavio.nirvana.base.nIllegalArgumentException ex)
    {
      throw new nIllegalArgumentException(ex.getMessage());
    }
  }
  
  /**
   * Get protobuf descriptor sets
   * @return the complete contents of the descriptor sets as an array of byte arrays
   * @throws nIllegalArgumentException Supplied descriptors are invalid
   */
  public byte[][] getProtobufDescriptorSets() throws nIllegalArgumentException
  {
    try
    {
      return myAttributes.getProtobufDescriptors();
    }
    catch(com.zalvavio.nirvana.base.nIllegalArgumentException ex)
    {
      throw new nIllegalArgumentException(ex.getMessage());
    }
  }
  
  /**
  * Set protobuf descriptor names
  * @param descriptorNames Array of protobuf descriptor names to use for events published to this channel
  */
  public void setProtobufDescriptorNames(String[] descriptorNames)
  {
    myAttributes.setProtobufDescriptorNames(descriptorNames);
  }
  
  /**
   * Get protobuf descriptor names
   * @return protobuf descriptor names associated with this channel
   */
  public String[] getProtobufDescriptorNames()
  {
    return myAttributes.getProtobufDescriptorNames();
  }
  
  private void setProtobufDescriptorName(String protobufDescriptorName)
  {
    myAttributes.setProtobufDescriptorName(protobufDescriptorName);
  }
  
  private String getProtobufDescriptorName()
  {
    return(myAttributes.getProtobufDescriptorName());
  }
  
  private void setProtobufDescriptor(byte[] bs)
  {
    myAttributes.setProtobufDescriptor(bs);
  }
  
  private byte[] getProtobufDescriptor()
  {
    return myAttributes.getProtobufDescriptor();
  }
  
  private void setProtobufType(String protoType)
  {
    myAttributes.setProtobufType(protoType);
  }
  
  private String getProtobufType()
  {
    return myAttributes.getProtobufType();
  }
  
  /**
   * The object starts from the default store capacity and TTL, then the default store properties
   * are applied.
   */
  public nChannelAttributes()
  {
    myAttributes = new com.zalvavio.nirvana.base.nChannelAttributes();
    try
    {
      // The constants are expected to pass the base checks, so the exception is ignored and the
      // object stays usable.
      myAttributes.setMaxEvents(com.zalvavio.nirvana.base.nConstants.DEFAULT_STORE_CAPACITY);
      myAttributes.setTTL(com.zalvavio.nirvana.base.nConstants.DEFAULT_STORE_TTL);
    }
    catch(com.zalvavio.nirvana.base.nIllegalArgumentException ex)
    {
      // Should never happen!
    }
    initDefaultValues();
  }
  
  /**
   * Default values are not applied here, so the wrapped object's existing store properties are
   * kept.
   */
  public nChannelAttributes(com.zalvavio.nirvana.base.nChannelAttributes attr)
  {
    myAttributes = attr;
  }

  public nChannelAttributes(String name) throws nIllegalArgumentException 
  {
    // Defaults are applied before the name is checked, and a rejected name throws from setName.
    this();
    setName(name);
  }

  /**
   * This wraps the base metadata as returned at the first call.
   */
  public nStoreProperties getProperties()
  {
    if (myProperties == null)
    {
      myProperties = new nStoreProperties(myAttributes.getMetaData());
    }
    return myProperties;
  }

  /**
   * Sets if the channel is to be a cluster wide channel or not.  If setting to true
   * the channel must be VOLATILE and must not be a SimpleChannel or a TransientChannel 
   * or a ConfigChannel
   * @param enabled True for a cluster wide channel
   */
  public void setClusterWide(boolean enabled)
  {
    myAttributes.setClusterWide(enabled);
  }
  
  /**
   * Is the channel setup so that it's events are available across the cluster
   * @return true if cluster wide, false if not
   */
  public boolean isClusterWide()
  {
    return myAttributes.isClusterWide();
  }

  /**
  * Allows the dead events from this channel to be redirected to another channel before being killed off
  * @param deadChannel nAbstractChannel of the channel to redirect dead events to
  */
  public void setDeadEventHandler(nAbstractChannel deadChannel)
  {
    // Only the dead channel's unique id is recorded, and deadChannel must not be null.
    myAttributes.setDeadEventHandler(deadChannel.getBaseAttributes().getUniqueId());
  }
  
  /**
  * Allows the dead events from this channel to be redirected to another channel before being killed off
  * @param deadAttr nChannelAttributes of the channel to redirect dead events to
  */
  public void setDeadEventHandler(nChannelAttributes deadAttr)
  {
    // This records deadAttr's unique id as it is at the time of the call, so that id must be set
    // first.
    myAttributes.setDeadEventHandler(deadAttr.getUniqueId());
  }
  
  /**
   * Sets the list of public keys that can be used for encrypting the event payloads
   * @param channelKeys List of nChannelPublicKeys
   */
  public void setPublishKeys(nChannelPublishKeys[] channelKeys)
  {
    // A null argument clears the keys. Otherwise each wrapper is unwrapped into a new array in the
    // same order.
    if (channelKeys == null)
    {
      myAttributes.setPublishKeys(null);
    }
    else
    {
      nChannelPublishKey[] keys = new nChannelPublishKey[channelKeys.length];
      for(int i=0;i<keys.length;i++)
      {
        keys[i] = channelKeys[i].getInnerInstance();
      }
      myAttributes.setPublishKeys(keys);
    }
  }
  
  /**
   * Sets the list of public keys that can be used for encrypting the event payloads
   * @param channelKeys List of nChannelPublishKeys
   */
  protected void setPublishKeys(nChannelPublishKey[] channelKeys)
  {
    myAttributes.setPublishKeys(channelKeys);
  }
  
    /**
     * Gets the list of public keys associated with the channel
     * @return List of nChannelPublicKeys
     */
    public nChannelPublishKeys[] getPublishKeys()
    {
      // New wrappers are built on each call. When no keys are set the result is null, not an empty
      // array.
      nChannelPublishKey[] keyInners = myAttributes.getPublishKeys();
      if (keyInners != null)
      {
        nChannelPublishKeys[] keys = new nChannelPublishKeys[keyInners.length];
        for(int i=0;i<keys.length;i++)
        {
          keys[i] = new nChannelPublishKeys(keyInners[i]);
        }
        return keys;
      }
      return null;
    }
  
  /**
  * Setup if you want use as a persistent queue.<br/><br/>
  * Using this will associate the channel with a store. Events in the
  * channel will be persisted up to the given limit.<br/><br/>
  * If the store is full , any new publications will be rejected.
  * @param name channel name
  * @param type store type , must be one of nChannelAttributes.RELIABLE_TYPE, PAGED_TYPE, OFF_HEAP_TYPE, MIXED_TYPE
  * @param ttl max time messages will be kept
  * @param eventLimit max persisted messages before new events are rejected.
  */
  public nChannelAttributes(String name, int type, long ttl,int eventLimit) throws nIllegalArgumentException
  {
    // myAttributes is final and is either assigned here or the exception is rethrown, so a
    // rejected argument never leaves a half-built object.
    try
    {
      myAttributes = new com.zalvavio.nirvana.base.nChannelAttributes(name,type,ttl,eventLimit);
    }
    catch(com.zalvavio.nirvana.base.nIllegalArgumentException ex)
    {
      throw new nIllegalArgumentException(ex.getMessage());
    }
    // Store defaults are applied only after the base constructor has accepted the arguments.
    initDefaultValues();
  }

  /**
  * Create a new attributes instance for the supplied realm
  * @param name The name of the channel (without realm name)
  * @param type The type of channel (either PERISISTENT or RELIABLE
  * @param ttl The initial time to live for events
  * @param eventLimit The maximum number of events the channel can hold
  * @param realm The owning realm
  * @throws nIllegalArgumentException If any of the arguments supplied are invalid
  */
  public nChannelAttributes(String name, int type, long ttl, int eventLimit, nRealm realm) throws nIllegalArgumentException
  {
    this(name, type, ttl, eventLimit);
    // This runs after the arguments are validated; a null realm clears the realm.
    setRealm(realm);
  }

  /**
  * Sets the maximum size of the store.
  * @param evtNum store capacity
  */
  public void setMaxEvents(int evtNum) throws nIllegalArgumentException
  {
    try
    {
      myAttributes.setMaxEvents(evtNum);
    }
    catch(com.zalvavio.nirvana.base.nIllegalArgumentException ex)
    {
      throw new nIllegalArgumentException(ex.getMessage());
    }
  }

  /**
   * Get the maximum number of events allowed in the store.  
   * @return store capacity
   * @see #setMaxEvents(int)
   */
  public int getMaxEvents()
  {
    return myAttributes.getMaxEvents();
  }
  
  public boolean isExternal()
  {
    return myAttributes.isExternal();
  }
  
  /**
   * Sets the new time to live parameter
   * @param value TTL expiration value
   * @throws nIllegalArgumentException
   */
  public void setTTL(long value) throws nIllegalArgumentException
  {
    try
    {
      myAttributes.setTTL(value);  
    }
    catch(com.zalvavio.nirvana.base.nIllegalArgumentException ex)
    {
      throw new nIllegalArgumentException(ex.getMessage());
    }
  }

  /***
   * Gets the current Time to Live parameter
   * @return TTL
   */
  public long getTTL()
  {
    return myAttributes.getTTL();
  }

  /**
   * Set the local unique ID for this channel.
   * @param id unique identifier
   */
  public void setUniqueId(long id)
  {
    myAttributes.setUniqueId(id);
  }

  /**
   * Get the local unique ID for this channel.
   * This ID will be unique for this channel on a single host name.
   * @return unique identifier
   */
  public long getUniqueId()
  {
    return myAttributes.getUniqueId();
  }

  /**
   * Set the realm that the channel is to be associated with.
   * @param realm channel realm name
   */
  public void setRealm(nRealm realm)
  {
    // Only the realm value taken from nRealm is stored, not the nRealm itself.
    if (realm == null)
    {
      myAttributes.setRealm(null);
    }
    else
    {
      myAttributes.setRealm(realm.getRealm());
    }
  }
  
  /**
   * Get the channel realm name
   * @return channel realm
   */
  public nRealm getRealm()
  {
    // This always returns a new nRealm, even when no realm is set.
    return new nRealm(myAttributes.getRealm());
  }

  /**
  * Set the channel name.
  * This name is localized to the server.
  * @param name Channel name
  */
  public void setName(String name) throws nIllegalArgumentException
  {
    try
    {
      myAttributes.setName(name);
    }
    catch(com.zalvavio.nirvana.base.nIllegalArgumentException e)
    {
      throw new nIllegalArgumentException(e.getMessage());
    }
  }

  /**
  * Get the channel full name which includes the realms
  */
  @Deprecated
  public String getFullName() throws nBaseClientException
  {
    return myAttributes.getFullName();
  }

  /**
  * Get the channel name.
  */
  public String getName()
  {
    return myAttributes.getName();
  }

  /**
   * Set the type of store for persisted messages
   * @param type may be one of {@link nChannelAttributes#RELIABLE_TYPE}, {@link nChannelAttributes#OFF_HEAP_TYPE}, {@link #MIXED_TYPE}
   */
  public void setType(int type) throws nIllegalArgumentException
  {
    try
    {
      myAttributes.setType(type);
    }
    catch(com.zalvavio.nirvana.base.nIllegalArgumentException ex)
    {
      throw new nIllegalArgumentException(ex.getMessage());
    }
  }

  
  /**
   * Set the type of channel. Use this to create a Queue channel which will economise on memory
   * and disk storage.
   * @param type
   * @throws nIllegalArgumentException
   */
  public void setChannelMode(int type) throws nIllegalArgumentException
  {
    try
    {
      myAttributes.setChannelMode(type);
    }
    catch(com.zalvavio.nirvana.base.nIllegalArgumentException ex)
    {
      throw new nIllegalArgumentException(ex.getMessage());
    }
  }
  
  public int getChannelMode()
  {
    return myAttributes.getChannelMode();
  }
  
  /**
  * Get the store type.
  */
  public int getType()
  {
    return myAttributes.getType();
  }

  /**
   * Equality is decided by the base isMatch, and hashCode also comes from the base object. Keep
   * the two consistent when changing either.
   */
  public boolean equals(Object obj)
  {
    return isMatch(obj);
  }

  public int hashCode()
  {
    return myAttributes.hashCode();
  }

  /**
   * The base object receives the caller's object exactly as passed, which may be this client
   * wrapper rather than a base instance.
   */
  public boolean isMatch(Object obj)
  {
    return myAttributes.isMatch(obj);
  }


  public boolean lessThan(Object obj)
  {
    return myAttributes.lessThan(obj);
  }

  /**
   * This overloads rather than overrides Object.equals, so only a call with a long argument
   * resolves here.
   */
  public boolean equals(long obj)
  {
    return myAttributes.equals(obj);
  }


  public boolean lessThan(long obj)
  {
    return myAttributes.lessThan(obj);
  }


  /**
   * This is the client name for the base UseJMSEngine flag.
   */
  public boolean isJMSEngine()
  {
    return myAttributes.isUseJMSEngine();
  }

  public void useJMSEngine(boolean value)
  {
    myAttributes.setUseJMSEngine(value);
  }

  public boolean isAutoDelete()
  {
    return myAttributes.isAutoDelete();
  }

  /**
   * Sets if the channel can get auto-deleted if there are no more subscribers and publishers.
   * This by default should be true unless you are using non persistent events.
   * @param value
   */
  public void setAutoDelete(boolean value)
  {
    myAttributes.setAutoDelete(value);
  }

  public boolean isDurable()
  {
    return myAttributes.isDurable();
  }

  /**
   * Set if the channel is owned by a durable realm or not.  If a realm is not durable then changes (such as permissions/store settings)
   * are not persisted on the server and affected across re-starts.
   * @param durable True for a durable channel
   */
  public void setDurable(boolean durable)
  {
    myAttributes.setDurable(durable);
  }
  
  
  /**
   * This is the client name for the base event-update engine flag.
   */
  public boolean isMergeEngine()
  {
    return myAttributes.isEventUpdateEngine();
  }
  

  public void useMergeEngine(boolean value)
  {
    myAttributes.setEventUpdateEngine(value);
  }

  protected void setMetaData(fEventDictionary metaData)
  {
    myAttributes.setMetaData(metaData);
  }
  
  /**
   * Each getProperties() call returns the same cached instance, so all three settings land on one
   * nStoreProperties.
   */
  private void initDefaultValues()
  {
    getProperties().setHonorCapacityWhenFull(true);
    getProperties().setPerformAutomaticMaintenance(true);
    getProperties().setMultiFileEventsPerSpindle(nClientDefaultStoreValues.CLIENT_EVENTS_PER_SPINDLE);    
  }
  
  /**
   * This performs no checks; use getBaseAttributesValidated where a name is required.
   */
  protected com.zalvavio.nirvana.base.nChannelAttributes getBaseAttributes()
  {
    return myAttributes;
  }
  
  protected com.zalvavio.nirvana.base.nChannelAttributes getBaseAttributesValidated() throws nIllegalArgumentException
  {
    // Both a null name and an empty name are rejected.
    if (myAttributes.getName() == null || myAttributes.getName().isEmpty())
    {
      throw new nIllegalArgumentException("nChannelAttributes does not have a valid name set");
    }
    return myAttributes;
  }
}
