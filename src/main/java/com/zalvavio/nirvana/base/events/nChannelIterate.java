/*
 * Carries one channel iteration command or reply between peers. Each instance holds a command code
 * from the static constants, an event id, a timeout, a selector, a name id and a session id, plus
 * optional payloads: a single event, a batch of events, a client window size and an array of ids
 * to acknowledge. performWrite and performRead must stay in lockstep: after the parent's fields
 * and the six fixed fields, a flag byte tells the reader which optional sections follow, and both
 * sides handle those sections in the same order. The connection, filter and absolute time are only
 * kept in memory and are never serialized.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class nChannelIterate extends nCachedChannelAttributes
{
  public static final int sFirst = 0;

  public static final int sLast = 1;

  public static final int sNext = 2;

  public static final int sPrev = 3;

  public static final int sOpen = 5;

  public static final int sClose = 6;

  public static final int sAck = 7;

  public static final int sRollback = 8;
  /**
   * Defaults to true; on the wire it travels inverted as flag bit 2, so a reader that finds the
   * bit clear sets it back to true.
   */
  protected boolean isAutoAck = true;
  private boolean isClientWindowSizeSet = false;

  protected int myCommand;
  /**
   * Stays -1 until setMaxUnackedEvents is called. It is only written when isClientWindowSizeSet is
   * true, so a freshly built reader keeps -1 otherwise.
   */
  private int maxUnackedEvents = -1;
  protected long myEID;
  protected long myTimeout;
  private long myAbsoluteTime;
  private long myNameId;
  protected long mySessionId;
  /**
   * Null means no ack section is written. An empty array still sets flag bit 8 and writes a count
   * of 0.
   */
  private long[] ackEvents = null;
  protected fBaseConnection myCon;

  
  protected String mySelector;

  protected fFilter myFilter;

  protected List<nPublished> myEvents;

  protected nPublished myEvent;

  protected nChannelIterate()
  {
    super(89);
  }
  
  /**
   * Ack-only form: EID and timeout are 0, the selector is null and auto-ack is on. The id array is
   * attached after the delegating constructor has cleared it.
   */
  public nChannelIterate(long id, int command, long nameId, long sessionId, long[] ackEvents) {
    this(id, 0L, 0L, command, null, nameId, sessionId, true);
    this.ackEvents = ackEvents;
  }

  public nChannelIterate(long id, long EID, long time, int command,
      String selector, long nameId, long sessionId, boolean isAutoAck)
  {
    super(89, id);

    myTimeout = time;
    myEID = EID;
    myCommand = command;
    mySelector = selector;
    myNameId = nameId;
    mySessionId = sessionId;
    this.isAutoAck = isAutoAck;
    ackEvents = null;
  }

  public int getCommand()
  {
    return myCommand;
  }

  public nPublished getEvent()
  {
    return myEvent;
  }

  public long getSessionId()
  {
    return mySessionId;
  }

  public String getSessionIdAsString() {
    return Long.toString(mySessionId);
  }

  public long getTimeout()
  {
    return myTimeout;
  }

  public void setEID(long id)
  {
    myEID = id;
  }

  public long getEID()
  {
    return myEID;
  }

  public void setEvent(nPublished myEvent)
  {
    this.myEvent = myEvent;
  }

  public void setAbsoluteTime(long time)
  {
    this.myAbsoluteTime = time;
  }

  public long getAbsoluteTime()
  {
    return this.myAbsoluteTime;
  }

  public fBaseConnection getConnection()
  {
    return this.myCon;
  }

  public void setConnection(fBaseConnection con)
  {
    this.myCon = con;
  }

  public fFilter getFilter()
  {
    return this.myFilter;
  }

  public void setFilter(fFilter filter)
  {
    this.myFilter = filter;
  }

  public String getSelector()
  {
    return this.mySelector;
  }

  public long getNameId()
  {
    return this.myNameId;
  }

  public List<nPublished> getEvents()
  {
    return myEvents;
  }

  public void setEvents(List<nPublished> myEvents)
  {
    this.myEvents = myEvents;
  }
  
  public long[] getAckEvents() {
    return ackEvents;
  }
  
  public void setAckEvents(long[] ackEvents) {
    this.ackEvents = ackEvents;
  }
  
  public boolean isAutoAck() {
    return isAutoAck;
  }

  public void setAutoAck(boolean isAutoAck) {
    this.isAutoAck = isAutoAck;
  }

  public int getMaxUnackedEvents() {
    return maxUnackedEvents;
  }
  
  /**
   * Any value, including -1, marks the window as client-set, so it is sent on the next write.
   */
  public void setMaxUnackedEvents(int maxEvents) {
    this.maxUnackedEvents = maxEvents;
    isClientWindowSizeSet = true;
  }

  public boolean isClientWindowSizeSet() {
    return isClientWindowSizeSet;
  }

  /**
   * True when the batch list has entries or a single event is set. A non-null but empty list alone
   * counts as no events.
   */
  public boolean hasEvents()
  {
    return (myEvents != null && !myEvents.isEmpty()) || myEvent != null;
  }

  public String getEventName()
  {
    return "Channel Iterate";
  }

  protected void performRead(fEventInputStream in) throws IOException
  {
    super.performRead(in);
    myCommand = in.readInt();
    myEID = in.readLong();
    myTimeout = in.readLong();
    mySelector = in.readString();
    myNameId = in.readLong();
    mySessionId = in.readLong();
    // have an event to deliver
    int type = in.readByte();
    // Flag byte bits: 1 means a single event follows, 2 means manual ack, 4 means a window size
    // int follows, and 8 means an ack id array ends the record. For example, type 13 (1+4+8)
    // carries an event, a window size and acks, with auto-ack on.
    if ((type & 1) != 0) {
      
      myEvent = (nPublished) in.readEvent();
    } else
      myEvent = null;
    
    isAutoAck = (type & 2) == 0;
    isClientWindowSizeSet = (type & 4) != 0;
    if (isClientWindowSizeSet) {
      maxUnackedEvents = in.readInt();
    }
    // The batch count is always present. A count of 0 leaves myEvents as it was, which is null on
    // a fresh instance.
    int mySize = in.readInt();
    if (mySize != 0) {
      myEvents = new ArrayList<nPublished>();
      for (int i = 0; i < mySize; i++)
      {
        nPublished e = (nPublished) in.readEvent();
        this.myEvents.add(e);
      }
    }
    
    if ((type & 8) != 0) {
      mySize = in.readInt();
      if (mySize < 0) {
        throw new IOException("Invalid ack event count " + mySize);
      }
      // Ids are gathered into a list first and then unboxed into a primitive array of the same
      // length.
      List<Long> acks = new ArrayList<Long>();
      for (int i = 0; i < mySize; i++)
      {
        acks.add(in.readLong());
      }
      ackEvents = new long[acks.size()];
      for (int i = 0; i < ackEvents.length; i++)
      {
        ackEvents[i] = acks.get(i);
      }
    }
  }

  protected void performWrite(fEventOutputStream out) throws IOException
  {
    super.performWrite(out);
    out.writeInt(this.myCommand);
    out.writeLong(this.myEID);
    out.writeLong(this.myTimeout);
    out.writeString(this.mySelector);
    out.writeLong(this.myNameId);
    out.writeLong(this.mySessionId);
    
    // Each bit is added at most once, so the sum equals a bitwise OR. The bits must match the
    // tests in performRead.
    byte b = 0;
    if (myEvent != null) {
      b = 1;
    }

    if (!isAutoAck) {
      b += 2;
    }
    
    if (isClientWindowSizeSet) {
      b += 4;
    }
    
    if (ackEvents != null) {
      b += 8;
    }
    
    out.writeByte(b);

    if (myEvent != null) {
      out.writeEvent(myEvent);
    }
    
    if (isClientWindowSizeSet) {
      out.writeInt(maxUnackedEvents);
    }

    // A null list is written as count 0 so the reader still finds its mandatory count in place.
    if(myEvents != null)
    {
      out.writeInt(this.myEvents.size());
      for (nPublished e : myEvents)
      {
        out.writeEvent(e);
      }
    }else
      out.writeInt(0);
    
    // The ack array goes last, after the batch, matching the read order.
    if (ackEvents != null) {
      out.writeInt(ackEvents.length);
      for (long x : ackEvents) {
        out.writeLong(x);
      }
    }
  }

  public fBaseEvent getClone()
  {
    try
    {
      // Only the fields reassigned below are set explicitly, and the single event is cloned.
      // Fields such as myEvents, ackEvents and isAutoAck keep whatever this.clone() gives them.
      nChannelIterate e = (nChannelIterate) this.clone();
      e.myCommand = this.myCommand;
      e.myEID = this.myEID;
      e.myTimeout = this.myTimeout;
      e.mySelector = this.mySelector;
      e.myNameId = this.myNameId;
      e.isClientWindowSizeSet = isClientWindowSizeSet;
      e.maxUnackedEvents = maxUnackedEvents;

      if (this.myEvent != null)
      {
        e.myEvent = (nPublished) this.myEvent.getClone();
      }            
      
      return e;
    }
    catch (Exception e)
    {
      // On any failure the stack trace is printed and null is returned, so callers must cope with
      // null.
      e.printStackTrace();
    }
    return null;
  }

}
