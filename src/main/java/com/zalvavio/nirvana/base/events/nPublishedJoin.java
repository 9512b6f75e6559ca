package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.nHeader;

import java.io.IOException;

/**
 * Event which wraps published event with JOIN information
 * 
 */
@SuppressWarnings("deprecation")
public class nPublishedJoin extends nPublished
{
  /**
   * @exclude
   */
  public static nJoinInfoCache sMyJoinCache = null;
  /**
   * Join information is held as bytes for writing. getJoinInfo turns it into a string on demand.
   */
  private byte[] myJoinInfo;
  private boolean isRoutable;
  private int myHopCount;
  private long myRemoteId;
  private String myStrJoinInfo = null;
  
  /**
   * Construct a Join Event
   */
  public nPublishedJoin()
  {
    super(11);
  }

  /**
   * Construct a Join Event with the following information:
   * @param evt the event to join
   * @param hop the hopcount of this event
   * @param joinInfo the join information
   * @param aRemoteId the remoteid of the next realm after the join 
   * @param isRoutable if the event is routable after the join
   */
  public nPublishedJoin(nPublished evt, int hop, byte[] joinInfo, long aRemoteId, boolean isRoutable)
  {
    // 11 is the join event id. The parent constructor copies the event and keeps its EID because
    // the id is not 9.
    super(11,evt);
    this.myHopCount = hop;
    this.myJoinInfo = joinInfo;
    this.isRoutable = isRoutable;
    this.myRemoteId = aRemoteId;
  }
  
  /**
   * {@inheritDoc}
   * @see com.zalvavio.nirvana.base.events.nPublished#getClone()
   */
  public fBaseEvent getClone()
  {
    nPublishedJoin evt =(nPublishedJoin)super.getClone();
    evt.myHopCount=this.myHopCount;
    // The join bytes array is shared with the clone, not copied.
    evt.myJoinInfo=this.myJoinInfo;
    evt.isRoutable=this.isRoutable;
    evt.myRemoteId=this.myRemoteId;
    // The EID is copied again after the parent clone.
    evt.myEID=this.myEID;
    
    return evt;
  }
  
  /**
   * decrements the hop count on this event
   */
  public void decrementHopCount()
  {
    // There is no lower bound, so the count can go below zero.
    myHopCount--;
  }
  
  /**
   * the hop count of this event
   * @return the hop count of this event
   */
  public int getHopCount()
  {
    return myHopCount;
  }

  /**
   * returns the join information string
   * @return the join information string
   */
  public String getJoinInfo()
  {
    if (myStrJoinInfo==null)
    {
      myStrJoinInfo = getJoinFromCache(myJoinInfo);
    }
    return myStrJoinInfo;
  }
  
  /**
   * returns the join's remote ID
   * @return the join's remote ID
   */
  public long getRemoteID()
  {
    return myRemoteId;
  }
  
  /**
   * {@inheritDoc}
   * @see com.zalvavio.nirvana.base.events.nPublished#performRead(com.zalvavio.foundation.io.fEventInputStream)
   */
  protected void performRead(fEventInputStream stream) throws IOException
  {
    // Recorded before the parent read, so the size set below replaces the parent's size with the
    // whole join event. The heap estimate still only covers the parent part.
    long start = stream.getByteCount();
    super.performRead(stream);
   
    myHopCount=stream.readInt();
 
    myJoinInfo = stream.readByteArray();
    // Read bytes are resolved through the join cache when one is set. They are then re-encoded
    // from that string, so equal join strings can share the cached representation.
    myStrJoinInfo = getJoinFromCache(myJoinInfo);

    myJoinInfo = fStringByteConverter.convert(myStrJoinInfo);    
    
    isRoutable = stream.readBoolean();
    myRemoteId = stream.readLong();
    setEventSize((int)(stream.getByteCount()-start));
  }

  /**
   * {@inheritDoc}
   * @see com.zalvavio.nirvana.base.events.nPublished#performWrite(com.zalvavio.foundation.io.fEventOutputStream)
   */
  protected void performWrite(fEventOutputStream stream) throws IOException
  {
    super.performWrite(stream);

    stream.writeInt(myHopCount);
    stream.writeByteArray(myJoinInfo);
    stream.writeBoolean(isRoutable);
    stream.writeLong(myRemoteId);
  }
  
  /**
   * {@inheritDoc}
   * @see com.zalvavio.nirvana.base.events.nPublished#generateCache(com.zalvavio.foundation.io.fEventOutputStream)
   */
  public void generateCache(fEventOutputStream stream) throws IOException
  {
    // Uses the cached serialized form when present and the stream can compress binary. Otherwise
    // it writes the fields and then a trailing int of 0.
    byte[] b = releaseCache();
    if (b !=null && stream.canCompressBinary())
    {
      stream.write(b);
    }
    else
    { 
      performWrite(stream);
      stream.writeInt(0);
    }  
  }

  private static String getJoinFromCache(byte[] aJoinInfoBytes) {
    // Without a cache, the bytes are converted directly on each call.
    return ((sMyJoinCache != null) ? sMyJoinCache.lookup(aJoinInfoBytes) : fStringByteConverter.convert(aJoinInfoBytes));
  }
  
  /**
   * Updates the hop count
   * @param hop the new hopcount for this event
   */
  public void setHopCount(int hop)
  {
    myHopCount = hop;
  }
  
  /**
   * Creates a join for a downlink. The header information is associated with the join
   * and the dictionary is copied to the join.
   * @param event the event being joined
   * @param hopcount the hopcount of the event
   * @param joinInfo the join information
   * @param isRoutable if the join is routable
   * @param h the header for the join
   * @return Returns the joined event.
   */
  public static nPublishedJoin create(nPublished event, int hopcount, byte[] joinInfo, boolean isRoutable, nHeader h)
  {
    // The remote id is taken from the joined event's EID.
    nPublishedJoin fjn =  new nPublishedJoin(event, hopcount, joinInfo, event.getEID(), isRoutable);
    fjn.setHeader(h);
    
    // The dictionary is copied so that setting the missing-key handler on the join does not change
    // the original event's dictionary.
    fEventDictionary dict = event.myDictionary;
    if (dict != null) {
      fEventDictionary clone = new fEventDictionary();      
      clone.copy(dict);   // Copy dictionary to the join
      clone.setMissingKeyHandler(h); // Set on the copy
      fjn.setDictionary(clone);
    }         
    return fjn;
  }
  
  /**
   * {@inheritDoc}
   * @see com.zalvavio.nirvana.base.events.nEvent#getEventName()
   */
  @Override 
  public String getEventName() {
    return "Publish Event";
  }
}
