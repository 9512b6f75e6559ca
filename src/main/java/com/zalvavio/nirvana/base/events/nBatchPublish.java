/*
 * Bundles an array of nPublished events with an array of long destination ids into a single event
 * with id 99, which starts out asynchronous. performWrite emits a flag byte, then the event count
 * and each event, then the destination count and each destination, and performRead reads them back
 * in that same order. Each inner event is written under id 9. When read back, each one is built by
 * the stream's factory as id 9, marked DDD, and then relabelled id 10. getClone copies both arrays
 * and clones every event.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class nBatchPublish extends nSynchronous
{
    private boolean isRegistered;
    private nPublished[] myEvents;
    /**
     * Defaults to true, and the two-argument constructor also passes true.
     */
    private boolean isPubToAll = true;
    private long[] myDestinations;
    
    public nBatchPublish(nPublished[] events, long[] dest)
    {
        this(events,dest,true);
    }
    
    public nBatchPublish(nPublished[] events, long[] dest,boolean isPubToAll)
    {
        this();
        this.myEvents = events;
        this.myDestinations = dest;
        this.isPubToAll = isPubToAll;
    }

    nBatchPublish() 
    {
        super (99);
        // A new batch starts out asynchronous; isSync can change later and is carried in bit 1 of
        // the flag byte.
        setSynchronous(false);
    }

    @Override
    public boolean isProducerEvent()
    {
        return true;
    }

    public nPublished[] getEvents()
    {
        return myEvents;        
    }
    
    public long[] getDestinations()
    {
        return this.myDestinations;
    }

    public void setEvents(nPublished[] myEvents) 
    {
        this.myEvents = myEvents;
    }
    
    public boolean isRegistered()
    {
        return isRegistered;
    }

    public void setRegistered(boolean isRegistered)
    {
        this.isRegistered = isRegistered; 
    }
    
    public boolean publishToAll()
    {
        return isPubToAll;
    }
    
    @Override
    public nEvent getClone()
    {
        nBatchPublish clone = new nBatchPublish();
        if(this.myDestinations!=null)
        {
            clone.myDestinations = (long[]) this.myDestinations.clone();
        }
        // Cloning requires myEvents to be non-null, while a null myDestinations stays null in the
        // clone.
        clone.myEvents = new nPublished[this.myEvents.length];
        for(int x=0;x<clone.myEvents.length;x++)
        {
            clone.myEvents[x] = (nPublished)this.myEvents[x].getClone();
            // Each cloned event is set back to id 9, the id that performWrite also uses, even if
            // the source event carried 10 after being read.
            clone.myEvents[x].setId(9);
        }
        clone.myId = this.myId;
        clone.isRegistered = this.isRegistered;
        clone.isPubToAll = this.isPubToAll;
        clone.isSync = isSync;
        return clone;
    }
    
    @Override
    protected void performWrite (fEventOutputStream oos) throws IOException
    {
        super.performWrite(oos);
        // Flag bits: 1 sync, 2 registered, 4 publish to all. For example, an unsynchronised,
        // registered, publish-to-all batch writes 2 + 4 = 6.
        byte b = 0;
        if(isSync)
        {
            b++;
        }
        if(isRegistered)
        {
            b+=2;
        }
        if(isPubToAll)
        {
            b+=4;
        }
        oos.writeByte(b);
        
        oos.writeInt(myEvents.length);
        for(nPublished e : myEvents)
        {
            // This changes the id on the caller's own event objects, not on copies, before each
            // one is written.
            e.setId(9);
            e.writeExternal(oos);
        }
        // Writing requires both myEvents and myDestinations to be non-null.
        oos.writeInt(this.myDestinations.length);
        for(long d: this.myDestinations)
        {
            oos.writeLong(d);
        }
    }
    
    
    @Override
    protected void performRead (fEventInputStream ois) throws IOException
    {
        super.performRead(ois);
        
        byte b = ois.readByte();
        
        isSync = (b&1)!=0;
        isRegistered = (b&2)!=0;
        isPubToAll = (b&4)!=0;
        
        int numEvents = ois.readInt();
        // A negative count is rejected before any event is built. A count of zero gives an empty
        // array.
        if(numEvents < 0)
        {
            throw new IOException("Invalid batch event count: " + numEvents);
        }
        List<nPublished> events = new ArrayList<nPublished>();
        for(int x = 0 ; x < numEvents ; x++)
        {
            nPublished event = (nPublished) ois.getFactory().getEvent(9);
            // The DDD mark is set on each event before its contents are read from the stream.
            event.setIsDDD(true);
            event.readExternal(ois);
            // Read events are relabelled 10; performWrite and getClone set them back to 9.
            event.setId(10);
            events.add(event);
        }
        myEvents = events.toArray(new nPublished[events.size()]);
        int numDest = ois.readInt();
        if(numDest < 0)
        {
            throw new IOException("Invalid batch destination count: " + numDest);
        }
        List<Long> destinations = new ArrayList<Long>();
        for(int a=0;a<numDest;a++)
        {
            destinations.add(ois.readLong());
        }
        // Copies the boxed list into a primitive array of exactly numDest entries.
        this.myDestinations = new long[destinations.size()];
        for(int a=0;a<myDestinations.length;a++)
        {
            this.myDestinations[a] = destinations.get(a);
        }
    }
 
    @Override
    public String  getEventName() 
    { 
        return "Batch Publish";
    }


}
