/*
 * Links two endpoints in the same process so that events written on one are read from the other,
 * with no socket involved. The paired constructor takes the peer's queues crosswise, so each
 * side's txQueue is the peer's rxQueue, and it links both sides to each other; the one-sided
 * constructor only creates the two queues. write puts a clone of the event on txQueue, then either
 * signals the peer's read handler or notifies a thread blocked in the peer's read, which waits on
 * that same queue object. Closing either side closes both, and reconnection handlers on one side
 * fire when the other side reads.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.fCircularQueue;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.threads.fQueueFullException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class fLoopConnection extends fConnection
{
  private fSubject mySubject;
  /**
   * Events bound for the peer; it is the same object as the peer's rxQueue and is the lock that
   * writers and readers share.
   */
  private final fCircularQueue<fBaseEvent> txQueue;
  final fCircularQueue<fBaseEvent> rxQueue;
  /**
   * The other end of the loop; the paired constructor sets it on both sides.
   */
  private fLoopConnection myRxConnection;
  /**
   * When false, write hands each event straight to the peer's read handler instead of queueing it.
   */
  private boolean myEnableQueueing = true;
  /**
   * Created in registerHandler; whether the peer has one decides if write calls dataReady or
   * notifies a waiting reader.
   */
  private fLoopConnectionAsyncReadHandler myReadHandler;

  /**
   * Creates a new loopback connection
   *
   * @param aSubj the subject who is creating the loopback
   * @param rx the rx connection for this loopback
   * @param driver the driver for this loopback
   * @param eventFactory the event factory to use for this connection
   */
  public fLoopConnection(fSubject aSubj, fLoopConnection rx, fDriver driver, fBaseEventFactory eventFactory)
  {
    myDriver = driver;
    isAlive = true;
    mySubject = aSubj;
    // Crossing the queues: what this side sends lands in the queue the peer reads, and the
    // reverse.
    txQueue = rx.rxQueue;
    rxQueue = rx.txQueue;
    myFactory = eventFactory;
    myRxConnection = rx;
    // Back-link so the first endpoint can reach this one for close, isAlive and writes.
    myRxConnection.myRxConnection = this;
    id = driver.getConnectionDetails().toString();
  }

  /**
   * Creates a new loopback connection
   *
   * @param aSubj the subject who is creating the loopback
   * @param driver the driver for this loopback
   * @param eventFactory the event factory to use for this connection
   */
  public fLoopConnection(fSubject aSubj, fDriver driver, fBaseEventFactory eventFactory)
  {
    isAlive = true;
    mySubject = aSubj;
    // No peer is linked here; a second endpoint built with the paired constructor supplies the
    // back-link.
    txQueue = new fCircularQueue<fBaseEvent>(8192);
    rxQueue = new fCircularQueue<fBaseEvent>(8192);
    myDriver = driver;
    myFactory = eventFactory;
    id = driver.getConnectionDetails().toString();
  }

  @Override
	public void registerHandler(fConnectionHandler aHandle)
  {
    myHandler = aHandle;
    myReadHandler = new fLoopConnectionAsyncReadHandler(this);
  }

  @Override
	public fDriver getDriver()
  {
    return myDriver;
  }

  public boolean isEnableQueueing()
  {
    return myEnableQueueing;
  }

  public void setEnableQueueing(boolean enableQueueing)
  {
    myEnableQueueing = enableQueueing;
  }

  @Override
	public long getQueueSize()
  {
    // Counts events written by this side but not yet taken by the peer.
    return txQueue.size();
  }
  @Override
	public void setBufferSize(int someBufferSize)
  {
  }

  @Override
	public fConnectionDetails getConnectionDetails()
  {
    return myDriver.getConnectionDetails();
  }


  @Override
	public fSubject getSubject()
  {
    return mySubject;
  }

  @Override
	public InputStream getSockInputStream()
          throws fException
  {
    return null;
  }

  @Override
	public OutputStream getSockOutputStream()
          throws fException
  {
    return null;
  }

  @Override
	public void readExternal(fEventInputStream aIn)
          throws IOException
  {
  }

  @Override
	public void writeExternal(fEventOutputStream aOut)
          throws IOException
  {
  }

  @Override
	public String getID()
  {
    return id;
  }

  @Override
	public String getLocalID()
  {
    return localId;
  }

  @Override
	public void close()
  {
    // Errors from listeners or handlers are swallowed, so close never throws.
    try
    {
      // The guard makes close idempotent and also ends the mutual recursion, since the peer's
      // close calls back here and returns at once.
      if (isAlive == false)
      {
        return;
      }
      isAlive = false;
      if (myCloseListener != null)
      {
        myCloseListener.closed();
      }
      if (myHandler != null)
      {
        myHandler.closeHandler();
      }
      if (myRxConnection != null)
      {
        myRxConnection.close();
      }
    }
    catch (Throwable e)
    {
    }
  }

  @Override
	public void addReconnectionHandler(fReconnectionHandler aHandle)
  {
    // Handlers wait here until fireReconnectList runs on this side, which happens when the peer
    // reads or pops from this side's outgoing queue.
    synchronized (disconnectedList)
    {
      disconnectedList.add(aHandle);
    }
  }

  protected fBaseEvent popFromQueue()
  {
    boolean aLowWater = false;
    fBaseEvent rv;
    synchronized (rxQueue)
    {
      rv = rxQueue.get();
      // Low-water mark: with fewer than 10 events left, the peer's handlers fire outside the queue
      // lock; for example, taking one of 10 queued events leaves 9, so they fire.
      aLowWater = rxQueue.size() < 10;
    }
    if (aLowWater)
    {
      myRxConnection.fireReconnectList();
    }
    return rv;
  }

	public void processObject(Object anObject,
                            long rotateCount)
  {
  }
  @Override
	public int getSize()
  {
    return 0;
  }

  @Override
	public boolean isAlive()
  {
    // Alive only while both ends are open.
    return isAlive && myRxConnection.isAlive;
  }

  @Override
	public void addCloseListener(fCloseListener aListener)
  {
  }
  
  @Override
	public boolean write(fBaseEvent anEvent)
          throws IOException
  {
    myEventTxCount++;
    myLastTxTime = fTimer.currentTimeMillis();

    // A closed peer is reported before this side's own state is checked.
    if (myRxConnection.isAlive == false)
    {
      throw new IOException("Loop connection has been closed");
    }
    if (isAlive)
    {
      if (myEnableQueueing == false)
      {
        // Unqueued delivery runs the peer's processing on the writer's thread and passes the
        // original event, not a clone.
        myRxConnection.myReadHandler.process(anEvent);
      }
      else
      {
      synchronized (txQueue)
      {
        txQueue.put(checkEvent(anEvent));

          if (myRxConnection.myReadHandler != null)
          {
            myRxConnection.myReadHandler.dataReady();
          }
          else
          {
            // Without a read handler the peer reads by blocking in read, which waits on this same
            // queue object.
            txQueue.notify();
          }
      }
      }
      return true;
    }
    throw new IOException("Connection closed");
  }
  /**
   * Returns a clone prepared by processLoopback; if cloning or preparing throws, the trace is
   * printed and the original event is sent instead.
   */
  private fBaseEvent checkEvent(fBaseEvent anEvent)
  {
    try
    {
      // Hand over a clone so the sender's event is left untouched
      fBaseEvent aClone = anEvent.getClone();
      aClone.processLoopback();
      return aClone;
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
    return anEvent;
  }
  @Override
	public long getLastOutputByteCount()
  {
    return 0;
  }
  @Override
	public long getLastInputByteCount()
  {
    return 0;
  }
  @Override
	public long getOutputByteCount()
  {
    return 0;
  }
  @Override
	public long getInputByteCount()
  {
    return 0;
  }
  @Override
  public boolean wouldBlock()
  {
    // Back-pressure threshold of more than 100 undelivered events, so 101 pending makes a
    // non-blocking write fail.
    return txQueue.size() > 100;
  }
  @Override
	public String getSelector()
  {
    return null;
  }

  @Override
	public boolean write(fBaseEvent anEvent,
                       boolean aMayBlock,
                       boolean doFullCheck)
          throws IOException,
                 fQueueFullException
  {
    // doFullCheck is ignored; the call behaves like the two-argument write.
    return write(anEvent, aMayBlock);
  }

  @Override
	public boolean write(fBaseEvent anEvent,
                       boolean block)
          throws IOException,
                 fQueueFullException
  {
    myEventTxCount++;
    myLastTxTime = fTimer.currentTimeMillis();

    if (myRxConnection.isAlive == false)
    {
      throw new IOException("Loop connection has been closed");
    }
    if (isAlive == false)
    {
      throw new IOException("Connection closed");
    }
    // The queue is used unless the peer has a read handler and queueing is disabled; only then is
    // the clone processed directly.
    if (myRxConnection.myReadHandler == null || myEnableQueueing == true)
    {
      synchronized (txQueue)
      {
        // The non-blocking full check runs before the event is queued, so a resend after
        // fQueueFullException does not deliver it twice.
        if (wouldBlock() && block == false)
        {
          throw new fQueueFullException("Full Queue");
        }
        txQueue.put(checkEvent(anEvent));

          if (myRxConnection.myReadHandler != null)
          {
            myRxConnection.myReadHandler.dataReady();
          }
        // A blocking writer has already queued its event, then waits in 1 ms slices that release
        // the lock until the backlog is 100 or fewer or this side closes.
        if (wouldBlock() && block)
        {
          while (wouldBlock() && isAlive)
          {
            try
            {
              txQueue.wait(1);
            }
            catch (Exception e)
            {
            }
          }
        }
          txQueue.notify();
      }
    }
    else
    {
      myRxConnection.myReadHandler.process(checkEvent(anEvent));
    }
    return true;
  }

  @Override
	public fBaseEvent read()
          throws IOException
  {
    myEventRxCount++;
    myLastRxTime = fTimer.currentTimeMillis();
    if (myRxConnection.isAlive == false)
    {
      throw new IOException("Loop connection has been closed");
    }
    // Reading lets handlers parked on the peer reconnect before this side starts waiting.
    if (myRxConnection.disconnectedList.size() != 0)
    {
      myRxConnection.fireReconnectList();
    }
    synchronized (rxQueue)
    {
      while (rxQueue.size() == 0)
      {
        try
        {
          // Waits in 100 ms slices, so a closed peer becomes an IOException within about that time
          // even if no notify arrives.
          rxQueue.wait(100);
        }
        catch (InterruptedException e)
        {
          // mask
        }
        if (myRxConnection.isAlive == false)
        {
          throw new IOException("Loop connection has been closed");
        }
      }
      fBaseEvent rv = rxQueue.get();
      return rv;
    }
  }
  /**
   * Drains the list one handler at a time, removing each under the lock but calling reconnect
   * outside it; a failing handler is logged and the loop goes on to the next.
   */
  private void fireReconnectList()
  {
    while (disconnectedList.size() != 0)
    {
      fReconnectionHandler aHandle;
      synchronized (disconnectedList)
      {
        aHandle = disconnectedList.remove(0);
      }
      try
      {
        if (aHandle != null)
        {
          aHandle.reconnect(this);
        }
      }
      catch (Exception e)
      {
        fConstants.logger.error(e);
      }
    }
  }
}
