package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

/**
 * Commits or rolls back a queue transaction, either for a single EID or for a sequence of EIDs.
 */
@SuppressWarnings("deprecation") 
public class nQueueTransactionStatus extends nCachedChannelAttributes
{
  private int priority = 4;
  private long myEid;
  private long namedObjectID = -1;
  private boolean isAckIndividual=false;
  private long[] myEIDs;
  private boolean isCommitted;
  private boolean commitEidSeq=false;

  /**
   * Create a commit nQueueTransactionStatus Event.
   * 
   * @param attr
   *          the channel attributes associated with this event.
   * @param l
   *          the eid for this event.
   */
  public static nQueueTransactionStatus createCommitEvent(nChannelAttributes attr, long l)
  {
    // Single-EID form. No sequence is sent, and the ack-individual flag is false.
    return new nQueueTransactionStatus(attr.getUniqueId(), l, true);
  }

  /**
   * Create a commit nQueueTransactionStatus Event.
   * 
   * @param attr
   *          the channel attributes associated with this event.
   * @param eidSeq
   *          the array of EIDs for this event.
   */
  public static nQueueTransactionStatus createCommitEvent(nChannelAttributes attr, long[] eidSeq)
  {
    // Sequence form. The ack-individual flag is always true here.
    return new nQueueTransactionStatus(attr.getUniqueId(), eidSeq, true, true);
  }

  /**
   * Create a rollback nQueueTransactionStatus Event.
   * 
   * @param attr
   *          the channel attributes associated with this event.
   * @param l
   *          the eid for this event.
   */
  public static nQueueTransactionStatus createRollbackEvent(nChannelAttributes attr, long l)
  {
    return new nQueueTransactionStatus(attr.getUniqueId(), l, false);
  }

  /**
   * Create a rollback nQueueTransactionStatus Event.
   * 
   * @param attr
   *          the channel attributes associated with this event.
   * @param eidSeq
   *          the array of EIDs for this event.
   */
  public static nQueueTransactionStatus createRollbackEvent(nChannelAttributes attr, long[] eidSeq)
  {
    return new nQueueTransactionStatus(attr.getUniqueId(), eidSeq, false, true);
  }
  
  /**
   * Constructs an empty nQueueTransactionStatus event
   */
  public nQueueTransactionStatus()
  {
    super(90);

  }

  /**
   * Constructs a nQueueTransactionStatus Event
   * 
   * @param attr
   *          the ID of the channel attributes associated with this event.
   * @param l
   *          the eid for this event
   * @param b
   *          the commit state of this event.
   */
  public nQueueTransactionStatus(long attr, long l, boolean b)
  {
    super(90, attr);
    myEIDs = null;
    this.myEid = l;
    this.isCommitted = b;
    commitEidSeq=false;
    isAckIndividual=false;
  }
  /**
   * Constructs a nQueueTransactionStatus which has an EID sequence
   * 
   * @param attr
   *          the ID of the channel attributes associated with this event.
   * @param seq
   *          the sequence to commit
   * @param b
   *          the commit state of this event.
   * @param isDiscardFIFO the value of the ack individual flag
   */
  public nQueueTransactionStatus(long attr, long[] seq, boolean b, boolean isDiscardFIFO)
  {
    super(90, attr);
    this.commitEidSeq=true;
    this.myEIDs = seq;
    // For a non-empty sequence, myEid becomes the last element. A null or empty sequence leaves
    // myEid at 0.
    if ( myEIDs != null && myEIDs.length > 0 )
    {
      this.myEid = seq[seq.length-1];
    }
    this.isCommitted = b;
    this.isAckIndividual = isDiscardFIFO;
  }
  
  /**
   * @return Returns the isAckIndividual.
   */
  public boolean isAckIndividual()
  {
    return isAckIndividual;
  }

  /**
   * @return Returns the eid.
   */
  public long getEid()
  {
    return myEid;
  }

  /**
   * Is the event committed
   * 
   * @return true if committed.
   */
  public boolean isCommitted()
  {
    return isCommitted;
  }

  /**
   * Should we commit an eid sequence
   * 
   * @return True if this is a commit/rollback on an EID sequence
   */
  public boolean commitEidSeq()
  {
    return commitEidSeq;
  }

  /**
   * If we should commit/rollback a sequence of EIDs then this will return them,
   * otherwise refer to getEid()
   * @return array of EIDs if applicable.
   */
  public long[] getEIDSequence()
  {
    return myEIDs;
  }

  /**
   * Sets if the event should be sent asynchronously.
   * 
   * @param isSync
   *          true if the send is to be asynchronous
   */
  public void setSync(boolean isSync)
  {
    // Inverts its argument: passing true stores isSync as false.
    this.isSync = !isSync;
  }
  /**
   * Returns the priority of this event
   * 
   * @return the priority of this event
   * @exclude
   */
  public int getPriority()
  {
    return priority;
  }

  public void setPriority(int priority)
  {
    this.priority = priority;
  }

  public long getNameId()
  {
    return namedObjectID;
  }
  
  @Override
  public String getEventName() {
    return "Queue Transaction";
  }

  @Override
  protected void performRead(fEventInputStream in) throws IOException
  {
    super.performRead(in);
    myEid = in.readLong();
    byte flags = in.readByte();
    isCommitted = ((flags & 0x01) != 0);
    // Bit 0x02 is set when the event is not synchronous, so a clear bit reads back as synchronous.
    isSync = ((flags & 0x02) == 0);
    // The EID array and the named object id are only present on the wire when their bits are set.
    // They follow the flags byte in this order.
    if ((flags & 0x04) != 0)
    {
      myEIDs = in.readLongArray();
    }
    commitEidSeq = ((flags & 0x08) != 0);
    if ((flags & 0x10) != 0)
    {
      namedObjectID = in.readLong();
    }
    if ((flags & 0x20) != 0)
    {
      isAckIndividual=true;
    }
  }
  
  @Override
  protected void performWrite(fEventOutputStream out) throws IOException
  {
    super.performWrite(out);
    out.writeLong(myEid);
    // Flags: 0x01 committed, 0x02 async, 0x04 EID array present, 0x08 sequence commit, 0x10 named
    // object id present, 0x20 ack individual. All bits are distinct, so + and | give the same
    // result.
    byte flags = 0x00;
    if (isCommitted)
    {
      flags = (byte) (flags | 0x01);
    }
    if (!isSync)
    {
      flags = (byte) (flags + 0x02);
    }
    if (myEIDs != null )
    {
      flags = (byte) (flags + 0x04);
    }
    if ( commitEidSeq )
    {
      flags = (byte) (flags + 0x08);
    }
    // -1 means no named object id. It is neither flagged nor written, and reads back as -1.
    if ( namedObjectID != -1 )
    {
      flags = (byte) (flags + 0x10);
    }
    if ( isAckIndividual )
    {
      flags = (byte) (flags + 0x20);
    }
    
    out.writeByte(flags);
    if (myEIDs != null)
    {
      out.writeLongArray(myEIDs);
    }
    
    if ( namedObjectID != -1 )
    {
      out.writeLong(namedObjectID);
    }
  }
}
