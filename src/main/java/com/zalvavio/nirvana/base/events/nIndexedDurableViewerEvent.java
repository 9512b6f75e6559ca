/*
 * A synchronous event that carries a command byte, a topic id, a durable id, a current event id
 * and an optional list of published events between ends of an event stream. performWrite and
 * performRead must stay in step: after the superclass data come the command, three longs, an int
 * count and then that many events. The end event id and selector are kept only in memory, since
 * neither method touches them on the stream.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class nIndexedDurableViewerEvent extends nSynchronous
{
  public static final byte sNext = 1;
  private long    myTopicId;
  private long    myDurableId;
  private long    myCurrentEID;
  private long    myEndEID;
  private String  mySelector;
  private byte    myCommand;
  private ArrayList<nPublished>  myEvents;
  
  protected nIndexedDurableViewerEvent() 
  {
    super(87);
  }
  
  public nIndexedDurableViewerEvent(byte command, long topicId, long durableId)
  {
    super(87);
    myCommand = command;
    myTopicId = topicId;
    myDurableId = durableId;
    myCurrentEID = -1;
    myEndEID = -1;
    myEvents = null;
    mySelector = null;
  }
  
  
  public byte getCommand()
  {
    return myCommand;
  }
  
  public long getCurrentEID()
  {
    return myCurrentEID;
  }
  
  public long getTopicId()
  {
    return myTopicId;
  }
  
  public long getDurableId()
  {
    return myDurableId;
  }
  
  public ArrayList<nPublished> getEvents()
  {
    return myEvents;
  }
  
  public String getSelector()
  {
    return mySelector;
  }

  public long getEndEID()
  {
    return myEndEID;
  }
  
  public void setCurrentEID(long currentEID)
  {
    myCurrentEID = currentEID;
  }

  public void setEndEID(long eid)
  {
    myEndEID = eid;
  }

  
  public void setSelector(String selector)
  {
    mySelector = selector;
  }
  
  public void setEvents(ArrayList<nPublished> events)
  {
    myEvents = events;
  }
  
  public String getEventName() 
  {
    return "Shared Durable Iterator";
  }

  protected boolean isSupported(int version) 
  {
    // Protocol versions below 12 cannot carry this event.
    return version >= 12;
  } 
  
  protected void performWrite(fEventOutputStream os) throws IOException 
  {
    super.performWrite(os);

    os.writeByte(myCommand);
    os.writeLong(myTopicId);
    os.writeLong(myDurableId);
    os.writeLong(myCurrentEID);

    // A null list and an empty list are both written as a count of 0, so the reader cannot tell
    // them apart.
    if (myEvents != null && myEvents.size() > 0)
    {
      os.writeInt(myEvents.size());
      Iterator<nPublished> it = myEvents.iterator();
      while(it.hasNext())
      {
        os.writeEvent(it.next());
      }
    }
    else
    {
      os.writeInt(0);
    }
  }

  protected void performRead(fEventInputStream is) throws IOException
  {
    super.performRead(is);
    myCommand = is.readByte();
    myTopicId = is.readLong();
    myDurableId = is.readLong();
    myCurrentEID = is.readLong();
    int eventCount = is.readInt();
    // With a count of 0 or less the list is not built, so an instance from the protected
    // constructor keeps a null list rather than an empty one.
    if ( eventCount > 0 )
    {
      myEvents = new ArrayList<nPublished>();
      for (int i = 0; i < eventCount; i++)
      {
        // The cast throws ClassCastException if the stream holds an event that is not an
        // nPublished.
        nPublished event = (nPublished) is.readEvent();
        myEvents.add(event);
      }
    }
  }

}
