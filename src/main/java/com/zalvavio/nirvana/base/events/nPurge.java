package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

/**
 * This event will purge a range of events from a channel
 */
@SuppressWarnings("deprecation") 
public class nPurge extends nCachedChannelAttributes
{
  protected long myStartEID;
  protected long myEndEID;
  protected String mySelector;
  protected boolean myPurgeJoinsFlag = false;
  /**
   * Unlike the joins flag, the named-object flag is on by default.
   */
  protected boolean myPurgeSharedNamedObjectsFlag = true;

  /**
   * Contructs an event suitable for use in the readExternal procedure
   */
  public nPurge()
  {
    // 4 is this event's type id.
    super(4);
  }

  /**
   * Constructs a purge event
   * 
   * @param attr
   *          the channel attributes associated with this event.
   * @param aStart
   *          the start EID to purge
   * @param anEnd
   *          the end EID to purge
   * @param aSelector
   *          the selector to used to filter events.
   * @param theFlag
   *          whether joins are purged as well
   */
  public nPurge(nChannelAttributes attr, long aStart, long anEnd, String aSelector, boolean theFlag)
  {
    super(4, attr.getUniqueId());

    this.myStartEID = aStart;
    this.myEndEID = anEnd;
    this.mySelector = aSelector;
    this.myPurgeJoinsFlag = theFlag;
  }
  /**
   * Sets whether this event is synchronous
   * @param aFlag
   */
  public void setSyncFlag(boolean aFlag)
  {
    isSync = aFlag;
  }

  /**
   * Whether we are to purge joins that match this key
   * @param aFlag
   */
  public void setPurgeJoinsFlag(boolean aFlag)
  {
    this.myPurgeJoinsFlag = aFlag;
  }

  
  /**
   * @return whether we are to purge joins that match this key
   */
  public boolean getPurgeJoinsFlag()
  {
    return this.myPurgeJoinsFlag;
  }
  
  /**
   * Whether we are to notify the shared named object provider of this purge
   * @param aFlag
   */
  public void setPurgeSharedNamedObjectsFlag(boolean aFlag)
  {
    this.myPurgeSharedNamedObjectsFlag = aFlag;
  }

  /**
   * @return whether we are to notify the shared named object provider of this purge
   */
  public boolean getPurgeSharedNamedObjectsFlag()
  {
    return this.myPurgeSharedNamedObjectsFlag;
  }

  
  
  public boolean isSynchronous()
  {
    return isSync;
  }

  /**
   * returns the start EID which is being used in this purge.
   * 
   * @return the start EID which is being used in this purge.
   */
  public long getStartEID()
  {
    return myStartEID;
  }

  /**
   * getEndEID
   * 
   * @return the end EID which is being used in this purge.
   */
  public long getEndEID()
  {
    return myEndEID;
  }

  /**
   * Setter for the start EID for the purge
   * 
   * @param aStart
   *          the start EID for the purge.
   */
  public void setStartEID(long aStart)
  {
    myStartEID = aStart;
  }

  /**
   * Setter for the end EID for the purge
   * 
   * @param anEnd
   *          the end EID for the purge.
   */
  public void setEndEID(long anEnd)
  {
    myEndEID = anEnd;
  }

  /**
   * Setter for the purge selector
   * 
   * @param aSel
   *          the purge selector.
   */
  public void setSelector(String aSel)
  {
    mySelector = aSel;
  }

  /**
   * getSelector
   * 
   * @return the purge selector
   */
  public String getSelector()
  {
    return mySelector;
  }

  public String getEventName() {
    return "Purge Channel";
  }
  
  /**
   * Both flags travel in one byte: 0x01 means purge joins and 0x02 means notify shared named
   * objects. The read and write order must match.
   */
  protected void performRead(fEventInputStream in) throws IOException
  {
    super.performRead(in);

    myStartEID = in.readLong();
    myEndEID = in.readLong();
    mySelector = in.readString();
    byte flags = in.readByte();
    myPurgeJoinsFlag = ((flags & 0x01) != 0);
    myPurgeSharedNamedObjectsFlag = ((flags & 0x02) != 0);
  }

  protected void performWrite(fEventOutputStream out) throws IOException
  {
    super.performWrite(out);

    out.writeLong(myStartEID);
    out.writeLong(myEndEID);
    out.writeString(mySelector);
    // The two bits are separate, so adding them gives the same result as OR. For example, both set
    // gives 0x03.
    byte flags = 0x0;
    if ( myPurgeJoinsFlag )
    {
      flags += 0x01;
    }  
    if ( myPurgeSharedNamedObjectsFlag )
    {
      flags += 0x02;
    }
    out.writeByte(flags);
  }
}
