package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Event class containing published event attributes and header
 */
@SuppressWarnings("deprecation")
public class nPublished extends nBasePublishEvent
{
  /**
   * Base heap estimate for a publish event before any bytes are read. performRead adds the
   * serialized size to it.
   */
  public static final int EMPTY_PUB_EVT_SIZE_ESTIMATE = 136;
  protected long myEID;  
  /**
   * Transient fields are runtime state only and are never written by performWrite.
   */
  private transient nPublished myReference;
  private transient byte[] myJSON;
  private transient byte[] myJSONOld;
  private transient boolean isMulticastDelivered;
  private transient int jsRequestIDMapping = 0;
  private boolean isRecovery = false;
  private boolean isFanout;

  public nPublished(int id)
  {
    super(id);
  }

  /**
   * Create an publish event. Eid is not supplied.
   * @param channelAttributesID ID of the channel attributes to be used 
   * @param Tag tag associated with event
   * @param data data associated with the event
   * @param type type of event
   * @param dict dictionary associated with the event
   * @param aTTL time to live value
   * @param persist if event should be persisted
   * @param signature event signature
   */
  public nPublished(long channelAttributesID, byte[] Tag, byte[] data, byte type, fEventDictionary dict, long aTTL, boolean persist, byte[] signature)
  {
    super(9, channelAttributesID, Tag, data, type, dict, aTTL, persist, signature);
  }
  /**
   * Clone contruct
   * 
   * @param id the id of this event
   * @param evt the event to clone and set the ID on
   */
  public nPublished(int id, nPublished evt)
  {
    // The copy constructor sets the EID to -1 and the id to 10. This constructor then puts back
    // the source EID and sets the requested id.
    this(evt);
    setId(id);
    this.myEID = evt.getEID();
  }  
  
  /**
   * Construct this event to be a copy of another. The ID will be 10
   * @param evt the events to clone
   */
  public nPublished(nPublished evt)
  {
    // Copies are always created as event id 10, whatever the id of the source event.
    super(10, evt.getChannelAttributesId(), evt.getTag(), evt.getData(), evt.myType, evt.getDictionary(), evt.getTTL(), evt.isPersist, evt.getSignature());
    // A copy starts with no EID until one is assigned.
    this.myEID = -1;
    this.isTransient = evt.isTransient;
    this.myEventSize = evt.getSize();
    this.isRecovery = evt.isRecovery;
    if (evt.getDictionaryConverter() != null) {
      // The converter is cloned against this new event, so it is not shared with the source.
      setDictionaryConverter(evt.getDictionaryConverter().getClone(this));
    }
  }  
  
  /**
   * Set this event as a reference for the publish
   * @param aPublish
   */
  public void setReference( nPublished aPublish )
  {
    myReference = aPublish;
  }

  /**
   * Returns the reference
   * @return the reference
   */
  public nPublished getReference( )
  {
    return myReference;
  }
  
  /**
   * true if this event has been delivered to at least one multicast recipient
   * @return true if this event has been delivered to at least one multicast recipient
   */
  public boolean isMulticastDelivered()
  {
    return isMulticastDelivered;
  }
  /**
   * Set if this event has been delivered to at least one multicast recipient
   * @param hasDelivered true if this event has been delivered to at least one multicast recipient
   */
  public void setMulticastDelivered(boolean hasDelivered)
  {
    this.isMulticastDelivered = hasDelivered;
  }
  /**
   * @param eid set the EID of the event
   */
  public void setKey(long eid)
  {
    myEID = eid;
  }

  /**
   * returns if the event is synchronous
   * @return always false
   */
  @Override
  public boolean isSynchronous()
  {
    return false;
  }
  
  /**
   * sets the EID of this event
   * @param eid the EID of this event
   */
  public void setEID(long eid)
  {
    setKey(eid);
  }

  /**
   * Gets the key/EID of this event
   * 
   * @return Returns the event identifier
   */
  public long getKey()
  {
    return myEID;
  }
  /**
   * set the tag of this event
   * @param Tag the tag for this event
   */
  public void setTag(byte[] Tag)
  {
    myTag = Tag;
  }

  
  /**
   * @return Gets the key/EID of this event
   * @see #getKey()
   */
  public long getEID()
  {
    return getKey();
  }

  /**
   * sets the cached JSON byte array, only when cache count >0
   * @param json JSON byte array
   * @param isOld if JSON is old
   */
  public void setJSON(byte[] json, boolean isOld)
  {
    // JSON is cached only while the cache count is above zero, otherwise the call is silently
    // ignored.
    if (getCacheCount() > 0)
    {
      if (isOld) 
      {
        myJSONOld = json;
      }
      else
      {
        myJSON = json;
      }
    }
  }
  
  public void clearJSON()
  {
    this.myJSONOld = null;
    this.myJSON = null;
  }
  
  /**
   * returns the cached JSON
   * @param isOld return old version
   * @return the cached JSON
   */
  public byte[] getJSON(boolean isOld)
  {
    if (isOld)
    {
      return myJSONOld;
    }
    else
    {
      return myJSON;    
    }
  }
  /**
   * This resets the cache associated with this event
   */
  public void resetCache()
  {
    super.resetCache();
    // Only the current JSON is cleared here, and the old JSON is kept. Use clearJSON to drop both.
    myJSON=null;
  }
  
  /**
   * allows to keep track of JSRequestIDs for later conversion to nJSONRecord.
   * @param mappingIndex
   */
  public void setJSRequestIDMapping(int mappingIndex) {
    this.jsRequestIDMapping = mappingIndex;        
  }
  
  /**
   * returns mapping index for JSRequestIDs.
   * @return mappingIndex
   */
  public int getJSRequestIDMapping() {
    return this.jsRequestIDMapping;    
  }
  
  /**
   * {@inheritDoc}
   * @see com.zalvavio.nirvana.base.events.nBasePublishEvent#performRead(com.zalvavio.foundation.io.fEventInputStream)
   */
  protected void performRead(fEventInputStream stream) throws IOException
  {
    // Reset on every read so repeated reads into the same object do not add up the estimate.
    heapUsageEstimate = EMPTY_PUB_EVT_SIZE_ESTIMATE; // start with an "empty" estimate

    long start = stream.getByteCount();
    super.performRead(stream);
    // Id 9 (a publish request) carries no EID on the wire. Every other id has an 8-byte EID after
    // the base fields, and performWrite must apply the same rule.
    if (myId != 9)
    {
      myEID = stream.readLong();
    }
    
    // The size covers everything read from start, including the EID. For example, 200 bytes of
    // base fields plus 8 gives a size of 208 and an estimate of 136 + 208 = 344.
    int sz = (int) (stream.getByteCount() - start);
    setEventSize(sz);
    
    // Add remaining event size
    heapUsageEstimate += sz;
  }

  /**
   * {@inheritDoc}
   * @see com.zalvavio.nirvana.base.events.nBasePublishEvent#performWrite(com.zalvavio.foundation.io.fEventOutputStream)
   */
  protected void performWrite(fEventOutputStream stream) throws IOException
  {
    super.performWrite(stream);
    if (myId != 9)
    {
      stream.writeLong(myEID);
    }
  }

  /**
   * returns true if this is a channel recovery event
   * @return true if this is a channel recovery event
   */
  public boolean isRecoveryEvent()
  {
    return isRecovery;
  }

  /**
   * Sets if this event is a channel recovery event
   * @param recovery if this event is a channel recovery event
   */
  public void setIsRecoveryEvent(boolean recovery)
  {
    isRecovery = recovery;
  }

  /**
   * {@inheritDoc}
   * @see java.lang.Object#toString()
   */
  public String toString()
  {
    return "Class nPublished: " + super.toString();
  }
  
  /**
   * {@inheritDoc}
   * @see com.zalvavio.nirvana.base.events.nBasePublishEvent#getClone()
   */
  public fBaseEvent getClone()
  {
    nBasePublishEvent evt = (nBasePublishEvent)super.getClone();
    
    // The size is copied across explicitly after the base clone.
    evt.setEventSize(myEventSize);
    return evt;
  }
  
  /**
   * {@inheritDoc}
   * @see com.zalvavio.nirvana.base.events.nEvent#getClientVersion()
   */
  public nEvent getClientVersion()
  {
    nPublished rc = this;
    // Only when a sub name is set is a clone made with it cleared. Otherwise the same instance is
    // returned, not a copy.
    if( (myHeader != null) && (myHeader.getSubName() != null) )
    {
      rc = (nPublished) getClone();
      rc.myHeader.setSubName(null);
    }
    
    return rc;
  } 
  
  /**
   * {@inheritDoc}
   * @see com.zalvavio.nirvana.base.events.nEvent#getEventName()
   */
  @Override 
  public String getEventName() {
    switch( getId() )
    {
      case 9:
        return "Publish Request";
      default:
        return "Publish Event";
    }
  }
  
  /**
   * This method should be very light weight. 
   */
  @Override
  public long getHeapUsageEstimate() {
    return heapUsageEstimate;
  }

  /**
   * (Internal) Sets if this is a fanout message
   * @param isFanout if this is a fanout
   */
  public void setFanout(boolean isFanout)
  {
    this.isFanout = isFanout;
  }

  /**
   * (Internal) Returns if this is a fanout message
   * @return true if this message could be subjected to fanout
   */
  public boolean isFanout()
  {
    return isFanout;
  }
  
}
